/*
 * Polls the DPP_QUEUE table for sale lines that are due, builds an XML message for each, sends it
 * to the remote DPP server through the HTTP helpers, and writes the resulting status and GUIDs
 * back to the table. run loads the due rows grouped by sale, hands up to five sales per pass to
 * synchro, sleeps for the provider's interval, and from time to time fetches and parses a
 * GetStatusMessage. synchro picks register, revoke or update from the row's target and moves the
 * line through PROC to DONE, WAITING or EXC; WAITING lines are later confirmed against
 * DPP_STATUS_MESSAGES. A UDP listener on port 966 ends the process when it receives KILL, and the
 * errors counter, shared across calls, adds pauses after repeated failures.
 */
package lu.veltelio.dpp.daemon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lu.veltelio.dpp.dom.Dispensation;
import lu.veltelio.dpp.dom.DppResponseParser;
import lu.veltelio.dpp.dom.DppSingleMessageBuilder;
import lu.veltelio.dpp.dom.StatusMessageParser;
import lu.veltelio.dpp.http.HttpGetStatusMessage;
import lu.veltelio.dpp.http.HttpSendDispense;
import lu.veltelio.dpp.http.HttpSendRevoke;
import lu.veltelio.dpp.http.HttpSendUpdate;
import lu.veltelio.udplistener.DatagramInputStream;
import lu.veltelio.udplistener.DatagramInputStreamListener;
import lu.veltelio.udplistener.IDatagramServer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Récupère les opérations à effectuer dans la table DPP_QUEUE pour faire
 * l'interface avec le serveur de la DPP.
 */
public class DppDaemonThread implements Runnable, IDatagramServer {

	/**
	 * Supplies everything external: the database connection, sleep interval, log stream, server
	 * domain and pharmacy identifiers.
	 */
	private IProvider provider;

	/**
	 * running is set by run and cleared by dispose; active gates the sending work and setActive
	 * can only make it true while running is true.
	 */
	private boolean running;
	private boolean active;

	/**
	 * Le niveau d'erreur servant à rallonger le temps de sommeil.
	 */
	private int errors;

	public static final String VERSION = "0.4";

	private static Logger logger = Logger.getLogger(DppDaemonThread.class);

	/**
	 * Non-null only while the UDP command listener is up; isDisposed relies on this.
	 */
	private DatagramInputStreamListener listener;

	/**
	 * Leaves the daemon idle; nothing is polled until run is executed, normally on its own thread.
	 */
	public DppDaemonThread(IProvider provider) {
		logger.warn("Instanciation at " + new Timestamp(System.currentTimeMillis()));

		this.provider = provider;
		running = false;
		active = false;
		errors = 0;
		listener = null;
	}

	/**
	 * Only clears the flag; run leaves its loop at the next check, after any sleep in progress,
	 * and then stops the UDP listener itself.
	 */
	public void dispose() {
		running = false;
	}

	/**
	 * Forces false when the loop is not running, so a call made before run starts has no lasting
	 * effect, since run sets active to true itself.
	 */
	public void setActive(boolean active) {
		if (running) {
			this.active = active;
		} else {
			this.active = false;
		}
	}

	/**
	 * active is tested before running, so the first text wins whenever sending is on; the last
	 * text is returned only when the loop is not running.
	 */
	public String getStatut() {
		if (active) {
			return "Mode envoi activé.";
		}
		if (running) {
			return "Mode envoi désactivé.";
		}
		return "Mode envoi activé; Synchronisation inactivée.";
	}

	/**
	 * - While debout.... - recherche des ventes non synchronisées - envoi des
	 * ventes non synchronisées - attend x secondes
	 * 
	 * - Recherche des ventes enregistrées dans le statut TODO ou PROC. -
	 * Récupère toutes les data de la table "VENTE" pour la vente. - Execute les
	 * requêtes.
	 */
	public void run() {
		logger.warn("Thread starts at " + new Timestamp(System.currentTimeMillis()));

		// Both flags are raised before the loop so that setActive and getStatut already see a
		// running daemon.
		running = true;
		active = true;

		// Time base for the periodic GetStatusMessage; it can be moved into the future to delay
		// the next call.
		long lastMsg = System.currentTimeMillis();
		// Kept across passes: it holds sales read but not yet handled, and the table is re-read
		// only once it has been emptied.
		Hashtable<Integer, Vector<VenteIdAndStatus>> ids = new Hashtable<Integer, Vector<VenteIdAndStatus>>();

		/*
		 * Le "listener" UDP reçoit les messages de commande (KILL).
		 */
		try {
			// If the socket cannot be opened the error is only printed: the loop still runs
			// without the KILL command, and listener stays null, so isDisposed reports true.
			DatagramInputStream inputStream = new DatagramInputStream(966);
			listener = new DatagramInputStreamListener(inputStream, this);
			Thread thread = new Thread(listener, "UDP 966");
			thread.start();
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		while (running) {
			/*
			 * Sélection des ventes à envoyer.
			 */
			if (active) {
				// Counts the sales handled in this pass, capping each batch at five.
				int count = 0;
				if (ids.isEmpty()) {
					System.out.println("Empty");
					ids = lookUpVenteIds();
					if (!ids.isEmpty()) {
						logger.warn("Readed: " + ids.size() + " record(s) at "
								+ new Timestamp(System.currentTimeMillis()));
					}
				} else {
					System.out.println(ids.size() + " records...");
				}
				/*
				 * On déclenche toutes les opérations prévues.
				 */
				Enumeration<Integer> enumeration = ids.keys();
				// The keys are copied first so that entries can be removed from ids while
				// iterating without disturbing the enumeration.
				Vector<Integer> jobs = new Vector<Integer>();
				while (enumeration.hasMoreElements()) {
					jobs.addElement(enumeration.nextElement());
				}

				/*
				 * Travaille par paquets de 5 ventes.
				 */
				Iterator<Integer> iterator = jobs.iterator();
				// hasNext is tested first, so count only grows while sales remain; with count at 0
				// to 4 the test passes, at 5 it fails, so the sixth and later sales stay in ids
				// for the next pass.
				while (iterator.hasNext() && count++ < 5) {
					Integer venteId = iterator.next();
					// Only the first queued line of the sale goes to synchro; removing the sale id
					// afterwards drops its other lines from this batch, and they return on the
					// next lookup if their status still qualifies.
					Vector<VenteIdAndStatus> vector = ids.get(venteId);
					if (!vector.isEmpty()) {
						synchro(vector.elementAt(0));
						// On ne touche pas au vecteur avant que la sauvegarde
						// soit terminée
						ids.remove(venteId);
					}
				}
				/*
				 * Pause entre deux paquets.
				 */
				try {
					// The sleep is written to the log stream and the console; a failed write or an
					// interrupted sleep is printed and the loop goes on.
					String sl = "sleep " + provider.getSleepInMillis();
					provider.getLogParent().getLogStream().write((sl + "\r\n").getBytes());
					System.out.println(sl);

					Thread.sleep(provider.getSleepInMillis());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					// While sending is off the loop wakes every 100 ms, so resuming and the
					// status-message timer still work.
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
			}
			/*
			 * Envoie périodiquement un GetStatusMessage à la DPP.
			 */
			if ((lastMsg + (provider.getSleepInMillis() * 4L)) < System.currentTimeMillis()) {
				// Stays 0 unless the reply carries no entities, so on an exception the next call
				// comes after the normal interval.
				long plusDelay = 0;
				try {
					try {
						provider.getLogParent().getLogStream().write("GetStatusMessage\r\n".getBytes());
					} catch (IOException ex) {
						ex.printStackTrace();
					}

					/*
					 * Appel au serveur distant.
					 */
					Document xml = HttpGetStatusMessage.send(provider.getDomain(), null, null,
							provider.getLogParent().getLogStream());

					try {
						provider.getLogParent().getLogStream().write(("[" + HttpGetStatusMessage.DOC + "]\r\n").getBytes());
						provider.getLogParent().getLogStream().write(("-> xmldoc=" + xml + "\r\n").getBytes());
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					/*
					 * Parse le résonse.
					 */
					StatusMessageParser parser = new StatusMessageParser(xml, provider.getOfficineConnexion(), provider
							.getLogParent().getLogStream(), provider.getVeritableNumeroApb());

					/*
					 * Sans message reçu, allonge le délai avant le prochain
					 * GetStatusMessage.
					 */
					if (parser.getEntitiesCount() == 0) {
						// With a 2000 ms sleep this adds 16000 ms, so lastMsg lands 16 s ahead and
						// the next call waits about 24 s instead of 8 s.
						plusDelay = provider.getSleepInMillis() * 8L;
						System.out.println("+");
					}

				} catch (Exception e) {
					System.err.println("Echec lors de GetStatusMessage : " + e.getMessage());
					e.printStackTrace(provider.getLogParent().getLogStream());
				}
				// Set after the call returns, so the interval counts from the end of the exchange,
				// not its start.
				lastMsg = System.currentTimeMillis() + plusDelay;
			}
		}

		/*
		 * Arrêt du listener UDP.
		 */
		if (listener != null) {
			try {
				listener.stop();
			} finally {
				listener = null;
			}
		}

		active = false;
	}

	/**
	 * Parcours la table DPP_QUEUE à la recherche de celles qui sont à envoyer
	 * (séquentiellement) et les retourne par paquets.
	 */
	private Hashtable<Integer, Vector<VenteIdAndStatus>> lookUpVenteIds() {
		try {
			System.out.println("lookup");

			// Takes every line in the four active statuses; the extra time filter for EXC and
			// WAITING is applied in Java, not in SQL.
			String sql = "select VENTE_ID, STATUS, TARGET, HORIZON, SGUID, LIGNE_ID, DGUID, EXECUTE_AT "
					+ "from DPP_QUEUE where STATUS in (?, ?, ?, ?) order by VENTE_ID ";

			// Grouping by sale in a Hashtable discards the VENTE_ID ordering of the query, so run
			// does not handle sales in id order.
			Hashtable<Integer, Vector<VenteIdAndStatus>> h = new Hashtable<Integer, Vector<VenteIdAndStatus>>();

			Timestamp now = new Timestamp(System.currentTimeMillis());

			PreparedStatement statement = provider.getOfficineConnexion().prepareStatement(sql);
			statement.setString(1, Defs.STATUS_TODO);// Doit être encodé
			statement.setString(2, Defs.STATUS_EXCEPTION);// Exception
			statement.setString(3, Defs.STATUS_PROCESSING);// En cours de traitement
			statement.setString(4, Defs.STATUS_WAITING);// Vérifie la réponse de la DPP

			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// The casts need the driver to return Integer for these columns; any failure here
				// lands in the catch and yields an empty table.
				Integer venteId = (Integer) resultSet.getObject("VENTE_ID");
				Integer ligneId = (Integer) resultSet.getObject("LIGNE_ID");
				String status = resultSet.getString("STATUS");
				String target = resultSet.getString("TARGET");
				String horizon = resultSet.getString("HORIZON");
				// Both are NULL on a line never sent yet.
				String sguid = Objects.toString(resultSet.getString("SGUID"), "").trim();
				String dguid = Objects.toString(resultSet.getString("DGUID"), "").trim();
				Timestamp execute = resultSet.getTimestamp("EXECUTE_AT");

				System.out.println("\t" + sguid + " " + dguid + " " + target + "_" + status + " " + execute);

				if (status.equals(Defs.STATUS_TODO) || status.equals(Defs.STATUS_PROCESSING)) {
					VenteIdAndStatus venteIdAndStatus = new VenteIdAndStatus(venteId, ligneId, status, target, horizon,
							sguid, dguid);
					addElement(h, venteIdAndStatus);
				}
				// EXC lines wait for EXECUTE_AT to pass; setExceptionStatus stamps the current
				// time, so they return on the next lookup.
				if (status.equals(Defs.STATUS_EXCEPTION) && execute.before(now)) {
					VenteIdAndStatus venteIdAndStatus = new VenteIdAndStatus(venteId, ligneId, status, target, horizon,
							sguid, dguid);
					addElement(h, venteIdAndStatus);
				}
				// setWaitingStatus stamps EXECUTE_AT one minute ahead, so a WAITING line is
				// rechecked about once a minute.
				if (status.equals(Defs.STATUS_WAITING) && execute.before(now)) {
					VenteIdAndStatus venteIdAndStatus = new VenteIdAndStatus(venteId, ligneId, status, target, horizon,
							sguid, dguid);
					addElement(h, venteIdAndStatus);
				}
			}
			resultSet.close();
			statement.close();

			return h;
		} catch (Exception e) {
			e.printStackTrace(provider.getLogParent().getLogStream());
		}

		return new Hashtable<Integer, Vector<VenteIdAndStatus>>();
	}

	/**
	 * Creates the sale's vector on first sight and appends in read order, so element 0 is the
	 * first line read for that sale.
	 */
	void addElement(Hashtable<Integer, Vector<VenteIdAndStatus>> h, VenteIdAndStatus venteIdAndStatus) {
		Integer venteId = venteIdAndStatus.getVenteId();

		Vector<VenteIdAndStatus> v = h.get(venteId);
		if (v == null) {
			v = new Vector<VenteIdAndStatus>();
			h.put(venteId, v);
		}

		v.addElement(venteIdAndStatus);
	}

	/**
	 * Returns null when the sale id matches no VENTE row; the left joins let patient and
	 * prescriber columns come back null.
	 */
	private VenteData getVenteData(Integer venteId) throws SQLException, DatatypeConfigurationException {
		String sql = "select PERSONNE.NISS, VENTE.DATE_VENTE, VENTE.NUMERO_ORDONNANCE, "
				+ "VENTE.MATRICULE_MEDECIN,  "
				+ " PERSONNE.NOM, PERSONNE.PRENOM,  PRESCRIPTEUR.MATRICULE "
				+ "from VENTE "
				+ "left join PERSONNE on PERSONNE.PERSONNE_ID = VENTE.PERSONNE_ID "
				+ "left join PRESCRIPTEUR on PRESCRIPTEUR.PRESCRIPTEUR_ID = VENTE.PRESCRIPTEUR_ID "
				+ "where VENTE.VENTE_ID = ? ";

		PreparedStatement statement = provider.getOfficineConnexion().prepareStatement(sql);
		statement.setObject(1, venteId);

		ResultSet resultSet = statement.executeQuery();

		VenteData data = null;

		if (resultSet.next()) {
			// An empty doctor number on the sale falls back to the linked prescriber's number, and
			// a missing one becomes an empty string.
			String mat = resultSet.getString("MATRICULE_MEDECIN").trim();
			if (mat.equals("")) {
				/*
				 * Le "prescripteur" des ventes au comptoir est vide!
				 */
				mat = resultSet.getString("MATRICULE");
				if (mat == null) {
					mat = "";
				}
			}
			data = new VenteData(resultSet.getTimestamp("DATE_VENTE"), resultSet.getString("NOM"), resultSet
					.getString("PRENOM"), resultSet.getString("NISS"), mat, resultSet.getInt("NUMERO_ORDONNANCE"));
		}

		resultSet.close();
		statement.close();

		return data;
	}

	/**
	 * Se synchronise avec le serveur distant en fonction des indications de la
	 * table.
	 * 
	 * @param venteIdAndStatus
	 */
	private boolean synchro(VenteIdAndStatus venteIdAndStatus) {
		try {
			// The current error level is handed to the log parent before every attempt.
			provider.getLogParent().setErrorLevel(errors);

			if (errors > 5) {
				logger.warn("ErrorLevel " + errors);
			}

			/**
			 * Prend un peu de repos si aucun succès n'a encore été observé.
			 */
			if (errors > 10) {
				Thread.sleep(5000);
			}
			if (errors > 20) {
				Thread.sleep(10000);
			}
			if (errors > 50) {
				Thread.sleep(30000);
			}
			/*
			 * Récupère les data de la vente.
			 */
			VenteData venteData = getVenteData(venteIdAndStatus.getVenteId());

			// With auto-commit every status and GUID update below is committed as soon as it runs,
			// even if a later step fails.
			provider.getOfficineConnexion().setAutoCommit(true);

			/*
			 * Positionne le statut sur "PROC" (processing).
			 */
			setProcessingStatus(venteIdAndStatus);

			if (venteIdAndStatus.isRegister()) {
				/*
				 * Préparation de la demande de déclaration.
				 */
				logger.warn("Registering Ordo " + venteData.getNumeroOrdonnance() + " (venteId "
						+ venteIdAndStatus.getVenteId() + ") at " + new Timestamp(System.currentTimeMillis()));

				// registerIntoDpp already wrote GUIDs and DONE on the matched lines of the whole
				// sale; setDoneStatus then closes the queued line itself.
				boolean ok = registerIntoDpp(venteIdAndStatus.getVenteId(), venteData.getDateVente(), venteData
						.getNom(), venteData.getPrenom(), venteData.getNiss(), venteData.getInami(), venteData
						.getNumeroOrdonnance());
				/*
				 * Les lignes ont déjà été actualisées et le statut modifié.
				 */
				if (ok) {
					setDoneStatus(venteIdAndStatus);
					errors = 0;
					return true;
				}
				// A failed registration becomes EXC stamped now, so it is retried on the next
				// lookup, and errors grows.
				setExceptionStatus(venteIdAndStatus);
				errors++;
				// Only the register branch returns true; run does not use the result.
				return true;
			}

			if (venteIdAndStatus.isRevoke()) {
				/*
				 * Préparation de la demande de révocation.
				 */
				logger.warn("Revoking Ordo " + venteData.getNumeroOrdonnance() + " (venteId "
						+ venteIdAndStatus.getVenteId() + ") at " + new Timestamp(System.currentTimeMillis()));

				/*
				 * Le SGUID peut être NULL : Le passage sur la queue aura donc
				 * provoqué la création du record mais la synchro n'a jamais eu
				 * lieu. On le classe comme "DONE" et pas d'autre action à faire.
				 */
				if (venteIdAndStatus.getSguid() == null) {
					setDoneStatus(venteIdAndStatus);
					return false;
				}
				if (venteIdAndStatus.getSguid().trim().equals("")) {
					setDoneStatus(venteIdAndStatus);
					return false;
				}

				/*
				 * Attend la réponse du serveur ?
				 */
				if (venteIdAndStatus.getStatus().equals(Defs.STATUS_WAITING)) {
					boolean ok = confirmStatusFromDpp(venteIdAndStatus.getSguid(), venteIdAndStatus.getDguid());

					if (ok) {
						setDoneStatus(venteIdAndStatus);
						return false;
					}

					setWaitingStatus(venteIdAndStatus);
					return false;
				}

				// Revokes just this line, with a motivation chosen from its horizon; on success
				// the line waits for the server's confirmation instead of being closed.
				boolean ok = revokeDataFromDpp(venteIdAndStatus.getLigneId(), venteData.getDateVente(), venteData
						.getNom(), venteData.getPrenom(), venteData.getNiss(), venteData.getInami(), venteData
						.getNumeroOrdonnance(), venteIdAndStatus.getMotivation(), venteIdAndStatus.isOrdonnancier(),
						0);

				if (ok) {
					setWaitingStatus(venteIdAndStatus);
					errors = 0;
					return false;
				}
				setExceptionStatus(venteIdAndStatus);
				errors++;
				return false;
			}

			if (venteIdAndStatus.isUpdate()) {
				/*
				 * Préparation de la demande de mise à jour.
				 */
				logger.warn("Updating Ordo " + venteData.getNumeroOrdonnance() + " (venteId "
						+ venteIdAndStatus.getVenteId() + ") at " + new Timestamp(System.currentTimeMillis()));

				/*
				 * Le SGUID peut être NULL : Le passage sur la queue aura donc
				 * provoqué la création du record mais la synchro n'a jamais eu
				 * lieu. On le classe comme "DONE" et pas d'autre action à faire.
				 */
				if (venteIdAndStatus.getSguid() == null) {
					setDoneStatus(venteIdAndStatus);
					return false;
				}
				if (venteIdAndStatus.getSguid().trim().equals("")) {
					setDoneStatus(venteIdAndStatus);
					return false;
				}

				// Same confirmation step as for revocations: an update sent earlier stays WAITING
				// until a success message is found for its DGUID.
				if (venteIdAndStatus.getStatus().equals(Defs.STATUS_WAITING)) {
					boolean ok = confirmStatusFromDpp(venteIdAndStatus.getSguid(), venteIdAndStatus.getDguid());

					if (ok) {
						setDoneStatus(venteIdAndStatus);
						return false;
					}

					setWaitingStatus(venteIdAndStatus);
					return false;
				}

				// The update message is built by collectDataForRevoke, so it carries the existing
				// SGUID and a motivation just as a revocation does.
				boolean ok = updateDataFromDpp(venteIdAndStatus.getLigneId(), venteData.getDateVente(), venteData
						.getNom(), venteData.getPrenom(), venteData.getNiss(), venteData.getInami(), venteData
						.getNumeroOrdonnance(), venteIdAndStatus.getMotivation(), venteIdAndStatus.isOrdonnancier());

				if (ok) {
					setWaitingStatus(venteIdAndStatus);
					errors = 0;
				} else {
					setExceptionStatus(venteIdAndStatus);
					errors++;
				}
				return false;
			}

			/*
			 * Formellement impossible...
			 */
			return false;
		} catch (Exception e) {
			// The pre-increment counts this failure before it is logged.
			logger.error("Synchro: ErrorLevel " + (++errors) + " - " + e.getClass().getName() + " "
					+ e.getMessage() + " at " + new Timestamp(System.currentTimeMillis()));
			try {
				// The line is marked EXC even when the failure happened before the remote call; if
				// that update fails too, it is only logged.
				setExceptionStatus(venteIdAndStatus);
			} catch (SQLException e1) {
				e1.printStackTrace(provider.getLogParent().getLogStream());
			}

			e.printStackTrace(provider.getLogParent().getLogStream());
		}
		return false;
	}

	/**
	 * Construit le flux de données à envoyer, avec la liste des individus à ce
	 * sujet. On ne travaille pas sur le LIGNE_ID mais bien sur le VENTE_ID! On
	 * suppose qu'il peut y avoir d'autres lignes dans le DPP_QUEUE en cours de
	 * traitement pour faire face à l'éventualité de corrections des médicaments
	 * délivrés.
	 * 
	 * @throws IOException
	 */
	private ByteArrayOutputStream collectDataForRegister(Integer venteId, Hashtable<Integer, LigneSpecialite> hLigneSpe,
			Hashtable<Integer, LigneMagistrale> hLigneMag, XMLGregorianCalendar dateVente, String nom, String prenom,
			String niss, String inami, int numeroOrdonnance) throws SQLException, IOException {

		// Reads every queue row of the sale whatever its status, joining the dispensed quantity
		// and CNK of the sale's speciality lines.
		String sql = "select DPP_QUEUE.LIGNE_ID, DPP_QUEUE.VENTE_ID, DPP_QUEUE.POSOLOGIE, "
				+ "DPP_QUEUE.TYPE_LIGNE, "
				+ "DPP_QUEUE.DGUID, "
				+ "VENTE_LIGNE_SPECIALITE.DELIVRE QUANTITE, "
				+ "VENTE_LIGNE_SPECIALITE.CBU CNK "
				+ "from DPP_QUEUE "
				+ "left join VENTE_LIGNE_SPECIALITE on "
				+ "VENTE_LIGNE_SPECIALITE.VENTE_LIGNE_SPECIALITE_ID = "
				+ "DPP_QUEUE.LIGNE_ID "
				+ "where DPP_QUEUE.VENTE_ID = ? ";

		PreparedStatement statement = provider.getOfficineConnexion().prepareStatement(sql);
		statement.setObject(1, venteId);

		ResultSet resultSet = statement.executeQuery();
		// Lines go to the caller's maps keyed by LIGNE_ID; registerIntoDpp later matches the
		// server's local references against these keys.
		while (resultSet.next()) {
			Integer ligneId = (Integer) resultSet.getObject("LIGNE_ID");

			String typ = resultSet.getString("TYPE_LIGNE");
			if (typ.equals("SPE")) {
				LigneSpecialite ligneSpecialite = new LigneSpecialite(resultSet, false);
				hLigneSpe.put(ligneId, ligneSpecialite);
			}
			if (typ.equals("MAG")) {
				// A new magistral line has no SGUID or DGUID yet, hence the two empty strings.
				LigneMagistrale ligneMagistrale = new LigneMagistrale(ligneId, venteId, resultSet
						.getString("POSOLOGIE"), "", "", false);
				hLigneMag.put(ligneId, ligneMagistrale);
			}
		}
		resultSet.close();
		statement.close();

		/*
		 * Récupère les compositions des Magistrales.
		 */
		Enumeration<LigneMagistrale> enumeration = hLigneMag.elements();
		while (enumeration.hasMoreElements()) {
			enumeration.nextElement().fillData(provider);
		}

		/*
		 * Constitue l'ensemble des informations dans une structure DOM.
		 */
		try {
			DppSingleMessageBuilder dppDocumentBuilder = new DppSingleMessageBuilder();

			dppDocumentBuilder.setDate(dateVente).setPatientFirstName(prenom).setPatientLastName(nom).setPatientInss(
					niss).setPharmacyId(provider.getPharmacyId()).setSpecialiteList(hLigneSpe).setMagistraleList(
					hLigneMag);

			String toubib = Inami.GetDppPrescripteur(inami, numeroOrdonnance);

			// No SGUID is given for a first registration, and the motivation is the placeholder
			// pair used for this case.
			Document document = dppDocumentBuilder.generateDocument(toubib, inami, null, new String[] {"void", "void"});

			/*
			 * Prépare un flux XML propre.
			 */
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			StreamResult streamResult = new StreamResult(outputStream);
			DOMSource source = new DOMSource(document);
			transformer.setParameter(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The DOM is serialised, indented, into an in-memory buffer that the caller sends as a
			// string.
			transformer.transform(source, streamResult);

			/*
			 * Ferme le flux!
			 */
			outputStream.close();

			return outputStream;
		} catch (Exception e) {
			// Every build or serialisation failure is rewrapped as IOException with the original
			// class name and message, which the caller logs.
			throw new IOException(e.getClass().getName() + " " + e.getMessage());
		}
	}

	/**
	 * Construit le flux de données à annuler, avec la liste des individus à ce
	 * sujet. On travaille ici sur le LIGNE_ID et non sur le VENTE_ID.
	 * 
	 * @throws IOException
	 */
	private ByteArrayOutputStream collectDataForRevoke(Integer ligneId, Hashtable<Integer, LigneSpecialite> hLigneSpe,
			Hashtable<Integer, LigneMagistrale> hLigneMag, XMLGregorianCalendar dateVente, String nom, String prenom,
			String niss, String inami, int numeroOrdonnance, String[] motivation, boolean ordonnancier)
			throws SQLException, IOException {

		String sguid = null;

		String sql;
		// The source table depends on the horizon: prescription-book corrections read
		// ORDO_LIGNE_SPECIALITE, other lines read VENTE_LIGNE_SPECIALITE.
		if (ordonnancier) {
			sql = "select DPP_QUEUE.VENTE_ID, DPP_QUEUE.LIGNE_ID, "
					+ "DPP_QUEUE.POSOLOGIE, DPP_QUEUE.TYPE_LIGNE, "
					+ "DPP_QUEUE.DGUID, "
					+ "DPP_QUEUE.SGUID, "
					+ "ORDO_LIGNE_SPECIALITE.DELIVRE QUANTITE, ORDO_LIGNE_SPECIALITE.CBU CNK "
					+ "from DPP_QUEUE "
					+ "left join ORDO_LIGNE_SPECIALITE on ORDO_LIGNE_SPECIALITE.VENTE_LIGNE_SPECIALITE_ID = DPP_QUEUE.LIGNE_ID "
					+ "where DPP_QUEUE.LIGNE_ID = ? ";
		} else {
			sql = "select DPP_QUEUE.VENTE_ID, DPP_QUEUE.LIGNE_ID, "
					+ "DPP_QUEUE.POSOLOGIE, DPP_QUEUE.TYPE_LIGNE, "
					+ "DPP_QUEUE.DGUID, "
					+ "DPP_QUEUE.SGUID, "
					+ "VENTE_LIGNE_SPECIALITE.DELIVRE QUANTITE, VENTE_LIGNE_SPECIALITE.CBU CNK "
					+ "from DPP_QUEUE "
					+ "left join VENTE_LIGNE_SPECIALITE on VENTE_LIGNE_SPECIALITE.VENTE_LIGNE_SPECIALITE_ID = DPP_QUEUE.LIGNE_ID "
					+ "where DPP_QUEUE.LIGNE_ID = ? ";
		}
		System.out.println(sql);
		System.out.println(ligneId.toString());

		PreparedStatement statement = provider.getOfficineConnexion().prepareStatement(sql);
		statement.setObject(1, ligneId);

		ResultSet resultSet = statement.executeQuery();
		while (resultSet.next()) {
			// When several rows match, the SGUID of the last one read is kept.
			sguid = resultSet.getString("SGUID");
			Integer venteId = (Integer) resultSet.getObject("VENTE_ID");
			/*
			 * Un Spé lue au comptoir ou à l'ordonnancier ne sont pas
			 * interchangeables.
			 */
			String typ = resultSet.getString("TYPE_LIGNE");
			if (typ.equals("SPE")) {
				LigneSpecialite ligneSpecialite = new LigneSpecialite(resultSet, true);
				// Both maps are keyed by the ligneId argument, so each holds at most one line
				// here.
				hLigneSpe.put(ligneId, ligneSpecialite);
			}
			if (typ.equals("MAG")) {
				String dguid = resultSet.getString("DGUID");

				LigneMagistrale ligneMagistrale = new LigneMagistrale(ligneId, venteId,
						resultSet.getString("POSOLOGIE"), sguid, dguid, ordonnancier);
				hLigneMag.put(ligneId, ligneMagistrale);
			}
		}
		resultSet.close();
		statement.close();

		// No matching row leaves sguid null and raises an IOException; a blank value raises one
		// too, and the caller turns either into a failure.
		if (sguid == null) {
			throw new IOException("SGUID introuvable");
		}
		if (sguid.trim().equals("")) {
			throw new IOException("SGUID blanc");
		}
		/*
		 * Récupère les compositions des Magistrales.
		 */
		Enumeration<LigneMagistrale> enumeration = hLigneMag.elements();
		while (enumeration.hasMoreElements()) {
			enumeration.nextElement().fillData(provider);
		}

		/*
		 * Constitue l'ensemble des informations dans une structure DOM.
		 */
		try {
			DppSingleMessageBuilder dppDocumentBuilder = new DppSingleMessageBuilder();

			dppDocumentBuilder.setDate(dateVente).setPatientFirstName(prenom).setPatientLastName(nom).setPatientInss(
					niss).setPharmacyId(provider.getPharmacyId()).setSpecialiteList(hLigneSpe).setMagistraleList(
					hLigneMag);

			String toubib = Inami.GetDppPrescripteur(inami, numeroOrdonnance);

			// Unlike a registration, the existing SGUID and the horizon's motivation are put into
			// the document.
			Document document = dppDocumentBuilder.generateDocument(toubib, inami, sguid, motivation);

			/*
			 * Prépare un flux XML propre.
			 */
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			StreamResult streamResult = new StreamResult(outputStream);
			DOMSource source = new DOMSource(document);
			transformer.setParameter(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(source, streamResult);

			/*
			 * Ferme le flux!
			 */
			outputStream.close();

			return outputStream;
		} catch (Exception e) {
			throw new IOException(e.getClass().getName() + " " + e.getMessage());
		}
	}

	/**
	 * Returns true once the reply is processed; the caller then marks the queued line DONE, or EXC
	 * on false.
	 */
	private boolean registerIntoDpp(Integer venteId, XMLGregorianCalendar dateVente, String nom, String prenom,
			String niss, String inami, int numeroOrdonnance) {
		Hashtable<Integer, LigneSpecialite> hLigneSpe = new Hashtable<Integer, LigneSpecialite>();
		Hashtable<Integer, LigneMagistrale> hLigneMag = new Hashtable<Integer, LigneMagistrale>();
		ByteArrayOutputStream outputStream = null;

		/*
		 * Collecte des données à envoyer.
		 */
		try {
			outputStream = collectDataForRegister(venteId, hLigneSpe, hLigneMag, dateVente, nom, prenom, niss, inami,
					numeroOrdonnance);
		} catch (Exception e) {
			e.printStackTrace(provider.getLogParent().getLogStream());
			// A collection failure returns false before anything is sent.
			return false;
		}

		/*
		 * Envoi au serveur distant.
		 */
		try {
			System.out.println("\r\n" + outputStream.toString() + "\r\n");

			DppResponseParser responseParser = HttpSendDispense.send(provider.getDomain(), outputStream.toString(),
					false, null, null);

			// A null parser counts as a failed send; no row is touched and the caller marks the
			// line EXC.
			if (responseParser == null)
				return false;

			String sguid = responseParser.getSGuid();
			Dispensation dispensations[] = responseParser.getDispensations();

			/*
			 * Attribution des GUIDs dans la table.
			 */
			String sql = "update DPP_QUEUE set DGUID = ?, " + "SGUID = ?, STATUS = ? "
					+ "where LIGNE_ID = ? ";

			PreparedStatement statement = provider.getOfficineConnexion().prepareStatement(sql);
			// The local reference of each dispensation must parse as an integer LIGNE_ID; a parse
			// error is caught below, but updates already run stay committed under auto-commit.
			for (int i = 0; i < dispensations.length; i++) {
				Dispensation dispensation = dispensations[i];

				Integer localReference = Integer.parseInt(dispensation.getLocalReference());

				LigneSpecialite ligneSpecialite = hLigneSpe.get(localReference);
				LigneMagistrale ligneMagistrale = hLigneMag.get(localReference);

				// References not built into this message are printed and skipped; the method still
				// returns true even if none matched.
				if (ligneSpecialite == null && ligneMagistrale == null) {
					System.out.println("Référence inconnue : " + dispensation.getLocalReference());

				} else {

					System.out.println("DGUID:" + dispensation.getDguid());
					statement.setString(1, dispensation.getDguid());
					statement.setString(2, sguid);
					statement.setString(3, Defs.STATUS_DONE);
					// Each matched line receives its own DGUID, the message's common SGUID and
					// status DONE.
					statement.setObject(4, localReference);
					statement.execute();
				}
			}
			statement.close();

			return true;
		} catch (Exception e) {
			logger.error("ReGiterIntoDpp " + e.getClass().getName() + " " + e.getMessage() + " at "
					+ new Timestamp(System.currentTimeMillis()));
			e.printStackTrace(provider.getLogParent().getLogStream());

		}
		return false;
	}

	private boolean revokeDataFromDpp(Integer ligneId, XMLGregorianCalendar dateVente, String nom, String prenom,
			String niss, String inami, int numeroOrdonnance, String[] motivation, boolean ordonnancier, int voide) {
		Hashtable<Integer, LigneSpecialite> hLigneSpe = new Hashtable<Integer, LigneSpecialite>();
		Hashtable<Integer, LigneMagistrale> hLigneMag = new Hashtable<Integer, LigneMagistrale>();
		ByteArrayOutputStream outputStream = null;

		/*
		 * Collecte des données à envoyer.
		 */
		try {
			outputStream = collectDataForRevoke(ligneId, hLigneSpe, hLigneMag, dateVente, nom, prenom, niss, inami,
					numeroOrdonnance, motivation, ordonnancier);
		} catch (Exception e) {
			logger.error("RevokeDataFromDpp(collectDataForRevoke) " + e.getClass().getName() + " " + e.getMessage()
					+ " at " + new Timestamp(System.currentTimeMillis()));
			e.printStackTrace(provider.getLogParent().getLogStream());
			return false;
		}

		/*
		 * Envoi au serveur distant.
		 */
		try {
			System.out.println("\r\n" + outputStream.toString() + "\r\n");

			// The revocation helper's boolean is returned as is; the line is only closed later,
			// through the status-message check.
			return HttpSendRevoke.sendRevoke(provider.getDomain(), outputStream.toString(), false, null, null, 0);

		} catch (Exception e) {
			logger.error("RevokeDataFromDpp(sendRevoke) " + e.getClass().getName() + " " + e.getMessage() + " at "
					+ new Timestamp(System.currentTimeMillis()));

			e.printStackTrace(provider.getLogParent().getLogStream());
		}
		return false;
	}

	private boolean updateDataFromDpp(Integer ligneId, XMLGregorianCalendar dateVente, String nom, String prenom,
			String niss, String inami, int numeroOrdonnance, String[] motivation, boolean ordonnancier) {
		Hashtable<Integer, LigneSpecialite> hLigneSpe = new Hashtable<Integer, LigneSpecialite>();
		Hashtable<Integer, LigneMagistrale> hLigneMag = new Hashtable<Integer, LigneMagistrale>();
		ByteArrayOutputStream outputStream = null;

		/*
		 * Collecte des données à envoyer.
		 */
		try {
			outputStream = collectDataForRevoke(ligneId, hLigneSpe, hLigneMag, dateVente, nom, prenom, niss, inami,
					numeroOrdonnance, motivation, ordonnancier);
		} catch (Exception e) {
			logger.error("UpdateDataFromDpp(collectDataForRevoke) " + e.getClass().getName() + " " + e.getMessage()
					+ " at " + new Timestamp(System.currentTimeMillis()));
			e.printStackTrace(provider.getLogParent().getLogStream());
			return false;
		}

		/*
		 * Envoi au serveur distant.
		 */
		try {
			System.out.println("\r\n" + outputStream.toString() + "\r\n");

			DppResponseParser responseParser = HttpSendUpdate.sendUpdate(provider.getDomain(), outputStream.toString(),
					false, null, null);

			// Any non-null reply counts as success; its content is not inspected here.
			if (responseParser != null) {
				return true;
			}
		} catch (Exception e) {
			logger.error("UpdateDataFromDpp(sendUpdate) " + e.getClass().getName() + " " + e.getMessage() + " at "
					+ new Timestamp(System.currentTimeMillis()));

			e.printStackTrace(provider.getLogParent().getLogStream());
		}
		return false;
	}

	/**
	 * Est-ce que le SGUUID a bien été encodé chez la DPP ?
	 * 
	 * @param sGuid
	 * @param dGuid
	 */
	private boolean confirmStatusFromDpp(String sGuid, String dGuid) {
		// Stays false unless a matching row is found, so a query error also reads as not yet
		// confirmed.
		boolean resu = false;

		// Only the DGUID is used for the lookup; a null DGUID matches no row under SQL comparison
		// rules, so the result is false.
		String sql = "select MESSAGESUBTYPE " + "from DPP_STATUS_MESSAGES " + "where DGUID = ? ";
		try {
			PreparedStatement statement = provider.getOfficineConnexion().prepareStatement(sql);
			statement.setString(1, dGuid);

			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// A single row whose subtype contains PCDH_SUCCESS is enough to confirm the line.
				if (resultSet.getString("MESSAGESUBTYPE").contains("PCDH_SUCCESS")) {
					resu = true;
				}
			}
			resultSet.close();
			statement.close();

			return resu;

		} catch (Exception e) {
			logger.error("ConfirmStatusFromDpp " + e.getClass().getName() + " " + e.getMessage() + " at "
					+ new Timestamp(System.currentTimeMillis()));

			e.printStackTrace(provider.getLogParent().getLogStream());
		}
		return resu;
	}

	/**
	 * Each status setter updates only the row of one LIGNE_ID, never the whole sale, and stamps
	 * EXECUTE_AT, which lookUpVenteIds compares for EXC and WAITING.
	 */
	private void setProcessingStatus(VenteIdAndStatus venteIdAndStatus) throws SQLException {
		String sql = "update DPP_QUEUE set STATUS = ?, EXECUTE_AT = ? " + "where LIGNE_ID = ? ";

		PreparedStatement statement = provider.getOfficineConnexion().prepareStatement(sql);
		statement.setString(1, Defs.STATUS_PROCESSING);
		statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		statement.setObject(3, venteIdAndStatus.getLigneId());
		statement.execute();
		statement.close();
	}

	private void setWaitingStatus(VenteIdAndStatus venteIdAndStatus) throws SQLException {
		String sql = "update DPP_QUEUE set STATUS = ?, EXECUTE_AT = ? " + "where LIGNE_ID = ? ";

		PreparedStatement statement = provider.getOfficineConnexion().prepareStatement(sql);
		statement.setString(1, Defs.STATUS_WAITING);
		// EXECUTE_AT is set 60000 ms ahead, which spaces out the confirmation checks on WAITING
		// lines.
		statement.setTimestamp(2, new Timestamp(System.currentTimeMillis() + 60000L));
		statement.setObject(3, venteIdAndStatus.getLigneId());
		statement.execute();
		statement.close();
	}

	private void setDoneStatus(VenteIdAndStatus venteIdAndStatus) throws SQLException {
		String sql = "update DPP_QUEUE set STATUS = ?, EXECUTE_AT = ? " + "where LIGNE_ID = ? ";

		PreparedStatement statement = provider.getOfficineConnexion().prepareStatement(sql);
		statement.setString(1, Defs.STATUS_DONE);
		statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		statement.setObject(3, venteIdAndStatus.getLigneId());
		statement.execute();
		statement.close();
	}

	private void setExceptionStatus(VenteIdAndStatus venteIdAndStatus) throws SQLException {
		String sql = "update DPP_QUEUE set STATUS = ?, EXECUTE_AT = ? " + "where LIGNE_ID = ? ";

		PreparedStatement statement = provider.getOfficineConnexion().prepareStatement(sql);
		statement.setString(1, Defs.STATUS_EXCEPTION);
		statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		statement.setObject(3, venteIdAndStatus.getLigneId());
		statement.execute();
		statement.close();
	}

	/**
	 * Holds one DPP_QUEUE row as read by lookUpVenteIds; target chooses the operation and horizon
	 * chooses the source tables and the motivation.
	 */
	class VenteIdAndStatus {
		private Integer venteId;
		private String status;
		private String sguid;
		private Integer ligneId;
		private String target;
		private String dguid;
		private String horizon;

		public VenteIdAndStatus(Integer venteId, Integer ligneId, String status, String target, String horizon,
				String sguid, String dguid) {
			this.venteId = venteId;
			this.ligneId = ligneId;
			this.status = status;
			this.target = target;
			this.horizon = horizon;
			this.dguid = dguid;
			this.sguid = sguid;
		}

		public String getHorizon() {
			return horizon;
		}

		public Integer getVenteId() {
			return venteId;
		}

		public String getStatus() {
			return status;
		}

		/**
		 * A blank SGUID is reported as null, so callers need only a null test.
		 */
		public String getSguid() {
			if (sguid == null) {
				return sguid;
			}
			if (sguid.trim().equals("")) {
				return null;
			}
			return sguid;
		}

		public Integer getLigneId() {
			return ligneId;
		}

		public String getTarget() {
			return target;
		}

		/**
		 * Like getSguid, maps a blank DGUID to null.
		 */
		public String getDguid() {
			if (dguid == null) {
				return dguid;
			}
			if (dguid.trim().equals("")) {
				return null;
			}
			return dguid;
		}

		public String toString() {
			return venteId + ":" + status;
		}

		public boolean isRegister() {
			return getTarget().equals(Defs.TARGET_NEW);
		}

		public boolean isRevoke() {
			return getTarget().equals(Defs.TARGET_REVOKE);
		}

		public boolean isUpdate() {
			return getTarget().equals(Defs.TARGET_UPDATE);
		}

		public boolean isOrdonnancier() {
			return getHorizon().equals(Defs.HORIZON_ORDONNANCIER);
		}

		/**
		 * Returns an event code and a label for the message; any horizon not listed gets the
		 * generic pair.
		 */
		public String[] getMotivation() {
			if (horizon.equals(Defs.HORIZON_ORDONNANCIER)) {
				return new String[] {"velteLio.Ordonnancier.Event", "Correction ordonnancier"};
			}
			if (horizon.equals(Defs.HORIZON_VENTE_PREC)) {
				return new String[] {"velteLio.Delivrance.Event", "Annulation vente"};
			}
			if (horizon.equals(Defs.HORIZON_REGULARISATION)) {
				return new String[] {"velteLio.Delivrance.Event", "Regularisation vente"};
			}
			return new String[] {"velteLio.Undefined.Event", "Evenement inattendu"};
		}
	}

	/**
	 * Arrête le démon sur réception d'un message KILL.
	 */
	public void notifyMessage(String message, DatagramInputStreamListener sender) {
		System.out.println("MESSAGE=" + message);
		// dispose is followed at once by a JVM exit with status 0, so the cleanup at the end of
		// run does not get to run; other messages are only printed.
		if (message.startsWith("KILL")) {
			dispose();
			Runtime.getRuntime().exit(0);
		}
	}

	/**
	 * Looks only at listener: true before run starts, when the UDP socket could not be opened, and
	 * after run has finished.
	 */
	public boolean isDisposed() {
		if (listener == null)
			return true;
		return false;
	}
}
