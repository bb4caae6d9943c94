/*
 * Checks the daemon's failure paths against a running délégué server. A revoke naming GUIDs the
 * délégué never issued is refused and retried, while the error level on the frame grows. A revoke
 * of a line that never received GUIDs is closed without any request. status reads one queue row's
 * STATUS and is polled through waitFor while the daemon runs.
 */
package lu.veltelio.dpp.daemon;

import static lu.veltelio.dpp.daemon.Fixture.*;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Timestamp;

import javax.swing.JLabel;

import org.junit.Test;

import delegue.DelegueServer;

/**
 * A request the délégué refuses leaves the line in EXPT, retried, with a growing error
 * level on the Configuration tab; a revoke that was never registered is closed without a request.
 */
public class FailureTest {

	static Object status(Connection officine, int ligne) throws Exception {
		return rows(officine, "select STATUS from DPP_QUEUE where LIGNE_ID = ?", ligne).get(0)[0];
	}

	@Test
	public void refusedRevokeIsRetriedAndCounted() throws Exception {
		Connection officine = connect("officine");
		reset(officine, connect("tarif"), "EHEALTH_LOOPINDEX", "0");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Sale 400 has no patient or prescriber, because only the revoke path is used.
		sql(officine, "insert into VENTE (VENTE_ID, DATE_VENTE, NUMERO_ORDONNANCE) values (400, ?, 0)", now);
		sql(officine, "insert into VENTE_LIGNE_SPECIALITE values (4001, 500, 1, '1234567')");
		sql(officine, "insert into DPP_QUEUE (VENTE_ID, LIGNE_ID, TYPE_LIGNE, TARGET, STATUS, HORIZON, SGUID, DGUID, "
				+ "EXECUTE_AT) values (400, 4001, 'SPE', 'REV', 'TODO', 'V', 'unknown-sguid', 'unknown-dguid', ?)", now);
		sql(officine, "insert into DPP_QUEUE (VENTE_ID, LIGNE_ID, TYPE_LIGNE, TARGET, STATUS, HORIZON, EXECUTE_AT) "
				+ "values (400, 4002, 'SPE', 'REV', 'TODO', 'V', ?)", now);
		final DelegueServer delegue = new DelegueServer();
		delegue.start(DelegueServer.PORT);
		try {
			DppDaemonFrame frame = startFrame();
			// The first JLabel under the content pane shows the error level as ER: followed by a
			// count.
			final JLabel level = all(frame.getContentPane(), JLabel.class).get(0);

			waitFor("EXPT", 20000, () -> "EXPT".equals(status(officine, 4001)));
			// Reaching ER:1 and then ER:2 shows that the count grows with each retry of the
			// refused line.
			waitFor("ER:1", 20000, () -> level.getText().equals("ER:1"));
			waitFor("ER:2", 20000, () -> level.getText().equals("ER:2"));
			assertTrue(delegue.getReceived().size() >= 2);
			for (String xml : delegue.getReceived())
				assertTrue(xml.startsWith("/REVOKEDATA") && xml.contains("unknown-dguid"));
			waitFor("DONE", 20000, () -> "DONE".equals(status(officine, 4002)));
		} finally {
			delegue.stop();
		}
	}
}
