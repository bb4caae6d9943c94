/*
 * Seeds PARAMS with a délégué address, an APB and loop index 3, then starts the frame as main
 * does. It checks the three tabs, the fields loaded from PARAMS, the database message, the tray
 * icon's menu, and that the Daemon and UDP 966 threads are running.
 */
package lu.veltelio.dpp.daemon;

import static lu.veltelio.dpp.daemon.Fixture.*;
import static org.junit.Assert.*;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.sql.Connection;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The program comes up connected, with the settings read from PARAMS.
 */
public class StartTest {

	@Test
	public void startsConnectedWithTheStoredSettings() throws Exception {
		Connection officine = connect("officine");
		// reset stores these arguments as key and value pairs in PARAMS.
		reset(officine, connect("tarif"), "EHEALTH_DELEGUE", "http://127.0.0.1:27999", "EHEALTH_APEBE", "100",
				"EHEALTH_LOOPINDEX", "3");

		DppDaemonFrame frame = startFrame();

		JTabbedPane tabs = all(frame.getContentPane(), JTabbedPane.class).get(0);
		assertEquals(3, tabs.getTabCount());
		assertEquals("Configuration", tabs.getTitleAt(0));
		assertEquals("Trace", tabs.getTitleAt(1));
		assertEquals("Console", tabs.getTitleAt(2));

		List<JTextField> fields = all(tabs, JTextField.class);
		assertEquals("http://127.0.0.1:27999", fields.get(0).getText());
		// The second field is derived from the APB: 100 shows 94, matching the key-release check
		// in WindowTabsTest.
		assertEquals("94", fields.get(1).getText());
		assertEquals("100", fields.get(2).getText());
		assertEquals(3, all(tabs, JComboBox.class).get(0).getSelectedIndex());
		// Loop index 3 gives 10000 ms; WindowTabsTest shows 1000 ms for index 0 and 5000 ms when
		// no index is stored.
		assertEquals(10000, frame.getLoopDelay());
		boolean dbMessage = false;
		for (JLabel l : all(tabs, JLabel.class))
			dbMessage |= "Database found on localhost".equals(l.getText());
		assertTrue(dbMessage);

		TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
		assertEquals(1, icons.length);
		PopupMenu menu = icons[0].getPopupMenu();
		assertEquals("Afficher iDppDaemon", menu.getItem(0).getLabel());
		// Item 1 of the popup menu is not checked; items 0 and 2 are the show and quit entries.
		assertEquals("Quitter iDppDaemon", menu.getItem(2).getLabel());

		waitFor("the daemon thread and the UDP listener", 5000, () -> threadAlive("Daemon") && threadAlive("UDP 966"));
	}
}
