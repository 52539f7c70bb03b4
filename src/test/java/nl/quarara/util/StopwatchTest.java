/*
 * Checks Stopwatch: stop returns the elapsed time and sets it back to zero, and the time between
 * two suspend calls is left out.
 */
package nl.quarara.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

public class StopwatchTest {

	@Test
	public void stopGivesTheTimeAndResets() throws Exception {
		Stopwatch watch = new Stopwatch();
		Thread.sleep(120);
		assertTrue(watch.stop(Stopwatch.TENTH_OF_SECONDS).compareTo(new BigDecimal("0.1")) >= 0);
		// Read right after stop, so a nonzero value would mean stop did not reset.
		assertEquals(0, watch.getElapsedTime(Stopwatch.MILLISECONDS).signum());
	}

	@Test
	public void suspendedTimeIsCountedOnce() throws Exception {
		Stopwatch watch = new Stopwatch();
		Thread.sleep(120);
		watch.suspend();
		Thread.sleep(300);
		// The second suspend ends the pause; the 300 ms slept in between must be counted neither
		// by getElapsedTime nor by stop.
		watch.suspend();
		assertTrue(watch.getElapsedTime(Stopwatch.TENTH_OF_SECONDS).compareTo(new BigDecimal("0.3")) < 0);
		assertTrue(watch.stop(Stopwatch.TENTH_OF_SECONDS).compareTo(new BigDecimal("0.3")) < 0);
	}
}
