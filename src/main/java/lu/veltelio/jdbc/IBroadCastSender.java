/*
 * Receives each connection attempt's result, null on failure, and supplies an identifier.
 */
package lu.veltelio.jdbc;

import java.sql.Connection;

public interface IBroadCastSender {

	void setBroadCastConnection(Connection conn, String ip, String db);

	String getPharmacyId();
	
}
