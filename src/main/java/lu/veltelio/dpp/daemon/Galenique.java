/*
 * Numbered form codes, with a lookup that turns a code into a French or Dutch display label such
 * as a cream, syrup or suppository. Codes 0 to 41 each have a case in getGalenique, and any other
 * value, UNDEFINED included, gets the language's unknown label.
 */
package lu.veltelio.dpp.daemon;

public class Galenique {
	/**
	 * Sentinel outside the 0-41 range, so getGalenique sends it to the default branch.
	 */
	public static final int UNDEFINED = -6969;
	/**
	 * FORME_GALENIQUE values read from the database are passed straight to getGalenique, so
	 * existing numbers must not be changed; the codes run without gaps from 0 to 41.
	 */
	public static final int	GEL_PER_OS						= 0;
	public static final int	USAGE_EXTERNE_LIQUIDE			= 1;
	public static final int	GEL_DERMATO						= 2;
	public static final int	CREME							= 3;
	public static final int	PATE							= 4;
	public static final int	ONGUENT							= 5;
	public static final int	POMMADE							= 6;
	public static final int	POTION							= 7;
	public static final int	SIROP							= 8;
	public static final int	GOUTTES_ORALES					= 9;
	public static final int	POUDRE_OU_PLANTES_UE			= 10;
	public static final int	CAPSULE							= 11;
	public static final int	CACHET							= 12;
	public static final int	POMMADE_NASALE					= 13;
	public static final int	POUDRE_DIVISEE_UE				= 14;
	public static final int	CAPSULE_GASTRO_RESISTANTE		= 15;
	public static final int	OVULE							= 16;
	public static final int	SUPPOSITOIRE_NOURRISSON			= 17;
	public static final int	SUPPOSITOIRE_ENFANT				= 18;
	public static final int	SUPPOSITOIRE_ADULTE				= 19;
	public static final int	RECTIOLE						= 20;
	public static final int	COLLYRE							= 21;
	public static final int	POMMADE_OPHTALMIQUE				= 22;
	public static final int	LOTION_OPHTALMIQUE				= 23;
	public static final int	TEL_QUEL						= 24;
	public static final int	TEL_QUEL_DERMATO_SOLIDE			= 25;
	public static final int	TEL_QUEL_DERMATO_LIQUIDE		= 26;
	public static final int	TEL_QUEL_POTION					= 27;
	public static final int	TEL_QUEL_POUDRE_OU_PLANTE_UE	= 28;
	public static final int	GOUTTES_NASALES					= 29;
	public static final int	LAVEMENT						= 30;
	public static final int	TEL_QUEL_POUDRE_OU_PLANTE_UI	= 31;
	public static final int	POUDRE_OU_PLANTES_UI			= 32;
	public static final int	POUDRE_DIVISEE_UI				= 33;
	public static final int GOMMETTE = 34;
	public static final int	PILULE							= 35;
	public static final int	GRANULE							= 36;
	public static final int	COMPRIME						= 37;
	public static final int	TABLETTE						= 38;
	public static final int	AMPOULE							= 39;
	public static final int	CIGARETTE						= 40;
	public static final int	BERLINGOT						= 41;
	
	/**
	 * flamand true selects the Dutch label, false the French one, and LigneMagistrale always asks
	 * for French. The lookup is a plain switch on the code, so code 8 with flamand true gives
	 * "Siroop".
	 */
	public static String getGalenique(boolean flamand, int code) {
		// Overwritten on every path, because the default branch assigns as well.
		String galenique = "Inconnu";
		switch (code) {
		case GEL_PER_OS:
			// Both languages share the same text for this code.
			galenique = flamand ? "Gel per os (#)" : "Gel per os (#)";
			break;
		case USAGE_EXTERNE_LIQUIDE:
			galenique = flamand ? "Vloiebare bereiding U.G." : "Liquide U.E.";
			break;
		case GEL_DERMATO:
			galenique = flamand ? "Dermische gel" : "Gel dermique";
			break;
		case CREME:
			galenique = flamand ? "Dermische creme" : "Creme dermique";
			break;
		case PATE:
			galenique = flamand ? "Dermische pasta" : "Pate dermique";
			break;
		case ONGUENT:
			galenique = flamand ? "Dermische onguent" : "Onguent dermique";
			break;
		case POMMADE:
			galenique = flamand ? "Dermische zalf" : "Pommade dermique";
			break;
		case POTION:
			galenique = flamand ? "Drankje" : "Potion";
			break;
		case SIROP:
			galenique = flamand ? "Siroop" : "Sirop";
			break;
		case GOUTTES_ORALES:
			galenique = flamand ? "Druppels per os" : "Goutte per os";
			break;
		// The _UE forms (10, 14 and 28) have _UI counterparts at 32, 33 and 31, each with its own
		// label, so a label edit on one side is not carried to the other.
		case POUDRE_OU_PLANTES_UE:
			galenique = flamand ? "Mengeling poeders of planten U.G." : "Melange poudres ou plantes U.E.";
			break;
		case CAPSULE:
			galenique = flamand ? "Capsule" : "Gelule";
			break;
		case CACHET:
			galenique = flamand ? "Ouwel" : "Cachet";
			break;
		case POMMADE_NASALE:
			galenique = flamand ? "Nasaal zalf" : "Pommade nasale";
			break;
		case POUDRE_DIVISEE_UE:
			galenique = flamand ? "Verdeelde poeder" : "Poudre divisee U.E.";
			break;
		case CAPSULE_GASTRO_RESISTANTE:
			galenique = flamand ? "Maagsapersistente capsule" : "Gelule gastro-resistante";
			break;
		case OVULE:
			galenique = flamand ? "Ovul" : "Ovule";
			break;
		// The three suppository codes differ only by the age group named in the label.
		case SUPPOSITOIRE_NOURRISSON:
			galenique = flamand ? "Zetpil voor zuigeling" : "Suppositoire pour nourrisson";
			break;
		case SUPPOSITOIRE_ENFANT:
			galenique = flamand ? "Zetpil voor kind" : "Suppositoire pour enfant";
			break;
		case SUPPOSITOIRE_ADULTE:
			galenique = flamand ? "Zetpil voor volwassen" : "Suppositoire pour adulte";
			break;
		case RECTIOLE:
			galenique = flamand ? "Rectiol" : "Rectiole";
			break;
		case COLLYRE:
			galenique = flamand ? "Collyrium" : "Collyre";
			break;
		case POMMADE_OPHTALMIQUE:
			galenique = flamand ? "Oftalmische zalf" : "Pommade ophtalmique";
			break;
		case LOTION_OPHTALMIQUE:
			galenique = flamand ? "Oftalmische lotion" : "Lotion ophtalmique";
			break;
		// The TEL_QUEL family covers 24 to 28 plus 31, so it is not one unbroken block.
		case TEL_QUEL:
			galenique = flamand ? "Als dusdanig" : "Tel quel";
			break;
		case TEL_QUEL_DERMATO_SOLIDE:
			galenique = flamand ? "Als dusdanig : vaste dermato" : "Tel quel : dermato solide";
			break;
		case TEL_QUEL_DERMATO_LIQUIDE:
			galenique = flamand ? "Als dusdanig : vloeibaare dermato" : "Tel quel : dermato liquide";
			break;
		case TEL_QUEL_POTION:
			galenique = flamand ? "Als dusdanig : drankje" : "Tel quel : potion";
			break;
		case TEL_QUEL_POUDRE_OU_PLANTE_UE:
			galenique = flamand ? "Als dusdanig : poeder of plant U.G." : "Tel quel : poudre ou plante U.E.";
			break;
		case GOUTTES_NASALES:
			galenique = flamand ? "Nasaal druppels" : "Goutte nasale";
			break;
		case LAVEMENT:
			galenique = flamand ? "Clysma" : "Lavement";
			break;
		case TEL_QUEL_POUDRE_OU_PLANTE_UI:
			galenique = flamand ? "Als dusdanig : poeder, tablet of plant I.G." : "Tel quel : poudre, comprime ou plante U.I.";
			break;
		case POUDRE_OU_PLANTES_UI:
			galenique = flamand ? "Mengeling poeders of planten I.G." : "Melange poudre ou plantes U.I.";
			break;
		case POUDRE_DIVISEE_UI:
			galenique = flamand ? "Gedeelte poeders of planten I.G." : "Poudres divisees U.I.";
			break;
		// Codes from GOMMETTE onward (34-41), like GEL_PER_OS, carry a "(#)" suffix in both
		// languages.
		case GOMMETTE:
			galenique = flamand ? "Gummetje (#)" : "Gommette (#)";
			break;
		case PILULE:
			galenique = flamand ? "Pil (#)" : "Pilule (#)";
			break;
		case GRANULE:
			galenique = flamand ? "Korrel (#)" : "Granule (#)";
			break;
		case COMPRIME:
			galenique = flamand ? "Tablet (#)" : "Comprim\ufffd (#)";
			break;
		case TABLETTE:
			galenique = flamand ? "Zuigtablet (#)" : "Pastille (#)";
			break;
		case AMPOULE:
			galenique = flamand ? "Ampul (#)" : "Ampoule (#)";
			break;
		case CIGARETTE:
			galenique = flamand ? "Sigaret (#)" : "Cigarette (#)";
			break;
		case BERLINGOT:
			galenique = flamand ? "Zakje (#)" : "Berlingot (#)";
			break;
		// Reached for UNDEFINED and any value outside 0-41; the Dutch unknown label differs from
		// the French initial value.
		default:
			galenique = flamand ? "Onbepaald" : "Inconnu";
			break;
		}
		// Never null, because every branch assigns a literal.
		return galenique;
	}

}
