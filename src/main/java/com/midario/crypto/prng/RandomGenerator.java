/*
 * Contract for a seedable pseudo-random source that fills a whole byte array or a range of one.
 */
package com.midario.crypto.prng;

public interface RandomGenerator {
	// pseudo-random generator
	void addSeedMaterial(byte[] inSeed);

	void addSeedMaterial(long rSeed);

	void nextBytes(byte[] bytes);

	void nextBytes(byte[] bytes, int start, int len);
}
