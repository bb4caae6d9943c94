/*
 * Starts a local HTTP server that answers by request path: "done" for /REVOKEDATA, a minimal
 * status document for /GETSTATUSMESSAGES, and RESPONSE for any other path. Each answer is written
 * in two pieces with a one-second pause between them. The revoke, update, register and status
 * clients are then called in turn, and each check needs a value from the end of the answer.
 */
package lu.veltelio.dpp.http;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import lu.veltelio.dpp.dom.DppResponseParser;

/**
 * Register, revoke, update and status requests against a délégué whose answers come in two
 * pieces, a second apart: each request reads the whole answer.
 */
public class SlowAnswerTest {

	/**
	 * One event with SGUID "S" and one dispensation with DGUID "D7". The update and register
	 * checks read these, so a client that parsed only the first two bytes would fail.
	 */
	static final String RESPONSE = "<response><pharmaceuticalCareEventType><sguid>S</sguid><dispensation>"
			+ "<localReference>7</localReference><dguid>D7</dguid></dispensation></pharmaceuticalCareEventType></response>";

	@Test
	public void slowAnswersAreReadWhole() throws Exception {
		// Port 0 lets the system choose a free port, which getAddress reads back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			byte[] answer = (path.equals("/REVOKEDATA") ? "done" : path.equals("/GETSTATUSMESSAGES")
					? "<statusMessages><unsigned/></statusMessages>" : RESPONSE).getBytes();
			// The full length is declared up front, so after the first two bytes the client must
			// keep reading until the rest arrives.
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream os = exchange.getResponseBody();
			os.write(answer, 0, 2);
			// Flushing sends the first two bytes before the pause, so the client really sees a
			// partial answer.
			os.flush();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			os.write(answer, 2, answer.length - 2);
			os.close();
		});
		server.start();
		String domain = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertTrue(HttpSendRevoke.sendRevoke(domain, "<x/>", false, null, null, 0));
			DppResponseParser update = HttpSendUpdate.sendUpdate(domain, "<x/>", false, null, null);
			assertEquals("D7", update.getDispensations()[0].getDguid());
			DppResponseParser register = HttpSendDispense.send(domain, "<x/>", false, null, null);
			assertEquals("S", register.getSGuid());
			Document status = HttpGetStatusMessage.send(domain, null, null, System.out);
			assertEquals("statusMessages", status.getDocumentElement().getNodeName());
		} finally {
			// Stopping with no delay in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
