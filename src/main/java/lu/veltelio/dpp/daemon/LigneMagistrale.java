/*
 * Loads one magistral preparation line from the officine database and writes it as a DOM product
 * fragment. Callers construct it, call fillData, then toXml. fillEntete reads the header row
 * (form, count, delivered units, quantity, unit), and fillDetail turns each ingredient row into a
 * Chimique or SpecialiteIncorporee whose constructor looks up its label on the tarif connection.
 * The ordonnancier flag chooses between the ORDO_ and VENTE_ table pairs for both reads. toXml
 * then emits the description with numbered compounds, the galenic form and count, the delivered
 * units and the line id.
 */
package lu.veltelio.dpp.daemon;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LigneMagistrale {
	/**
	 * fillDetail tests only TYPE_SPECIALITE, so every other type value, these two included,
	 * becomes a Chimique.
	 */
	private static final int	TYPE_MATIERE_PREMIERE	= 1;
	private static final int TYPE_SPECIALITE = 2;
	private static final int TYPE_EAU_POUR_COLLYRE = 3;
	/**
	 * Key of the header row, also written out as model:localReference.
	 */
	private Integer ligneId;
	private Integer venteId;
	/**
	 * Filled in DETAIL_PREPARATION_ID order and never cleared, so compound numbering follows that
	 * order.
	 */
	private Vector<IComposant> composants;
	private Integer formeGalenique;
	private Integer nombreForme;
	/**
	 * Emitted as model:numberOfUnits, and stays null if no header row was found.
	 */
	private Integer delivre;
	private BigDecimal quantite;
	private Integer unite;
	private String dguid;
	private String sguid;
	/**
	 * true reads the ORDO_ tables, false the VENTE_ tables.
	 */
	private boolean ordonnancier;
	private String posologie;

	/**
	 * No database access here despite the throws clause; the header fields stay null until
	 * fillData runs.
	 */
	public LigneMagistrale(Integer ligneId, Integer venteId, String posologie, String sguid, String dguid,
			boolean ordonnancier) throws SQLException {
		this.venteId = venteId;
		this.ordonnancier = ordonnancier;
		this.dguid = dguid;
		this.sguid = sguid;
		this.ligneId = ligneId;
		composants = new Vector<LigneMagistrale.IComposant>();
		formeGalenique = null;
		delivre = null;
		nombreForme = null;
		quantite = null;
		unite = null;
		// A null posology becomes an empty string, so getPosologie never returns null.
		if (posologie == null)
			posologie = "";
		this.posologie = posologie;
	}

	/**
	 * Header before detail, and each ingredient adds one tarif query, so a line with five
	 * ingredients costs seven statements. A second call appends the ingredients again.
	 */
	public void fillData(IProvider dataProvider) throws SQLException {
		fillEntete(dataProvider);
		fillDetail(dataProvider);
	}

	public String getDguid() {
		return dguid;
	}

	public String getPosologie() {
		return posologie;
	}

	public Integer getLigneId() {
		return ligneId;
	}

	public Integer getDelivre() {
		return delivre;
	}

	/**
	 * Takes only the first matching row; with none, every header field stays null. The casts
	 * assume the driver returns Integer for these columns.
	 */
	private void fillEntete(IProvider dataProvider) throws SQLException {
		String sql = "select NOMBRE_FORME, FORME_GALENIQUE, DELIVRE, QUANTITE, UNITE" +
				" from ";
		if(ordonnancier) {
			// Both tables are keyed by the same column name, VENTE_LIGNE_PREPARATION_ID.
			sql += "ORDO_LIGNE_PREPARATION where VENTE_LIGNE_PREPARATION_ID = ? ";
		} else {
			sql += "VENTE_LIGNE_PREPARATION where VENTE_LIGNE_PREPARATION_ID = ? ";
		}
		PreparedStatement st = dataProvider.getOfficineConnexion().prepareStatement(sql);
		st.setObject(1, ligneId);
		ResultSet rs = st.executeQuery();
		if (rs.next()) {
			unite = (Integer) rs.getObject("UNITE");
			quantite = rs.getBigDecimal("QUANTITE");
			formeGalenique = (Integer) rs.getObject("FORME_GALENIQUE");
			nombreForme = (Integer) rs.getObject("NOMBRE_FORME");
			delivre = (Integer) rs.getObject("DELIVRE");
		}
		rs.close();
		st.close();
	}

	/**
	 * Rows come back in DETAIL_PREPARATION_ID order, which fixes compound numbering, and an AD of
	 * "T" in any letter case marks an ad quantity.
	 */
	private void fillDetail(IProvider dataProvider) throws SQLException {
		String sql = "select CNK, TPM_ID, DOSE, AD, UNITE, TYPE_MATIERE_PREMIERE" +
				" from ";
		if (ordonnancier) {
			sql += "ORDO_DETAIL_PREPARATION" +
					" where LIGNE_VENTE_PREPARATION_ID = ? " +
					"order by DETAIL_PREPARATION_ID ";
		} else {
			sql += "VENTE_DETAIL_PREPARATION" +
					" where LIGNE_VENTE_PREPARATION_ID = ? " +
					"order by DETAIL_PREPARATION_ID ";
		}
		PreparedStatement st = dataProvider.getOfficineConnexion().prepareStatement(sql);
		st.setObject(1, ligneId);
		ResultSet rs = st.executeQuery();
		while (rs.next()) {
			Integer typeMat = (Integer) rs.getObject("TYPE_MATIERE_PREMIERE");
			// The ingredient's own unit, which hides the line's unite field inside this loop.
			Integer unite = (Integer) rs.getObject("UNITE");
			BigDecimal dose = rs.getBigDecimal("DOSE");
			String cnk = rs.getString("CNK");
			String ad = rs.getString("AD");
			IComposant compo;
			// typeMat is unboxed for the comparison with the int constant.
			if (typeMat == TYPE_SPECIALITE) {
				compo = new SpecialiteIncorporee(cnk, dose, unite, ad.equalsIgnoreCase("T"), dataProvider);
			} else {
				compo = new Chimique(cnk, dose, unite, ad.equalsIgnoreCase("T"), dataProvider);
			}
			composants.addElement(compo);
		}
		rs.close();
		st.close();
	}

	/**
	 * Expects fillData to have run, since delivre and ligneId are written with toString. Produces
	 * product/description/magistralPreparation, product/dispensation/numberOfUnits and
	 * product/localReference, in that order.
	 */
	public void toXml(Document document, Element product) {
		// model:description
		Element description = document.createElement("model:description");
		product.appendChild(description);

		// model:magistralPreparation
		Element magistralPreparation = document.createElement("model:magistralPreparation");
		description.appendChild(magistralPreparation);
		magistralPreparation(document, magistralPreparation);

		// model:dispensation
		Element dispensation = document.createElement("model:dispensation");
		product.appendChild(dispensation);

		// model:numberOfUnits
		Element nof = document.createElement("model:numberOfUnits");
		dispensation.appendChild(nof);

		nof.appendChild(document.createTextNode(delivre.toString()));

		// model:localReference
		Element lref = document.createElement("model:localReference");
		product.appendChild(lref);

		lref.appendChild(document.createTextNode(ligneId.toString()));
	}

	/**
	 * Compounds come first, then the French form label, then the form count as a quantity with no
	 * unit.
	 */
	private void magistralPreparation(Document document, Element magistralPreparation) {
		compounds(document, magistralPreparation);

		// model:galenicform
		Element galenicform = document.createElement("model:galenicform");
		magistralPreparation.appendChild(galenicform);

		// model:galenicformtext
		Element galenicformtext = document.createElement("model:galenicformtext");
		galenicform.appendChild(galenicformtext);

		galenicformtext.appendChild(getNomForme(document));

		// model:quantity
		Element quantity = document.createElement("model:quantity");
		magistralPreparation.appendChild(quantity);

		// Appending ".00" gives two decimals, so a count of 20 is written as 20.00, and PIECE
		// leaves out smc:unit.
		BigDecimal nf = new BigDecimal(nombreForme + ".00");
		quantity(document, quantity, nf, PIECE);
	}

	private Node getNomForme(Document document) {
		return document.createTextNode(Galenique.getGalenique(false, formeGalenique));
	}

	/**
	 * Each ingredient gets its own model:compound, numbered 1, 2, 3 and so on in vector order.
	 */
	private void compounds(Document document, Element magistralPreparation) {
		Iterator<IComposant> ic = composants.iterator();
		int order = 1;
		while (ic.hasNext()) {
			// model:compound
			Element compound = document.createElement("model:compound");
			magistralPreparation.appendChild(compound);
			ic.next().compound(document, compound, order++);
		}
	}
	
	/**
	 * Maps a unit code to its unit text and writes smc:decimal, then smc:unit unless the code is
	 * PIECE. Codes with no case keep the initial unit text. Kilo- and mega-units are rescaled to
	 * plain units, so 2.5 with KILOUNITE is written as 2500.0 unt.
	 */
	public static void quantity(Document document, Element quantity, BigDecimal x, int u) {
		String unite = "week";
		switch (u) {
		case MILLILITRE: unite = "ml"; break; // ml
		case MICROGRAMME: unite = "mcg"; break; // mcg
		case MILLIGRAMME: unite = "mg"; break; // mg
		case GRAMME: unite = "gm"; break; // gm
		case KILOGRAMME: unite = "kg"; break; // kg
		case PIECE: unite = null; break; // unit
		case UNITE: unite = "unt"; break; // unt
		case KILOUNITE: unite = "unt"; x = x.multiply(new BigDecimal(1000.0)); break; // unt
		case MEGAUNITE: unite = "unt"; x = x.multiply(new BigDecimal(1000000.0)); break; // unt
		case LITRE: unite = "l"; break; // l
		// The value is scaled by this fixed factor before being labelled gallon.
		case METRE_CUBE: unite = "gallon"; x = x.multiply(new BigDecimal("264.1720523581484")); break; // gal
		case GOUTTE: unite = "goutte"; break; // goutte
		}
		// smc:decimal
		Element quantity_value = document.createElement("smc:decimal");
		quantity.appendChild(quantity_value);
		quantity_value.appendChild(document.createTextNode(x.toString()));
		if (unite != null) {
			// smc:unit
			Element quantity_unit = document.createElement("smc:unit");
			quantity.appendChild(quantity_unit);
			quantity_unit.appendChild(document.createTextNode(unite));
		}
	}

	/**
	 * Inner class bound to the enclosing line; libelle stays null until a subclass lookup sets it.
	 */
	abstract class Composant implements IComposant {
		protected String cnk;
		protected String libelle;
		protected BigDecimal dose;
		protected Integer unite;
		protected IProvider provider;
		protected boolean ad;

		public Composant(String cnk, BigDecimal dose, Integer unite, boolean ad, IProvider provider) {
			this.cnk = cnk;
			this.libelle = null;
			this.dose = dose;
			this.unite = unite;
			this.provider = provider;
			this.ad = ad;
		}
	}

	class Chimique extends Composant {
		public Chimique(String cnk, BigDecimal dose, Integer unite, boolean ad, IProvider provider) {
			super(cnk, dose, unite, ad, provider);
			// Runs a tarif query during construction, so the provider's tarif connection must be
			// open.
			setLibelle();
		}

		/**
		 * Takes the first MAG11 denomination after ordering by language and synonym codes. With no
		 * row, libelle stays null, and on SQLException it becomes "PRODUIT DE BASE " plus the CNK.
		 */
		private void setLibelle() {
			String sql = "select MAG11.DENOMINATION LIBELLE" +
					" from MAG11" +
					" where MAG11.CNK = ? " +
					"order by MAG11.CODE_LANGUE, MAG11.CODE_SYNONYME ";
			PreparedStatement mag11Ps;
			try {
				mag11Ps = this.provider.getTarifConnexion().prepareStatement(sql);
				mag11Ps.setString(1, cnk);
				ResultSet rs = mag11Ps.executeQuery();
				if (rs.next()) {
					libelle = rs.getString("LIBELLE");
				} 
				rs.close();
				mag11Ps.close();
			} catch (SQLException e) {
				e.printStackTrace(provider.getLogParent().getLogStream());
				libelle = "PRODUIT DE BASE " + cnk;
			}
		}

		/**
		 * Writes the order, the substance code and name, an "ad" prefix when ad is set, and the
		 * quantity in the ingredient's unit.
		 */
		public void compound(Document document, Element compound, int order) {
			// model:order
			Element corder = document.createElement("model:order");
			compound.appendChild(corder);
			corder.appendChild(document.createTextNode("" + order));

			Element substance = document.createElement("model:substance");
			compound.appendChild(substance);

			// model:substancecode
			Element substancecode = document.createElement("model:substancecode");
			substance.appendChild(substancecode);

			substancecode.appendChild(document.createTextNode(cnk));

			// model:substancename
			Element substancename = document.createElement("model:substancename");
			substance.appendChild(substancename);

			substancename.appendChild(document.createTextNode(libelle));

			if (ad) {
				// model:quantityprefix
				Element quantityprefix = document.createElement("model:quantityprefix");
				compound.appendChild(quantityprefix);

				quantityprefix.appendChild(document.createTextNode("ad"));
			}

			// model:quantity
			Element quantity = document.createElement("model:quantity");
			compound.appendChild(quantity);
			// unite is unboxed into the int parameter.
			LigneMagistrale.quantity(document, quantity, dose, unite);
		}
	}

	class SpecialiteIncorporee extends Composant {
		protected SpecialiteIncorporee(String cnk, BigDecimal dose, Integer unite, boolean ad, IProvider provider) {
			super(cnk, dose, unite, ad, provider);
			setLibelle();
		}

		/**
		 * Resolves the CNK as a barcode through TAR_BARCODE to TAR15 and takes the first row
		 * ordered by barcode type, language and synonym. On SQLException the label becomes
		 * "SPECIALITE " plus the CNK.
		 */
		private void setLibelle() {
			String sql = "select TAR15.LIBELLE" +
					" from TAR15, TAR_BARCODE" +
					" where TAR15.TAR_ID = TAR_BARCODE.TAR_ID" + 
					" and TAR_BARCODE.BARCODE = ? " +
					"order by TAR_BARCODE.BARCODE_TYPE, TAR15.LANGUE, TAR15.SYNONYME ";
			PreparedStatement tar15Ps;
			try {
				tar15Ps = this.provider.getTarifConnexion().prepareStatement(sql);
				tar15Ps.setString(1, cnk);
				ResultSet rs = tar15Ps.executeQuery();
				if (rs.next()) {
					libelle = rs.getString("LIBELLE");
				} 
				rs.close();
				tar15Ps.close();
			} catch (SQLException e) {
				e.printStackTrace(provider.getLogParent().getLogStream());
				libelle = "SPECIALITE " + cnk;
			}
		}

		/**
		 * Unlike Chimique, writes the product under medicinalproduct and emits no ad prefix even
		 * when ad is true.
		 */
		public void compound(Document document, Element compound, int order) {
			// model:order
			Element corder = document.createElement("model:order");
			compound.appendChild(corder);
			corder.appendChild(document.createTextNode("" + order));

			// model:medicinalproduct
			Element medicinalproduct = document.createElement("model:medicinalproduct");
			compound.appendChild(medicinalproduct);

			// model:intendedProduct
			Element intendedProduct = document.createElement("model:intendedProduct");
			medicinalproduct.appendChild(intendedProduct);

			intendedProduct.appendChild(document.createTextNode(cnk));

			// model:intendedname
			Element intendedname = document.createElement("model:intendedname");
			medicinalproduct.appendChild(intendedname);

			intendedname.appendChild(document.createTextNode(libelle));

			// model:quantity
			Element quantity = document.createElement("model:quantity");
			compound.appendChild(quantity);
			LigneMagistrale.quantity(document, quantity, dose, unite);
		}
	}

	/**
	 * Implemented by both ingredient kinds; compounds calls it with a 1-based order.
	 */
	interface IComposant {
		public void compound(Document document, Element element, int order);
	}
	/**
	 * Unit codes matched in quantity; KILOGRAMME's value sits outside the 0-10 run and is matched
	 * like the others.
	 */
	private static final int MILLILITRE = 0;
	private static final int MICROGRAMME = 1;
	private static final int MILLIGRAMME = 2;
	private static final int GRAMME = 3;
	private static final int KILOGRAMME = 0x1003;
	private static final int PIECE = 4;
	private static final int UNITE = 5;
	private static final int KILOUNITE = 6;
	private static final int MEGAUNITE = 7;
	private static final int LITRE = 8;
	private static final int METRE_CUBE = 9;
	private static final int GOUTTE = 10;
}
