package lu.veltelio.dpp.dom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses a DPP response
 */
public class DppResponseParser {

	/** Holds the xml document to parse */
	protected Document document;
	/** parsed values */
	protected String sguid;
	protected Dispensation[] dispensations;

	/**
	 * Get all the information from the given document
	 * 
	 * @param document
	 *            document to parse
	 */
	public DppResponseParser( final Document document ) throws Exception {
		this.document = document;
		this.parse();
	}

	/**
	 * Parse the document and store the information
	 * 
	 * @throws Exception
	 *             thrown if the document is malformed
	 */
	protected void parse() throws Exception {
		final NodeList psccs = this.document.getElementsByTagName( "pharmaceuticalCareEventType" );
		// Exactly one pharmaceuticalCareEventType element is required; none or several is
		// rejected.
		if ( psccs.getLength() != 1 ) {
			throw new Exception( "Incomplete document" );
		}

		final Element root = (Element) psccs.item( 0 );

		final NodeList sguids = root.getElementsByTagName( "sguid" );
		// Searched among all descendants of the root, so an sguid nested inside a dispensation
		// would also count and trip this check.
		if ( sguids.getLength() != 1 ) {
			throw new Exception( "Incomplete document" );
		}
		// An empty sguid element has no child node and throws NullPointerException here.
		final String sguid = sguids.item( 0 ).getFirstChild().getNodeValue();

		// Zero dispensations is allowed and yields an empty array.
		final NodeList ds = root.getElementsByTagName( "dispensation" );
		final int nbDispensation = ds.getLength();
		final Dispensation[] dispensations = new Dispensation[nbDispensation];
		for ( int i = 0; i < nbDispensation; i++ ) {
			dispensations[i] = DppResponseParser.parseDispensation( (Element) ds.item( i ) );
		}

		// Save all retrieved information on success
		this.sguid = sguid;
		// The fields are set only after everything has parsed, so a failure leaves them unchanged.
		this.dispensations = dispensations;
	}

	/**
	 * Parses a dispensation
	 * 
	 * @param dispensationElement
	 *            dispensation element to parse
	 * @return dispensation object filled out with parsed values
	 * @throws Exception
	 *             thrown when the document is malformed
	 */
	protected static Dispensation parseDispensation( final Element dispensationElement )
	        throws Exception {
		final NodeList localReferenceList = dispensationElement.getElementsByTagName( "localReference" );
		// Exactly one localReference per dispensation; an empty element throws
		// NullPointerException when its text is read.
		if ( localReferenceList.getLength() != 1 ) {
			throw new Exception( "Incomplete document" );
		}
		final String localReference = localReferenceList.item( 0 ).getFirstChild().getNodeValue();

		final NodeList dguidList = dispensationElement.getElementsByTagName( "dguid" );
		// Exactly one dguid per dispensation; an empty element throws NullPointerException when
		// its text is read.
		if ( dguidList.getLength() != 1 ) {
			throw new Exception( "Incomplete document" );
		}
		final String dguid = dguidList.item( 0 ).getFirstChild().getNodeValue();

		// Built empty and then filled through setters, which gives the same result as the
		// three-argument constructor.
		final Dispensation dispensation = new Dispensation();
		dispensation.setLocalReference( localReference );
		dispensation.setDguid( dguid );
		return dispensation;
	}

	/**
	 * Returns the sguid parsed from the document
	 */
	public String getSGuid() {
		return this.sguid;
	}

	/**
	 * Returns the dispensations parsed from the document
	 */
	public Dispensation[] getDispensations() {
		return this.dispensations;
	}
}
