/*
 * Reads a status-message document, visits each entity element under unsigned > eventFolder >
 * entitySpace, logs its message type and subtype, and stores one status row per entity through the
 * shared JDBC connection. For entities reporting PCDH_SUCCESS it also inserts a zero-amount sale
 * line and a matching cash row that share one generated id. All work happens inside the
 * constructor; afterwards getEntitiesCount and getSuccesses only read the results it collected.
 * Any parsing failure turns into an IOException, while database failures are written to the log
 * and the remaining entities are still processed.
 */
package lu.veltelio.dpp.dom;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Status Message Parser
 *
 */
public class StatusMessageParser {
	
	/**
	 * DGUIDs of entities whose service type is PCDH and subtype PCDH_SUCCESS; read by
	 * getSuccesses.
	 */
	private Vector<String> successes;
	private Connection connection;
	/**
	 * Number of entities fully processed by entitise.
	 */
	private int count;
	/**
	 * Bound unchanged into the APB columns of both the sale-line and cash inserts.
	 */
	private Integer apb;
	
	/**
	 * Parses a Status Message from a given document
	 * 
	 * @param document
	 * @param connection
	 * @param log
	 * @param apb
	 */
	public StatusMessageParser(Document document, Connection connection, OutputStream log, Integer apb) throws IOException {
		
		// Any failure, including a missing element that ends in NullPointerException, becomes an
		// IOException; rows stored for earlier entities stay in the database.
		try {
		
			this.apb = apb;
			
			this.count = 0;
			
			this.connection = connection;
			this.successes = new Vector<String>();
			Element singleMessage = document.getDocumentElement(); // use loop if several single-message elements are included in the document
			// Tag names are matched literally with any prefix included and across all descendants:
			// these wrappers must be unprefixed, while entitise looks for ns2:-prefixed names, and
			// item(0) takes the first match.
			Element unsigned = (Element)singleMessage.getElementsByTagName("unsigned").item(0);
			Element eventFolder = (Element)unsigned.getElementsByTagName("eventFolder").item(0);
			Element entitySpace = (Element)eventFolder.getElementsByTagName("entitySpace").item(0);
			NodeList entities = entitySpace.getElementsByTagName("entity");
			for (int i = 0 ; i < entities.getLength() ; i++) {
				
				System.out.println("ENTITY " + i);
				this.entitise((Element)entities.item(i), log);
				// Counted only after entitise returns, so an entity whose elements are missing is
				// not counted.
				this.count++;
				
			}
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			throw new IOException("Document pourri");
			
		}
		
	}
	
	public int getEntitiesCount() {
		
		return this.count;
		
	}
	
	private void entitise(Element entity, OutputStream log) {
		
		// Each lookup takes the first matching descendant; a missing element yields null and the
		// next call throws, which is not caught here and so aborts the whole constructor.
		Element originator = (Element)entity.getElementsByTagName("ns2:originator").item(0);
		Element originatorType = (Element)originator.getElementsByTagName("ns2:OriginatorType").item(0);
		String sOriginatorType = originatorType.getTextContent();
		Element serviceType = (Element)originator.getElementsByTagName("ns2:ServiceType").item(0);
		String sServiceType = serviceType.getTextContent();
		Element subjectReference = (Element)entity.getElementsByTagName("ns2:subjectReference").item(0);
		Element messageGUID = (Element)subjectReference.getElementsByTagName("ns2:MessageGUID").item(0);
		String mguid = messageGUID.getTextContent();
		Element dispensationGUID = (Element)subjectReference.getElementsByTagName("ns2:DispensationGUID").item(0);
		String dguid = dispensationGUID.getTextContent();
		Element messageInformation = (Element)entity.getElementsByTagName("ns2:messageInformation").item(0);
		Element messageType = (Element)messageInformation.getElementsByTagName("ns2:MessageType").item(0);
		String sMessageType = messageType.getTextContent();
		Element messageSubType = (Element)messageInformation.getElementsByTagName("ns2:MessageSubType").item(0);
		String sMessageSubType = messageSubType.getTextContent();
		Element dateTime = (Element)messageInformation.getElementsByTagName("ns2:DateTime").item(0);
		String sDateTime = dateTime.getTextContent();
		// Tested before the rename and truncation below, and only this check also requires service
		// type PCDH.
		if (sServiceType.equals("PCDH") && sMessageSubType.equals("PCDH_SUCCESS"))
			this.successes.addElement(dguid);
		// Without the rename this 34-character subtype would be cut to 32 characters below; the
		// 21-character replacement passes through whole.
		if (sMessageSubType.equals("COMMON_ERROR_PRODUCTFILTER_REMOVED"))
			sMessageSubType = "ERROR_PRODUCT_REMOVED";
		// Subtypes longer than 32 characters keep only their first 32 characters, for both the log
		// line and the stored row.
		if (sMessageSubType.length() > 32)
			sMessageSubType = sMessageSubType.substring(0, 32);
		try {
			
			System.out.println(sMessageType + " " + sMessageSubType);
			// One log line per entity, "type subtype" ended by CRLF and encoded with the platform
			// default charset.
			log.write((sMessageType + " " + sMessageSubType + "\r\n").getBytes());
			
		} catch (IOException ex) {
			
			ex.printStackTrace();
			
		}
		// Messages of subtype TIP_ERROR_PERSISTENCE are not stored
		if (!sMessageSubType.equals("TIP_ERROR_PERSISTENCE")) {
			
			try {
				
				// The row id comes from a subselect on CREATE_FOURNISSEUR_ID, and the DateTime
				// text is stored exactly as read.
				String sql = "insert into DPP_STATUS_MESSAGES (DPP_STATUS_MESSAGES_ID, ORIGINATORTYPE, SERVICETYPE, MGUID, DGUID, MESSAGETYPE, MESSAGESUBTYPE, DATETIME) values ((select FOURNISSEUR_ID from CREATE_FOURNISSEUR_ID), ?, ?, ?, ?, ?, ?, ?);";
				PreparedStatement statement = this.connection.prepareStatement(sql);
				statement.setString(1, sOriginatorType);
				statement.setString(2, sServiceType);
				statement.setString(3, mguid);
				statement.setString(4, dguid);
				statement.setString(5, sMessageType);
				statement.setString(6, sMessageSubType);
				statement.setString(7, sDateTime);
				statement.execute();
				statement.close();
				// Reached only when the status insert succeeded. This test checks the subtype
				// alone, without the PCDH service check used for successes.
				if (sMessageSubType.equals("PCDH_SUCCESS")) {
					
					try {
					
						Object ligneId = null;
						
						// RECUPERATION DE L'ID AUTOINCREMENTE
						String sql1 = "select VENTE_LIGNE_ID from CREATE_VENTE_LIGNE_ID";
						// The id is read first so that the sale line and the cash row below both
						// carry the same value.
						Statement statement1 = this.connection.createStatement();
						ResultSet resultSet = statement1.executeQuery(sql1);
						resultSet.next();
						ligneId = resultSet.getObject("VENTE_LIGNE_ID");
						resultSet.close();
						statement1.close();
						// INSERTION DE LA LIGNE
						String sql2 = "insert into VENTE_LIGNE_REDACTION (VENTE_LIGNE_REDACTION_ID, VENTE_ID, LIBELLE, TVA, REMISE, RISTOURNE, NOMBRE_DELIVRE, PRIX_PUBLIC, APB, FRONTAL, CREDIT_ID) select ?, VENTE_ID, 'DPP:' || DGUID, 0.00, 0.00, 0.00, 0, 0.00, ?, 1, 0 from DPP_QUEUE where DGUID = ? ";
						// Copies VENTE_ID from the DPP_QUEUE rows with this DGUID and labels the
						// line "DPP:" followed by the DGUID; if no queue row matches, nothing is
						// inserted here but the cash row below is still written.
						PreparedStatement statement2 = this.connection.prepareStatement(sql2);
						statement2.setObject(1, ligneId);
						statement2.setObject(2, this.apb);
						statement2.setString(3, dguid);
						statement2.execute();
						statement2.close();
						// INSERTION DANS LA TABLE CAISSE DU MEME ID (celui auto-incrémenté par la ligne rédaction)
						String sql3 = "insert into CAISSE (CAISSE_ID, DATE_OPERATION, PRIX_UNITAIRE, QUANTITE, TICKET_MODERATEUR, REMISE, VENDEUR_ID, TVA, VENTE_LIGNE_ID, NUMERO_VENTE, MODE_VENTILATION, TERMINAL, APB, FRONTAL, MASQUE_BINAIRE) values ((select CAISSE_ID from CREATE_CAISSE_ID), ?, 0.00, 0, 0.00, 0.00, 0, 0.00, ?, 0, '', 0, ?, 1, 0)";
						PreparedStatement statement3 = this.connection.prepareStatement(sql3);
						// The cash row is dated with the current time, not the message DateTime.
						statement3.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
						statement3.setObject(2, ligneId);
						statement3.setObject(3, this.apb);
						statement3.execute();
						statement3.close();
				
					} catch (Exception ex) {
						
						// A failure in these inserts is only logged, so the status row already
						// stored for this entity remains.
						try {
				        		
							log.write(("EXCEPTION on 'insert into V_L_R | CAISSE' : " + ex.getClass().getName() + " " + ex.getMessage() + "\r\n").getBytes());
				    			
						} catch (IOException exex) {
				        		
							exex.printStackTrace();
				    			
						}
		    	    
					}
					
				}
				
			} catch (Exception ex) {
				
				// Logged and printed, and processing moves on to the next entity.
				try {
			        		
					log.write(("EXCEPTION on 'insert into DPP_STATUS_MESSAGES' : " + ex.getClass().getName() + " " + ex.getMessage() + "\r\n").getBytes());
			    			
				} catch (IOException exex) {
			        		
					exex.printStackTrace();
			    			
				}
				ex.printStackTrace();
	    	    
			}
		
		}
		
	}
	
	/**
	 * True only when an entity with this exact DGUID was recorded as a PCDH success; comparison is
	 * by equals.
	 */
	public boolean getSuccesses(String dguid) {
		
		return this.successes.contains(dguid);
		
	}
	
}
