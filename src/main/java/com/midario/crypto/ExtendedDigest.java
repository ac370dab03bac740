package com.midario.crypto;

/**
 * interface that a message digest conforms to.
 */
public interface ExtendedDigest extends Digest {
	int getByteLength();
}
