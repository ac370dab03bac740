/*
 * Turns an XML pull-parser event stream into a TagNode tree. parse creates a new KXmlParser for
 * the reader and calls build once, which returns the first non-blank top-level node, normally the
 * document element with its whole subtree. build recurses: each call consumes events until it can
 * return one node, and an element's children are gathered by calling build until it returns an end
 * marker.
 */
package com.midario.client.api.sdom;

import com.midario.client.log.LogManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DomLiteParser
{
   /**
    * Replaced on every parse and shared by build and buildTagNode, which both read its current
    * event.
    */
   KXmlParser xml_parser=null;
  
   public 
   DomLiteParser()
   {
	   
   }
   
   public 
   TagNode parse(InputStreamReader reader)throws
          XmlPullParserException,
          IOException
   {
	    TagNode root=null;
	    LogManager.debug("parse ", "parse1");
	    xml_parser=new KXmlParser();  // 这里实例化了KXmlParser()，是KXml包里面的该类
	    LogManager.debug("parse ", "parse2");
	    xml_parser.setInput(reader);
	    LogManager.debug("parse ", "parse3");
	    root = build();  
	    LogManager.debug("parse ", "parse4");
	    return root;
   }
   
   private TagNode build()throws
                   XmlPullParserException,
                   IOException
   {
	    TagNode root=null;
	    TagNode child=null;
	    TagNode sibling=null;
	    boolean done=false;
	    // Each call returns exactly one node: an END_DOCUMENT marker, a finished element, an
	    // END_TAG marker, or trimmed non-empty text. Blank text sets nothing, so the loop reads
	    // the next event.
	    do
	    {
	        int event=xml_parser.next();  // 读取下一个解析事件
	        LogManager.debug("DomLiteParser","event="+event);
	        switch(event)
	        {
	            case XmlPullParser.END_DOCUMENT:
	                root=new TagNode("END DOCUMENT",
	                                 TagNode.TAG_END);
	                done=true;
	                break;
	            case XmlPullParser.START_TAG: // 如果元素的类型节点是START_TAG标签
	                root=buildTagNode();
	                // Children are read until build yields a TAG_END node, which is the matching
	                // end tag or the end of the document; those markers are never linked in. For
	                // <a>x<b/></a>, the child of a is the text x, whose sibling is b, and b has no
	                // child.
	                for(TagNode t=build();
	                    t.getTagType()!=TagNode.TAG_END;
	                    t=build()
	                    )
	                {
	                    if (child==null)
	                    {
	                        child=t;
	                        sibling=child;
	                    }
	                    else
	                    {
	                        sibling.setSibling(t);
	                        sibling=t;
	                        LogManager.debug("DomLiteParser","<"+child.getName()+">'s sibling is "+t.getName());
	                    }
	                }
	                // setChild also sets the first child's parent; later siblings are linked only
	                // through setSibling and keep a null parent.
	                root.setChild(child);
	                if (child!=null)
	                    LogManager.debug("DomLiteParser","<"+root.getName()+">'s child is "+child.getName());
	                else
	                    LogManager.debug("DomLiteParser","<"+root.getName()+">'s child is null");
	                done=true;
	                break;
	            case XmlPullParser.END_TAG:
	                String name=xml_parser.getName();
	                LogManager.debug("DomLiteParser","end tag = "+name);
	                root=new TagNode(name,TagNode.TAG_END);
	                done=true;
	                break;
	            case XmlPullParser.TEXT:
	                String text=xml_parser.getText().trim();
	                LogManager.debug("DomLiteParser","text="+text);
	                if (text.length()>0)
	                {
	                    root=new TagNode(text,TagNode.TAG_TEXT);
	                    done=true;
	                }
	                break;
	        }
	    }
	    while(done!=true);
	    return root;
	}
	
	private TagNode buildTagNode() 
	{
	    // Must be called while the parser is on a START_TAG, so that the name and attributes
	    // belong to that element.
	    String tagName=xml_parser.getName();
	    TagNode tag=new TagNode(tagName,TagNode.TAG_START);

	    LogManager.debug("DomLiteParser","tag name="+tagName);
	    int attrCount=xml_parser.getAttributeCount();
	    String attrName;
	    String attrValue;
	    // An empty table is set even when there are no attributes, so getAttribute on parsed
	    // elements never meets a null table.
	    Hashtable<String,String> attrs=new Hashtable<String,String>();
	    for (int i=0;i<attrCount;i++)
	    {
	        attrName=xml_parser.getAttributeName(i);
	        attrValue=xml_parser.getAttributeValue(i);
	        LogManager.debug("DomLiteParser",attrName+"="+attrValue);
	        attrs.put(attrName,attrValue);
	    }
	    tag.setAttributes(attrs);
	    return tag;
	}
}
