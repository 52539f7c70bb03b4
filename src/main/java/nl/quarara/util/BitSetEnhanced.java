package nl.quarara.util;

import java.util.BitSet;

/**
 * This Class extends java.util.BitSet with some functions.
 */
public class BitSetEnhanced extends BitSet {
	private static final long serialVersionUID = 1L;

	public BitSetEnhanced(int nbits) {
		super(nbits);
	}

	public BitSetEnhanced() {
		super();
	}

	/**
	 * Function to stream the BitSet to a fixed lenght field in which
	 * every wordlenght block (base = 4 or 8) makes up ONE value in the
	 * vector.
	 * @param base wordlenght of field
	 * @param fixedSize number of bits that always is present in the result array.
	 * @return array of block values.
	 */
	public int[] getIntArray(int base, int fixedSize) {
		// Example: base 4, fixedSize 8, bits 0 and 7 set gives {8, 1}. Bit 0 is the high bit of
		// the first block.
		int size = fixedSize / base;
		int[] intArray = new int[size];
		// Blocks are filled from the last array slot backward while bits are read from the highest
		// index down.
		int arrayIndex = size - 1;
		int intValue = 0;
		int posValue = 1;
		int baseCount = 0;

		// get all bits from bitset starting at the end
		for (int i = fixedSize - 1; i >= 0; i--) {
			if (this.get(i)) {
				intValue += posValue; // calculate value within block
			}
			posValue += posValue;
			++baseCount;

			// When fixedSize is not a multiple of base, the leftover low bits never form a full
			// block and are dropped.
			if (baseCount == base) {
				intArray[arrayIndex--] = intValue;
				intValue = 0;
				posValue = 1;
				baseCount = 0;
			}
		}
		return intArray;
	}
}
