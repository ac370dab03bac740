/*
 * Static helpers behind the Lua file library: they map virtual paths to real locations under the
 * app's files directory and run plain file operations on java.io.File. TreatPath parses a
 * slash-separated path with an optional type marker into a MidaRioPath. getRealUrl then prefixes
 * the relative path with a cached root plus a subdirectory for its type. Most of the other methods
 * read, write, test, rename, delete or list files, and they report failure through false, null or
 * empty results, catching the exceptions that file access raises.
 */
package com.midario.client.api.file;

import android.content.Context;
import android.os.Environment;

import com.midario.client.ClientEngine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public final class FileUtil {
	
	/**
	 * Returns everything up to the last slash, with a trailing slash: "a/b/c.txt" gives "a/b/",
	 * "/x/y" gives "/x/", and a bare name gives an empty string.
	 */
	private static String getFileDir(String path) 
	{
        String [] split = path.split("/");
        String rpath = "";  
        if(split != null && split.length > 1) 
        {   
                for(int i = 0;i < split.length - 1;i++) 
                {   
                	rpath += split[i] + "/";   
                }   
        }  
        return rpath; 
	}
	
	/**
	 * Creates any missing parent directories and the file, then overwrites it from the start. Any
	 * failure, including null data, returns false, and the stream is closed in every case.
	 */
	public static Boolean saveFile(byte[] data, String path) {

		File file = new File(path);
		File dir = new File(getFileDir(path));
		DataOutputStream write_stream = null;
		try {

			if (dir.exists() || dir.mkdirs()) {
				if (file.exists() || file.createNewFile()) {
					write_stream = new DataOutputStream(new FileOutputStream(
							file, false));
					write_stream.write(data);
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			if (write_stream != null) {
				try {
					write_stream.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Returns the whole file as bytes, or null when the file is missing, is a directory or cannot
	 * be read fully. The length is cast to int, so the file must fit in an array.
	 */
	public static byte[] readFile(String path) {
		File file = new File(path);
		if (!file.exists() || file.isDirectory()) {
			return null;
		}

		DataInputStream read_stream = null;
		try {
			int fileLength = (int) file.length();
			byte[] data = new byte[fileLength];

			read_stream = new DataInputStream(new FileInputStream(file));
			read_stream.readFully(data);
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			if (read_stream != null) {
				try {
					read_stream.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	private static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	private static String rootPath = null;

	/**
	 * Resolves the app's internal files directory, adds a trailing slash and caches it. When no
	 * Context is available yet, it returns an empty string and leaves rootPath null, so a later
	 * call tries again.
	 */
	private static String GetRealHeader() {
		if (rootPath == null) {
			boolean is_phone = true;
			if (is_phone) {
				// save the data in the phone memory;
				Context context = ClientEngine.getClientEngine().getContext();
				if (context != null) {
					String pathname = context.getFilesDir().getAbsolutePath();
					if (!pathname.substring(pathname.length() - 1,
							pathname.length()).equals("/")) {
						pathname += "/";
					}
					rootPath = pathname;
				}
			} else if (externalMemoryAvailable()) {
				// save the data in the SD memory;
				String pathname = android.os.Environment
						.getExternalStorageDirectory().getAbsolutePath();
				if (!pathname.substring(pathname.length() - 1,
						pathname.length()).equals("/")) {
					pathname += "/";
				}
				rootPath = pathname;
			}
		}

		String rp = rootPath;

		if (rp == null) {
			rp = "";
		}

		return rp;
	}

	public static boolean exists(String path) {
		File file = new File(path);
		return file.exists();
	}
	
	/**
	 * Children are deleted first because File.delete only removes empty directories. When
	 * listFiles returns null, for example for an unreadable directory, the code goes straight to
	 * that delete.
	 */
	private static void deleteFile(File file)
	{
    	if(file.exists())
    	{
    		if(file.isFile())
    		{
    			file.delete(); 
    		}else if(file.isDirectory())
    		{
    			File[] dirlist = file.listFiles();
    			
    			if(dirlist != null)
    			{
    				for(int i = 0;i < dirlist.length;i++)
    				{
    					deleteFile(dirlist[i]);
    				}
    			}
    			file.delete();
    		}
    	}
	}
	
	/**
	 * Returns true in every case, whether or not anything was removed.
	 */
	public static boolean delete(String path)
	{
		File file = new File(path);
        deleteFile(file);
		return true;
	}	
	
	/**
	 * Only FILE, TEMP and CACHE get a prefix; other types return the path unchanged. FILE with
	 * "a/c" gives root + "midario/file/a/c".
	 */
	public static String getRealUrl(String path, byte type)
	{
		String header = GetRealHeader();
		// null becomes the empty string, so FILE with a null path maps to the root of the file
		// area itself.
		if (path == null)
			path = "";
		
		switch (type) 
		{
		    case MidaRioPath.PATH_FILE:
		    	path = header + "midario/file/" + path;
		        break;
		    case MidaRioPath.PATH_TEMP:
		    	path = header + "midario/temp/" + path;
		        break;
		    case MidaRioPath.PATH_CACHE:
		    	path = header + "midario/cache/" + path;
		        break;
		     default:break;
		}
		
		return path;
	}
	
	/**
	 * Splits on slashes and walks the segments. The first segment containing res:, file:, cache:
	 * or memory: fixes the type, and later ones of those are ignored; a segment containing tmp:
	 * sets PATH_TEMP wherever it appears. Marker segments, empty segments and "." are dropped,
	 * ".." removes the last kept segment, and the remaining segments are joined with slashes.
	 * Example: "file:/a/../b" gives type FILE and path "b", and path stays null when no segment is
	 * kept. A null argument throws NullPointerException.
	 */
	public static  MidaRioPath TreatPath(String path)
	{
        String[] items = path.split("/");
        
        MidaRioPath rdata = new  MidaRioPath();
		if(items != null && items.length > 0)
		{
			 boolean isMark = false;
			 for(int i = 0;i < items.length;i++)
			 {
				 // indexOf matches a marker anywhere in the segment, and the whole segment is
				 // dropped, including any text after the colon.
				 if(items[i].indexOf("res:") >= 0)
				 {
					 if(!isMark)
					 {
					 	isMark = true;
					 	rdata.type   = MidaRioPath.PATH_RES ;
					 }
	             }else if(items[i].indexOf("file:") >= 0)
	             {
	            	 if(!isMark)
					 {
	            		 isMark = true; 
	            		 rdata.type   = MidaRioPath.PATH_FILE ;
	            	 }
	             }else if(items[i].indexOf("cache:") >= 0)
	             {
	            	 if(!isMark)
					 {
	            		 isMark = true; 
	            		 rdata.type   = MidaRioPath.PATH_CACHE ;
	            	 }
	             }else if(items[i].indexOf("memory:") >= 0)
	             {
	            	 if(!isMark)
					 {
	            		 isMark = true; 
	            		 rdata.type   = MidaRioPath.PATH_MEMORY ;
	            	 }
	             }else if(items[i].indexOf("tmp:") >= 0)
	             {
	            	 rdata.type   = MidaRioPath.PATH_TEMP ;
	             }else if(items[i].equals("."))
	             {
	            	 // current directory, nothing to add
	             }else if(items[i].equals(".."))
	             {
	            	 if(rdata.path != null)
	            	 {
	            		 int sep = rdata.path.lastIndexOf('/');
	            		 // When no slash is left, the only kept segment is removed and path goes
	            		 // back to null; for example, "a" followed by ".." gives null.
	            		 rdata.path = sep >= 0 ? rdata.path.substring(0, sep) : null;
	            	 }
	             }else
	             {
	            	 if(items[i].indexOf("/") < 0 && items[i].trim().compareTo("") != 0)
	            	 {
	            		 if(rdata.path == null)
	            		 {
	            			 rdata.path  = items[i];
	            		 }else
	            		 {
	            			 rdata.path += "/" + items[i];
	            		 }
	            	 }
	             }
			 }
		}
		return rdata;
	}
	
	/**
	 * Lists the internal files directory and then, when external storage is mounted, its root and
	 * each of its immediate subdirectories, every entry with a trailing slash. Returns null rather
	 * than an empty array when nothing is found.
	 */
	public static String[] getAllRoots()
	{
		Vector<String> roots = new Vector<String> ();
		Context context = ClientEngine.getClientEngine().getContext();
		if(context != null)
		{
			String pathname = context.getFilesDir().getAbsolutePath();
			if(!pathname.substring(pathname.length() - 1,pathname.length()).equals("/")) 
			{
				pathname += "/";
		    }
			
			roots.add(pathname);
		}		
		
		if(externalMemoryAvailable())
		{
			String pathname = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
			if(!pathname.substring(pathname.length() - 1,pathname.length()).equals("/")) 
		    {
		    	pathname += "/";
		    }
			
		    roots.add(pathname);
		    File root = new File(pathname);
		    File[] files = root.listFiles();
		    if(files != null)
		    for(File f : files)
			if(f.isDirectory())
			{
				pathname = f.getAbsolutePath();
				
				if(!pathname.substring(pathname.length() - 1,pathname.length()).equals("/")) 
			    {
					pathname += "/";
			    }
				
				roots.add(pathname );
			}
		}
		
		String[] strRoots = null;
		if(roots.size() > 0)
		{
			strRoots = new String[roots.size()];
			roots.copyInto(strRoots);
		}
		return strRoots;
	}
	
	/**
	 * Returns true only when the directory did not exist and mkdirs created it; an existing
	 * directory yields false.
	 */
	public static boolean CreateDir(String path)
	{
		File dir = new File(path);
        boolean suc = false;
		try {
            if (!dir.exists()) {
                if (dir.mkdirs()) {
                	suc = true;
                }
            }
        } catch (Exception e) {
        	
        }
		return suc;
	}
	
	public static boolean fileExists(String url)
	{
	    File file = new File(url);
	    return file.exists();
	}
	
	/**
	 * Renames regular files only. false covers a missing or directory source, a failed mkdirs of
	 * the target's parent and a failed renameTo.
	 */
	public static boolean fileRename(String oldurl, String newurl)
	{
	   boolean is_ok = false;
	   File oldfile =  new File(oldurl);
	   	
	   if(oldfile.exists() && !oldfile.isDirectory()) 
	   {
		   File newfile = new File(newurl);
		   
		   File dir = new File(getFileDir(newurl));
		   if(dir.exists() || dir.mkdirs()) 
		   {
			   is_ok = oldfile.renameTo(newfile); 	
		   }
	   }
	
	   return is_ok;
	}

	private static class FileData
	{
		String  name;
		long    size;  
	}
	
	/**
	 * Fills files and dirs from one directory. With IncludeDir true it recurses, names each file
	 * by its path relative to the starting directory (for example "sub/a.txt") and adds nothing to
	 * dirs. With false it lists only the top-level files and records the name of each
	 * subdirectory.
	 */
	private static void getFiles(String dir, boolean IncludeDir, Vector<FileData> files, 
			                      Vector<String> dirs, String backpath)
	{
		File path = new File(dir);
		if(!path.exists() || !path.isDirectory())
		{
			return ;
		}
		File[] dirlist = path.listFiles();
		for(int i = 0;i < dirlist.length;i++)
		{
			String rname = dir + "/" + dirlist[i].getName();
			String bname = null;
			if(backpath == null)
			{
				bname = dirlist[i].getName();
			}else
			{
				bname = backpath + "/" + dirlist[i].getName();	
			}
			
			if(dirlist[i].isFile())
			{
				FileData fileitem = new FileData();
				fileitem.name = bname;
				fileitem.size = dirlist[i].length();
				files.add(fileitem); 
			}else if(dirlist[i].isDirectory())
			{
				if(IncludeDir)
				{
					getFiles(rname, IncludeDir, files, dirs, bname);
				}else
				{
					dirs.add(dirlist[i].getName());
				}
			}  
		}
	}
	
	/**
	 * Builds {file = {{name, size}, ...}, dir = {name, ...}} with both lists indexed from 1; a
	 * missing path or a non-directory gives two empty lists. Sizes are stored as Double so that
	 * they are Lua numbers.
	 */
	public static LuaTable  getFiles(String path, boolean IncludeDir)
	{
		Vector<FileData> files = new Vector<FileData>();
		Vector<String> dirs = new   Vector<String>(); 
		getFiles(path, IncludeDir, files, dirs, null);
		     
		LuaTable resultdata =  new LuaTableImpl();
		LuaTable filedata = new LuaTableImpl();
		LuaTable dirdata = new LuaTableImpl();
        
		for(int i = 0;i < files.size();i++)
		{
			FileData fitem = files.elementAt(i);
			LuaTable fitemt = new LuaTableImpl();
			fitemt.rawset(1, fitem.name);
			fitemt.rawset(2, new Double(fitem.size));
			filedata.rawset(i + 1, fitemt);			
		}
		
		for(int i = 0;i < dirs.size();i++)
		{
			dirdata.rawset(i + 1, dirs.elementAt(i));
		}
        
		resultdata.rawset("file",  filedata);
		resultdata.rawset("dir",   dirdata);
		return resultdata;
    }
	

	/**
	 * Returns the first root from getAllRoots that holds any of the three marker paths, or an
	 * empty string when none does or when there are no roots.
	 */
	public static String getCardRoot()
	{
	    String card_root = "";
	    String[] roots = FileUtil.getAllRoots();
	    if(roots != null)
	    {
	    	for(int i = 0;i < roots.length;i++)
	    	{
	    		try
	    		{
		    		if(FileUtil.fileExists(roots[i] + "cpit/cpit.txt") || 
		    		   FileUtil.fileExists(roots[i] + "MPAYSSD0.SYS") || 
		    		   FileUtil.fileExists(roots[i] + "MPAYSSD"))
		    		{
		    			card_root = roots[i];
		    			break;
		    		}
	    		}catch(Exception e)
	    		{
	    		}
	    	}
	    }
	    return card_root;
	}
}
