/*
 * Probes every host of a /24 subnet for an HTTP endpoint on port 27562, one thread per address.
 * SCAN builds the 256 URIs and starts a ChercheDpp for each, and run requests uri/PING and reports
 * success to the shared ICherche, whose etIlTrouve may be called from several threads at once.
 */
package lu.veltelio.dpp.daemon;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ChercheDpp implements Runnable {
	private ICherche	parent;
	private String		uri;

	public ChercheDpp(ICherche parent, String uri) {
		this.parent = parent;
		this.uri = uri;
	}

	public void run() {
		try {
			URL url = new URL(uri + "/PING");
			URLConnection cnx = url.openConnection();
			InputStream is = cnx.getInputStream();
			// available() is only what can be read without blocking, not the body length.
			System.out.println(uri + " " + is.available() + " chars");
			is.close();
			parent.etIlTrouve(uri);
		} catch (Exception e) {
			System.out.println(uri + " " + e.getMessage());
			e.printStackTrace(parent.getLogStream());
		}
	}

	/**
	 * Only the first three bytes are used, each turned from signed to 0-255, so byte -64 becomes
	 * 192.
	 */
	public static void SCAN(ICherche parent, byte[] ip) {
		int b0, b1, b2;
		b0 = ip[0];
		if (b0 < 0)
			b0 += 256;
		b1 = ip[1];
		if (b1 < 0)
			b1 += 256;
		b2 = ip[2];
		if (b2 < 0)
			b2 += 256;
		for (int i = 0; i < 256; i++) {
			String uri = "http://" + b0 + "." + b1 + "." + b2 + "." + i + ":27562";
			ChercheDpp chercheur = new ChercheDpp(parent, uri);
			Thread t = new Thread(chercheur, "ChercheDpp_" + i);
			t.start();
		}
	}
}
