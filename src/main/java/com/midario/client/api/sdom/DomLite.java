/*
 * Offers load overloads that wrap bytes, a stream or a string in an InputStreamReader and hand it
 * to one shared DomLiteParser, returning the root TagNode. Every overload catches all exceptions
 * and returns null instead, so callers must check the result. A null encode falls back to the
 * overload without one, which decodes with the platform default charset.
 */
package com.midario.client.api.sdom;

import com.midario.client.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/*这个类的主要功能是读取数据流，把 XML 报文解析成 TagNode 树结构。*/
public class DomLite
{

  
    /**
     * One instance serves every load call; DomLiteParser.parse starts a fresh KXmlParser each
     * time, so no parser state carries over between sequential calls.
     */
    DomLiteParser dom_parser=new DomLiteParser();

   public DomLite()
   {

   }

   public TagNode load(byte [] data)
   {
     TagNode root=null;
     try 
     {
		 ByteArrayInputStream bais=new ByteArrayInputStream(data);
		 InputStreamReader reader=new InputStreamReader(bais);
		 root=dom_parser.parse(reader);
	 }
     catch(Exception e){}
     return root;
   }
   
   public TagNode load(byte [] data,String encode)
   {
	 TagNode root=null;
     try 
     {
    	 if(encode == null){
    		 root = load(data);
    	 }else{
    		 LogManager.debug("load ", "load1");
			 ByteArrayInputStream bais=new ByteArrayInputStream(data);
			 LogManager.debug("load ", "load2");
			 InputStreamReader reader=new InputStreamReader(bais,encode);
			 LogManager.debug("load ", "load3");
			 root=dom_parser.parse(reader);
			 LogManager.debug("load ", "load4");
    	 }

	 }
     catch(Exception e){
    	 LogManager.debug("load ", "load e="+e.toString());
     }
     return root;
   }

   public TagNode load(InputStream is)
   {
     TagNode root=null;
     try 
     {
         InputStreamReader reader=new InputStreamReader(is);
         root=dom_parser.parse(reader);
     }
     catch(Exception e){}
     return root;
   }
   
   public TagNode load(InputStream is,String encode)
   {
     TagNode root=null;
     try 
     {
    	 if(encode == null){
    		 root = load(is);
    	 }else{
    		 InputStreamReader reader=new InputStreamReader(is,encode);
             root=dom_parser.parse(reader);
    	 }
     }
     catch(Exception e){}
     return root;
   }

   public TagNode load(String xml,String encode)
   {
    TagNode node =null;
	try 
	{
      // The string is encoded with the same charset later used to decode it, so characters
      // round-trip; an unknown charset name throws here and the method returns null.
      byte [] buffer=xml.getBytes(encode);
      node =load(buffer,encode);
    }
    catch(Exception e){}
    
    return node;
   }

   public TagNode load(String xml)
   {
	 return load(xml,"UTF-8");
   }

}
