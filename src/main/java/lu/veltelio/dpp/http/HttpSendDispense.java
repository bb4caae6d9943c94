package lu.veltelio.dpp.http;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lu.veltelio.dpp.dom.DppResponseParser;

import org.w3c.dom.Document;

/**
 * Small class that provides a method to register dispense data
 *
 */
public class HttpSendDispense {

	/**
	 * Sends a dispense registration
	 * @param domain Domain used to communicate with
	 * @param xml XML document containing infos to transmit
	 * @param requestPatientSignature determines if patient signature is requested
	 * @param patientConsent patient's consent
	 * @param tipId local application identifier
	 * @return the parsed response, or <code>null</code> if it could not be read or parsed
	 * @throws IOException 
	 */
	public static DppResponseParser send(String domain, String xml, boolean requestPatientSignature, Boolean patientConsent, String tipId) throws IOException {
		System.out.println(domain + "/REGISTERDATA");
		URL url = new URL(domain + "/REGISTERDATA");
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // The boundary is the current time in milliseconds; it must not occur inside the XML or
        // other field values.
        String boundary = "-------" + System.currentTimeMillis();
        // Each part opens with CRLF before the dashes, which also ends the previous part's value;
        // the leading CRLF on the first part sits in the multipart preamble.
        String twoHyphens = "\r\n--";
     	String crlf = "\r\n";
     	String enter = twoHyphens + boundary + crlf;
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.connect();

        final DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
         
        dos.writeBytes(enter);
        dos.writeBytes("Content-Disposition: form-data; name=\"requestpatientsignature\"" + crlf + crlf);
        // Always sent; the optional fields below are omitted entirely when null rather than sent
        // empty.
        dos.writeBytes("" + requestPatientSignature);
        if (patientConsent != null) {
            dos.writeBytes(enter);
            dos.writeBytes("Content-Disposition: form-data; name=\"patientconsent\"" + crlf + crlf);
            dos.writeBytes("" + patientConsent.booleanValue());
        }
        if (tipId != null) {
            dos.writeBytes(enter);
            dos.writeBytes("Content-Disposition: form-data; name=\"tipid\"" + crlf + crlf);
            dos.writeBytes(tipId);
        }
        dos.writeBytes(enter);
        dos.writeBytes("Content-Disposition: form-data; name=\"singlemessage\"" + crlf + crlf);
        // writeBytes keeps only the low byte of each char, so XML outside Latin-1 is sent altered.
        dos.writeBytes(xml);
        // Closing delimiter with trailing "--" ends the multipart body; it must be written last.
        final String strLastBoundaryLine = "\r\n--" + boundary + "--\r\n";
        dos.writeBytes(strLastBoundaryLine);
        dos.flush();
        dos.close();
        

        try {
	        //	Read response
	        final StringBuffer strBuffer = new StringBuffer();
	        InputStream is = urlConnection.getInputStream();
	        // Reads to the end of the body, however slowly it comes; only the bytes read count.
	        byte[] bs = new byte[4096];
	        for (int ava = is.read(bs); ava != -1; ava = is.read(bs)) {
	        	// Decoded with the platform default charset, chunk by chunk, so a multi-byte
	        	// character split across reads may be corrupted.
	        	strBuffer.append(new String(bs, 0, ava));
	        }
	        is.close();
	        System.out.println("BUF:"+strBuffer);
	        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        //	Don't resolve external entities from the server response
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        factory.setExpandEntityReferences(false);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        final Document doc = builder.parse(new ByteArrayInputStream(strBuffer.toString().getBytes()));
	        return new DppResponseParser(doc);
        } catch (final Exception e) {
        	e.printStackTrace();
        } finally {
        	// Releases the connection, whether the answer was read or not.
        	urlConnection.disconnect();
        }
        return null;
	}
}
