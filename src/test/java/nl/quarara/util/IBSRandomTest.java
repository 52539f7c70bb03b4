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
	}
}
