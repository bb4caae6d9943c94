/*
 * Read-only settings: loop delay, pharmacy identifier, domain and the logging callback.
 */
package lu.veltelio.dpp.daemon;

public interface IMaster {
	
	public long getLoopDelay();
	
	public String getPharmacyId();
	
	public String getDomain();
	
	public ICherche getLogParent();
	


}
