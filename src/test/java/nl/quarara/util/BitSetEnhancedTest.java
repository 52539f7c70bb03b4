/*
 * Checks how BitSetEnhanced.getIntArray packs bits into ints.
 */
package nl.quarara.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BitSetEnhancedTest {

	@Test
	public void blocksReadFromTheHighBitOfTheFirstBlock() {
		BitSetEnhanced bits = new BitSetEnhanced();
		bits.set(0);
		bits.set(7);
		// Bits 0 and 7 in two blocks of four: 1000 reads as 8 and 0001 as 1.
		assertArrayEquals(new int[] {8, 1}, bits.getIntArray(4, 8));
	}
}
