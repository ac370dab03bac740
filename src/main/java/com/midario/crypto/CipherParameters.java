package com.midario.crypto;

/**
 * all parameters classes implement this.
 */
public interface CipherParameters {
}
