/*
 * Builds the Swing window and tray icon of a background daemon, starts that daemon on its own
 * thread, and keeps its settings in the database through the provider's connection. The
 * Configuration tab edits the delegate URL, the pharmacy number with its two check digits and the
 * loop delay, and a network scan can fill in the URL. The Trace tab reads DPP_QUEUE into a year,
 * month and day index, then builds a tree for one day with the product label and message history
 * of each entry. The Console tab collects text written to getLogStream while that tab is selected
 * and can save it to a file.
 */
package lu.veltelio.dpp.daemon;

import com.cloudgarden.layout.AnchorConstraint;
import com.cloudgarden.layout.AnchorLayout;

import java.awt.Color;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

import lu.veltelio.jdbc.Params;
import lu.veltelio.jdbc.Tarif;

/**
 * Also serves as the IMaster and ICherche callback, so the daemon and the scan call back into this
 * window for settings, logging and results.
 */
public class DppDaemonFrame extends javax.swing.JFrame implements IMaster, ICherche {
	/**
	 * Starts at -1, so the first setErrorLevel call always updates the label, and the tray status
	 * shows "ErrorLevel -1" until a level is set.
	 */
	private int errorLevel = -1;
	private static final long serialVersionUID = 8575538509199979430L;
	/**
	 * Index 0 is empty so that month numbers 1 to 12 index the array directly.
	 */
	public static final String[] MONATE = {"", "Jan", "F\u00e9v", "Mar", "Avr", "Mai", "Jun", "Jul", "Ao\u00fb", "Sep", "Oct", "Nov", "D\u00e9c"};
	private TreeMap<Integer,TreeMap<Integer, Vector<Integer>>> tma; // TreeMap des années, telles que TreeMap des MOIS tels que Vector de jours
	private boolean trouve;
	/**
	 * Timestamped doLog entries shown in the Configuration tab list, kept to about the last
	 * hundred.
	 */
	private Vector<String> log = new Vector<String>();
	private JButton btnMasquer;
	private IProvider provider;
	private JTextField txtDelegue;
	private JComboBox cbbJour;
	private JComboBox cbbMois;
	private JComboBox cbbAnnee;
	private JButton btnRafraichir;
	private JPanel panelTrace;
	private JLabel panelHal9000;
	private JList logList;
	private JLabel lblLevel;
	private JButton btnSave;
	private JComboBox cbbSize;
	private JList listLog;
	private JScrollPane scrollLog;
	private JPanel panelConsole;
	private JTree tree;
	private JScrollPane scrollTrace;
	private JButton btnAffic;
	private JScrollPane scrollConfig;
	private JComboBox cbbLoop;
	private JLabel lblPha;
	private JTextField txtPhaId;
	private JTextField txtMod;
	private JButton btnEnregistre;
	private JButton btnCherche;
	private JLabel lblAddr;
	private JLabel lblDB;
	private JPanel panelConfig;
	private JTabbedPane tabbedPane;
	private TrayIcon trayIcon;
	private DppDaemonThread daemonThread;
	/**
	 * Maps each entry node of the Trace tree to {line id, horizon, line type, DGUID}, filled by
	 * the first pass of btnAfficActionPerformed and read by its second pass.
	 */
	private Hashtable<TreeNode, Object[]> lignesHorizon;
	
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The constructor does all the work, including starting the daemon; the frame is
				// never made visible here, so the window appears only through the tray menu's
				// display item.
				DppDaemonFrame inst = new DppDaemonFrame();
				inst.setLocationRelativeTo(null);
			}
		});
	}
	
	public DppDaemonFrame() {
		super();
		try {
			// Created first because initGUI reads the stored parameters and the database message
			// through this provider.
			provider = new Provider(this);
		} catch (Exception e) {
			// initLog has not run yet here, so getLogStream falls back to System.out, because the
			// console tab is not selected.
			e.printStackTrace(getLogStream());
		}
		initGUI();
		// Runs after initGUI because logWrite pushes lines into scrollLog, which initGUI creates.
		initLog();
		// The daemon thread is started last, once the settings fields it reads through IMaster
		// exist.
		daemonThread = new DppDaemonThread(provider);
		Thread thread = new Thread(daemonThread, "Daemon");
		thread.start();
	}
	
	/**
	 * Initializes the GUI.
	 */
	private void initGUI() {
		try {
			// The same image serves as the window icon and, further down, as the tray icon.
			InputStream stream = getClass().getResourceAsStream("/tools/img/dpp/hal.png");
			Image image = ImageIO.read(stream);
			this.setIconImage(image);
			AnchorLayout thisLayout = new AnchorLayout();
			getContentPane().setLayout(thisLayout);
			this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			{
				btnMasquer = new JButton();
				getContentPane().add(btnMasquer, new AnchorConstraint(929, 12, 12, 857, 0, 2, 2, 0));
				btnMasquer.setText("Masquer");
				btnMasquer.setPreferredSize(new java.awt.Dimension(145, 23));
				btnMasquer.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnMasquerActionPerformed(evt);
					}
				});
			}
			{
				tabbedPane = new JTabbedPane();
				getContentPane().add(tabbedPane, new AnchorConstraint(12, 12, 48, 12, 2, 2, 2, 2));
				tabbedPane.setPreferredSize(new java.awt.Dimension(472, 409));
				tabbedPane.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent evt) {
						tabbedPaneStateChanged(evt);
					}
				});
				{
					panelConfig = new JPanel();
					AnchorLayout panelConfigLayout = new AnchorLayout();
					tabbedPane.addTab("Configuration", null, panelConfig, null);
					panelConfig.setLayout(panelConfigLayout);
					{
						lblLevel = new JLabel();
						panelConfig.add(lblLevel, new AnchorConstraint(60, 891, 102, 784, 1, 1, 1, 1));
						lblLevel.setText("0.00");
						lblLevel.setPreferredSize(new java.awt.Dimension(50, 16));
						lblLevel.setBackground(new Color(0, 0, 0));
						lblLevel.setForeground(new Color(255, 0, 0));
						lblLevel.setHorizontalAlignment(SwingConstants.CENTER);
					}
					{
						lblDB = new JLabel();
						panelConfig.add(lblDB, new AnchorConstraint(17, 693, 73, 12, 2, 0, 0, 2));
						lblDB.setText(provider.getDbMessage());
						lblDB.setPreferredSize(new java.awt.Dimension(271, 16));
					}
					{
						lblAddr = new JLabel();
						panelConfig.add(lblAddr, new AnchorConstraint(39, 693, 139, 12, 2, 0, 0, 2));
						lblAddr.setText("Adresse du d\u00e9l\u00e9gu\u00e9 eHealth :");
						lblAddr.setPreferredSize(new java.awt.Dimension(271, 16));
					}
					{
						txtDelegue = new JTextField();
						panelConfig.add(txtDelegue, new AnchorConstraint(67, 152, 229, 12, 2, 2, 0, 2));
						// Fills the field from the stored parameter, with a local default when
						// none is stored.
						txtDelegue.setText(Params.readParam(Params.KEY_EHEALTH_DELEGUE, provider.getOfficineConnexion(), "http://127.0.0.1:27562",false));
						txtDelegue.setPreferredSize(new java.awt.Dimension(271, 23));
					}
					{
						btnCherche = new JButton();
						panelConfig.add(btnCherche, new AnchorConstraint(67, 11, 229, 720, 2, 2, 0, 0));
						btnCherche.setText("Chercher");
						btnCherche.setPreferredSize(new java.awt.Dimension(129, 23));
						btnCherche.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								cherche();
							}
						});
					}
					{
						btnEnregistre = new JButton();
						panelConfig.add(btnEnregistre, new AnchorConstraint(102, 11, 339, 720, 2, 2, 0, 0));
						btnEnregistre.setText("Enregistrer");
						btnEnregistre.setPreferredSize(new java.awt.Dimension(129, 23));
						btnEnregistre.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								btnEnregistreActionPerformed(evt);
							}
						});
					}
					{
						txtMod = new JTextField();
						panelConfig.add(txtMod, new AnchorConstraint(102, 152, 339, 619, 2, 2, 0, 0));
						txtMod.setText("00");
						txtMod.setPreferredSize(new java.awt.Dimension(38, 23));
						txtMod.setEditable(false);
					}
					{
						txtPhaId = new JTextField();
						panelConfig.add(txtPhaId, new AnchorConstraint(102, 196, 339, 148, 2, 2, 0, 2));
						txtPhaId.setText(	Params.readParam(Params.KEY_EHEALTH_APB, provider.getOfficineConnexion(), "274559",false));
						txtPhaId.setPreferredSize(new java.awt.Dimension(91, 23));
						txtPhaId.addKeyListener(new KeyAdapter() {
							public void keyReleased(KeyEvent evt) {
								txtPhaIdKeyReleased();
							}
						});
					}
					{
						lblPha = new JLabel();
						panelConfig.add(lblPha, new AnchorConstraint(105, 313, 326, 12, 2, 0, 0, 2));
						lblPha.setText("APB Pharmacie :");
						lblPha.setPreferredSize(new java.awt.Dimension(124, 16));
						lblPha.setHorizontalAlignment(SwingConstants.RIGHT);
					}
					// Holds the stored loop-delay index; a stored value that does not parse falls
					// back to 1, the 2-second entry.
					int index = 1;
					try {
						index = Integer.parseInt(Params.readParam(Params.KEY_EHEALTH_LOOPINDEX, provider.getOfficineConnexion(), "2", false));
					} catch (Exception e) {
						e.printStackTrace(getLogStream());
						index = 1;
					}
					{
						ComboBoxModel cbbLoopModel = new DefaultComboBoxModel(
								new String[] { "D\u00e9lai de boucle : 1 seconde", "D\u00e9lai de boucle : 2 secondes", "D\u00e9lai de boucle : 5 secondes", "D\u00e9lai de boucle : 10 secondes", "D\u00e9lai de boucle : 20 secondes", "D\u00e9lai de boucle : 1 minute", "D\u00e9lai de boucle : 2 minutes", "D\u00e9lai de boucle : 5 minutes" });
						cbbLoop = new JComboBox();
						panelConfig.add(cbbLoop, new AnchorConstraint(137, 12, 445, 12, 2, 2, 0, 2));
						cbbLoop.setModel(cbbLoopModel);
						cbbLoop.setPreferredSize(new java.awt.Dimension(411, 23));
						// The saved index is applied before the listener is attached, so restoring
						// it does not write the value back through cbbLoopActionPerformed.
						cbbLoop.setSelectedIndex(index);
						cbbLoop.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								cbbLoopActionPerformed(evt);
							}
						});
					}
					{
						scrollConfig = new JScrollPane();
						panelConfig.add(scrollConfig, new AnchorConstraint(172, 12, 12, 12, 2, 2, 2, 2));
						scrollConfig.setPreferredSize(new java.awt.Dimension(411, 152));
						{
							ListModel logListModel = new DefaultComboBoxModel(new String[] { });
							logList = new JList();
							scrollConfig.setViewportView(logList);
							logList.setModel(logListModel);
							logList.setPreferredSize(new java.awt.Dimension(357, 91));
						}
					}
					{
						panelHal9000 = new JLabel();
						panelConfig.add(panelHal9000, new AnchorConstraint(11, 11, 150, 679, 2, 2, 0, 0));
						panelHal9000.setPreferredSize(new java.awt.Dimension(127, 38));
						panelHal9000.setBackground(new Color(0, 0, 0));
						panelHal9000.setIcon(new ImageIcon(getClass().getClassLoader()
								.getResource("tools/img/dpp/Hal9000ReadsOnTheLips.png")));
					}
				}
				{
					panelTrace = new JPanel();
					AnchorLayout panelTraceLayout = new AnchorLayout();
					tabbedPane.addTab("Trace", null, panelTrace, null);
					panelTrace.setLayout(panelTraceLayout);
					{
						scrollTrace = new JScrollPane();
						panelTrace.add(scrollTrace, new AnchorConstraint(44, 12, 12, 12, 2, 2, 2, 2));
						scrollTrace.setPreferredSize(new java.awt.Dimension(446, 330));
						{
							tree = new JTree();
							scrollTrace.setViewportView(tree);
						}
					}
					{
						btnAffic = new JButton();
						panelTrace.add(btnAffic, new AnchorConstraint(10, 11, 86, 771, 2, 2, 0, 0));
						btnAffic.setText("D\u00e9tailler");
						btnAffic.setPreferredSize(new java.awt.Dimension(97, 23));
						btnAffic.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								btnAfficActionPerformed(evt);
							}
						});
						// Stays disabled until cbbMoisActionPerformed finds at least one day to
						// detail.
						btnAffic.setEnabled(false);
					}
					{
						ComboBoxModel cbbJourModel = new DefaultComboBoxModel(new String[] { });
						cbbJour = new JComboBox();
						panelTrace.add(cbbJour, new AnchorConstraint(10, 701, 86, 281, 2, 0, 0, 2));
						cbbJour.setModel(cbbJourModel);
						cbbJour.setPreferredSize(new java.awt.Dimension(48, 23));
					}
					{
						ComboBoxModel cbbMoisModel = new DefaultComboBoxModel(new String[] { });
						cbbMois = new JComboBox();
						panelTrace.add(cbbMois, new AnchorConstraint(10, 759, 91, 209, 2, 0, 0, 2));
						cbbMois.setModel(cbbMoisModel);
						cbbMois.setPreferredSize(new java.awt.Dimension(48, 23));
						cbbMois.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								cbbMoisActionPerformed(evt);
							}
						});
					}
					{
						ComboBoxModel cbbAnneeModel = new DefaultComboBoxModel(new String[] { });
						cbbAnnee = new JComboBox();
						panelTrace.add(cbbAnnee, new AnchorConstraint(10, 529, 91, 121, 2, 0, 0, 2));
						cbbAnnee.setModel(cbbAnneeModel);
						cbbAnnee.setPreferredSize(new java.awt.Dimension(80, 23));
						cbbAnnee.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								cbbAnneeActionPerformed(evt);
							}
						});
					}
					{
						btnRafraichir = new JButton();
						panelTrace.add(btnRafraichir, new AnchorConstraint(10, 175, 91, 12, 2, 0, 0, 2));
						btnRafraichir.setText("Rafra\u00eechir");
						btnRafraichir.setPreferredSize(new java.awt.Dimension(104, 23));
						btnRafraichir.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								btnRafraichirActionPerformed(evt);
							}
						});
					}
				}
				{
					panelConsole = new JPanel();
					AnchorLayout panelConsoleLayout = new AnchorLayout();
					tabbedPane.addTab("Console", null, panelConsole, null);
					panelConsole.setLayout(panelConsoleLayout);
					{
						btnSave = new JButton();
						panelConsole.add(btnSave, new AnchorConstraint(913, 11, 11, 225, 0, 2, 2, 2));
						btnSave.setText("SaveToFile");
						btnSave.setPreferredSize(new java.awt.Dimension(234, 23));
						btnSave.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								btnSaveActionPerformed(evt);
							}
						});
					}
					{
						ComboBoxModel cbbSizeModel = new DefaultComboBoxModel(
								new String[] { "256 lignes", "512 lignes", "1024 lignes", "2048 lignes" });
						cbbSize = new JComboBox();
						panelConsole.add(cbbSize, new AnchorConstraint(913, 454, 11, 12, 0, 0, 2, 2));
						cbbSize.setModel(cbbSizeModel);
						cbbSize.setPreferredSize(new java.awt.Dimension(201, 23));
					}
					{
						scrollLog = new JScrollPane();
						panelConsole.add(scrollLog, new AnchorConstraint(12, 12, 46, 12, 2, 2, 2, 2));
						scrollLog.setPreferredSize(new java.awt.Dimension(446, 328));
						{
							listLog = new JList();
							scrollLog.setViewportView(listLog);
						}
					}
				}
			}
			this.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent evt) {
					thisWindowClosed(evt);
				}
				
				public void windowClosing(WindowEvent evt) {
					thisWindowClosing(evt);
				}
			});
			// Computes the check digits once for the stored pharmacy number; after that they are
			// recomputed on each key release.
			txtPhaIdKeyReleased();
			PopupMenu menu = new PopupMenu();
			MenuItem display = new MenuItem("Afficher iDppDaemon");
			display.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(true);
				}
			});
			menu.add(display);
			menu.addSeparator();
			MenuItem exit = new MenuItem("Quitter iDppDaemon");
			exit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Runtime.getRuntime().exit(0);
				}
			});
			menu.add(exit);
			trayIcon = new TrayIcon(
					image,
					"iDppDaemon Server version 0.4\r\nClic gauche pour obtenir le statut.\r\nClic droit pour obtenir le menu contextuel.",
					menu);
			SystemTray.getSystemTray().add(trayIcon);
			// A release of any mouse button shows the status balloon, and the right button also
			// opens the popup menu.
			trayIcon.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					displayStatus();
				}
			});
			pack();
			// The fixed size set after pack overrides the packed preferred size.
			this.setSize(512, 512);
		} catch (Exception e) {
			e.printStackTrace(getLogStream());
		}
	}
	
	/**
	 * Shows the daemon status in a tray message.
	 */
	private void displayStatus() {
		// A null daemonThread gives the error balloon; otherwise the status comes from the thread,
		// followed by the error level unless it is 0.
		if (daemonThread == null) {
			trayIcon
					.displayMessage(
							"iDppDaemon version 0.4 " + new Timestamp(System.currentTimeMillis()),
							"iDppDaemon est en cours d'ex\u00e9cution mais n'est pas fonctionnel...",
							TrayIcon.MessageType.ERROR);
		} else {
			String err = (errorLevel == 0) ? "" : "\r\nErrorLevel " + errorLevel;
			trayIcon.displayMessage("iDppDaemon version 0.4 "
					+ new Timestamp(System.currentTimeMillis()), "iDppDaemon est en cours d'ex\u00e9cution...\r\n"
					+ daemonThread.getStatut()+err, TrayIcon.MessageType.INFO);
		}
	}
	
	/**
	 * Logs the message.
	 * 
	 * @param log
	 *          The log message
	 */
	public void doLog(String log) {
		// The message also goes into the console line list, without the timestamp prefix.
		logs.addElement(log);
		// Trimming happens before the add, so the list can reach 101 entries.
		while (this.log.size() > 100) {
			this.log.remove(0);
		}
		this.log.addElement(new Timestamp(System.currentTimeMillis()).toString() + " "
				+ Thread.currentThread().getName() + " " + log);
		// logList is null while initGUI is still building the window; after that each call
		// installs a new model over the whole vector.
		if (logList != null) {
			ListModel logListModel = new DefaultComboBoxModel(this.log);
			logList.setModel(logListModel);
		}
	}
	
	/**
	 * Writes parameters.
	 * 
	 * @param evt The event
	 */
	private void btnEnregistreActionPerformed(ActionEvent evt) {
		// Only the base number is stored, without its check digits; the loop delay is saved
		// separately whenever its combo box changes.
		Params.writeParam(Params.KEY_EHEALTH_DELEGUE, txtDelegue.getText().trim(), provider.getOfficineConnexion());
		Params.writeParam(Params.KEY_EHEALTH_APB, txtPhaId.getText().trim(), provider.getOfficineConnexion());
	}
	
	/**
	 * Exits the GUI.
	 * 
	 * @param evt The event 
	 */
	private void thisWindowClosing(WindowEvent evt) {
		// Runs on the closing event, which comes before windowClosed, so the daemon is stopped
		// before thisWindowClosed closes its database connection; the tray menu's exit ends the
		// JVM without these events.
		daemonThread.dispose();
	}
	
	/**
	 * Closes the database
	 * 
	 * @param evt The event
	 */
	private void thisWindowClosed(WindowEvent evt) {
		try {
			provider.getOfficineConnexion().close();
		} catch (SQLException e) {
			e.printStackTrace(getLogStream());
		}
	}
	
	/**
	 * Stores the selected loop delay index.
	 * 
	 * @param evt The event
	 */
	private void cbbLoopActionPerformed(ActionEvent evt) {
		Params.writeParam(Params.KEY_EHEALTH_LOOPINDEX, "" + cbbLoop.getSelectedIndex(), provider.getOfficineConnexion());
	}
	
	public long getLoopDelay() {
		// Entries are in seconds and line up with the combo box order; for example index 2 gives
		// 5, returned as 5000 milliseconds.
		long[] delays = { 1, 2, 5, 10, 20, 60, 60 * 2, 60 * 5, 60 * 10, 60 * 20, 3600, 3600 * 2, 3600 * 5 };
		int i = cbbLoop.getSelectedIndex();
		return delays[i] * 1000;
	}
	
	/**
	 * Set mod value on key released
	 */
	private void txtPhaIdKeyReleased() {
		try {
			// Check digits are 97 minus the number modulo 97, padded to two digits: 100 gives 100
			// % 97 = 3 and "94", while 96 gives 1 and "01". Text that does not parse as an int
			// shows "Er".
			int i = Integer.parseInt(txtPhaId.getText());
			int mo = 97 - (i % 97);
			if (mo > 9)
				txtMod.setText("" + mo);
			else
				txtMod.setText("0" + mo);
		} catch (Exception e) {
			e.printStackTrace(getLogStream());
			txtMod.setText("Er");
		}
	}

	public String getPharmacyId() {
		// The pharmacy id is the base number followed by the check digits, so "100" gives "10094".
		return  txtPhaId.getText().trim()+txtMod.getText().trim();
	}
	
	public String getDomain() {
		return txtDelegue.getText().trim();
	}
	
	/**
	 * Activate the DPP discovery thread process.
	 * 
	 */
	private void cherche() {
		try {
			// Cleared before each scan so that etIlTrouve accepts the first address this scan
			// reports.
			trouve = false;
			InetAddress localhost = InetAddress.getLocalHost();
			byte[] addr = localhost.getAddress();
			// The scan gets the local host's address bytes and reports back through etIlTrouve on
			// this frame.
			ChercheDpp.SCAN(this, addr);
		} catch (Exception e) {
			e.printStackTrace(getLogStream());
		}
	}
	
	/**
	 * Sets the URL value on cherche results.
	 */
	public void etIlTrouve(String uri) {
		// Only the first result of a scan fills the field; later results are ignored until cherche
		// runs again.
		if (trouve)
			return;
		
		trouve = true;
		txtDelegue.setText(uri);
	}
	
	private void btnRafraichirActionPerformed(ActionEvent evt) {
		try {
			// Each distinct queue date comes back as separate year, month and day numbers, sorted
			// by the SQL, so days are appended in ascending order.
			String sql = "select distinct extract (YEAR from EXECUTE_AT) AN, extract (MONTH from EXECUTE_AT) MO, extract (DAY from EXECUTE_AT) JO from DPP_QUEUE order by AN, MO, JO ";
			tma = new TreeMap<Integer, TreeMap<Integer, Vector<Integer>>>();
			Statement statement = provider.getOfficineConnexion().createStatement();
			ResultSet resultSet = statement.executeQuery(sql);
			while (resultSet.next()) {
				Integer an = (Integer) resultSet.getObject("AN");
				Integer mo = (Integer) resultSet.getObject("MO");
				Integer jo = (Integer) resultSet.getObject("JO");
				// Builds year to month to days: rows (Y,3,5), (Y,3,9) and (Y,4,1) give {Y → {3 →
				// [5,9], 4 → [1]}}.
				TreeMap<Integer, Vector<Integer>> tmm = tma.get(an);
				if (tmm == null) {
					tmm = new TreeMap<Integer, Vector<Integer>>();
					tma.put(an, tmm);
				}
				Vector<Integer> vj = tmm.get(mo);
				if (vj == null) {
					vj = new Vector<Integer>();
					tmm.put(mo, vj);
				}
				vj.addElement(jo);
			}
			resultSet.close();
			statement.close();
			// Reset les combo boxes
			ComboBoxModel cbbMoisModel = new DefaultComboBoxModel(new String[] { });
			cbbMois.setModel(cbbMoisModel);
			ComboBoxModel cbbJourModel = new DefaultComboBoxModel(new String[] { });
			cbbJour.setModel(cbbJourModel);
			// Remplit les années
			ComboBoxModel cbbAnneModel = new DefaultComboBoxModel(new Vector(tma.keySet()));
			cbbAnnee.setModel(cbbAnneModel);
			// With years present, the first one is selected and the month and day lists are filled
			// by calling the year handler directly; with none, all three lists stay empty.
			if (!tma.isEmpty()) {
				cbbAnnee.setSelectedIndex(0);
				cbbAnneeActionPerformed(null);
			}
		} catch (Exception e) {
			e.printStackTrace(getLogStream());
		}
	}
	
	private void cbbAnneeActionPerformed(ActionEvent evt) {
		// Reset les combo boxes
		ComboBoxModel cbbMoisModel = new DefaultComboBoxModel(new String[] { });
		cbbMois.setModel(cbbMoisModel);
		ComboBoxModel cbbJourModel = new DefaultComboBoxModel(new String[] { });
		cbbJour.setModel(cbbJourModel);
		// Lit l'année
		int index = cbbAnnee.getSelectedIndex();
		String s = cbbAnnee.getItemAt(index).toString();
		Integer annee = new Integer(s);
		// Et le tm des mois
		TreeMap<Integer, Vector<Integer>> tmm = tma.get(annee);
		ComboBoxModel cbbMoisModel1 = new DefaultComboBoxModel(new Vector(tmm.keySet()));
		cbbMois.setModel(cbbMoisModel1);
		// Selects the first month and calls the month handler directly so the day list follows.
		if (!tmm.isEmpty()) {
			cbbMois.setSelectedIndex(0);
			cbbMoisActionPerformed(null);
		}
	}
	
	private void cbbMoisActionPerformed(ActionEvent evt) {
		// Reset le combo box
		ComboBoxModel cbbJourModel = new DefaultComboBoxModel(new String[] { });
		cbbJour.setModel(cbbJourModel);
		// Lit l'année
		int index = cbbAnnee.getSelectedIndex();
		String s = cbbAnnee.getItemAt(index).toString();
		Integer annee = new Integer(s);
		// Lit le mois
		index = cbbMois.getSelectedIndex();
		s = cbbMois.getItemAt(index).toString();
		Integer mois = new Integer(s);
		// Et le vecteur de jours
		TreeMap<Integer, Vector<Integer>> tmm = tma.get(annee);
		// Returns with an empty day list when the year is not in the index.
		if (tmm == null)
			return;
		Vector<Integer> vj = tmm.get(mois);
		ComboBoxModel cbbJourModel1 = new DefaultComboBoxModel(new Vector(vj));
		cbbJour.setModel(cbbJourModel1);
		// The detail button is enabled only when the chosen month has at least one day.
		if (!vj.isEmpty()) {
			btnAffic.setEnabled(true);
			cbbJour.setSelectedIndex(0);
		} else
			btnAffic.setEnabled(false);
	}
	
	/**
	 * Renseigne une jTree.
	 */
	private void btnAfficActionPerformed(ActionEvent evt) {
		try {
			tree.removeAll();
			String sql = "select SGUID, DGUID, TARGET, STATUS, EXECUTE_AT, HORIZON, LIGNE_ID, TYPE_LIGNE from DPP_QUEUE where EXECUTE_AT between ? and ? order by EXECUTE_AT ";
			String annee = cbbAnnee.getSelectedItem().toString();
			String mois = cbbMois.getSelectedItem().toString();
			String jour = cbbJour.getSelectedItem().toString();
			// The query covers the whole selected day, from its start to 23:59:59.
			Timestamp debut = HandleDate.encodeDate(
					Integer.parseInt(annee),
					Integer.parseInt(mois),
					Integer.parseInt(jour));
			Timestamp fin = HandleDate.encodeDate(
					Integer.parseInt(annee),
					Integer.parseInt(mois),
					Integer.parseInt(jour),
					23,
					59,
					59
					);
			PreparedStatement statement = provider.getOfficineConnexion().prepareStatement(sql);
			statement.setTimestamp(1, debut);
			statement.setTimestamp(2, fin);
			// Replaced on each click, so it only holds the nodes of the tree being built.
			lignesHorizon = new Hashtable<TreeNode, Object[]>();
			System.out.println(sql);
			System.out.println(debut.toString()+" / "+fin.toString());
			ResultSet resultSet = statement.executeQuery();
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("Dossier partag\u00e9", true);
			while (resultSet.next()) {
				String sguid = resultSet.getString("SGUID");
				String dguid = resultSet.getString("DGUID");
				String typeLigne = resultSet.getString("TYPE_LIGNE");
				String horizon = resultSet.getString("HORIZON");
				Integer ligne = (Integer) resultSet.getObject("LIGNE_ID");
				Timestamp at = resultSet.getTimestamp("EXECUTE_AT");
				// Debut nouvelle branche
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(at.toString(), true);
				root.add(node);
				DefaultMutableTreeNode guids = new DefaultMutableTreeNode("S/D GUID : " + sguid + "/" + dguid, false);
				node.add(guids);
				lignesHorizon.put(node, new Object[] { ligne, horizon, typeLigne, dguid });
			}
			// The first result set is closed before the per-entry queries below run, so only one
			// of these statements is open at a time.
			resultSet.close();
			statement.close();
			for (int i = 0; i < root.getChildCount(); i++) {
				String query = "select ORIGINATORTYPE, SERVICETYPE, MESSAGETYPE, MESSAGESUBTYPE, DATETIME from DPP_STATUS_MESSAGES where DGUID = ? order by DATETIME ";
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
				Object[] data = lignesHorizon.get(node);
				Integer ligne = (Integer) data[0];
				String hor = (String) data[1];
				String typ = (String) data[2];
				String dguid = (String) data[3];
				String[] dats = new String[2];
				// For sale-precedent, regularisation and prescription-register horizons, SPE lines
				// get their label from Tarif and other types get "Magistrale"; any other horizon
				// leaves both strings null, and no label node is added.
				if ( hor.equals(Defs.HORIZON_VENTE_PREC) || hor.equals(Defs.HORIZON_REGULARISATION) ) {
					if ( typ.equals("SPE") )
						dats = Tarif.getSpecialite(ligne, false, provider);
					else
						dats = new String[] { "Magistrale", "" };
				}
				if (hor.equals(Defs.HORIZON_ORDONNANCIER) ) {
					if ( typ.equals("SPE") )
						dats = Tarif.getSpecialite(ligne, false, provider);
					else
						dats = new String[] { "Magistrale", "" };
				}
				// The label joins the non-null parts with a space, and it is added only when it
				// ends up non-empty.
				String s = "";
				if (dats[0] != null)
					s += dats[0] + " ";
				if ( dats[1] != null )
					s+=dats[1];
				
				if (!s.equals("") ) {
					DefaultMutableTreeNode libs = new DefaultMutableTreeNode(s, false);
					node.add(libs);
				}
				// The Messaging node lists the status messages stored for the entry's DGUID,
				// oldest first.
				DefaultMutableTreeNode histo = new DefaultMutableTreeNode("Messaging", true);
				node.add(histo);
				PreparedStatement statement2 = provider.getOfficineConnexion().prepareStatement(query);
				statement2.setString(1, dguid);
				ResultSet resultSet2 = statement2.executeQuery();
				while (resultSet2.next()) {
					String s2 = "From "
							+ resultSet2.getString("ORIGINATORTYPE") + " : "
							+ resultSet2.getString("SERVICETYPE") + "."
							+ resultSet2.getString("MESSAGETYPE") + "."
							+ resultSet2.getString("MESSAGESUBTYPE") + " at "
							+ resultSet2.getString("DATETIME");
					DefaultMutableTreeNode line = new DefaultMutableTreeNode(s2, false);
					histo.add(line);
				}
				resultSet2.close();
				statement2.close();
			}
			// Fin nouvelle branche
			TreeModel model = new DefaultTreeModel(root);
			tree.setModel(model);
		} catch (Exception e) {
			e.printStackTrace(getLogStream());
		}
	}
	
	// ------------------------------------------- Console de logs --------------------------------------
	private boolean doLog = false;
	private PrintStream printStream;
	/**
	 * Characters of the console line currently being written, flushed by logWrite at a line break.
	 */
	private StringBuffer buf;
	/**
	 * Lines shown in the Console tab, capped by getLogSize and written out by
	 * btnSaveActionPerformed.
	 */
	private Vector<String> logs;
	
	/**
	 * @param doLog the doLog to set
	 */
	private synchronized void setDoLog(boolean doLog) {
		this.doLog = doLog;
	}
	
	/**
	 * @return the doLog
	 */
	private synchronized boolean isDoLog() {
		return doLog;
	}
	
	/**
	 * set doLog boolean
	 * 
	 * @param evt The event
	 */
	private void tabbedPaneStateChanged(ChangeEvent evt) {
		JTabbedPane pane = (JTabbedPane) evt.getSource();
		// Console capture is on only while the Console tab is selected; switching away sends later
		// output to System.out.
		doLog = pane.getSelectedComponent() == panelConsole;
	}
	
	/**
	 * Returns the console stream while the console tab is shown, System.out otherwise.
	 */
	public PrintStream getLogStream() {
		// The result depends on the selected tab at call time, so a stream fetched once keeps its
		// target even after the tab changes.
		if (doLog)
			return printStream;
		else
			return System.out;
	}
	/**
	 * Returns this frame as the log parent.
	 * 
	 * @return This.
	 */
	 public ICherche getLogParent() {
		 return this;
	 }
	
	/**
	 * Writes to the log display
	 * 
	 * @param b The byte to write
	 */
	private void logWrite(int b) {
		// Either CR or LF ends a line, so for CRLF the LF finds an empty buffer and adds nothing,
		// giving one entry per line.
		boolean cr = b == '\n' | b == '\r';
		if (cr) {
			String s = buf.toString();
			// A buffer holding only whitespace is left as it is, so that whitespace ends up at the
			// start of the next line.
			if (!s.trim().equals("")) {
				buf = new StringBuffer();
				logs.addElement(s);
				// The oldest lines are dropped until the list fits the size chosen in cbbSize.
				while (logs.size() > getLogSize())
					logs.remove(0);
				ListModel listLogModel = new DefaultComboBoxModel(logs);
				// Each flushed line replaces the console JList with a new one wrapping the whole
				// vector.
				listLog = new JList();
				scrollLog.setViewportView(listLog);
				listLog.setModel(listLogModel);
			}
		} else {
			// Each byte is taken as one char, so multi-byte characters are not joined back
			// together.
			buf.append((char) b);
		}
	}
	
	/**
	 * Inits the log system.
	 * 
	 */
	private void initLog() {
		buf = new StringBuffer();
		logs = new Vector<String>();
		// Each byte printed to printStream goes to logWrite.
		OutputStream outputStream = new OutputStream() {
			public void write(int b) throws IOException {
				logWrite(b);
			}
		};
		printStream = new PrintStream(outputStream);
	}
	
	/**
	 * Reads the log size from the combo-box.
	 * 
	 * @return The size the user wants to keep on the log list.
	 */
	private int getLogSize() {
		int index = cbbSize.getSelectedIndex();
		// Index -1, when nothing is selected, and any index not listed give 256 lines.
		switch (index) {
		case -1:
			return 256;
		case 0:
			return 256;
		case 1:
			return 512;
		case 2:
			return 1024;
		case 3:
			return 2048;
		case 4:
			return 4096;
		case 5:
			return 8192;
		case 6:
			return 16384;
		}
		return 256;
	}
	
	/**
	 * Save logs on /temp/DppDaemon.log
	 * 
	 * @param evt The event
	 */
	private void btnSaveActionPerformed(ActionEvent evt) {
		// Creates /temp on the current drive or root if it is missing, then overwrites
		// DppDaemon.log with the console lines, each ended by CRLF and encoded with the platform's
		// default charset.
		File file = new File("/temp");
		if (!file.exists())
			file.mkdir();
		try {
			File file1 = new File("/temp/DppDaemon.log");
			FileOutputStream outputStream = new FileOutputStream(file1, false);
			for (Iterator<String> iterator = logs.iterator(); iterator.hasNext();) {
				String s = iterator.next() + "\r\n";
				outputStream.write(s.getBytes());
			}
			outputStream.flush();
			outputStream.close();
		} catch (Exception e) {
			// Prints to System.err rather than getLogStream.
			e.printStackTrace();
		}
	}
	
	private void btnMasquerActionPerformed(ActionEvent evt) {
		// Only hides the window; the daemon keeps running, and the tray menu can show the window
		// again.
		setVisible(false);
	}
	
	public void setErrorLevel(int errorLevel) {
		// A repeated level changes nothing; 0 clears the label, and any other value shows as "ER:"
		// followed by the level, for example 3 gives "ER:3".
		if (this.errorLevel == errorLevel) return;
		this.errorLevel = errorLevel;
		if ( this.errorLevel == 0 )
			lblLevel.setText("");
		else
			lblLevel.setText("ER:"+this.errorLevel);
		//TODO créer un getErrorLevelMessage et l'afficher
		//TODO dans le trayIcon
	}
}
