/*
 * Looks up the tariff item behind a sale or prescription line and returns its label and CNK
 * barcode. The line is read over the provider's pharmacy connection, and the label and barcode
 * over its tariff connection.
 */
package lu.veltelio.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lu.veltelio.dpp.daemon.IProvider;

public class Tarif {
	
	public static String[] getSpecialite(Integer ligne, boolean ordo,
			IProvider provider) {
		// Index 0 holds the label and index 1 the barcode. Either stays null when its row is
		// missing, and both stay null when the line is not found or any step throws.
		String[] ret = new String[2];
		try {
			Object tarid;
			String libelle = null;
			String cnk = null;
			// ordo true reads ORDO_LIGNE_SPECIALITE and false reads VENTE_LIGNE_SPECIALITE; both
			// use VENTE_LIGNE_SPECIALITE_ID as the key column.
			String requete = "select TAR_ID from "
					+ (ordo ? "ORDO" : "VENTE")
					+ "_LIGNE_SPECIALITE where VENTE_LIGNE_SPECIALITE_ID = ? ";
			PreparedStatement psreq = provider.getOfficineConnexion()
					.prepareStatement(requete);
			psreq.setObject(1, ligne);
			ResultSet rsreq = psreq.executeQuery();
			if (rsreq.next()) {
				tarid = rsreq.getObject("TAR_ID");
				System.out.println("TARID=" + tarid);
				String query = "select LIBELLE from TAR15 where TAR_ID = ?";
				PreparedStatement ps = provider.getTarifConnexion()
						.prepareStatement(query);
				ps.setObject(1, tarid);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					libelle = rs.getString("LIBELLE");
				}
				rs.close();
				ps.close();
				query = "select BARCODE from TAR_BARCODE where TAR_ID = ? and BARCODE_TYPE = 'CNK' ";
				ps = provider.getTarifConnexion().prepareStatement(query);
				ps.setObject(1, tarid);
				rs = ps.executeQuery();
				if (rs.next()) {
					cnk = rs.getString("BARCODE");
				}
				rs.close();
				ps.close();
			}
			rsreq.close();
			psreq.close();
			ret[0] = libelle;
			ret[1] = cnk;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
}
