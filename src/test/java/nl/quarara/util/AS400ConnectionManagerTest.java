/*
 * Checks AS400ConnectionManager against a host where no IBM i answers. A plain lease gives null,
 * while a non-null lease must throw. Job logs read with the password "Secret" must match those
 * read with "secret" after a connection is handed back.
 */
package nl.quarara.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * No IBM i is reachable here: a lease from a system that answers nobody ends in the toolbox's
 * connection error.
 */
public class AS400ConnectionManagerTest {

	@Test
	public void leaseFromSystemThatAnswersNobodyFails() throws Exception {
		AS400ConnectionManager manager = AS400ConnectionManager.instance();
		// getConnection reports the failed lease as null, where getNonNullConnection below must
		// throw.
		assertNull(manager.getConnection("localhost", "user", "secret"));
		try {
			manager.getNonNullConnection("localhost", "user", "secret");
			fail("a lease was given without a host");
		} catch (Exception expected) {
		}
	}

	@Test
	public void poolKeepsPasswordCase() throws Exception {
		AS400ConnectionManager manager = AS400ConnectionManager.instance();
		// Read before any connection under "Secret" is returned, so the later call with "secret"
		// must give this same text.
		String header = manager.getJobLogs("localhost", "pooluser", "Secret");
		manager.returnConnection("localhost", "pooluser", "Secret", new AS400Enhanced("localhost", "pooluser", "Secret"));
		assertEquals(header, manager.getJobLogs("localhost", "pooluser", "secret"));
	}
}
