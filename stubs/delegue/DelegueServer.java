/*
 * Stand-in for the pharmacy's eHealth "délégué", the HTTP gateway to the shared pharmaceutical
 * record (DPP), which can't be had here. A small working replacement written from the callers in
 * lu.veltelio.dpp.http and the parsers in lu.veltelio.dpp.dom: it registers, updates and revokes
 * dispensations in memory and queues a status message for each accepted product. The multipart
 * body is read as ISO-8859-1 to find its parts; the "singlemessage" part is then decoded as UTF-8.
 * Start: java -cp target/classes delegue.DelegueServer [port]   (default 27562, on 127.0.0.1)
 */
package delegue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DelegueServer {

	public static final int PORT = 27562;

	/** DGUIDs of each registered event, by SGUID. */
	private final Map<String, Set<String>> events = new HashMap<String, Set<String>>();
	/** Status message entities not yet fetched by GETSTATUSMESSAGES. */
	private final List<String> statusMessages = new ArrayList<String>();
	/** Every single message received, after its path, in order. */
	private final List<String> received = new ArrayList<String>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		DelegueServer delegue = new DelegueServer();
		delegue.start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("Délégué stand-in listening on http://127.0.0.1:" + delegue.server.getAddress().getPort());
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<String> getReceived() {
		return new ArrayList<String>(received);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
		int status = 200;
		String answer;
		try {
			if (path.equals("/PING")) {
				answer = "pong";
			} else if (path.equals("/GETSTATUSMESSAGES")) {
				answer = statusMessages();
			} else if (path.equals("/REGISTERDATA") || path.equals("/UPDATEDATA") || path.equals("/REVOKEDATA")) {
				// The parts are found in the body read byte for byte; the message is UTF-8, as it declares.
				String xml = new String(singleMessage(body, exchange.getRequestHeaders().getFirst("Content-Type"))
						.getBytes("ISO-8859-1"), "UTF-8");
				received.add(path + "\r\n" + xml);
				System.out.println(path + "\r\n" + xml);
				answer = operate(path.substring(1), xml);
			} else {
				status = 404;
				answer = "unknown " + path;
			}
		} catch (Exception e) {
			System.out.println(path + " refused: " + e.getMessage());
			answer = "refused: " + e.getMessage();
			// The revoke client reads a failure from the body, the others from the status.
			if (!path.equals("/REVOKEDATA"))
				status = 400;
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) > 0;)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	/**
	 * The "singlemessage" part of a multipart/form-data body.
	 */
	static String singleMessage(String body, String contentType) throws Exception {
		if (contentType == null || !contentType.contains("boundary="))
			throw new Exception("not multipart");
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).trim();
		int part = body.indexOf("name=\"singlemessage\"");
		if (part < 0)
			throw new Exception("no singlemessage");
		int start = body.indexOf("\r\n\r\n", part) + 4;
		int end = body.indexOf("\r\n--" + boundary, start);
		if (start < 4 || end < 0)
			throw new Exception("unterminated singlemessage");
		return body.substring(start, end);
	}

	/**
	 * Registers, updates or revokes the event of the message; answers the response document, or
	 * "done" for a revoke.
	 */
	private String operate(String operation, String xml) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		Element event = (Element) document.getElementsByTagName("smc:event").item(0);
		if (event == null)
			throw new Exception("no event");
		NodeList products = event.getElementsByTagName("smc:product");
		String sguid;
		Map<String, String> dguids = new HashMap<String, String>();
		if (operation.equals("REGISTERDATA")) {
			sguid = UUID.randomUUID().toString();
			for (int i = 0; i < products.getLength(); i++)
				dguids.put(UUID.randomUUID().toString(), child(products.item(i), "model:localReference"));
			events.put(sguid, new HashSet<String>(dguids.keySet()));
		} else {
			sguid = child(event, "smc:id");
			Set<String> known = events.get(sguid);
			if (known == null)
				throw new Exception("unknown SGUID " + sguid);
			for (int i = 0; i < products.getLength(); i++) {
				String dguid = child(products.item(i), "model:dispensationGUID");
				if (!known.contains(dguid))
					throw new Exception("unknown DGUID " + dguid);
				dguids.put(dguid, child(products.item(i), "model:localReference"));
			}
			if (operation.equals("REVOKEDATA"))
				known.removeAll(dguids.keySet());
		}
		StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>"
				+ "<pharmaceuticalCareEventType><sguid>" + sguid + "</sguid>");
		for (Map.Entry<String, String> d : dguids.entrySet()) {
			answer.append("<dispensation><localReference>" + d.getValue() + "</localReference><dguid>" + d.getKey()
					+ "</dguid></dispensation>");
			statusMessages.add("<entity><ns2:originator><ns2:OriginatorType>DPP</ns2:OriginatorType>"
					+ "<ns2:ServiceType>PCDH</ns2:ServiceType></ns2:originator><ns2:subjectReference><ns2:MessageGUID>"
					+ UUID.randomUUID() + "</ns2:MessageGUID><ns2:DispensationGUID>" + d.getKey()
					+ "</ns2:DispensationGUID></ns2:subjectReference><ns2:messageInformation><ns2:MessageType>"
					+ operation + "</ns2:MessageType><ns2:MessageSubType>PCDH_SUCCESS</ns2:MessageSubType><ns2:DateTime>"
					+ new Timestamp(System.currentTimeMillis()) + "</ns2:DateTime></ns2:messageInformation></entity>");
		}
		if (operation.equals("REVOKEDATA"))
			return "done";
		return answer.append("</pharmaceuticalCareEventType></response>").toString();
	}

	/**
	 * Text of the first direct child of that name; a missing one refuses the message.
	 */
	private static String child(Node parent, String name) throws Exception {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (name.equals(n.getNodeName()))
				return n.getTextContent().trim();
		throw new Exception("no " + name);
	}

	/**
	 * The queued status messages, which are then cleared.
	 */
	private String statusMessages() {
		StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<statusMessages xmlns:ns2=\"urn:delegue:status\"><unsigned><eventFolder><entitySpace>");
		for (String entity : statusMessages)
			answer.append(entity);
		statusMessages.clear();
		return answer.append("</entitySpace></eventFolder></unsigned></statusMessages>").toString();
	}
}
