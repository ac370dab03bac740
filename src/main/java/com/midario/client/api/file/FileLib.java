/*
 * Exposes a Lua table named file whose seven functions list storage roots, list directory
 * contents, create directories, test existence, delete, rename and copy. register builds the
 * shared function objects once and installs them in the state's environment, and each object keeps
 * an index that call uses to pick its handler. Most handlers pass their string argument through
 * FileUtil.TreatPath, treat an untyped path as PATH_FILE, and turn it into a real file system path
 * with FileUtil.getRealUrl before touching disk. Each handler returns the number of values it
 * pushed onto the call frame, and those values are what the Lua caller receives.
 */
package com.midario.client.api.file;

import com.midario.client.ClientEngine;
import com.midario.client.util.StreamEngine;

import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

/**
 * Each Lua function is one instance of this class, and instances differ only in index, so one
 * class serves all seven entries.
 */
public class FileLib  implements JavaFunction {
	private static final int GETROOTS = 0;
    private static final int GETFILES = 1;
    private static final int CREATEDIR = 2;
    private static final int EXIST = 3;
    private static final int REMOVE = 4;
    private static final int RENAME = 5;
    private static final int COPY = 6;
    private static final int NUMBER_OF_FUNCTIONS = 7;
    /**
     * Shared by every LuaState that calls register; initFunctions fills it lazily and never
     * replaces it afterwards.
     */
    private static FileLib[] functions;
    /**
     * Lua-side names, indexed by the same constants as functions, so names[i] and functions[i]
     * describe the same entry.
     */
    private static String[] names = new String[NUMBER_OF_FUNCTIONS];
    static {
    	names[GETROOTS] = "getRoots";
        names[GETFILES] = "getFiles";
        names[CREATEDIR] = "createDir";
        names[EXIST] = "exist";
        names[REMOVE] = "remove";
        names[RENAME] = "rename";
        names[COPY] = "copy";
    }

    private int index;
    public FileLib(int i) {
        index = i;
    }

    /**
     * Installs the global file with rawset, which sets the value directly and bypasses
     * metamethods.
     */
    public static void register(LuaState state) {

        initFunctions();

        LuaTable file = new LuaTableImpl();
        state.getEnvironment().rawset("file", file);

        for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
            file.rawset(names[i], functions[i]);
        }
    }

    /**
     * Synchronized and null-checked so that concurrent or repeated registrations share one array
     * of seven instances instead of building new ones.
     */
    private static synchronized void initFunctions() {
        if (functions == null) {
            functions = new FileLib[NUMBER_OF_FUNCTIONS];
            for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
                functions[i] = new FileLib(i);
            }
        }
    }

    /**
     * Gives a readable name such as file.getFiles for index 1.
     */
    public String toString() {
        return "file." + names[index];
    }

    /**
     * Dispatches on index. An index outside 0 to 6 can only come from the public constructor, and
     * it returns 0, meaning no values.
     */
    @Override
    public int call(LuaCallFrame callFrame, int nArguments) {
    	  switch (index) {
          case GETROOTS: {
          	return fileGetRoots(callFrame, nArguments);
          }
          case GETFILES: {
          	return fileGetFiles(callFrame, nArguments);
          }
          case CREATEDIR: {
          	return fileCreateDir(callFrame, nArguments);
          }
          case EXIST: {
          	return fileExist(callFrame, nArguments);
          }
          case REMOVE: {
          	return fileRemove(callFrame, nArguments);
          }
          case RENAME: {
            return fileRename(callFrame, nArguments);
          }
          case COPY: {
              return fileCopy(callFrame, nArguments);
          }
         default:
          break;
       }
       return 0;
    }

    /**
     * Returns a sequence table of root directories indexed from 1. When getAllRoots yields null
     * the table is simply empty, so Lua always gets a table.
     */
    private int fileGetRoots(LuaCallFrame callFrame, int nArguments)
    {
    	LuaTable roots = new LuaTableImpl();
    	String[] strRoots =  FileUtil.getAllRoots();
        if(strRoots != null)
        {
        	for(int i = 0;i < strRoots.length;i++)
        	{
        		roots.rawset(i + 1, strRoots[i]);
        	}
        }
        callFrame.push(roots);
        return 1;
    }
  
	private int fileGetFiles(LuaCallFrame callFrame, int nArguments)
    {
     	 BaseLib.luaAssert(nArguments >= 1, "Not enough parameters for get Global");
         String url = (String)  BaseLib.getArg(callFrame, 1, "string", names[GETFILES]);
         boolean includedir = false;
         // The optional second argument is read only when passed, and nil or false keeps
         // includedir false. When it is true, FileUtil.getFiles recurses into subdirectories
         // instead of listing their names.
         if(nArguments >= 2)
         {
        	 Boolean includedirt = (Boolean)  BaseLib.getOptArg(callFrame, 2, "boolean");
        	 includedir = includedirt != null && includedirt.booleanValue();
         }
         // Example: "cache:/logs" gives type PATH_CACHE and path "logs", which maps to root +
         // "midario/cache/logs". A plain "logs" is untyped and falls back to the file area.
         MidaRioPath rr = FileUtil.TreatPath(url);
         
         if(rr.type == MidaRioPath.PATH_NONE)
        	 rr.type = MidaRioPath.PATH_FILE;

         String rss = FileUtil.getRealUrl(rr.path, rr.type);
         LuaTable table = FileUtil.getFiles(rss,includedir);

         callFrame.push(table);
         return 1;
    }
    
	private int fileCreateDir(LuaCallFrame callFrame, int nArguments)
    {
     	 BaseLib.luaAssert(nArguments >= 2, "Not enough parameters for get Global");
         String path = (String)  BaseLib.getArg(callFrame, 1, "string", names[CREATEDIR]);
         String name  = (String)  BaseLib.getArg(callFrame, 2, "string", names[CREATEDIR]);
         
         // The name is appended with a slash before parsing, so ("docs", "new") becomes docs/new,
         // and TreatPath resolves ".." in either part.
         MidaRioPath rr = FileUtil.TreatPath(path + "/" + name);
         
         if(rr.type == MidaRioPath.PATH_NONE)
        	 rr.type = MidaRioPath.PATH_FILE;

         String rss = FileUtil.getRealUrl(rr.path, rr.type);
         
         int i = 0;
         // On success an empty table is pushed as a truthy marker. On failure, including a
         // directory that already exists, no values are returned, so Lua sees nil.
         if(FileUtil.CreateDir(rss))
         {
		    LuaTable table = new LuaTableImpl();
		    callFrame.push(table);
	        i = 1;
         }
         return i;
    }

	private int fileExist(LuaCallFrame callFrame, int nArguments)
    {
     	 BaseLib.luaAssert(nArguments >= 1, "Not enough parameters for get Global");
         String path = (String)  BaseLib.getArg(callFrame, 1, "string", names[CREATEDIR]);
         
         MidaRioPath rr = FileUtil.TreatPath(path);
         
         if(rr.type == MidaRioPath.PATH_NONE)
        	 rr.type = MidaRioPath.PATH_FILE;

         String rss = FileUtil.getRealUrl(rr.path, rr.type);
         // A directory also counts as existing here.
         boolean exist = FileUtil.fileExists(rss); 
		 callFrame.push(LuaState.toBoolean(exist));
	     return 1;
    }

	private int fileRemove(LuaCallFrame callFrame, int nArguments)
    {
     	 BaseLib.luaAssert(nArguments >= 1, "Not enough parameters for get Global");
         String path = (String)  BaseLib.getArg(callFrame, 1, "string", names[CREATEDIR]);
         
         MidaRioPath rr = FileUtil.TreatPath(path);
         
         if(rr.type == MidaRioPath.PATH_NONE)
        	 rr.type = MidaRioPath.PATH_FILE;

         String rss = FileUtil.getRealUrl(rr.path, rr.type);
         // Deletes a file or a whole directory tree and returns no values, so Lua cannot tell
         // whether anything was removed.
         FileUtil.delete(rss);
	     return 0;
    }
    
	private int fileRename(LuaCallFrame callFrame, int nArguments)
	{
    	BaseLib.luaAssert(nArguments >= 2, "Not enough parameters for get Global");
        String path = (String)  BaseLib.getArg(callFrame, 1, "string", names[CREATEDIR]);
        String newname = (String)  BaseLib.getArg(callFrame, 2, "string", names[CREATEDIR]);
        
        MidaRioPath rr = FileUtil.TreatPath(path);
        
        if(rr.type == MidaRioPath.PATH_NONE)
       	 rr.type = MidaRioPath.PATH_FILE;
        
        // The new name is parsed on its own, so it needs its own marker to leave the file area.
        // For example, rename("a.txt", "cache:/a.txt") moves the file from the file area to the
        // cache area.
        MidaRioPath rrnew = FileUtil.TreatPath(newname);

        if(rrnew.type == MidaRioPath.PATH_NONE)
        	rrnew.type = MidaRioPath.PATH_FILE;
        
        String ofilename = FileUtil.getRealUrl(rr.path, rr.type); 
        String nfilename = FileUtil.getRealUrl(rrnew.path, rrnew.type);
        // Returns true only when the source exists, is not a directory and File.renameTo succeeds;
        // the parent directories of the target are created first.
        boolean is_ok = FileUtil.fileRename(ofilename, nfilename); 
        callFrame.push(LuaState.toBoolean(is_ok));
	    return 1;
    }

	private int fileCopy(LuaCallFrame callFrame, int nArguments)
	{
    	BaseLib.luaAssert(nArguments >= 2, "Not enough parameters for get Global");
        String oldpath = (String)  BaseLib.getArg(callFrame, 1, "string", names[CREATEDIR]);
        String newpath = (String)  BaseLib.getArg(callFrame, 2, "string", names[CREATEDIR]);
        
        MidaRioPath rr = FileUtil.TreatPath(oldpath);
        
        if(rr.type == MidaRioPath.PATH_NONE)
       	 rr.type = MidaRioPath.PATH_FILE;
        
        MidaRioPath rrnew = FileUtil.TreatPath(newpath);

        if(rrnew.type == MidaRioPath.PATH_NONE)
        	rrnew.type = MidaRioPath.PATH_FILE;

        boolean is_ok = false;
        // Both the read and the write pass the parsed relative path and its type straight to the
        // StreamEngine, not a getRealUrl result.
        StreamEngine se1 = ClientEngine.getStreamEngine();
        byte[] data = se1.getData(rr.path, rr.type);
        // The result becomes true once getData returns non-null bytes, after saveData has been
        // called with them.
        if(data != null)
        {
        	se1.saveData(data, rrnew.path, rrnew.type);
        	is_ok = true;
        }
        
        callFrame.push(LuaState.toBoolean(is_ok));
	    return 1;
    }
}
