package nl.quarara.util;

import java.util.Random;

/**
 * freak random class that will always give random values between 0 (inclusive)
 * and any max regardless of being an exponent of 2 ore any other restraint
 * beside the Integer max value of 2^31 this is to provide a uniform random
 * number.
 *
 */
public class IBSRandom extends Random {
	private static final long serialVersionUID = 1L;

	/**
	 * Finds the smallest power of two at least max, then draws bits until the value is below max,
	 * so each result is equally likely.
	 */
	public int nextInt(int max) {
		int value, power, powerValue;
		power = 1;
		powerValue = 2;
		// For max 1 the loop does not run and one bit is drawn. For max above 2^30 it stops at the
		// 31 bits that give any non-negative int.
		while (powerValue < max && power < 31) {
			powerValue = powerValue * 2;
			++power;
		}
		value = max;
		while (value >= max) {
			value = super.next(power);
		}
		return value;
	}

	public static void main(String[] args) {
		// test main:
		IBSRandom r = new IBSRandom();
		int max = Integer.parseInt(args[0]);
		System.out.println(new StringBuffer("max value = ")
				.append(max)
				.append(
						". Random values must be in the range 0=< random < ")
				.append(max).append(".").toString());

		for (int i = 0; i < 256; i++) {
			System.out.println(new StringBuffer("   randomvalue = ").
					append(r.nextInt(max)).toString());
		}
	}
}
