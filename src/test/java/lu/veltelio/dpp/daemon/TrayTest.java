package lu.veltelio.dpp.daemon;

import static lu.veltelio.dpp.daemon.Fixture.*;
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Label;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.sql.Connection;

import org.junit.Test;

/**
 * The tray icon shows the window and the status, "Masquer" hides the window, and closing
 * it stops the daemon and closes the officine connection.
 */
public class TrayTest {

	/** The AWT labels of a window, such as the tray's balloon. */
	static String texts(Container c) {
		String s = "";
		for (Label l : all(c, Label.class))
			s += l.getText() + "\n";
		return s;
	}

	@Test
	public void trayShowsAndHidesTheWindowAndClosingStopsTheDaemon() throws Exception {
		reset(connect("officine"), connect("tarif"));
		// Made before any window shows: MouseEvent's class initialisation takes the AWT lock, which
		// the toolkit thread may hold while it waits for that same class.
		final MouseEvent click = new MouseEvent(new Label(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
				1010, 12, 1, false, MouseEvent.BUTTON1);
		final DppDaemonFrame frame = startFrame();
		final TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		// The frame starts hidden; only the tray shows it.
		assertFalse(frame.isVisible());

		onEdt(() -> {
			for (ActionListener l : icon.getPopupMenu().getItem(0).getActionListeners())
				l.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, "Afficher iDppDaemon"));
		});
		assertTrue(frame.isVisible());

		// A released left click on the icon opens the status balloon, an AWT window found below by
		// its labels.
		onEdt(() -> {
			for (MouseListener l : icon.getMouseListeners())
				l.mouseReleased(click);
		});
		waitFor("the status balloon", 5000, () -> {
			for (Window w : Window.getWindows())
				if (w.isVisible() && texts(w).contains("iDppDaemon est en cours d'ex\u00e9cution..."))
					return true;
			return false;
		});

		onEdt(() -> button(frame.getContentPane(), "Masquer").doClick());
		assertFalse(frame.isVisible());

		// Read before closing, so the test can check afterwards that closing the window closed
		// this connection.
		Field field = DppDaemonFrame.class.getDeclaredField("provider");
		field.setAccessible(true);
		Connection officine = ((IProvider) field.get(frame)).getOfficineConnexion();
		assertTrue(threadAlive("Daemon"));
		// WINDOW_CLOSING, as the title bar's close button sends, unlike "Masquer", which only
		// hides the window.
		onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		waitFor("the daemon to stop", 15000, () -> !threadAlive("Daemon"));
		waitFor("the UDP listener to stop", 5000, () -> !threadAlive("UDP 966"));
		waitFor("the connection to close", 5000, () -> officine.isClosed());
	}
}
