/*
 * Supplies the officine and tarif JDBC connections plus settings and logging; LigneMagistrale
 * reads lines from the first and product labels from the second.
 */
package lu.veltelio.dpp.daemon;

import java.sql.Connection;

public interface IProvider {

	public abstract Connection getOfficineConnexion();

	public abstract Connection getTarifConnexion();

	public abstract long getSleepInMillis();

	public abstract String getDomain();

	public abstract String getPharmacyId();

	public abstract ICherche getLogParent();
	
	public abstract Integer getVeritableNumeroApb();
	
	public abstract String getDbMessage();

}
