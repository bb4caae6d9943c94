package lu.veltelio.dpp.daemon;

import java.awt.Component;
import java.awt.Container;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test helpers: the Firebird databases set up by db/setup.sh, the frame started as main starts it,
 * and its components found by type and text.
 */
public class Fixture {

	/**
	 * Each call opens a new connection. JDBC connections start in auto-commit mode, so every sql
	 * call is committed at once and seen by the daemon's own connection.
	 */
	public static Connection connect(String db) throws Exception {
		Class.forName("org.firebirdsql.jdbc.FBDriver");
		return DriverManager.getConnection("jdbc:firebirdsql://127.0.0.1/" + db + "?encoding=ISO8859_1", "SYSDBA", "masterkey");
	}

	/**
	 * Arguments bind to the ? marks in order, starting at index 1.
	 */
	public static void sql(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		ps.execute();
		ps.close();
	}

	/** The rows of a query, each as an array of its columns. */
	public static List<Object[]> rows(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		ResultSet rs = ps.executeQuery();
		List<Object[]> rows = new ArrayList<Object[]>();
		while (rs.next()) {
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = rs.getObject(i + 1);
			rows.add(row);
		}
		rs.close();
		ps.close();
		return rows;
	}

	/** Empties every table the program writes or reads, then stores the given PARAMS pairs. */
	public static void reset(Connection officine, Connection tarif, String... params) throws SQLException {
		for (String t : new String[] { "PARAMS", "PERSONNE", "PRESCRIPTEUR", "VENTE", "VENTE_LIGNE_SPECIALITE",
				"ORDO_LIGNE_SPECIALITE", "VENTE_LIGNE_PREPARATION", "ORDO_LIGNE_PREPARATION", "VENTE_DETAIL_PREPARATION",
				"ORDO_DETAIL_PREPARATION", "DPP_QUEUE", "DPP_STATUS_MESSAGES", "VENTE_LIGNE_REDACTION", "CAISSE" })
			sql(officine, "delete from " + t);
		for (String t : new String[] { "TAR15", "TAR_BARCODE", "MAG11" })
			sql(tarif, "delete from " + t);
		for (int i = 0; i < params.length; i += 2)
			sql(officine, "insert into PARAMS (CLEF, VALEUR) values (?, ?)", params[i], params[i + 1]);
	}

	/** Creates the frame on the event thread, as main does. */
	public static DppDaemonFrame startFrame() throws Exception {
		// A one-element array lets the event-thread code hand the frame back. invokeAndWait
		// returns only after the constructor has run.
		final DppDaemonFrame[] frame = new DppDaemonFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame[0] = new DppDaemonFrame();
				frame[0].setLocationRelativeTo(null);
			}
		});
		return frame[0];
	}

	/** The components of that type under the container, depth first. */
	public static <T extends Component> List<T> all(Container parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : parent.getComponents()) {
			// A container comes before the matches inside it, so get(0) is the outermost,
			// first-added match.
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/**
	 * The first button whose text equals text exactly. If there is none, the test fails.
	 */
	public static AbstractButton button(Container parent, String text) {
		for (AbstractButton b : all(parent, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** Runs on the event thread and waits for it, as a user's click would. */
	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Polls every 200 ms and checks the condition before each deadline test, so it runs at least
	 * once even with millis 0. An exception thrown by the condition ends the wait at once.
	 */
	public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(200);
		}
	}

	/**
	 * Threads are matched by exact name, such as "Daemon" and "UDP 966".
	 */
	public static boolean threadAlive(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name) && t.isAlive())
				return true;
		return false;
	}
}
