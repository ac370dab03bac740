/*
 * Wraps one file in paired data input and output streams, opened according to a mode: create
 * (replace the file with an empty one), open (an existing file) or append. The constructor checks
 * the access value and calls open; if opening fails, it closes whatever was already opened and
 * rethrows the failure as an IOException. In open mode with write access, the old content is read
 * into memory and the file is truncated, and the first write merges the new bytes over that
 * content. After close, reads fail and writes do nothing.
 */
package com.midario.client.api.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStream {

	/**
	 * Content read in MODE_OPEN with write access; the first write consumes it and clears it.
	 */
	private byte[] oldData = null; 
	
	private DataInputStream read_stream = null;
	private DataOutputStream write_stream = null;
	
	private FileOutputStream fOut = null;
	private FileInputStream fIn = null;
	private String file_path = "";
	
	public static final int MODE_OPEN = 1;
	public static final int MODE_CREATE = 2;
	public static final int MODE_APPEND = 3;
	
	public static final int ACCESS_READ = 1;
	public static final int ACCESS_WRITE = 2;
	public static final int ACCESS_READWRITE = 3;
	
	public static final int SEEK_BEGIN = 1;
	public static final int SEEK_CURRENT = 2;
	public static final int SEEK_END = 3;

	private int mode = MODE_OPEN;
	private int access = ACCESS_READ;

	/**
	 * access must be one of the three ACCESS values. mode is checked later inside open, which
	 * throws for any other value.
	 */
	public FileStream(String path, int mode, int access) throws IOException
	{
		if(access != ACCESS_READ && access != ACCESS_WRITE && access != ACCESS_READWRITE)
		{
			throw new IOException("Invalid Access Mode.");
		}
		
		this.file_path = path;
		this.mode = mode;
		this.access = access;
		try
		{
			open();
		}
		catch(Exception e)
		{
			// Releases the streams opened before the failure, for example the input stream when
			// the output stream could not be created.
			close();
			throw new IOException("create file stream failed: " + e.getMessage());
		}
		return;
	}
	
	/**
	 * Read-only shortcut. In MODE_OPEN this opens no output stream, while CREATE and APPEND open
	 * one whatever the access value.
	 */
	public FileStream(String path, int mode) throws IOException
	{
		this(path, mode, ACCESS_READ);
		return;
	}
	
	private void open() throws IOException
	{
		File file = new File(this.file_path);
		// Parent directory string from getFilePath; for example, data/x.bin gives data/.
		File path = new File(this.getFilePath());
		
		if(mode == MODE_CREATE)
		{
			//if the current path not exists, create it
			if(!path.exists())
			{
				//create the directory for the file
				if(!path.mkdirs())
				{
					throw new IOException();
				}
			}
			
			//the current file exists, delete it
			if(file.exists())
			{
				file.delete();
			}
			// createNewFile returns false if the file still exists, for example when the delete
			// above failed, and that aborts with an IOException.
			if(!file.createNewFile())
			{
				throw new IOException();
			}
			this.fIn = new FileInputStream(file);
			this.read_stream = new DataInputStream(this.fIn);
			this.fOut = new FileOutputStream(file, false);
			this.write_stream = new DataOutputStream(this.fOut);
		}
		else if(mode == MODE_OPEN)
		{
			// A missing path is not a file, so this nested test throws for every missing file.
			if(!file.exists())
			{
				if(!file.isFile())
				{
					throw new IOException("File Not Exists");
				}
			}
			this.fIn = new FileInputStream(file);
			this.read_stream = new DataInputStream(this.fIn);
			
			// Only in this mode does access matter: ACCESS_READ leaves write_stream null, which
			// makes every write call a no-op.
			if(access == ACCESS_READ)
			{
				this.write_stream = null;
			}
			else
			{
				// The whole file is read before the truncating FileOutputStream is opened, which
				// keeps the old bytes for write to merge. The int cast requires the file to fit in
				// an array.
				if(file.length() > 0)
				{
					this.oldData = new byte[(int) file.length()];
					this.read_stream.readFully(this.oldData);
				}
				this.fOut = new FileOutputStream(file, false);
				this.write_stream = new DataOutputStream(this.fOut);
			}
		}
		else if(mode == MODE_APPEND)
		{
			//if the current path not exists, create it
			if(!path.exists())
			{
				//create the directory for the file
				if(!path.mkdirs())
				{
					throw new IOException();
				}
			}
			
			//the current file not exists, create it
			if(!file.exists())
			{
				if(!file.createNewFile())
				{
					throw new IOException();
				}
			}
			this.fIn = new FileInputStream(file);
			this.read_stream = new DataInputStream(this.fIn);
			// Passing true opens the output in append mode, so writes go after the existing
			// content.
			this.fOut = new FileOutputStream(file, true);
			this.write_stream = new DataOutputStream(this.fOut);
		}
		else
		{
			throw new IOException("Invalid File Mode.");
		}
	}
	
	/**
	 * Can be called more than once: each stream is closed with errors ignored and its field is set
	 * to null.
	 */
	public void close()
	{
		if(this.read_stream != null)
		{
			try{this.read_stream.close();} catch(Exception e){}
		}
		
		this.read_stream = null;
		
		if(this.write_stream != null)
		{
			try{this.write_stream.close();} catch(Exception e){}
		}
		this.write_stream = null;
		
		if(this.fIn != null)
		{
			try{this.fIn.close();} catch(Exception e){}
		}
		this.fIn = null;
		
		if(this.fOut != null)
		{
			try{this.fOut.close();} catch(Exception e){}
		}
		this.fOut = null;
		
		return;
	}

	/**
	 * The read methods delegate to the DataInputStream and return -1 at end of file; they throw
	 * NullPointerException once close has run.
	 */
	public int read() throws IOException
	{
		return this.read_stream.read();
	}

	public int read(byte[] buffer) throws IOException
	{
		return this.read_stream.read(buffer);
	}

	public int read(byte[] buffer, int offset, int count) throws IOException
	{
		return this.read_stream.read(buffer, offset, count);
	}

	/**
	 * Only the low eight bits of b are written.
	 */
	public void write(int b) throws IOException
	{
		byte[] buffer = new byte[1];
		buffer[0] = (byte)b;
		this.write(buffer, 0, 1);
	}

	public void write(byte[] buffer) throws IOException
	{
		if(buffer != null)
		{
			this.write(buffer, 0, buffer.length);
		}
	}

	public void write(byte[] buffer, int offset, int count) throws IOException
	{
		if(this.write_stream != null)
		{
			byte[] wdata = null;
			
			// In OPEN mode the new bytes overwrite the start of the old content and the rest is
			// kept: 10 old bytes and count 4 write 4 new bytes, then old bytes 4 to 9. The old
			// content is merged by the first write only; later writes overwrite from where the
			// last one ended.
			if(this.mode == FileStream.MODE_OPEN)
			{
				if(this.oldData != null)
				{
					int c = Math.max(count, this.oldData.length);
					//update old data
					if(c > 0)
					{
						wdata = new byte[c];
						for(int i = 0;i < c;i++)
						{
							if(i < count)
							{
								wdata[i] = buffer[offset + i];
							}else
							{
								wdata[i] = this.oldData[i];
							}
						}
					}
					this.oldData = null;
				}
			}
			if(wdata == null)
			{
				this.write_stream.write(buffer, offset, count);
			}else
			{
				this.write_stream.write(wdata, 0, wdata.length);
				// The merged buffer leaves the position at its end. Moving the channel back to
				// count places the next write directly after the newly written bytes rather than
				// after the kept old tail.
				this.fOut.getChannel().position(count);
			}
			this.write_stream.flush();
		}
	}
	
	/**
	 * Reads the length from disk by path. Because write flushes after every call, the length
	 * includes everything written so far.
	 */
	public long fileSize() throws IOException
	{
		File file = new File(this.file_path);
		return file.length();
	}
	
	/**
	 * Keeps everything before the last slash, with a trailing slash; a name with no slash yields
	 * an empty string.
	 */
	private String getFilePath()
	{
		String[] split = this.file_path.split("/");
		String path  = "";
		if(split != null && split.length > 1)
		{
			for(int i = 0;i < split.length - 1;i++)
			{
				path += split[i] + "/";
			}
		}
		return path;
	}
}
