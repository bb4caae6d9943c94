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
 * Small class that provides a method to update registered data
 *
 */
public class HttpSendUpdate {

	/**
	 * Sends an update request
	 * @param domain Domain used to communicate with
	 * @param xml XML document containing infos to transmit
	 * @param requestPatientSignature determines if patient signature is requested
	 * @param patientConsent patient's consent
	 * @param tipId local application identifier
	 * @return the parsed response
	 * @throws IOException 
	 */
	public static DppResponseParser sendUpdate(String domain, String xml, boolean requestPatientSignature, Boolean patientConsent, String tipId) throws IOException {
		System.out.println(domain + "/UPDATEDATA");
		URL url = new URL(domain + "/UPDATEDATA");
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // The boundary is the current time in milliseconds and must not appear in the XML or field
        // values.
        String boundary = "-------" + System.currentTimeMillis();
        String twoHyphens = "\r\n--";
     	String crlf = "\r\n";
     	// Each part delimiter starts with CRLF, ending the previous value; field order is flag,
     	// optional consent, optional tipid, then XML.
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
        dos.writeBytes("" + requestPatientSignature);
        // Consent and tipid parts are left out when null rather than sent as empty fields.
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
        // writeBytes discards each char's high byte, so only Latin-1 XML arrives unchanged.
        dos.writeBytes(xml);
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
	        // Parses with the platform default charset from the concatenated chunks.
	        final Document doc = builder.parse(new ByteArrayInputStream(strBuffer.toString().getBytes()));
	        return new DppResponseParser(doc);
        } catch (final Exception e) {
        	e.printStackTrace();
        	// Unlike the dispense call, any read or parse failure is rethrown as IOException
        	// rather than returning null.
        	throw new IOException(e.getClass().getName() + " " + e.getMessage());
        } finally {
        	// Releases the connection, whether the answer was read or not.
        	urlConnection.disconnect();
        }
	}
}
