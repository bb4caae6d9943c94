/*
 * Maps an identifier string and a prescription number to one of three role strings.
 */
package lu.veltelio.dpp.daemon;

public class Inami {
	public static final String PERSPHYSICIAN ="persphysician";
	public static final String PERSPHARMACIST ="perspharmacist";
	public static final String PERSDENTIST ="persdentist";
	/**
	 * Keeps only digits and needs exactly 11, and the first digit picks the role, so
	 * "1-23456-78-901" gives persphysician. Null, a wrong length or another first digit yields
	 * persphysician when numeroOrdonnance is non-zero, and null otherwise.
	 */
	public static String GetDppPrescripteur(String inami, int numeroOrdonnance) {
		boolean ordo = numeroOrdonnance != 0;
		if (inami == null)
			return ordo ? PERSPHYSICIAN : null;
		String inamiStamp = "";
		for (int i = 0; i < inami.length(); i++) {
			char c = inami.charAt(i);
			if (c < '0' || c > '9') {
				continue;
			}
			inamiStamp += c;
		}
		if (inamiStamp.length() != 11) {
			return ordo ? PERSPHYSICIAN : null;
		}
		switch (inamiStamp.charAt(0)) {
		case '1':
			return PERSPHYSICIAN;
		case '2':
			return PERSPHARMACIST;
		case '3':
			return PERSDENTIST;
		}
		return ordo ? PERSPHYSICIAN : null;
	}
}
