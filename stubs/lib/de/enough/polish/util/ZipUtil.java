/*
 * Stand-in for J2ME Polish's ZipUtil (not served by any registry), over java.util.zip: unpacks a
 * gzip or zlib stream.
 */
package de.enough.polish.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class ZipUtil {
	public static byte[] decompress(byte[] data) throws IOException {
		InputStream in = new ByteArrayInputStream(data);
		boolean gzip = data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
		in = gzip ? new GZIPInputStream(in) : new InflaterInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
