package lu.veltelio.dpp.dom;

/**
 * Contains data about a dispensation on the server side
 */
public class Dispensation {

    private String localReference;
    private String dguid;

    /**
     * Creates a new not initialized dispensation
     */
    public Dispensation() {
	// Every field starts as null.
	this( null, null, null );
    }

    /**
     * Creates a new local dispensation with the given attributes
     * 
     * @param productId
     *            not stored
     * @param localReference
     * @param dguid
     */
    public Dispensation( String productId, String localReference, String dguid ) {
	// productId is ignored.
	this.localReference = localReference;
	this.dguid = dguid;
    }

    /**
     * Returns the local reference for the dispensation
     */
    public String getLocalReference() {
	return localReference;
    }

    /**
     * Set the local reference for the dispensation
     */
    public void setLocalReference( String localReference ) {
	this.localReference = localReference;
    }

    /**
     * Returns the dguid
     */
    public String getDguid() {

	return dguid;
    }

    /**
     * Set the dguid of the dispensation
     * 
     * @param dguid
     */
    public void setDguid( String dguid ) {
        this.dguid = dguid;
    }

}
