/*
 * Checks PARAMS on the fixture's reset officine database. A read with a default gives that
 * default, and the 2-argument reads show it is stored only when the last argument is true. A write
 * replaces the value, and a remove clears it. Reads on a closed connection give null or the
 * default instead of throwing.
 */
package lu.veltelio.jdbc;

import static lu.veltelio.dpp.daemon.Fixture.*;
import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;

/**
 * PARAMS: a read falls back to its default, a write replaces the value.
 */
public class ParamsTest {

	@Test
	public void readFallsBackToTheDefaultAndWriteReplaces() throws Exception {
		Connection officine = connect("officine");
		reset(officine, connect("tarif"));

		assertNull(Params.readParam("K", officine));
		assertEquals("d", Params.readParam("K", officine, "d", false));
		assertNull(Params.readParam("K", officine));
		assertEquals("d", Params.readParam("K", officine, "d", true));
		assertEquals("d", Params.readParam("K", officine));

		Params.writeParam("K", "v", officine);
		assertEquals("v", Params.readParam("K", officine, "d", false));
		// One row shows that the write replaced the value stored by the earlier defaulting read
		// rather than adding a second row.
		assertEquals(1, rows(officine, "select 1 from PARAMS where CLEF = 'K'").size());

		Params.removeParam("K", officine);
		assertNull(Params.readParam("K", officine));

		officine.close();
		assertNull(Params.readParam("K", officine));
		assertEquals("d", Params.readParam("K", officine, "d", true));
	}
}
