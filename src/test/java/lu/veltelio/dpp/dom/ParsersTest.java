/*
 * Feeds hand-built XML to DppResponseParser and StatusMessageParser. xml uses a default
 * DocumentBuilderFactory, which is not namespace-aware, so prefixed names such as
 * ns2:DispensationGUID stay plain tag names. rejected expects the constructor to throw with the
 * message Incomplete document. The status test also needs the officine database, because
 * StatusMessageParser stores the messages and books successes there.
 */
package lu.veltelio.dpp.dom;

import static lu.veltelio.dpp.daemon.Fixture.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The délégué's answers as the daemon reads them: the register/update response and the status
 * messages.
 */
public class ParsersTest {

	static Document xml(String s) throws Exception {
		// Uses the default charset of getBytes; the test documents are plain ASCII.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes()));
	}

	static void rejected(String s) throws Exception {
		try {
			new DppResponseParser(xml(s));
			fail("accepted " + s);
		} catch (Exception e) {
			assertEquals("Incomplete document", e.getMessage());
		}
	}

	@Test
	public void responseParserReadsOneEventAndRejectsIncompleteOnes() throws Exception {
		// One event holding an SGUID and two dispensations, each with a localReference and a
		// DGUID.
		DppResponseParser parser = new DppResponseParser(xml("<r><pharmaceuticalCareEventType><sguid>S</sguid>"
				+ "<dispensation><localReference>7</localReference><dguid>D7</dguid></dispensation>"
				+ "<dispensation><localReference>8</localReference><dguid>D8</dguid></dispensation>"
				+ "</pharmaceuticalCareEventType></r>"));
		assertEquals("S", parser.getSGuid());
		assertEquals(2, parser.getDispensations().length);
		assertEquals("8", parser.getDispensations()[1].getLocalReference());
		assertEquals("D8", parser.getDispensations()[1].getDguid());

		// Each of these is refused: an SGUID outside any event, two events, two SGUIDs in one
		// event, and a dispensation without a DGUID.
		rejected("<r><sguid>S</sguid></r>");
		rejected("<r><pharmaceuticalCareEventType><sguid>S</sguid></pharmaceuticalCareEventType>"
				+ "<pharmaceuticalCareEventType><sguid>T</sguid></pharmaceuticalCareEventType></r>");
		rejected("<pharmaceuticalCareEventType><sguid>S</sguid><sguid>T</sguid></pharmaceuticalCareEventType>");
		rejected("<pharmaceuticalCareEventType><sguid>S</sguid><dispensation><localReference>7</localReference>"
				+ "</dispensation></pharmaceuticalCareEventType>");
	}

	/**
	 * Builds one status entity. MessageGUID is M- followed by the DGUID, MessageType is
	 * REGISTERDATA, and only the service and the subtype vary.
	 */
	static String entity(String service, String dguid, String subType) {
		return "<entity><ns2:originator><ns2:OriginatorType>DPP</ns2:OriginatorType><ns2:ServiceType>" + service
				+ "</ns2:ServiceType></ns2:originator><ns2:subjectReference><ns2:MessageGUID>M-" + dguid
				+ "</ns2:MessageGUID><ns2:DispensationGUID>" + dguid + "</ns2:DispensationGUID></ns2:subjectReference>"
				+ "<ns2:messageInformation><ns2:MessageType>REGISTERDATA</ns2:MessageType><ns2:MessageSubType>" + subType
				+ "</ns2:MessageSubType><ns2:DateTime>2025-11-03 09:00:00</ns2:DateTime></ns2:messageInformation></entity>";
	}

	@Test
	public void statusMessagesAreStoredAndSuccessesBooked() throws Exception {
		Connection officine = connect("officine");
		reset(officine, connect("tarif"));
		sql(officine, "insert into DPP_QUEUE (VENTE_ID, LIGNE_ID, TYPE_LIGNE, DGUID) values (9, 91, 'SPE', 'd-ok')");
		// Forty characters long; only the first 32 are expected to be stored.
		String longSubType = "A_SUBTYPE_OF_FORTY_CHARACTERS_0123456789";
		// Four entities: a success, a removed-product error stored under a shorter subtype, a TIP
		// error that is not stored, and an OTHER-service entity with an over-long subtype.
		StatusMessageParser parser = new StatusMessageParser(xml("<m xmlns:ns2=\"urn:s\"><unsigned><eventFolder><entitySpace>"
				+ entity("PCDH", "d-ok", "PCDH_SUCCESS") + entity("PCDH", "d-removed", "COMMON_ERROR_PRODUCTFILTER_REMOVED")
				+ entity("PCDH", "d-tip", "TIP_ERROR_PERSISTENCE") + entity("OTHER", "d-long", longSubType)
				+ "</entitySpace></eventFolder></unsigned></m>"), officine, new ByteArrayOutputStream(), 274559);

		// All four entities are counted, including the one that is not stored.
		assertEquals(4, parser.getEntitiesCount());
		assertTrue(parser.getSuccesses("d-ok"));
		assertFalse(parser.getSuccesses("d-removed"));
		assertEquals("PCDH_SUCCESS",
				rows(officine, "select MESSAGESUBTYPE from DPP_STATUS_MESSAGES where DGUID = 'd-ok'").get(0)[0]);
		assertEquals("ERROR_PRODUCT_REMOVED",
				rows(officine, "select MESSAGESUBTYPE from DPP_STATUS_MESSAGES where DGUID = 'd-removed'").get(0)[0]);
		assertTrue(rows(officine, "select 1 from DPP_STATUS_MESSAGES where DGUID = 'd-tip'").isEmpty());
		assertEquals(longSubType.substring(0, 32),
				rows(officine, "select MESSAGESUBTYPE from DPP_STATUS_MESSAGES where DGUID = 'd-long'").get(0)[0]);
		// The success is booked once, with the APB passed to the constructor, and gives the only
		// CAISSE row; the three other entities book nothing.
		assertEquals(1, rows(officine, "select 1 from VENTE_LIGNE_REDACTION where LIBELLE = 'DPP:d-ok' and VENTE_ID = 9 "
				+ "and APB = 274559").size());
		assertEquals(1, rows(officine, "select 1 from CAISSE").size());

		// A document without an unsigned element makes the constructor throw an IOException.
		try {
			new StatusMessageParser(xml("<m><eventFolder/></m>"), officine, new ByteArrayOutputStream(), 274559);
			fail("accepted a document without unsigned");
		} catch (IOException e) {
			assertEquals("Document pourri", e.getMessage());
		}
	}
}
