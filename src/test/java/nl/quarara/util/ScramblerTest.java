/*
 * Checks that Scrambler and Scrambler2 each turn their own scrambled output back into the text,
 * over fifty rounds.
 */
package nl.quarara.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScramblerTest {

	@Test
	public void bothScramblersRoundTrip() {
		String text = "Order 42; paid: yes.";
		for (int i = 0; i < 50; i++) {
			assertEquals(text, Scrambler.unscramble(Scrambler.scramble(text)));
			assertEquals(text, Scrambler2.unscramble(Scrambler2.scramble(text)));
		}
	}
}
