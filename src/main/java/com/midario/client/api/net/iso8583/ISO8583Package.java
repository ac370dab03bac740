/*
 * Reads and writes ISO 8583 messages: a four-character message type, a bitmap, then field values
 * laid out per ProtocolDef, which the constructor loads from /def8583. read decodes a stream into
 * tData, keyed by field name and returned by getData. setData turns a LuaTable into ISO8583Data
 * entries kept sorted by bitmap index, and pack writes those entries out. pack never reads tData,
 * so parsed values are repacked only after being passed back through setData.
 */
package com.midario.client.api.net.iso8583;

import com.midario.client.api.util.Utility;
import com.midario.client.util.LuaTableUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class ISO8583Package {

	private ProtocolDef protocolDef = null;// 域配置文件 的解析。

	private String messageType = null;// 消息类型...例如0200 

	private Vector<ISO8583Data> data = new Vector<ISO8583Data>();// iso8583 把需要介绍的数据读到Vector()列表中！

	private LuaTable tData = new LuaTableImpl();

	/**
	 * 方法说明：实例化 ...
	 */
	public ISO8583Package() {
		protocolDef = new ProtocolDef();// protocolDef 是解析 域配置文件 。
		protocolDef.setProtocolDefPath("/def8583");// 域定义名称和路径
		protocolDef.init();//加载并解析def8583.hps 文件把缓存数据存在fields中...
	}

	public void read(InputStream is) throws IOException {
		byte[] tmp = new byte[4];
		new DataInputStream(is).readFully(tmp);
		messageType = new String(tmp);// 获得消息类型 前4个字符

		Bitmap bitmap = new Bitmap();
		bitmap.read(is);
		int len = bitmap.length();// 扩展is后获取 接收到的位图的长度
		// Bit 1 only flags the secondary bitmap and carries no value, so reading starts at 2 and
		// goes in the same ascending order that pack writes fields in.
		for (int i = 2; i <= len; i++) {// 对位图有效域进行读取
			if (bitmap.isSet(i)){// 对位图有效域进行读取
				ProtocolField field = protocolDef.getField(i);// 消息域解释类
				tData.rawset(field.getFieldName(), read(is, field));// 把那个有效域的首部信息保存到 相应的字段里
			}
		}
	}

	/**
	 * public String pack()
	 * 方法说明：数据封包返回一个完整的字络串！！！ 
	 */
	public String pack() {
        Bitmap bitmap = new Bitmap();// 重新定义位图
        StringBuffer sBody = new StringBuffer("");// 存放数据主体
        sBody.append(messageType);// 存放消息类型
        // Values are buffered apart because the bitmap is complete only after the loop, yet it
        // comes before them in the output.
        StringBuffer sFields = new StringBuffer("");// 消息域的值, 消息域

        for (int i = 0; i < data.size(); i++) {
            ISO8583Data dataO = data.elementAt(i);// 取出data 里面的数据。
            String name = dataO.getName();// 打包位图的名称
            // 消息域的值, 消息域
            ProtocolField field = protocolDef.getField(name);//域配置文件 解释类
            bitmap.setBitmap(field.getBitmapIndex());// 设置位图

            int var = field.getVariable();
            // This local shadows the field data; the loop condition above still reads the field.
            Object data = dataO.getData();// 打包时候数据的值  ”4355900032“

            StringBuffer sbData = new StringBuffer("");
            if (data instanceof String)
                sbData.append((String)data);
            else if (data instanceof LuaTable) {
                // Each element is written as its UTF-8 byte count as one byte, then its UTF-8
                // bytes, both through Utility.hexString.
                Vector v = LuaTableUtil.getArrayList((LuaTable)data);
                if ((v != null) && (v.size() > 0)) {
                    for (int j = 0; j < v.size(); j++) {
                        String tmp = (String)v.elementAt(j);
                        sbData.append(Utility.hexString((byte)tmp.getBytes(StandardCharsets.UTF_8).length));// 其 UTF-8 字节数
                        try {
                            sbData.append(Utility.hexString(tmp.getBytes("UTF-8")));
                        }
                        catch (UnsupportedEncodingException e) {
                            sbData.append(Utility.hexString(tmp.getBytes()));
                        }
                    }
                }

            }

            String sData = sbData.toString();
            // The prefix is var * 2 characters wide, matching what read consumes; with var = 1 a
            // count of 5 is written in two characters.
            if (var > 0)// 存放不定长数据长度(字节数): 文本为其 UTF-8 字节数, 其余为其十六进制字符数 / 2
                sFields.append(Utility.formatNumber((field.getDataType() == 0 ? sData.getBytes(StandardCharsets.UTF_8).length : sData.length() / 2) + "", var * 2));
            // Only type 0 is encoded here; other types are appended unchanged and must already be
            // in wire form, since read returns them as raw characters.
            if (field.getDataType() == 0) {//数据类型 ASCII 
                try {
                    sFields.append(Utility.hexString(sData.getBytes("UTF-8")));// 存放实际数据  4355900032
                } catch (UnsupportedEncodingException e) {
                    sFields.append(Utility.hexString(sData.getBytes()));// 存放实际数据
                }
            } else
                sFields.append(sData);
        }
        
        // 存放更新的位图
        sBody.append(bitmap.getBitmap());
        // 存放新的消息域
        sBody.append(sFields.toString());
        return sBody.toString();
    }
	
	/**
	 * private String read(InputStream is, ProtocolField field) throws IOException
	 * 方法说明：读取对应位图 的数据称
	 * @param is
	 * @param field
	 * @return
	 * @throws IOException
	 */
	private String read(InputStream is, ProtocolField field)throws IOException {
		// Lengths count two-character units, so a fixed length of 4 reads 8 characters.
		int len = field.getLength();//固定长度域
		int var = field.getVariable();//用于不固定域，表示长度前缀的位数
		byte[] buf; 
		if (var > 0) {
			buf = new byte[var * 2];// 首先读取获得数据长度值 long length
			new DataInputStream(is).readFully(buf);//读取长度前缀
			// The prefix is decimal text: with var = 1 the characters 12 give len = 12, and then
			// 24 characters are read. The bound keeps len * 2 within int.
			len = Integer.parseInt(new String(buf));//不定长数据转换为成固定长度。
			if (len < 0 || len > Integer.MAX_VALUE / 2)
				throw new IOException("invalid field length: " + len);
		}
		buf = new byte[len * 2];
		new DataInputStream(is).readFully(buf);
		String s = null;
		// Undoes the type 0 encoding from pack by turning the characters back into bytes and
		// decoding them as UTF-8; other types return the characters as read.
		if (field.getDataType() == 0) {// 数据类型 ASCII
			try {
				s = new String(Utility.hex2byte(new String(buf)), "UTF-8");//此处把44 43 43 41 4D 播放成字符形式。
			} catch (UnsupportedEncodingException e) {
				s = new String(Utility.hex2byte(new String(buf)));
			}
		} else {
			s = new String(buf);
		}
		return s;
	}

	/**
	 * public String getMessageType()
	 * 方法说明：获取消息类型
	 * @return
	 */
	public String getMessageType() {
		return messageType;
	}

	/**
	 * public void setMessageType(String messageType)
	 * 方法说明：设置消息类型
	 * @param messageType
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * public LuaTable getData()
	 * 方法说明：返回当前的data 
	 * @return
	 */
	public LuaTable getData() {
		return this.tData;
	}

	/**
	 * public void setData(LuaTable dataObj)
	 * 方法说明：添加数据
	 * @param dataObj
	 */
	public void setData(LuaTable dataObj) {
		Object o = null;
		// The messageType entry must be a String; it is skipped in the loop, so it never becomes a
		// field.
		setMessageType((String)dataObj.rawget("messageType"));
		while (true)
		{
			o = dataObj.next(o);
			if (o == null)
				return;
			if (o.equals("messageType"))
				continue;
			ISO8583Data data8583 = new ISO8583Data();
			data8583.setName((String)o);
			data8583.setData(dataObj.rawget(o));
			// Every other key must be a String naming a field in the definition, since its bitmap
			// index decides where the entry is placed.
			ProtocolField field = protocolDef.getField((String)o);
			int curIndex = field.getBitmapIndex();
			data8583.setBitmapIndex(curIndex);
			boolean inserted = false;
			// Insertion by bitmap index: the entry goes before the first one with a larger index,
			// so equal indexes keep call order. With 3 and 11 present, 4 lands between them.
			// Repeated calls add to the list rather than replace it.
			for (int i = 0; i < this.data.size(); i++) {
				ISO8583Data dataO = this.data.elementAt(i);
				int index = dataO.getBitmapIndex();
				if (curIndex >= index) continue;

				this.data.insertElementAt(data8583, i);
				inserted = true;
				break;
			}

			if (!inserted)
				this.data.addElement(data8583);
		}
	}

}
