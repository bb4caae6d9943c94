/*
 * Exercises the three tabs of one frame shared by the class. start seeds one product, one sale
 * line, three DONE queue rows and two status messages, and stores no PARAMS, so the defaults show.
 * The Configuration test types APB values, fires the key listeners and saves. The Trace test fills
 * the date combos and builds one day's tree. The Console test waits for daemon output, floods the
 * log stream and saves it to a file.
 */
package lu.veltelio.dpp.daemon;

import static lu.veltelio.dpp.daemon.Fixture.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Configuration, Trace and Console tabs, used through their own fields,
 * lists and buttons.
 */
public class WindowTabsTest {

	static Connection officine;
	static DppDaemonFrame frame;
	static JTabbedPane tabs;

	@BeforeClass
	public static void start() throws Exception {
		officine = connect("officine");
		Connection tarif = connect("tarif");
		// No PARAMS pairs are given, so the frame starts with its default settings.
		reset(officine, tarif);
		sql(tarif, "insert into TAR15 values (500, 1, 0, 'DAFALGAN 500 MG')");
		sql(tarif, "insert into TAR_BARCODE values (500, 'CNK', '1234567')");
		sql(officine, "insert into VENTE_LIGNE_SPECIALITE values (5001, 500, 1, '1234567')");
		// Two rows fall on one day and the third on a day in the next month, so Trace offers one
		// year and two months, with one day in each month.
		trace(5001, "SPE", "V", "s1", "d1", "2025-11-03 09:00:00");
		trace(5002, "MAG", "V", "s1", "d2", "2025-11-03 10:00:00");
		trace(5003, "SPE", "O", "s2", "d3", "2025-12-05 09:00:00");
		sql(officine, "insert into DPP_STATUS_MESSAGES values (1, 'DPP', 'PCDH', 'm1', 'd1', 'REGISTERDATA', "
				+ "'PCDH_SUCCESS', '2025-11-03 09:00:01')");
		sql(officine, "insert into DPP_STATUS_MESSAGES values (2, 'DPP', 'PCDH', 'm2', 'd1', 'REVOKEDATA', "
				+ "'PCDH_SUCCESS', '2025-11-03 09:30:00')");
		frame = startFrame();
		tabs = all(frame.getContentPane(), JTabbedPane.class).get(0);
	}

	/**
	 * Every row gets VENTE_ID 500, TARGET NEW and STATUS DONE; only the line, type, horizon, GUIDs
	 * and EXECUTE_AT vary.
	 */
	static void trace(int ligne, String type, String horizon, String sguid, String dguid, String at) throws Exception {
		sql(officine, "insert into DPP_QUEUE (VENTE_ID, LIGNE_ID, TYPE_LIGNE, TARGET, STATUS, HORIZON, SGUID, DGUID, "
				+ "EXECUTE_AT) values (500, ?, ?, 'NEW', 'DONE', ?, ?, ?, ?)", ligne, type, horizon, sguid, dguid,
				Timestamp.valueOf(at));
	}

	/**
	 * Returns null when the key is absent.
	 */
	static String param(String key) throws Exception {
		List<Object[]> rows = rows(officine, "select VALEUR from PARAMS where CLEF = ?", key);
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	@Test
	public void configurationShowsDefaultsChecksAndStoresTheSettings() throws Exception {
		JPanel config = (JPanel) tabs.getComponentAt(0);
		final List<JTextField> fields = all(config, JTextField.class);
		final JTextField address = fields.get(0), mod = fields.get(1), apb = fields.get(2);
		final JComboBox<?> loop = all(config, JComboBox.class).get(0);
		// Defaults when PARAMS is empty: the address on port 27562, APB 274559, check value 48,
		// and a 5000 ms loop delay.
		assertEquals("http://127.0.0.1:27562", address.getText());
		assertEquals("274559", apb.getText());
		assertEquals("48", mod.getText());
		assertEquals(5000, frame.getLoopDelay());

		// Each pair is the typed APB and the expected check text. The values match 97 minus the
		// APB modulo 97, in two digits: 100 mod 97 = 3 gives 94, 95 gives 02, and 274559 mod 97 =
		// 49 gives 48. Empty or non-numeric text gives Er.
		for (String[] typed : new String[][] { { "100", "94" }, { "", "Er" }, { "1a", "Er" }, { "95", "02" } }) {
			onEdt(() -> {
				apb.setText(typed[0]);
				// The listeners are called directly with a KEY_RELEASED event inside
				// invokeAndWait, so the check field is updated before the assertion reads it.
				KeyEvent key = new KeyEvent(apb, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_0, '0');
				for (KeyListener l : apb.getKeyListeners())
					l.keyReleased(key);
			});
			assertEquals(typed[0], typed[1], mod.getText());
		}

		// The click stores the address and the APB; selecting loop index 0 afterwards stores
		// EHEALTH_LOOPINDEX by itself, with no second click.
		onEdt(() -> {
			address.setText("http://127.0.0.1:28000");
			apb.setText("100");
			button(config, "Enregistrer").doClick();
			loop.setSelectedIndex(0);
		});
		assertEquals("http://127.0.0.1:28000", param("EHEALTH_DELEGUE"));
		assertEquals("100", param("EHEALTH_APEBE"));
		assertEquals("0", param("EHEALTH_LOOPINDEX"));
		assertEquals(1000, frame.getLoopDelay());
	}

	@Test
	public void traceListsTheDaysAndDetailsOneDay() throws Exception {
		final JPanel trace = (JPanel) tabs.getComponentAt(1);
		final List<JComboBox> combos = all(trace, JComboBox.class);
		final JComboBox<?> jour = combos.get(0), mois = combos.get(1), annee = combos.get(2);
		// Rafraîchir fills the combos from the queue rows: one year, months 11 and 12, and day 3
		// first for month 11.
		onEdt(() -> button(trace, "Rafra\u00eechir").doClick());
		assertEquals(1, annee.getItemCount());
		assertEquals(2025, annee.getItemAt(0));
		assertEquals(2, mois.getItemCount());
		assertEquals(11, mois.getItemAt(0));
		assertEquals(12, mois.getItemAt(1));
		assertEquals(3, jour.getItemAt(0));
		// Selecting month 12 refills the day combo with day 5 only.
		onEdt(() -> mois.setSelectedIndex(1));
		assertEquals(1, jour.getItemCount());
		assertEquals(5, jour.getItemAt(0));

		// With month 11 selected again, Détailler builds the tree of the selected day's two lines.
		onEdt(() -> {
			mois.setSelectedIndex(0);
			button(trace, "D\u00e9tailler").doClick();
		});
		TreeNode root = (TreeNode) all(trace, JTree.class).get(0).getModel().getRoot();
		assertEquals("Dossier partag\u00e9", root.toString());
		assertEquals(2, root.getChildCount());
		// The SPE line at 09:00 comes first. Its children are the GUID pair, the product name with
		// its CNK, and Messaging.
		TreeNode spe = root.getChildAt(0);
		assertEquals("2025-11-03 09:00:00.0", spe.toString());
		assertEquals("S/D GUID : s1/d1", spe.getChildAt(0).toString());
		assertEquals("DAFALGAN 500 MG 1234567", spe.getChildAt(1).toString());
		TreeNode messaging = spe.getChildAt(2);
		assertEquals("Messaging", messaging.toString());
		assertEquals(2, messaging.getChildCount());
		assertEquals("From DPP : PCDH.REGISTERDATA.PCDH_SUCCESS at 2025-11-03 09:00:01", messaging.getChildAt(0).toString());
		// The MAG line's product node reads Magistrale followed by a space, with nothing after it.
		assertEquals("Magistrale ", root.getChildAt(1).getChildAt(1).toString());
	}

	@Test
	public void consoleShowsTheDaemonLinesAndSavesThem() throws Exception {
		final JPanel console = (JPanel) tabs.getComponentAt(2);
		final JScrollPane scroll = all(console, JScrollPane.class).get(0);
		// Selecting the Console tab redirects the log stream into the list; the final assertSame
		// shows that leaving the tab restores it.
		onEdt(() -> tabs.setSelectedComponent(console));
		waitFor("a daemon line in the console", 15000, () -> {
			JList<?> list = (JList<?>) scroll.getViewport().getView();
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (list.getModel().getElementAt(i).toString().startsWith("sleep "))
					return true;
			return false;
		});

		PrintStream log = frame.getLogStream();
		for (int i = 0; i < 300; i++)
			log.print("line " + i + "\r\n");
		JList<?> list = (JList<?>) scroll.getViewport().getView();
		assertEquals(256, list.getModel().getSize());
		assertEquals("line 299", list.getModel().getElementAt(255));

		onEdt(() -> button(console, "SaveToFile").doClick());
		// SaveToFile writes the 256 kept lines, each ended by CRLF, to /temp/DppDaemon.log.
		String saved = new String(Files.readAllBytes(Paths.get("/temp/DppDaemon.log")));
		assertTrue(saved.endsWith("line 298\r\nline 299\r\n"));
		assertEquals(256, saved.split("\r\n").length);

		// Back on tab 0, the log stream is System.out again.
		onEdt(() -> tabs.setSelectedIndex(0));
		assertSame(System.out, frame.getLogStream());
	}
}
