/*
 * Parses a cupMobile XML payment-activation message into the public string fields of this object.
 * receive(String) turns the text into a TagNode tree with DomLite and hands the root to
 * receive(TagNode). That method checks the root and the paymentActivation element first, then
 * copies values from the paymentActivation children, the merchantAuthentication children and
 * hpOrderID. receive never touches nextCmd or cache.
 */
package com.midario.client.api.cupmobile;

import com.midario.client.api.sdom.DomLite;
import com.midario.client.api.sdom.TagNode;

/**
 * 支付激活文件的描述类。<br>
 * 本类保存从cupMobile报文的paymentActivation、merchantAuthentication和hpOrderID标签中解析出来的信息。<br>
 */
public class PaaFile {
	/** 类型 */
	public String type;

	/** 商户提交时间 */
	public String submit_time;

	/** 商户号 */
	public String merchant_id;

	/** 商户名 */
	public String merchant_name;
	
	/** 商户所在国家 */
	public String merchant_country;

	/** 终端号 */
	public String terminal_id;

	/** 订单号 */
	public String order_id;
	
	/** 订单描述 */
	public String order_content;

	/** 交易货币名 */
	public String trans_currency;

	/** 交易钱数 */
	public String trans_amount;

	/** 摘要 */
	public String digest;

	/** 签名 */
	public String signature;

	/** HP订单号 */
	public String hp_order_id;
	
	/** 服务信息 */
	public String serviceInfo;
	
	/** 用来记录是否下一步还有命令交互 */
	public boolean nextCmd;
	
	/** 用来存储剩余的数据*/
	public String cache;
	
	/**
	 * 构造函数。<br>
	 * 默认的构造函数，把各字段初始化为空值。
	 */
	public PaaFile() {
		// Every field starts out as an empty string, so a caller reading a field whose tag was
		// absent gets "" on a fresh object.
		type = "";
		submit_time = "";
		merchant_id = "";
		merchant_name = "";
		merchant_country = "";
		terminal_id = "";
		order_id = "";
		order_content = "";
		trans_currency = "";
		trans_amount = "";
		digest = "";
		signature = "";
		hp_order_id = "";
		serviceInfo = "";
		nextCmd = false;
		cache = "";
	}//end 方法: PaaFile()
	
	/**
	 * 解析字符串形式指定的支付激活文件。<br>
	 * 使用DOM工具把该字符串解析成TagNode对象，然后再通过TagNode对象来解析支付激活文件。
	 * 
	 * @param xml 一个字符串表示的支付激活文件的内容。<br>
	 *     			 <code>xml</code> 不能为null。
	 * @return 解析成功与否
	 */
	public boolean receive(String xml) {
		
		// 初始化DOM
		DomLite dom = new DomLite();
			
		// 将XML文件内容装载到DOM中去，进行解析
		TagNode root = dom.load(xml.getBytes());
			
		// String.getBytes() uses the platform default charset. If the load returns null, the
		// TagNode overload returns false.
		return receive(root);
	} //end 方法: receive
	
	/**
	 * A field is written only when its tag or attribute is present, so calling receive twice on
	 * one object keeps values from the first message wherever the second lacks them.
	 */
	public boolean receive(TagNode paFileNode) {
		// 定义查找位置用的指示符
		TagNode node;
		
		// 如果指定的待解析的支付激活文件信息为null，
		// 则报错。
			if (paFileNode == null)return false;
		
		// 如果支付激活文件的根元素名不等于cupMobile，
		// 则说明该支付激活文件不合法，直接报错。
		// 防止不是cupMobile类型的报文传输进来。
		if(!paFileNode.getName().equals("cupMobile"))
		{
			// 说明该报文并不是合法的cupMobile格式报文
			return false;
		}//end if(!paFileNode.getName().equals("cupMobile"))
		
		//解析paymentActivation
		TagNode paymentActivationNode = paFileNode.getChild("paymentActivation");
		// The message is rejected when paymentActivation is missing.
		if(paymentActivationNode == null)
			return false;
		
		// 得到其他的属性, 如type
		String value = paymentActivationNode.getAttribute("type");
		// Only an exact, case-sensitive type of "Purchase" is accepted. A missing type attribute
		// also returns false.
		if (value == null || !value.equals("Purchase"))
			return false;
		
		// 本地变量定义
		boolean ret = true;
		
		//遍历paymentActivation上面的所有标签
		for(TagNode child = paymentActivationNode.getChild(0);child!=null;child=child.getSibling())
		{
			// Children are matched by exact tag name. Unknown tags fall through every branch and
			// are skipped. Element text is taken from the name of the child's content node.
			value = child.getName();
			if(value.equals("submitTime"))
			{
				//取出子节点
				node = child.getContent();
				if(node != null) submit_time = node.getName();
			}else if(value.equals("serviceInfo")){
				//取出子节点
				node = child.getContent();
				if(node != null) serviceInfo = node.getName();
			}else if(value.equals("merchant")){
				//取出属性
				value = child.getAttribute("id");
				if(value != null) merchant_id = value;
				value = child.getAttribute("name");
				if(value != null) merchant_name = value;
				value = child.getAttribute("country");
				if(value != null) merchant_country = value;
			}else if(value.equals("terminal")){
				//取出属性
				value = child.getAttribute("id");
				if(value != null) terminal_id = value;
			}else if(value.equals("order")){
				//取出属性和子节点
				value = child.getAttribute("id");
				if(value != null) order_id = value;
				// The order id comes from an attribute and the description from the element's
				// text, so either may be present without the other.
				node = child.getContent();
				if(node != null) order_content = node.getName();
			}else if(value.equals("transAmount")){
				//取出属性和子节点
				value = child.getAttribute("currency");
				if(value != null) trans_currency = value;
				node = child.getContent();
				if(node != null) trans_amount = node.getName();
			}else if(value.equals("netMoneyList")){
				//ignore
			}else if(value.equals("resultURL")){
				//ignore
			}//end else
		}//end for
		
		// 找到该域中的merchantAuthentication标签
		TagNode parentNode = paFileNode.getChild("merchantAuthentication");
		// merchantAuthentication is optional. Without it, digest and signature keep their earlier
		// values.
		if (parentNode != null) {
			for (TagNode child = parentNode.getChild(0); child != null; child = child.getSibling()) {
				value = child.getName();
				if (value.equals("digest")) {
					// 取出子节点
					node = child.getContent();
					if (node != null)
						digest = node.getName();
				} else if (value.equals("signature")) {
					// 取出子节点
					node = child.getContent();
					if (node != null)
						signature = node.getName();
				} //end else
			} //end for
		} //end if
		
		//取出hpOrderID标签节点
		node = paFileNode.getChild("hpOrderID");
		// hpOrderID is read directly under the cupMobile root, not under paymentActivation.
		if(node != null)
		{
			//取出子节点内容
			node = node.getContent();
			if(node != null) hp_order_id = node.getName();
		}//end if
		
		// Every failure returns before this point, so reaching it means success. Optional tags
		// that were absent do not change the result.
		return ret;
	}//end 方法: receive
}//end 类: PaaFile
