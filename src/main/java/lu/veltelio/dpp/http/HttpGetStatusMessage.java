package lu.veltelio.dpp.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Small class that provides a method to request a check status
 *
 */
public class HttpGetStatusMessage {

	/**
	 * Holds the raw text of the most recent status response, overwritten on every call that gets
	 * as far as reading; shared by all callers and threads.
	 */
	public static String DOC = null;

	/**
	 * Sends a status requests
	 * @param domain Domain used to communicate with
	 * @param sguid optional <code>sguid</code> query parameter
	 * @param dguid optional <code>dguid</code> query parameter
	 * @param log Status messages stream, such as <code>System.err</code>.
	 * @return the parsed response, or <code>null</code> if it could not be read or parsed
	 * @throws IOException 
	 */
	public static Document send(String domain, String sguid, String dguid, final OutputStream log) throws IOException {
		String uri = domain + "/GETSTATUSMESSAGES";
		
		// Parameters are appended unencoded, so values must already be URL-safe; sguid takes the
		// "?" when present and dguid then follows with "&".
		if (sguid != null)
			uri += "?sguid=" + sguid;
		if (dguid != null)
			if (sguid == null)
				uri += "?dguid=" + dguid;
			else
				uri += "&dguid=" + dguid;
		
		System.out.println(uri);
		URL url = new URL(uri);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        String boundary = "-------" + System.currentTimeMillis();
        // Declares a multipart POST but writes no body; the query string carries the request.
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.connect();
        
        try {
	        //	Read response
	        final StringBuffer buf = new StringBuffer();
	        InputStream is = urlConnection.getInputStream();
	        // Reads to the end of the body, however slowly it comes; only the bytes read count.
	        final byte[] bs = new byte[4096];
	        for (int ava = is.read(bs); ava != -1; ava = is.read(bs)) {
	        	for (int i = 0; i < ava; i++) {
	        		// A signed byte is never above 0x7f, so only the negative check below
	        		// replaces non-ASCII bytes with 0x7e before decoding.
	        		if (bs[i] > 0x7f) {
	        			System.out.println("{" + bs[i] + "}");
	        			bs[i] = 0x7e;
	        		}
	        		if (bs[i] < 0) {
	        			System.out.println("{" + bs[i] + "}");
	        			bs[i] = 0x7e;
	        		}
	        	}
	        	buf.append(new String(bs, 0, ava));
	        	System.err.println(new String(bs, 0, ava));
	        }
	        is.close();
	        System.out.println("BUFSTATUS(" + sguid + ", " + dguid + ") = " + buf);
	        DOC = buf.toString();
	        //	Translate response into Dpp
	        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        //	Don't resolve external entities from the server response
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        factory.setExpandEntityReferences(false);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        // Parsing uses the platform default charset; bytes were already reduced to ASCII
	        // above.
	        final Document doc = builder.parse(new ByteArrayInputStream(buf.toString().getBytes()));
	        return doc;
        } catch (final Exception e) {
        	// Any failure in reading or parsing is logged here and the method returns null instead
        	// of throwing.
        	log.write(("DocumentBuilder: " + e.getClass().getName() + " " + e.getMessage() + "\r\n").getBytes());
        	e.printStackTrace();
        } finally {
        	// Releases the connection, whether the answer was read or not.
        	urlConnection.disconnect();
        }
        return null;
	}
}
