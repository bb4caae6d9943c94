/*
 * Drives the running daemon end to end against the officine and tarif databases. start seeds one
 * patient, one prescriber and three products, starts the délégué server and opens the frame, whose
 * daemon then picks up DPP_QUEUE rows. Each test writes sale and queue rows through sale and
 * queue, then uses waitStatus until every queue row of that sale reaches the expected STATUS. It
 * then checks what the délégué received and what the daemon wrote back. The connections, server
 * and frame are shared by all tests, so each test uses its own VENTE_ID and LIGNE_ID range (100,
 * 200, 300).
 */
package lu.veltelio.dpp.daemon;

import static lu.veltelio.dpp.daemon.Fixture.*;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;

import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import delegue.DelegueServer;

/**
 * Sales registered, revoked and updated through the délégué stand-in, its
 * status messages stored, and the délégué found on this host's /24 (127.0.0.x only).
 */
public class DppSyncTest {

	/**
	 * Opened once for the class and never reset between tests, so each test sees the rows earlier
	 * tests left behind; distinct sale ids keep their assertions apart.
	 */
	static Connection officine, tarif;
	static DelegueServer delegue;
	static DppDaemonFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		officine = connect("officine");
		tarif = connect("tarif");
		// Empties every table and stores EHEALTH_LOOPINDEX 0, which WindowTabsTest shows maps to a
		// 1000 ms loop delay, keeping the waits below short.
		reset(officine, tarif, "EHEALTH_LOOPINDEX", "0");
		// Product 500 is found by CNK 1234567, which every specialty line written by sale uses;
		// product 600 with CNK 7654321 is the second ingredient of each preparation.
		sql(tarif, "insert into TAR15 values (500, 1, 0, 'DAFALGAN 500 MG')");
		sql(tarif, "insert into TAR_BARCODE values (500, 'CNK', '1234567')");
		sql(tarif, "insert into TAR15 values (600, 1, 0, 'ISOBETADINE DERMIQUE')");
		sql(tarif, "insert into TAR_BARCODE values (600, 'CNK', '7654321')");
		// The MAG11 entry 0700001 is the first ingredient of each preparation, and its name is one
		// of the parts expected in the registered XML.
		sql(tarif, "insert into MAG11 values ('0700001', 1, 0, 'ACIDE SALICYLIQUE')");
		// Every sale refers to patient 1 and prescriber 1, whose names and eleven-digit numbers
		// are checked in the registered XML.
		sql(officine, "insert into PERSONNE values (1, '85010112345', 'Dupré', 'Hélène')");
		sql(officine, "insert into PRESCRIPTEUR values (1, '12345678901')");
		// Started before the frame, so the server is already listening when the daemon starts
		// working through the queue.
		delegue = new DelegueServer();
		delegue.start(DelegueServer.PORT);
		frame = startFrame();
	}

	@AfterClass
	public static void stop() {
		// Only the server is stopped; the frame and the connections stay open.
		delegue.stop();
	}

	/** A sale of patient 1 by prescriber 1, queued NEW / TODO: specialty lines, then one preparation. */
	static void sale(int venteId, int preparation, int... specialites) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		sql(officine, "insert into VENTE (VENTE_ID, PERSONNE_ID, PRESCRIPTEUR_ID, DATE_VENTE, NUMERO_ORDONNANCE) "
				+ "values (?, 1, 1, ?, 7)", venteId, now);
		for (int ligne : specialites) {
			sql(officine, "insert into VENTE_LIGNE_SPECIALITE values (?, 500, 2, '1234567')", ligne);
			queue(venteId, ligne, "SPE", now);
		}
		// A preparation id of 0 means the sale has no preparation, as in sale(300, 0, 3001).
		if (preparation != 0) {
			sql(officine, "insert into VENTE_LIGNE_PREPARATION values (?, 30, 11, 1, 30.5, 3)", preparation);
			// Detail ids are preparation * 10 + 1 and + 2, so they stay unique across
			// preparations; for preparation 2003 they are 20031 and 20032.
			sql(officine, "insert into VENTE_DETAIL_PREPARATION values (?, ?, '0700001', 0, 2.5, 'F', 3, 1)",
					preparation * 10 + 1, preparation);
			sql(officine, "insert into VENTE_DETAIL_PREPARATION values (?, ?, '7654321', 0, 10, 'T', 2, 2)",
					preparation * 10 + 2, preparation);
			queue(venteId, preparation, "MAG", now);
		}
	}

	/** A line never sent has no GUIDs yet. */
	static void queue(int venteId, int ligne, String type, Timestamp at) throws Exception {
		sql(officine, "insert into DPP_QUEUE (VENTE_ID, LIGNE_ID, TYPE_LIGNE, POSOLOGIE, TARGET, STATUS, HORIZON, "
				+ "SGUID, DGUID, EXECUTE_AT) values (?, ?, ?, '1 par jour', 'NEW', 'TODO', 'V', null, null, ?)", venteId,
				ligne, type, at);
	}

	static void waitStatus(final String status, final int venteId) throws Exception {
		// Passes once no queue row of the sale has another STATUS, within 30 seconds; a sale with
		// no queue rows passes at once because the query is then empty.
		waitFor("sale " + venteId + " " + status, 30000, () -> rows(officine,
				"select 1 from DPP_QUEUE where VENTE_ID = ? and STATUS <> ?", venteId, status).isEmpty());
	}

	@Test
	public void registersASale() throws Exception {
		sale(100, 1002, 1001);
		waitStatus("DONE", 100);

		List<Object[]> q = rows(officine, "select SGUID, DGUID from DPP_QUEUE where VENTE_ID = 100 order by LIGNE_ID");
		assertEquals(q.get(0)[0], q.get(1)[0]);
		assertNotEquals(q.get(0)[1], q.get(1)[1]);
		// Only the last message received is checked, so the assertions rely on this sale's
		// register request being the most recent one.
		String xml = delegue.getReceived().get(delegue.getReceived().size() - 1);
		for (String part : new String[] { "<model:name>Hélène</model:name>", "<model:familyName>Dupré</model:familyName>",
				"<id:id>85010112345</id:id>", "<model:type>persphysician</model:type>", "<id:id>12345678901</id:id>",
				"<id:nihiiPharmacyNumber>27455948</id:nihiiPharmacyNumber>", "<id:cnk>1234567</id:cnk>",
				"<model:galenicformtext>Gelule</model:galenicformtext>", "ACIDE SALICYLIQUE", "ISOBETADINE DERMIQUE",
				"<smc:unit>gm</smc:unit>" })
			assertTrue(part, xml.contains(part));
	}

	@Test
	public void storesTheStatusMessages() throws Exception {
		// Sale 300 has a single specialty line, 3001, and no preparation.
		sale(300, 0, 3001);
		waitStatus("DONE", 300);
		final String dguid = (String) rows(officine, "select DGUID from DPP_QUEUE where LIGNE_ID = 3001").get(0)[0];

		// The status message, its sale line and its cash entry are committed one after the other.
		waitFor("the cash entry", 30000, () -> !rows(officine, "select 1 from VENTE_LIGNE_REDACTION r join CAISSE c "
				+ "on c.VENTE_LIGNE_ID = r.VENTE_LIGNE_REDACTION_ID where r.LIBELLE = ?", "DPP:" + dguid).isEmpty());
		// Exactly one PCDH_SUCCESS status message must be stored for the line's DGUID.
		assertEquals(1, rows(officine,
				"select 1 from DPP_STATUS_MESSAGES where DGUID = ? and MESSAGESUBTYPE = 'PCDH_SUCCESS'", dguid).size());
		// The booking is found by LIBELLE, which is DPP: followed by the DGUID. It must belong to
		// sale 300 and carry APB 274559, the APB the Configuration tab shows when PARAMS holds
		// none.
		List<Object[]> redaction = rows(officine,
				"select VENTE_LIGNE_REDACTION_ID, VENTE_ID, APB from VENTE_LIGNE_REDACTION where LIBELLE = ?", "DPP:" + dguid);
		assertEquals(1, redaction.size());
		assertEquals(300, redaction.get(0)[1]);
		assertEquals(274559, redaction.get(0)[2]);
		// The cash entry is linked to the booking through its VENTE_LIGNE_REDACTION_ID.
		assertEquals(1, rows(officine, "select 1 from CAISSE where VENTE_LIGNE_ID = ? and APB = 274559",
				redaction.get(0)[0]).size());
	}

	@Test
	public void revokesAndUpdatesLines() throws Exception {
		sale(200, 2003, 2001, 2002);
		sql(officine, "insert into ORDO_LIGNE_SPECIALITE values (2002, 500, 1, '7777777')");
		waitStatus("DONE", 200);

		// Horizon V revokes the sale line and horizon O revokes the ordonnancier line; the two
		// requests are told apart by the texts Annulation vente and Correction ordonnancier.
		sql(officine, "update DPP_QUEUE set TARGET = 'REV', STATUS = 'TODO', HORIZON = 'V' where LIGNE_ID = 2001");
		sql(officine, "update DPP_QUEUE set TARGET = 'REV', STATUS = 'TODO', HORIZON = 'O' where LIGNE_ID = 2002");
		// The update keeps the horizon and the GUIDs from the first registration.
		sql(officine, "update DPP_QUEUE set TARGET = 'UPD', STATUS = 'TODO' where LIGNE_ID = 2003");
		// After a revoke or an update is sent, the rows wait in WAIT rather than DONE until they
		// are confirmed.
		waitStatus("WAIT", 200);
		// Counts over every message received since the class started; each message starts with its
		// request path, so register requests from other tests never match these filters.
		int revokes = 0, updates = 0;
		for (String xml : delegue.getReceived()) {
			if (xml.startsWith("/REVOKEDATA") && xml.contains("<id:cnk>1234567</id:cnk>") && xml.contains("Annulation vente"))
				revokes++;
			if (xml.startsWith("/REVOKEDATA") && xml.contains("<id:cnk>7777777</id:cnk>")
					&& xml.contains("Correction ordonnancier"))
				revokes++;
			if (xml.startsWith("/UPDATEDATA") && xml.contains("<model:localReference>2003</model:localReference>"))
				updates++;
		}
		assertEquals(2, revokes);
		assertEquals(1, updates);

		// The line is confirmed once EXECUTE_AT has passed and a PCDH_SUCCESS is stored for its DGUID.
		sql(officine, "update DPP_QUEUE set EXECUTE_AT = ? where VENTE_ID = 200", new Timestamp(0));
		waitStatus("DONE", 200);
	}

	@Test
	public void findsTheDelegueOnTheLocalNetwork() throws Exception {
		// The first JTextField under the content pane is the délégué address on the Configuration
		// tab.
		final JTextField address = all(frame.getContentPane(), JTextField.class).get(0);
		// Port 1 has no listener, so the address is unreachable until SCAN replaces it.
		onEdt(() -> address.setText("http://127.0.0.1:1"));
		ChercheDpp.SCAN(frame, new byte[] { 127, 0, 0, 1 });
		// Passes once the field shows the délégué on port 27562, within 20 seconds.
		waitFor("the délégué found", 20000, () -> address.getText().equals("http://127.0.0.1:27562"));
	}
}
