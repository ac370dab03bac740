/*
 * Loads Bitmaps from three sources: bundled or local files whose path may be resolved by a Lua
 * function, a cache keyed by URL and size, and the network through a background worker.
 * getServerImage queues a request, and when it lands in an empty queue it starts a thread that
 * runs run(). run() takes requests from the head of the queue and falls back to the request's
 * default image or a shared placeholder. It passes each result to the listener and only then
 * removes the request. Cancel detaches the listener and empties the queue.
 */
package com.midario.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.midario.client.ClientEngine;
import com.midario.client.api.file.FileUtil;
import com.midario.client.api.file.MidaRioPath;
import com.midario.client.api.net.NetData;
import com.midario.client.api.util.ImageEngineListener;
import com.midario.client.log.LogManager;
import com.midario.client.script.ScriptEngine;

import java.util.Hashtable;
import java.util.Vector;

import se.krka.kahlua.vm.LuaClosure;

public class ImageEngine implements Runnable{
	
	/**
	 * Created only by the listener constructor. The head request stays queued until its result has
	 * been delivered, so a size of 1 right after adding means no worker was processing the queue.
	 */
	private Vector<ImageStruct> urlList;
	private ImageEngineListener listener;
	
	public ImageEngine() {
	}
	
	public ImageEngine(ImageEngineListener listener) {
		this.setListener(listener);
		urlList = new Vector<ImageStruct>();
	}

	private static Bitmap noimg = null;
	/**
	 * The placeholder is decoded once from the bundled resource and shared; if decoding yields
	 * null, the next call tries again.
	 */
	public static synchronized Bitmap getNoimg(){
		if(noimg == null){
	    	byte[] data = ClientEngine.getStreamEngine().getData("/images/noimg.png", MidaRioPath.PATH_RES);
	    	noimg = CreateIMG(data);				
		}
		
		return noimg;
	}
	 
	public void getServerImage(final String url,final int w,final int h,final Bitmap defaultImg){
		 
		 ImageStruct struct = new ImageStruct(url, w, h, defaultImg);
		 urlList.addElement(struct);
	     if (urlList.size() == 1) {
	   	    new Thread(this).start();
		 }	 
	}
	 
	/**
	 * The cache key adds a leading slash and a size suffix, so "img/a.png" at 40x30 reads
	 * "/img/a.png_40_30". It returns null on a miss or on data that cannot be decoded.
	 */
	public static Bitmap getCacheImage(String url, int w, int h){

		StreamEngine sengine = ClientEngine.getStreamEngine();

		String urlcache = url;
		if (!urlcache.startsWith("/")) {
			urlcache = "/" + urlcache;
		}
		urlcache += "_" + w + "_" + h;

    	byte[] data = sengine.getData(urlcache, MidaRioPath.PATH_CACHE);
    	Bitmap image;
    	if (data != null) {
    		image = CreateIMG(data);
    	}else {
    		image = null;
    	}
    	return image;
	}
	
	/**
	 * The Lua function is fetched once and kept; while the global is still undefined, each call
	 * looks it up again.
	 */
	private static LuaClosure toAbsolutePath = null;
	/**
	 * Without toAbsolutePath, url is read as a resource path as given. With it, the Lua result is
	 * split by FileUtil.TreatPath into a storage type and a path, and a null result means no
	 * image.
	 */
	public static Bitmap getLocalImage(String url){
		StreamEngine sengine = ClientEngine.getStreamEngine();
    	byte[] data = null;
    	if (data == null) {
			ScriptEngine scriptEngine = ClientEngine.getScriptEngine();
			if (toAbsolutePath == null) {
				toAbsolutePath = (LuaClosure) scriptEngine.getGlobal("toAbsolutePath");
			}
			
			byte readtype = MidaRioPath.PATH_RES;
    		String readurl = url;
			
			if (toAbsolutePath != null) {
				String pathurl = (String) scriptEngine.execute(toAbsolutePath, new Object[]{url});
				if (pathurl == null) {
					return null;
				}
				MidaRioPath rpath = FileUtil.TreatPath(pathurl);
		    	readtype = rpath.type;
		    	readurl = rpath.path;
			}
    		data = sengine.getData(readurl, readtype);
    	}
    	
    	Bitmap image;
    	if (data != null) {
    		image = CreateIMG(data);
    	}else {
    		image = null;
    	}
    	
    	return image;
	}
	
	public void setListener(ImageEngineListener l) {
		this.listener = l;
	}
	
	public synchronized void stop(){
		this.notify();
	}
	 
	public void run(){
		try {
			while(urlList.size()>0){
				ImageStruct request = urlList.elementAt(0);
				Bitmap image = null;
				Hashtable<String, String> params = new Hashtable<String, String>();
				
				// The request parameters use the same slash normalisation as the cache key, but
				// the listener receives request.url unchanged.
				String temurl = request.url;
				if (!temurl.startsWith("/")) {
					temurl = "/" + temurl;
				}
				params.put("url", temurl);
				params.put("width", "" + request.width);
				params.put("height", "" + request.height);
				params.put("format", "png");
				
				NetData imgnet = new NetData(params);
				byte[] stream = imgnet.StartImageNet();
				if (stream != null) {
					image = CreateIMG(stream);
				}
				
				// Fallback order is the decoded network image, then the request's own default,
				// then the shared placeholder.
				if(image == null){
					if(request.defaultImg == null){
						image = getNoimg();
					}else{
						image = request.defaultImg;
					}
				}
				
				if (listener != null) {
					listener.setImage(request.url, image);
				}
				
				urlList.removeElementAt(0);
			}
			
			LogManager.info("ie", "ImageEngine ["+this+"] exit!");
		}catch(Exception e){
			LogManager.error("ie", "exception in ImageEngine: " + e.getMessage() + ", " + e);
		}
	}
	
	public void Cancel(){
		// Clearing the listener first means a request already being fetched delivers no result.
		listener = null;
		if(urlList != null) 
			urlList.removeAllElements();	
	}
	
    /**
     * Returns null for null input, and BitmapFactory returns null for bytes it cannot decode.
     */
    private static Bitmap CreateIMG(byte[] src){
		if(src == null)
			return null;
		return BitmapFactory.decodeByteArray(src, 0, src.length);
    }
	
    /**
     * One queued fetch; width and height are sent as request parameters, and defaultImg is used if
     * the fetch gives no image.
     */
    class ImageStruct{
    	public String url;
    	protected int width;
    	protected int height;
    	public Bitmap defaultImg;
    	
    	public ImageStruct(String u,int w,int h,Bitmap drImg){
    		this.url = u;
    		this.width = w;
    		this.height = h;
    		this.defaultImg = drImg;
    	}
    }

}
