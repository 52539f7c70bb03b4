/*
 * Checks that IBSRandom.nextInt(max) stays within 0 to max - 1.
 */
package nl.quarara.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IBSRandomTest {

	@Test
	public void valuesStayBelowMax() {
		IBSRandom random = new IBSRandom();
		for (int i = 0; i < 1000; i++) {
			int value = random.nextInt(10);
			assertTrue(value >= 0 && value < 10);
		}
		// 2^30 + 1 is a large bound that is no power of two.
		int max = (1 << 30) + 1;
		for (int i = 0; i < 100; i++) {
			int value = random.nextInt(max);
			assertTrue(value >= 0 && value < max);
		}
	}
}
