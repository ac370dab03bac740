/*
 * Holds the result of FileUtil.TreatPath: a storage type code and the relative path, which is null
 * when no segment was kept.
 */
package com.midario.client.api.file;

public class MidaRioPath {
	public static final byte PATH_NONE = 0x00;
	public static final byte PATH_RES  = 0x01;
	public static final byte PATH_FILE = 0x02;
	public static final byte PATH_TEMP = 0x03;
	public static final byte PATH_CACHE = 0x04;
	public static final byte PATH_MEMORY = 0x05;
	
	public byte type = PATH_NONE;
	public String path = null;
}
