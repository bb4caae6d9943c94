/*
 * Holds the data of one sale: its date as an XML calendar, plus the patient's names, NISS, INAMI
 * and the prescription number, all fixed at construction and read through getters.
 */
package lu.veltelio.dpp.daemon;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class VenteData {

    private XMLGregorianCalendar dateVente;
    private String nom;
    private int numeroOrdonnance;
    private String prenom;
    private String niss;
    private String inami;

    public VenteData( Timestamp timestamp, String nom, String prenom, String niss, String inami, int numeroOrdonnance )
	    throws DatatypeConfigurationException {
	// The cast needs the default Calendar to be a GregorianCalendar; the timestamp's instant is
	// then set in the default time zone.
	GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
	cal.setTimeInMillis( timestamp.getTime() );
	// DatatypeFactory.newInstance throws DatatypeConfigurationException when no factory
	// implementation can be found, and the constructor passes it on.
	this.dateVente = DatatypeFactory.newInstance().newXMLGregorianCalendar( cal );
	this.nom = nom;
	this.inami = inami;
	this.prenom = prenom;
	this.niss = niss;
	this.numeroOrdonnance = numeroOrdonnance;
    }

    public XMLGregorianCalendar getDateVente() {
	return dateVente;
    }

    public int getNumeroOrdonnance() {
	return numeroOrdonnance;
    }

    public String getNom() {
	return nom;
    }

    public String getPrenom() {
	return prenom;
    }

    public String getNiss() {
	return niss;
    }

    public String getInami() {
	return inami;
    }

}
