/*
 * Unit checks, without a database, of three static helpers: the prescriber role from an
 * eleven-digit number, a preparation quantity with its unit, and the bounds of a Trace day.
 */
package lu.veltelio.dpp.daemon;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The rules the single message rests on: the prescriber's role, the units of a preparation, and
 * the day window of the Trace tab.
 */
public class RulesTest {

	@Test
	public void prescriberRoleComesFromTheFirstOfElevenDigits() {
		// Dashes are allowed, so 1-23456-78-901 counts as eleven digits starting with 1. A leading
		// 4, a short number or null gives null when the second argument is 0, and persphysician
		// when it is 7.
		assertEquals("persphysician", Inami.GetDppPrescripteur("1-23456-78-901", 0));
		assertEquals("perspharmacist", Inami.GetDppPrescripteur("21234567890", 0));
		assertEquals("persdentist", Inami.GetDppPrescripteur("31234567890", 0));
		assertNull(Inami.GetDppPrescripteur("41234567890", 0));
		assertEquals("persphysician", Inami.GetDppPrescripteur("41234567890", 7));
		assertNull(Inami.GetDppPrescripteur("123", 0));
		assertEquals("persphysician", Inami.GetDppPrescripteur("123", 7));
		assertNull(Inami.GetDppPrescripteur(null, 0));
		assertEquals("persphysician", Inami.GetDppPrescripteur(null, 7));
	}

	/**
	 * Reads the first child's text, then appends a space and the last child's text when the
	 * element has more than one child; so 2.5 with unit 3 reads 2.5 gm.
	 */
	static String quantity(String x, int unit) throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element q = d.createElement("model:quantity");
		LigneMagistrale.quantity(d, q, new BigDecimal(x), unit);
		String s = q.getFirstChild().getTextContent();
		return q.getChildNodes().getLength() > 1 ? s + " " + q.getLastChild().getTextContent() : s;
	}

	@Test
	public void preparationUnitsAreNamedAndRescaled() throws Exception {
		// Unit 0 gives ml, 3 gives gm and 0x1003 gives kg. Units 6 and 7 multiply by 1000 and
		// 1000000, unit 4 adds no unit child, and unit 9 turns 1 into 264.1720523581484 gallon.
		assertEquals("2.5 ml", quantity("2.5", 0));
		assertEquals("2.5 gm", quantity("2.5", 3));
		assertEquals("2.5 kg", quantity("2.5", 0x1003));
		assertEquals("30.00", quantity("30.00", 4));
		assertEquals("2500.0 unt", quantity("2.5", 6));
		assertEquals("2500000.0 unt", quantity("2.5", 7));
		assertEquals("264.1720523581484 gallon", quantity("1", 9));
		assertEquals("3 goutte", quantity("3", 10));
		assertEquals("3 week", quantity("3", 42));
	}

	@Test
	public void traceDayRunsFromMidnightToTheLastSecond() {
		// Month 13 rolls over to January of the next year, as the third case shows.
		assertEquals("2025-11-03 00:00:00.0", HandleDate.encodeDate(2025, 11, 3).toString());
		assertEquals("2025-11-03 23:59:59.0", HandleDate.encodeDate(2025, 11, 3, 23, 59, 59).toString());
		assertEquals("2026-01-03 00:00:00.0", HandleDate.encodeDate(2025, 13, 3).toString());
	}
}
