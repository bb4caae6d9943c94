/*
 * Holds one sale line read from a database row: sale and line ids, quantity, CNK code, posology
 * and an optional dguid. Values are normalised once in the constructor and are then read-only
 * through the getters.
 */
package lu.veltelio.dpp.daemon;

import java.sql.ResultSet;
import java.sql.SQLException;

public class LigneSpecialite {

    private Integer venteId;
    private Integer ligneId;
    private Integer quantite;
    private String cnk;
    private String posologie;
    private String dguid;

    /**
     * Reads the current row's columns by label, so the ResultSet must already be positioned on a
     * row, and the id and quantity columns must come back as Integer for the casts to succeed.
     */
    public LigneSpecialite( ResultSet resultSet, boolean dguidDActif ) throws SQLException {
	this( (Integer) resultSet.getObject( "VENTE_ID" ), (Integer) resultSet.getObject( "LIGNE_ID" ), (Integer) resultSet
		.getObject( "QUANTITE" ), resultSet.getString( "CNK" ), resultSet.getString( "POSOLOGIE" ), resultSet.getString( "DGUID" ),
		dguidDActif );
    }

    private LigneSpecialite( Integer venteId, Integer ligneId, Integer quantite, String cnk, String posologie, String dguid,
	    boolean dguidDActif ) {
	this.venteId = venteId;
	this.ligneId = ligneId;
	// A missing quantity defaults to 1.
	if ( quantite == null )
	    quantite = new Integer( 1 );
	this.quantite = quantite;
	// The dguid is kept only when dguidDActif is true; otherwise it is stored as null.
	this.dguid = ( dguidDActif ) ? dguid : null;
	// A null CNK becomes seven zeros, and a longer one is cut to its first seven characters, e.g.
	// "123456789" becomes "1234567"; shorter codes are kept as they are, without padding.
	if ( cnk == null )
	    cnk = "0000000";
	if ( cnk.length() > 7 )
	    cnk = cnk.substring( 0, 7 );
	this.cnk = cnk;
	this.posologie = posologie;
    }

    public Integer getVenteId() {
	return venteId;
    }

    public Integer getLigneId() {
	return ligneId;
    }

    public Integer getQuantite() {
	return quantite;
    }

    public String getCnk() {
	return cnk;
    }

    public String getDguid() {
	return dguid;
    }

    public String getPosologie() {
	return posologie;
    }
}
