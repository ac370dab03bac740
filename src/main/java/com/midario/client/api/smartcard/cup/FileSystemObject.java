/*
 * Wraps one java.io.File path so callers can open it, test it, create, delete, fill, write, append
 * and read it. Errors become false, 0 or silence, plus a message kept for getErrorInfo. open must
 * come first, because the other instance methods use the File it stores. Those that reach it
 * without a null check fail inside their own try and record a message. Each write or read opens
 * and closes its own stream, so no position carries over between calls. mkdir is static and needs
 * no open.
 */
package com.midario.client.api.smartcard.cup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class FileSystemObject {
	private File file_conn = null;
	/**
	 * Holds only the latest failure message; a success never clears it, so it can describe an
	 * earlier call.
	 */
	private String errorInfo;

	private void setErrorInfo(String message) {
		errorInfo = message;
	}

	public boolean open(String url) {
		try {
			// Any earlier path is dropped first; creating a File does not touch the disk, so a
			// path that does not exist still opens and returns true.
			if (close() == false)
				return false;

			file_conn = new File(url);
			return true;
		} catch (Exception ex) {
			setErrorInfo("open " + url + " failed:" + ex.getMessage());
			return false;
		}
	}

	public boolean close() {
		try {
			if (file_conn == null)
				return true;

			file_conn = null;
			return true;
		} catch (Exception ex) {
			setErrorInfo("close failed:" + ex.getMessage());
			return false;
		}
	}

	public int fileSize() {
		try {
			// Without open this throws on null and the catch returns 0, the same as for an empty
			// file; lengths beyond int range are cut by the cast.
			return (int) file_conn.length();
		} catch (Exception ex) {
			setErrorInfo("file size error:" + ex.getMessage());
			return 0;
		}
	}

	public boolean fileExist() {
		if (file_conn == null)
			return false;

		return file_conn.exists();
	}

	public boolean canRead() {
		if (file_conn == null)
			return false;

		return file_conn.canRead();
	}

	public boolean beConnected() {
		return (file_conn != null) ? true : false;
	}

	public boolean create(boolean bOverWrite, boolean hiddenFile) {
		try {
			// Without open, fileExist is false and createNewFile throws on null, which the catch
			// turns into false. An existing file is kept unless bOverWrite is set; then it is
			// deleted and made again, empty.
			if (!fileExist())
				file_conn.createNewFile();
			else if (bOverWrite) {
				file_conn.delete();
				file_conn.createNewFile();
			}
		} catch (Exception ex) {
			setErrorInfo("create error:" + ex.getMessage());
			return false;
		}

		return true;
	}

	public boolean delete() {
		try {
			if (fileExist())
				file_conn.delete();
			return true;
		} catch (Exception ex) {
			setErrorInfo("delete error:" + ex.getMessage());
			return false;
		}
	}

	public void fill(int nSize, byte btVal, boolean bNew) {
		OutputStream os = null;
		// fill works only on an existing file and returns without recording a message otherwise.
		if (!file_conn.exists()) {
			return;
		}
		try {
			// A true bNew opens in append mode and adds nSize bytes after the current content;
			// false empties the file first.
			if (bNew) {
				os = new FileOutputStream(file_conn, true);
			} else {
				os = new FileOutputStream(file_conn);
			}
			int nLeft = nSize;
			int nBlock = 1024 * 1024;
			// write in blocks of at most 1 MB
			do {
				// For nSize 2,500,000 the blocks are 1,048,576, 1,048,576 and 402,848 bytes; nSize
				// 0 or less still runs one pass with an empty block.
				nBlock = (nLeft < nBlock ? nLeft : nBlock);
				byte bap[] = new byte[nBlock];
				Arrays.fill(bap, btVal);
				os.write(bap);
				nLeft -= nBlock;
			} while (nLeft > 0);
			os.close();
		} catch (Exception e) {
			setErrorInfo("fill error:" + e.getMessage());
			try {
				if (os != null)
					os.close();
			} catch (Exception ex) {
			}
		}
	}

	public void write(byte bData[]) {
		try {
			// Opening without the append flag replaces the file's whole content with bData.
			OutputStream os = new FileOutputStream(file_conn);
			os.write(bData);
			os.flush();
			os.close();
		} catch (Exception ex) {
			setErrorInfo("write error:" + ex.getMessage());
		}
	}

	public void write(byte baData[], int srcoff, int len) {
		try {
			OutputStream ops = new FileOutputStream(file_conn);
			// Writes len bytes of baData starting at srcoff, replacing the old content.
			ops.write(baData, srcoff, len);
			ops.flush();
			ops.close();
		} catch (Exception ex) {
			setErrorInfo("write error:" + ex.getMessage());
		}
	}

	public void append(byte[] baData) {
		try {
			// The true flag keeps the existing content and adds baData after it.
			OutputStream os = new FileOutputStream(file_conn, true);
			os.write(baData);
			os.close();
		} catch (Exception ex) {
			setErrorInfo("write error:" + ex.getMessage());
		}
	}

	public int read(byte[] bap) {
		int nReadLen = 0;
		try {
			InputStream in = new FileInputStream(file_conn);
			// One read call may fill less than bap even when the file is longer, and gives -1 for
			// an empty file; 0 means a failure or an empty bap.
			nReadLen = in.read(bap);
			in.close();
		} catch (Exception ex) {
			setErrorInfo("read error:" + ex.getMessage());
		}

		return nReadLen;
	}

	public int read(byte[] bap, int offset, int nReadLen) {
		int nRealRead = 0;
		try {
			InputStream in = new FileInputStream(file_conn);
			// Here offset counts bytes skipped in the file, while the data always lands at bap[0];
			// read2 uses offset the other way round.
			in.skip(offset);
			nRealRead = in.read(bap, 0, nReadLen);
			in.close();
		} catch (Exception ex) {
			setErrorInfo("read error:" + ex.getMessage());
		}

		return nRealRead;
	}

	public int read2(byte[] bap, int offset, int nReadLen) {
		int nRealRead = 0;
		try {
			InputStream in = new FileInputStream(file_conn);
			// Here offset is where the data lands in bap, and the file is read from its start.
			nRealRead = in.read(bap, offset, nReadLen);
			in.close();
		} catch (Exception ex) {
			setErrorInfo("read error:" + ex.getMessage());
		}

		return nRealRead;
	}

	public static boolean mkdir(String path) {
		boolean bMakeSuc = false;
		File dirFile = new File(path);
		try {
			if (!dirFile.exists()) {
				// Gives true only when this call made the directory; an existing directory or a
				// failure gives false.
				bMakeSuc = dirFile.mkdirs();
			}
		} catch (Exception e) {
		}
		return bMakeSuc;
	}

	public File getFileConnection() {
		return file_conn;
	}

	public String getErrorInfo() {
		return errorInfo;
	}
}
