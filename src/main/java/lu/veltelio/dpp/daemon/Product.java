/*
 * Carries one product for a sale: its CNK code, quantity and posology, set through the constructor
 * and exposed only through getters.
 */
package lu.veltelio.dpp.daemon;

public class Product {

    private String cnk;
    private Integer quantity;
    private String posology;
    private String localReference;

    public Product( String cnk, Integer quantity, String posology ) {
	this.cnk = cnk;
	this.quantity = quantity;
	this.posology = posology;
    }

    public String getCnk() {
	return cnk;
    }

    public Integer getQuantity() {
	return quantity;
    }

    public String getPosology() {
	return posology;
    }

    public String getLocalReference() {
	return localReference;
    }
}
