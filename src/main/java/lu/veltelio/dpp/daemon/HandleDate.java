/*
 * Builds JDBC timestamps from calendar fields in the JVM default time zone.
 */
package lu.veltelio.dpp.daemon;

import java.sql.Timestamp;
import java.util.Calendar;

public class HandleDate {

	public static Timestamp encodeDate(int annee, int mois, int jour, int heure, int minute, int seconde) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, annee);
		// mois is 1-based, so 3 becomes Calendar index 2, March.
		cal.set(Calendar.MONTH, mois - 1);
		cal.set(Calendar.DATE, jour);
		cal.set(Calendar.HOUR_OF_DAY, heure);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, seconde);
		// Cleared so two calls with the same fields give equal timestamps.
		cal.set(Calendar.MILLISECOND, 0);
		return new Timestamp(cal.getTimeInMillis());
	}

	public static Timestamp encodeDate(int annee, int mois, int jour) {
		return encodeDate(annee, mois, jour, 0, 0, 0);
	}

}
