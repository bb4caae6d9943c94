/*
 * Tries one Firebird connection to a given host and database and hands the outcome to an
 * IBroadCastSender, and can list every address sharing a host's first three octets. Each run
 * reports once: the open connection on success, null on any failure.
 */
package lu.veltelio.jdbc;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

public class BroadCastConnector implements Runnable {

	private IBroadCastSender _sender;
	private String _ip;
	private String _db;
	private String _user;
	private String _password;
	
	public BroadCastConnector(String ip, IBroadCastSender sender, String db, String user, String password) {
		_sender = sender;
		_ip = ip;
		_db = db;
		_user = user;
		_password = password;
	}

	public void run() {
		try {
			Class.forName("org.firebirdsql.jdbc.FBDriver");
			Connection con= DriverManager.getConnection("jdbc:firebirdsql://" + _ip + "/" + _db, _user, _password);
			System.out.println("Database " + _db + " available on " + _ip);
			// The sender takes over the open connection; this class keeps no reference to it.
			_sender.setBroadCastConnection(con, _ip, _db);
		} catch (Exception e) {
			System.err.println("Database " + _db + " not available on " + _ip);
			_sender.setBroadCastConnection(null, _ip, _db);
		}
	}

	public static Vector<String> domain(InetAddress address) {
		byte[] ads = address.getAddress();
		Vector<String> dest = new Vector<String>();
		int a = ads[0];
		int b = ads[1];
		int c = ads[2];
		// Java bytes are signed, so adding 256 maps a byte of -64 back to 192.
		if (a < 0) a += 256;
		if (b < 0) b += 256;
		if (c < 0) c += 256;
		for (int i = 0; i < 256; i++) {
			dest.addElement(a + "." + b + "." + c + "." + i);
		}
		return dest;
	}    
}
