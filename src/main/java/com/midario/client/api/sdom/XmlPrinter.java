/*
 * Serializes a TagNode tree back to XML text in one StringBuffer that printXml resets on each
 * call. For the given node and each of its siblings, printRoot writes the opening tag or escaped
 * text, recurses into the children, then writes the closing tag. The helpers return the buffer
 * text so far, but printXml uses only the final buffer.
 */
package com.midario.client.api.sdom;

import com.midario.client.log.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;

public class XmlPrinter
{

    StringBuffer xml_buffer;
    public XmlPrinter()
    {
    }

    public String printXml(TagNode root)
    {
        xml_buffer=new StringBuffer();
        // Siblings of the given node are printed too, so passing a child prints it and every later
        // sibling.
        for(TagNode t=root;t!=null;t=t.getSibling())
            printRoot(t);
        LogManager.debug("XmlPrinter","xml="+xml_buffer.toString());
        return xml_buffer.toString();
    }

    private String printRoot(TagNode root)
    {
        if (root==null)
            return xml_buffer.toString();

        printTag(root);
        TagNode t=root.getChild(0);
        while(t!=null)
        {
            printRoot(t);
            t=t.getSibling();
        }
        printCloseTag(root);
        return xml_buffer.toString();
    }

    private String printTag(TagNode t)
    {
        if (t.getTagType()==TagNode.TAG_TEXT)
        {
            // & is replaced first so that the & in the entities added next is not escaped again:
            // a<b&c becomes a&lt;b&amp;c.
            xml_buffer.append(t.getName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            LogManager.debug("XmlPrinter","text="+xml_buffer.toString());
            return xml_buffer.toString();
        }
        else
        {
            xml_buffer.append("<"+t.getName());

            //每次这里增加标签的属性...
            Hashtable<String,String> attrs=t.getAttributes();
            if (attrs!=null)
            {
                // Each attribute is followed by a space and the last space is removed afterwards,
                // so an empty table, as parsed elements have, prints <a> with nothing added.
                // Attribute order follows the Hashtable enumeration, not the source order.
                xml_buffer.append(" ");
                for(Enumeration<String> keys=t.getAttributes().keys();keys.hasMoreElements();)
                {
                    String k=keys.nextElement();
                    String v=t.getAttributes().get(k);
                    xml_buffer.append(k+"=\""+v.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")+"\" ");
                }
                xml_buffer.deleteCharAt(xml_buffer.length()-1);
            }
            xml_buffer.append(">");

            LogManager.debug("XmlPrinter","tag="+xml_buffer.toString());
            return xml_buffer.toString();
        }

    }
     //输出结束标签，文本节点没有结束标签
    private String printCloseTag(TagNode t)
    {
        // Elements with no children still get a separate closing tag, so <b/> prints as <b></b>.
        if (t.getTagType()!=TagNode.TAG_TEXT)
        {
            String tagName=t.getName();
            xml_buffer.append("</"+tagName+">");
            return xml_buffer.toString();
        }

        return xml_buffer.toString();
    }

}
