/*
 * Stores each node's links as plain fields: the first child, the next and previous siblings, and
 * the parent. Every child lookup therefore walks the sibling chain from the first child. Nodes are
 * mutable and are linked through setChild and setSibling, which also set the parent or
 * pred_sibling_node of the node they are given.
 */
package com.midario.client.api.sdom;

import java.util.Hashtable;
import java.util.Vector;

/**
 *      <head>
 *          <item>a</item>
 *          <item>b</item>
 *      </head>
 *
 * XML 树中的一个节点。开始标签节点可以有子节点，子节点之间用 sibling 链接，
 * 文本内容作为类型为 TAG_TEXT 的子节点保存：
 *
 * 1.  parent node
 * 2.  child node （第一个子节点）
 * 3.  sibling node （下一个兄弟节点）
 *
 * 上例中 <head> 的第一个子节点是第一个 <item>，它的兄弟节点是第二个 <item>，
 * 每个 <item> 的子节点是它的文本内容。
 */
public class TagNode
{

    /**
     * TAG_END only marks closing tags and the end of the document while DomLiteParser builds; such
     * nodes are not linked into the tree it returns.
     */
    public static final int TAG_START=1;
    public static final int TAG_TEXT=2;
    public static final int TAG_END=3;


    /**
     * Holds the element name, or the text itself for TAG_TEXT nodes.
     */
    String tag_name;
    int tag_type;
    TagNode parent_node;
    TagNode child_node;
    TagNode sibling_node;
    TagNode pred_sibling_node;
    //声明了一个Hashtable的属性哈希表对象
    Hashtable<String,String> hash_attributes;

    /**
     * 就像是
     * <head a="aa" b="bb">
     * 这种结构，如果我们要为节点<head> 加一个属性，就需要用hash table 保存它的属性
     * 名和属性值
     */
    public TagNode(String name,int type)
    {
        tag_name=name;
        tag_type=type;
        parent_node=null;
        child_node=null;
        sibling_node=null;
        pred_sibling_node=null;
        hash_attributes=null;
    }

        /**
         * 设置父节点
         * 参数node为父节点
         */
    public void setParent(TagNode node)
    {
        parent_node=node;
    }

        /**
         * 获取父节点
         */
        public TagNode getParent()
    {
        return parent_node;
    }

    /**
     * 设置第一个子节点为node，并把node的父节点设为本节点
     */
    public void setChild(TagNode node)
    {
      // Only the given node gets this node as its parent. Siblings already linked after it keep
      // whatever parent they had, and a previous child is dropped without its parent being
      // cleared.
      child_node=node;
      if (node!=null)
          node.setParent(this);
    }

    /**
     *  返回第index个子节点，不存在时返回null
     */
    public TagNode getChild(int index)
    {
        // Counts along the sibling chain from the first child: index 0 is the first child and
        // index 2 takes two hops. A negative index, or one past the end, returns null after the
        // whole chain is walked.
        TagNode t=child_node;
        int count=0;
        while(t!=null)
        {
            if (index==count) return t;
            t=t.getSibling();
            count++;
        }
        return null;
    }

    /**设置下一个兄弟节点，并把node的前一个兄弟节点设为本节点
     */
    public void setSibling(TagNode node)
    {
        sibling_node=node;
        if (node!=null)
            node.setPredSibling(this);
    }
    /**
     * 返回下一个兄弟节点
     */
   public TagNode getSibling()
    {
        return sibling_node;
    }
    /**
     * 设置前一个兄弟节点
     */
    public void setPredSibling(TagNode node)
    {
        pred_sibling_node=node;
    }
    /**
     * 获取前一个兄弟节点
     */
    public TagNode getPredSibling()
    {
        return pred_sibling_node;
    }
    /*
    设置节点的属性表
     */
    public void setAttributes(Hashtable<String,String> attributes)
    {
        hash_attributes=attributes;
    }

    /**
     * 功能：返回属性HashTable
     * @return
     */
    public Hashtable<String,String> getAttributes()
    {
        return hash_attributes;
    }

    /**
     * 返回属性名为name的属性值
     */
    public String getAttribute(String name)
    {
        // hash_attributes stays null until setAttributes is called, so nodes not built by
        // DomLiteParser need that call first.
        return hash_attributes.get(name);
    }

    /**
     * 功能：获取节点名（文本节点为文本内容）
     * @return
     */
    public String getName()
    {
        return tag_name;
    }

    /**
     * 功能：获取节点类型
     * @return
     */
    public int getTagType()
    {
        return tag_type;
    }
    /*
     判断节点是否是叶子节点，即没有子节点
     */
    public boolean isLeaf()
    {
        // An element holding only text is not a leaf, since its text is a child node.
        return (getChild(0)==null);
    }

    /*
    返回第一个文本类型的子节点，没有时返回null
     */
    public TagNode getContent()
    {
        TagNode t=getChild(0);
        while(t!=null)
        {
            if (t.getTagType()==TAG_TEXT) return t;
            t=t.getSibling();
        }
        return null;
    }

    /*
    返回第一个名称等于name的子节点，没有时返回null
     */
    public TagNode getChild(String name)
    {
        TagNode t=getChild(0);
        while(t!=null)
        {
            // Text children carry their text as their name, so a text child equal to name also
            // matches here; the same holds for getChildren(String).
            if (name.equals(t.getName())) return t;
            t=t.getSibling();
        }
        return null;
    }

    /**
     *功能：返回所有子节点
     * @return
     */
    public Vector<TagNode> getChildren()
    {
      // Returns a new Vector on each call, so changing it does not change the tree.
      Vector<TagNode> children=new Vector<TagNode>();
      TagNode t=getChild(0);
      while(t!=null)
      {
          children.addElement(t);
          t=t.getSibling();
      }
      return children;
    }

    /**
     *  返回名称与name相等的所有子节点
     * @param name
     * @return
     */
    public Vector<TagNode> getChildren(String name)
    {
        Vector<TagNode> v=new Vector<TagNode>();
        TagNode t=getChild(0);
        while(t!=null)
        {
            if (name.equals(t.getName()))
                v.addElement(t);
            t=t.getSibling();
        }
        return v;
    }

}
