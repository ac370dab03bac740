/*
 * Contract for a block cipher: direction setup, block-size queries and processing one block at a
 * time.
 */
package com.midario.crypto;

public interface AsymmetricBlockCipher {
	void init(boolean forEncryption, CipherParameters param);

	int getInputBlockSize();

	int getOutputBlockSize();

	byte[] processBlock(byte[] in, int inOff, int inLen);
}
