package lu.veltelio.dpp.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small class that provides a method to revoke registered data
 *
 */
public class HttpSendRevoke {

	/**
	 * Sends a revoke request
	 * @param domain Domain used to communicate with
	 * @param xml XML document containing infos to transmit
	 * @param requestPatientSignature determines if patient signature is requested
	 * @param patientConsent patient's consent
	 * @param tipId local application identifier
	 * @param voide not used
	 * @return <code>true</code> if the response starts with <code>done</code>
	 * @throws IOException 
	 */
	public static boolean sendRevoke(String domain, String xml, boolean requestPatientSignature, Boolean patientConsent, String tipId, int voide) throws IOException {
		System.out.println(domain + "/REVOKEDATA");
		URL url = new URL(domain + "/REVOKEDATA");
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // The millisecond timestamp serves as the boundary and must not appear in any field value.
        String boundary = "-------" + System.currentTimeMillis();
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
         
        // Same multipart layout as the dispense request: flag, optional consent and tipid, then
        // the XML.
        dos.writeBytes(enter);
        dos.writeBytes("Content-Disposition: form-data; name=\"requestpatientsignature\"" + crlf + crlf);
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
	        // Only the prefix "done" counts as success; any other body, including an empty one,
	        // gives false.
	        return strBuffer.toString().startsWith("done");
        } catch (final Exception e) {
        	e.printStackTrace();
        	// Read failures are rethrown as IOException carrying the original class name and
        	// message.
        	throw new IOException(e.getClass().getName() + " " + e.getMessage());
        } finally {
        	// Releases the connection, whether the answer was read or not.
        	urlConnection.disconnect();
        }
	}
}
