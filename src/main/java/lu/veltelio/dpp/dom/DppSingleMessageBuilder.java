/*
 * Builds one in-memory XML single-message document describing a dispensation event from values
 * given through chainable setters. generateDocument runs the steps in a fixed order: addRootTags
 * creates the wrapper chain and returns the event element, then the date, pharmacy, patient and
 * product steps each append their part to that event. Every step reads the builder's fields
 * directly, so all setters must be called before generateDocument. Elements carry prefixed names,
 * and the namespace declarations are written as ordinary attributes on the root. After one
 * successful build the document is cached and returned unchanged.
 */
package lu.veltelio.dpp.dom;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lu.veltelio.dpp.daemon.LigneMagistrale;
import lu.veltelio.dpp.daemon.LigneSpecialite;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Building of a Single Message document from a given order
 *
 */
public class DppSingleMessageBuilder {
	
	/**
	 * Created empty, with no root element, in the constructor; generateDocument fills it and every
	 * later call returns this same instance.
	 */
	protected Document document;
	protected String patientLastName;
	protected String patientFirstName;
	protected String patientInss;
	protected XMLGregorianCalendar date;
	protected String pharmacyId;
	/**
	 * Only the values of these tables are read, through elements(), so the Integer keys never
	 * reach the output; the tables are held as passed in, so entries added before generateDocument
	 * still appear.
	 */
	protected Hashtable<Integer, LigneSpecialite> specialites;
	protected Hashtable<Integer, LigneMagistrale> magistrales;
	/**
	 * Set only at the end of a build that did not throw; while true, generateDocument does no
	 * building at all.
	 */
	protected boolean generated = false;
	
	/**
	 * New builder
	 * 
	 * @throws ParserConfigurationException
	 */
	public DppSingleMessageBuilder() throws ParserConfigurationException {
		
		// No input is parsed; the builder only serves to create the blank document that
		// addRootTags later gives a root.
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		this.document = documentBuilder.newDocument();
		
	}
	
	/**
	 * Like every setter here, it stores its argument unchecked and returns this for chaining.
	 * Nothing is read until generateDocument, which reads every such field, so a missing value
	 * fails late, e.g. an unset date throws NullPointerException in addDateInformation.
	 */
	public DppSingleMessageBuilder setPatientLastName(String lastName) {
		
		this.patientLastName = lastName;
		return this;
		
	}
	
	public DppSingleMessageBuilder setPatientFirstName(String firstName) {
		
		this.patientFirstName = firstName;
		return this;
		
	}
	
	public DppSingleMessageBuilder setPatientInss(String inss) {
		
		this.patientInss = inss;
		return this;
		
	}
	
	public DppSingleMessageBuilder setDate(XMLGregorianCalendar date) {
		
		this.date = date;
		return this;
		
	}
	
	public DppSingleMessageBuilder setPharmacyId(String pharmacyId) {
		
		this.pharmacyId = pharmacyId;
		return this;
		
	}
	
	public DppSingleMessageBuilder setSpecialiteList(Hashtable<Integer, LigneSpecialite> specialites) {
		
		this.specialites = specialites;
		return this;
		
	}
	
	public DppSingleMessageBuilder setMagistraleList(Hashtable<Integer, LigneMagistrale> magistrales) {
		
		this.magistrales = magistrales;
		return this;
		
	}
	
	/**
	 * Returns the generated document, generating it if it is not already done
	 * 
	 * @param toubib type of the prescribing health care party, null when dispensed without prescription
	 * @param inami identifier of the prescriber, only added when 11 characters long
	 * @param sguid a given transaction id, null to omit it
	 * @param motivation type and free text of the motivation
	 * @return the generated document
	 */
	public Document generateDocument(String toubib, String inami, String sguid, String[] motivation) {
		
		// Arguments of later calls (another toubib or motivation) and setter calls made after the
		// first build have no effect. The step order below sets the child order of the event:
		// optional id, sessionDateTime, pharmacyId, patient, then the dispensed wrapper.
		if (this.generated)
			return this.document;
		
		// Gestion de l'ajout des nodes xml
		Element eventRoot = addRootTags(sguid);
				
		// Gestion de la date
		this.addDateInformation(eventRoot);
				
		// Gestion de la pharmacie
		this.addPharmacyInformation(eventRoot);
	
		// Gestion du patient
		this.addPatientInformation(eventRoot);
				
		// Gestion du produit
		this.addProduct(eventRoot, motivation, toubib, inami);
		
		// Marked only after every step has succeeded; if a step throws, a later call builds again
		// and replaces the root of the failed build.
		this.generated = true;
		
		return this.document;
		
	}
	
	/**
	 * Creates one wrapper under the event and fills it with every specialite line, then every
	 * magistrale line, through the two createProduct overloads.
	 */
	protected void addProduct(Element eventRoot, String[] motivation, String toubib, String inami) {
		
		// Ajout du tag ps
		Element dispensedElement = null;
		// The wrapper depends only on whether toubib is null: "smc:dispensedForSamePrescription"
		// when it is given, "smc:dispensedWithoutPrescription" otherwise, whatever the inami
		// value.
		if (toubib != null)
			dispensedElement = this.document.createElement("smc:dispensedForSamePrescription");
		else
			dispensedElement = this.document.createElement("smc:dispensedWithoutPrescription");
		eventRoot.appendChild(dispensedElement);
				
		// Hashtable.elements() enumerates in no defined order, so products within each group need
		// not follow their keys. A null table throws NullPointerException here; an empty one adds
		// nothing and leaves the wrapper without products.
		Enumeration<LigneSpecialite> enumeration = this.specialites.elements();
		while (enumeration.hasMoreElements())
			this.createProduct(enumeration.nextElement(), dispensedElement, motivation, toubib, inami);
		Enumeration<LigneMagistrale> enumeration1 = this.magistrales.elements();
		while (enumeration1.hasMoreElements())
			this.createProduct(enumeration1.nextElement(), dispensedElement, motivation, toubib, inami);		
		
	}
	
	/**
	 * Builds one product for a specialite line. Its children come in this order: dispensationGUID
	 * and motivation when the line has a GUID, description with the CNK code, dispensation with
	 * units and instructions, then localReference.
	 */
	protected void createProduct(LigneSpecialite specialite, Element dispensedElement, String[] motivation, String toubib, String inami) {
		
		// The prescriber block is appended once per product, not once per wrapper: two lines with
		// toubib set give hcparty, product, hcparty, product inside the wrapper.
		if (toubib != null) {
			
			Element hcpartyElement = this.document.createElement("model:hcparty");
			Element typeElement = this.document.createElement("model:type");
			typeElement.appendChild(this.document.createTextNode(toubib));
			hcpartyElement.appendChild(typeElement);
			dispensedElement.appendChild(hcpartyElement);
			// The id is kept only at exactly 11 characters; a 10- or 12-character value still
			// yields the hcparty element, with its type but no id.
			if (inami != null && inami.length() == 11) {
				
				Element idElement = this.document.createElement("id:id");
				idElement.appendChild(this.document.createTextNode(inami));
				hcpartyElement.appendChild(idElement);
				
			}
			
		}
		
		Element productElement = this.document.createElement("smc:product");
		productElement.setAttribute("onSubstanceName", "false");
		
		// Only lines carrying a GUID get motivation, and then motivation must hold at least two
		// entries, index 0 as type and index 1 as free text; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		if (specialite.getDguid() != null) {
			
			Element dispensationGUIDElement = this.document.createElement("model:dispensationGUID");
			productElement.appendChild(dispensationGUIDElement);
			dispensationGUIDElement.appendChild(this.document.createTextNode(specialite.getDguid()));
			
			Element motivationElement = this.document.createElement("model:motivation");
			productElement.appendChild(motivationElement);
			Element typeElement = this.document.createElement("model:type");
			motivationElement.appendChild(typeElement);
			typeElement.appendChild(this.document.createTextNode(motivation[0]));
			Element freeTextElement = this.document.createElement("model:freeText");
			motivationElement.appendChild(freeTextElement);
			freeTextElement.appendChild(this.document.createTextNode(motivation[1]));
			
		}
		
		Element descriptionElement = this.document.createElement("model:description");
		
		// The product code type is given by an xsi:type attribute, relying on the xsi prefix
		// declared on the root in addRootTags.
		Element productCodeElement = this.document.createElement("model:productCode");
		productCodeElement.setAttribute("xsi:type", "id:CnkIdType");
		Element cnkElement = this.document.createElement("id:cnk");
		cnkElement.appendChild(this.document.createTextNode(specialite.getCnk()));
		productCodeElement.appendChild(cnkElement);
		
		descriptionElement.appendChild(productCodeElement);
		productElement.appendChild(descriptionElement);
		
		Element dispensationElement = this.document.createElement("model:dispensation");
		Element numberElement = this.document.createElement("model:numberOfUnits");
		// The unit count is the line's quantity turned to text with toString, so a null quantity
		// throws NullPointerException.
		numberElement.appendChild(this.document.createTextNode(specialite.getQuantite().toString()));
		dispensationElement.appendChild(numberElement);
		
		Element administrationInstructionsElement = this.document.createElement("model:administrationInstructions");
		String posology = specialite.getPosologie();
		// A null or whitespace-only posology adds no posology element; otherwise the trimmed text
		// goes in a CDATA section, so characters such as < and & are kept without escaping.
		if (posology != null && !posology.trim().equals("")) {
			
			posology = posology.trim();
			Element posologyElement = this.document.createElement("model:posology");
			Element textElement = this.document.createElement("model:text");
			textElement.appendChild(this.document.createCDATASection(posology));
			posologyElement.appendChild(textElement);
			administrationInstructionsElement.appendChild(posologyElement);
			
		}
		
		// Appended whether or not a posology was added, so a line without posology still carries
		// an empty administrationInstructions element.
		dispensationElement.appendChild(administrationInstructionsElement);
		productElement.appendChild(dispensationElement);
		
		// The line id becomes the product's local reference; a null id throws
		// NullPointerException.
		String localReference = specialite.getLigneId().toString();
		Element localReferenceElement =  this.document.createElement("model:localReference");
		localReferenceElement.appendChild(this.document.createTextNode(localReference));
		productElement.appendChild(localReferenceElement);
		
		dispensedElement.appendChild(productElement);
		
	}
	
	/**
	 * Same layout as the specialite overload, except that no description or CNK code is built
	 * here: magistrale.toXml supplies the product content, and the unit count comes from
	 * getDelivre.
	 */
	protected void createProduct(LigneMagistrale magistrale, Element dispensedElement, String[] motivation, String toubib, String inami) {
		
		if (toubib != null) {
			
			Element hcpartyElement = this.document.createElement("model:hcparty");
			Element typeElement = this.document.createElement("model:type");
			typeElement.appendChild(this.document.createTextNode(toubib));
			hcpartyElement.appendChild(typeElement);
			dispensedElement.appendChild(hcpartyElement);
			if (inami != null && inami.length() == 11) {
				
				Element idElement = this.document.createElement("id:id");
				idElement.appendChild(this.document.createTextNode(inami));
				hcpartyElement.appendChild(idElement);
				
			}
			
		}
		
		Element productElement = this.document.createElement("smc:product");
		productElement.setAttribute("onSubstanceName", "false");
		
		// Called before the GUID block, so whatever toXml appends to productElement comes ahead of
		// dispensationGUID, motivation and dispensation.
		magistrale.toXml(document, productElement);
		
		if (magistrale.getDguid() != null) {
			
			Element dispensationGUIDElement = document.createElement("model:dispensationGUID");
			productElement.appendChild(dispensationGUIDElement);
			dispensationGUIDElement.appendChild(document.createTextNode(magistrale.getDguid()));
			
			Element motivationElement = document.createElement("model:motivation");
			productElement.appendChild(motivationElement);
			Element typeElement = document.createElement("model:type");
			motivationElement.appendChild(typeElement);
			typeElement.appendChild(document.createTextNode(motivation[0]));
			Element freeTextElement = document.createElement("model:freeText");
			motivationElement.appendChild(freeTextElement);
			freeTextElement.appendChild(document.createTextNode(motivation[1]));
			
		}
		
		Element dispensationElement = document.createElement("model:dispensation");
		Element numberElement = document.createElement("model:numberOfUnits");
		// Units dispensed are taken from getDelivre rather than from a quantity, turned to text
		// with toString.
		numberElement.appendChild(document.createTextNode(magistrale.getDelivre().toString()));
		dispensationElement.appendChild(numberElement);
		
		Element administrationInstructionsElement = document.createElement("model:administrationInstructions");
		String posology = magistrale.getPosologie();
		if (posology != null && !posology.trim().equals("")) {
			
			posology = posology.trim();
			Element posologyElement = document.createElement("model:posology");
			Element textElement = document.createElement("model:text");
			textElement.appendChild(document.createCDATASection(posology));
			posologyElement.appendChild(textElement);
			administrationInstructionsElement.appendChild(posologyElement);
			
		}
		
		dispensationElement.appendChild(administrationInstructionsElement);
		productElement.appendChild(dispensationElement);
		
		String localReference = magistrale.getLigneId().toString();
		Element localReferenceElement =  document.createElement("model:localReference");
		localReferenceElement.appendChild(document.createTextNode(localReference));
		productElement.appendChild(localReferenceElement);
		
		dispensedElement.appendChild(productElement);
		
	}
	
	/**
	 * Appends the patient under the event, after the pharmacy; identification holds the INSS
	 * identifier, then the first and last names.
	 */
	protected void addPatientInformation(Element eventRoot) {
		
		Element identificationElement = this.document.createElement("model:identification");
		Element patientElement = this.document.createElement("model:max-Patient");
		patientElement.appendChild(identificationElement);
		Element personIdElement = this.document.createElement("model:personId");
		personIdElement.setAttribute("xsi:type", "id:InssIdType");
		Element idElement = this.document.createElement("id:id");
		idElement.appendChild(this.document.createTextNode(this.patientInss));
		personIdElement.appendChild(idElement);
		// The element named model:name receives the first name and model:familyName the last name;
		// they follow personId in that order.
		Element firstNameElement = this.document.createElement("model:name");
		firstNameElement.appendChild(this.document.createTextNode(this.patientFirstName));
		Element lastNameElement = this.document.createElement("model:familyName");
		lastNameElement.appendChild(this.document.createTextNode(this.patientLastName));
		identificationElement.appendChild(personIdElement);
		identificationElement.appendChild(firstNameElement);
		identificationElement.appendChild(lastNameElement);
		boolean siUnJourOnAccepteAdresseMaisOnEnDouteTousPourDesRaisonsObjectivesDeConfidentialite = false;
		if (siUnJourOnAccepteAdresseMaisOnEnDouteTousPourDesRaisonsObjectivesDeConfidentialite) {
			Element addressElement = document.createElement("model:address");
			addressElement.setAttribute("xsi:type", "model:EuropeanAddressType");
			addressElement.setAttribute("usage", "HOME");
			Element zipElement = document.createElement("model:zip");
			zipElement.appendChild(document.createTextNode("0000"));
			addressElement.appendChild(zipElement);
			Element cityElement = document.createElement("<model:city");
			cityElement.appendChild(document.createTextNode("EXAMPLEVILLE"));
			addressElement.appendChild(cityElement);
			Element streetElement = document.createElement("model:street");
			streetElement.appendChild(document.createTextNode("Rue de l'Exemple, 1"));
			addressElement.appendChild(streetElement);
			Element housenumberElement = document.createElement("model:housenumber");
			housenumberElement.appendChild(document.createTextNode(" "));
			addressElement.appendChild(housenumberElement);
			patientElement.appendChild(addressElement);
			
			Element telecomElement = document.createElement("model:telecom");
			telecomElement.setAttribute("xsi:type", "model:GenericTelecomType");
			telecomElement.setAttribute("usage", "HOME");
			Element kindElement = document.createElement("model:kind");
			telecomElement.appendChild(kindElement);
			Element typeElement = document.createElement("code:type");
			typeElement.appendChild(document.createTextNode("PHONE"));
			kindElement.appendChild(typeElement);
			Element usageElement = document.createElement("code:usage");
			usageElement.appendChild(document.createTextNode("HOME"));
			kindElement.appendChild(usageElement);
			Element valueElement = document.createElement("model:value");
			valueElement.appendChild(document.createTextNode("000/00.00.00"));
			telecomElement.appendChild(valueElement);
			patientElement.appendChild(telecomElement);
			
		}
		// Only identification is appended before this point on every call, so the patient element
		// holds just that child.
		eventRoot.appendChild(patientElement);
		
	}
	
	
	/**
	 * Wraps the pharmacy number under smc:pharmacyId as its only child.
	 */
	protected void addPharmacyInformation(Element eventRoot) {

		Element pharmacyIdElement = this.document.createElement("smc:pharmacyId");
		Element pharmacyNumberElement = this.document.createElement("id:nihiiPharmacyNumber");
		pharmacyNumberElement.appendChild(this.document.createTextNode(this.pharmacyId));
		pharmacyIdElement.appendChild(pharmacyNumberElement);
		eventRoot.appendChild(pharmacyIdElement);
		
	}
	
	/**
	 * toXMLFormat gives the calendar's lexical XML form, covering only the fields set on it; a
	 * null date throws NullPointerException here.
	 */
	protected void addDateInformation(Element eventRoot) {
		
		Element dateElement = this.document.createElement("smc:sessionDateTime");
		dateElement.appendChild(this.document.createTextNode(this.date.toXMLFormat()));
		eventRoot.appendChild(dateElement);
		
	}
	
	/**
	 * Builds the fixed wrapper chain single-message > unsigned > eventFolder > events > event and
	 * returns the innermost event, which every other step appends to.
	 */
	protected Element addRootTags(String sguid) {
		
		Element root = this.document.createElement("smc:single-message");
		root.setAttribute("xmlns:code", "http://www.apb.be/standards/smoa/schema/code/v1");
		root.setAttribute("xmlns:id", "http://www.apb.be/standards/smoa/schema/id/v1");
		root.setAttribute("xmlns:model", "http://www.apb.be/standards/smoa/schema/model/v1");
		root.setAttribute("xmlns:smc", "http://www.apb.be/standards/smoa/schema/v1");
		root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.setAttribute("xsi:schemaLocation", "http://www.apb.be/standards/smoa/schema/v1 xsd/smc-v1/single-message/maindoc/single-message-oa-1.0.xsd");
		Element eventRoot = this.document.createElement("smc:event");
		eventRoot.setAttribute("xsi:type", "smc:PharmaceuticalCareEventType");
		// With a null sguid the event has no id child, so sessionDateTime becomes its first child.
		if (sguid != null) {
			
			Element idElement = this.document.createElement("smc:id");
			eventRoot.appendChild(idElement);
			idElement.appendChild(this.document.createTextNode(sguid));
			
	    }
	    
		// The chain is built inside out, starting from the event, so the root only receives the
		// finished subtree.
		Element events = this.document.createElement("smc:events");
		events.appendChild(eventRoot);
		Element eventFolder = this.document.createElement("smc:eventFolder");
		eventFolder.appendChild(events);
		Element unsigned = this.document.createElement("smc:unsigned");
		unsigned.appendChild(eventFolder);
		root.appendChild(unsigned);
		// Appending the root is what makes the document non-empty; a document holds one root, so
		// one left by a failed build is removed first.
		if (this.document.getDocumentElement() != null)
			this.document.removeChild(this.document.getDocumentElement());
		this.document.appendChild(root);
		// The event element, not the root, is returned because every later step fills the event.
		return eventRoot;
		
	}
	
}
