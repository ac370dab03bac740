/*
 * Holds one bank card record and converts it to and from a 108-byte block. The block holds, in
 * order, 20 bytes of GB2312 name, 10 bytes of card number, 20 bytes of track 2, 54 bytes of track
 * 3, 2 bytes of valid date and 2 trailing bytes. fromByteArray splits a block through the private
 * parse methods into string fields, and toByteArray packs those fields back, filling unused bytes
 * with 0xFF. The id, default flag and process key live only in memory and are never written into
 * the block.
 */
package com.midario.client.api.cmcpa;

import com.midario.client.api.util.HGB2312;
import com.midario.client.api.util.Utility;
import com.midario.client.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 银联卡信息类。
 */
public final class BankCardInfo {
	
	/**
	 * Field widths in bytes; 20+10+20+54+2+2 = 108 is the block size that fromByteArray walks
	 * through and toByteArray builds.
	 */
	private static final int CARDID_LEN = 10;
	
	private static final int RFU_LEN = 2;
	
	private static final int TRACK2_LEN = 20;
	
	private static final int NAME_LEN = 20;
	
	private static final int TRACK3_LEN = 54;
	
	private static final int VALIDDATE_LEN = 2;
		
	/**
	 * Created on the first parseName call and reused for later names.
	 */
	private HGB2312 hgb2312;
	
	/**
	 * id，标识银联卡在智能卡中的序号。
	 */
	int id;
	
	/**
	 * default_card，是否是默认卡。
	 */
	boolean default_card;
	
	/**
	 * process_key，动态密钥。
	 */
	String process_key;
	
	/**
	 * card_name，银联卡的持卡人名字。
	 */
	String card_name;
	
	/**
	 * card_id，银联卡的卡号，BCD码形式，10个字节，不足补F。
	 */
	String card_id;
	
	/**
	 * track_2，二磁道信息，20字节为二磁道有效数据。
	 */
	String track_2;
	
	/**
	 * track_3，三磁道信息，54字节为三磁道有效数据。
	 */
	String track_3;
	
	/**
	 * Hex text of the two valid-date bytes; toByteArray turns it back with hex2byte and fills a
	 * short value with 0xFF.
	 */
	String valid_date;
	
	/**
	 * The block's last 2 bytes: 0xFF for a new object, otherwise whatever fromByteArray read;
	 * toByteArray writes them back unchanged.
	 */
	byte[] rfu;
	
	/**
	 * Changed only through clearName and read only by the name step of toByteArray.
	 */
	private boolean is_clear_name;
	
	/**
	 * Every string starts empty rather than null, so the getters' trim calls and toByteArray work
	 * on a fresh object.
	 */
	public BankCardInfo() {
		id = 0;
		default_card = false;
		process_key = "";
		card_name = "";
		card_id = "";
		track_2 = "";
		track_3 = "";
		valid_date = "";
		rfu = new byte[RFU_LEN];
		Utility.fillBytesArray(rfu, (byte)0xFF);
		is_clear_name = false;
	}
	
	/**
	 * Fields are read in block order into freshly zeroed arrays, so a buffer shorter than 108
	 * bytes leaves the missing bytes as 0x00 instead of failing. If a parser throws, the exception
	 * is logged; fields parsed before it keep their new values and later fields keep their old
	 * ones.
	 */
	public void fromByteArray(byte[] buffer) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			byte[] data = new byte[NAME_LEN];
			bais.read(data, 0, NAME_LEN);
			parseName(data);
			data = new byte[CARDID_LEN];
			bais.read(data);
			parseCardId(data);
			data = new byte[TRACK2_LEN];
			bais.read(data);
			parseTrack2(data);
			data = new byte[TRACK3_LEN];
			bais.read(data);
			parseTrack3(data);
			data = new byte[VALIDDATE_LEN];
			bais.read(data);
			valid_date = Utility.hexString(data).trim();
			// Reads straight into rfu so the trailing bytes survive for a later toByteArray.
			bais.read(rfu);
			bais.close();
		} catch (Exception ex) {
			LogManager.error("BankCardInfo", "fromByteArray() error: " + ex.getMessage() + ", " + ex);
		}
	}
	
	/**
	 * 返回字节块内容。
	 * 可用于写入智能卡。
	 * @return 银联卡信息的字节块
	 */
	public byte[] toByteArray() {
		// Stays null only if the combine step below throws.
		byte[] buffer = null;
		int _len;
		
		// card name
		byte[] name_data = new byte[NAME_LEN];
		// The name is stored as GB2312 (parseName reads it so), shortened by whole characters to
		// fit 20 bytes. The unused tail stays 0x00 unless clearName(true) was called, which fills
		// it with 0xFF.
		_len = 0;
		try {
			byte[] _raw = card_name.getBytes("GB2312");
			for (int i = 1; _raw.length > name_data.length; i++)
				_raw = card_name.substring(0, card_name.length() - i).getBytes("GB2312");
			if (_raw.length < name_data.length) {
				_len = _raw.length;
			} else {
				_len = name_data.length;
			}
			
			System.arraycopy(_raw, 0, name_data, 0, _len);
		} catch (Exception ex) {
		} finally {
			// This runs even when encoding fails; _len is then still 0, so the whole 20-byte name
			// field becomes 0xFF.
			if (is_clear_name) {
				Utility.fillBytesArray(name_data, (byte)0xFF, _len, name_data.length - _len);
			}
		}
		
		// card id
		byte[] card_id_data = new byte[CARDID_LEN];
		// The number is packed by str2bcd and the bytes after it are set to 0xFF, which is the 'F'
		// that parseCardId looks for to find where the number ends.
		byte[] _raw = Utility.str2bcd(card_id, false, (byte)0x0F);
		if (_raw.length < card_id_data.length) {
			_len = _raw.length;
		} else {
			_len = card_id_data.length;
		}
			
		System.arraycopy(_raw, 0, card_id_data, 0, _len);
		Utility.fillBytesArray(card_id_data, (byte)0xFF, _raw.length, card_id_data.length - _raw.length);

		// track2
		byte[] track2_data = new byte[TRACK2_LEN];
		// track_2 still carries the length digits that parseTrack2 kept, so hex2byte restores the
		// original leading bytes; the rest of the 20 bytes is filled with 0xFF.
		_raw = Utility.hex2byte(track_2);
		if (_raw.length < track2_data.length) {
			_len = _raw.length;
		} else {
			_len = track2_data.length;
		}
		
		System.arraycopy(_raw, 0, track2_data, 0, _len);
		Utility.fillBytesArray(track2_data, (byte)0xFF, _raw.length, track2_data.length - _raw.length);
		
		// track3
		byte[] track3_data = new byte[TRACK3_LEN];
		// Same as track 2, over 54 bytes.
		_raw = Utility.hex2byte(track_3);
		if (_raw.length < track3_data.length) {
			_len = _raw.length;
		} else {
			_len = track3_data.length;
		}
		
		System.arraycopy(_raw, 0, track3_data, 0, _len);
		Utility.fillBytesArray(track3_data, (byte)0xFF, _raw.length, track3_data.length - _raw.length);

		// valid date
		byte[] valid_date_data = new byte[VALIDDATE_LEN];
		// Same scheme for the 2 valid-date bytes.
		_raw = Utility.hex2byte(valid_date);
		if (_raw.length < valid_date_data.length) {
			_len = _raw.length;
		} else {
			_len = valid_date_data.length;
		}

		System.arraycopy(_raw, 0, valid_date_data, 0, _len);
		Utility.fillBytesArray(valid_date_data, (byte)0xFF, _raw.length, valid_date_data.length - _raw.length);
		
		// combine
		try {
			// Written in the order fromByteArray reads, so the output can be parsed back by
			// fromByteArray; the stream's write declares IOException, hence the try.
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			bao.write(name_data);
			bao.write(card_id_data);
			bao.write(track2_data);
			bao.write(track3_data);
			bao.write(valid_date_data);
			bao.write(rfu);
			buffer = bao.toByteArray();
			bao.close();
		} catch (Exception ex) {
		}
		
		return buffer;
	}
	
	/**
	 * Only affects later toByteArray calls; parsing never changes this flag.
	 */
	public void clearName(boolean clear) {
		is_clear_name = clear;
	}
	
	public void setId(int index) {
		id = index;
	}
	
	public void setProcessKey(String key) {
		process_key = key;
	}
	
	/**
	 * 返回银联卡在智能卡中的序号。
	 * @return 序号。
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * 设置银联卡状态，该卡是否为默认卡。
	 * @param d 传入true表示将银联卡设置为默认卡。
	 */
	public void setDefault(boolean d) {
		default_card = d;
	}
	
	/**
	 * 是否是默认卡。
	 * 
	 * @return true表示银联卡是默认卡，否则不是。
	 */
	public boolean isDefault() {
		return default_card;
	}
	
	/**
	 * 返回银联卡动态密钥。
	 * @return 动态密钥，若无则返回长度为0的字符串。
	 */
	public String getProcessKey() {
		return process_key;
	}
	
	/**
	 * 设置银联卡持卡人姓名。
	 * @param name 持卡人姓名，写入时超过20个字节的部分被截断。
	 */
	public void setName(String name) {
		// A name longer than 20 GB2312 bytes is kept whole in memory and shortened only by
		// toByteArray.
		card_name = name.trim();
	}
	
	/**
	 * 返回银联卡持卡人姓名。
	 * @return 持卡人姓名，若无则返回长度为0的字符串。
	 */
	public String getName() {
		return card_name.trim();
	}
	
	/**
	 * 设置银联卡卡号。
	 * @param no 卡号。
	 */
	public void setCardNo(String no) {
		card_id = no.trim();
	}
	
	/**
	 * 返回银联卡卡号。
	 * @return 卡号。
	 */
	public String getCardNo() {
		return card_id.trim();
	}
	
	/**
	 * 设置二磁道数据信息。
	 * 形式：字符0~1：数据长度
     *       其后：磁道数据内容
     *       写入时不足补F
	 * @param track2 二磁道数据，为null时不修改。
	 */
	public void setTrack2(String track2) {
		if (track2 != null) {
			track_2 = track2.trim();
		}
	}
	
	/**
	 * 返回二磁道数据信息。
	 * @return 二磁道数据。
	 */
	public String getTrack2() {
		return track_2;
	}

	/**
	 * 设置三磁道数据信息.
	 * 形式：字符0~3：数据长度
     *       其后：磁道数据内容
     *       写入时不足补F
     * @param track3 三磁道数据，为null时不修改。
	 */
	public void setTrack3(String track3) {
		if (track3 != null) {
			track_3 = track3.trim();
		}
	}
	
	/**
	 * 返回三磁道数据信息。
	 * @return 三磁道数据。
	 */
	public String getTrack3() {
		return track_3;
	}
	
	/**
	 * 设置有效期。
	 * 对于智能卡，有效期是2个字节。
	 * @param date 有效期。
	 */
	public void setValidDate(String date) {
		// Stored without trimming, unlike the other setters; getValidDate trims on the way out.
		valid_date = date;
	}
	
	/**
	 * 返回有效期。
	 * 
	 * @return 有效期。
	 */
	public String getValidDate() {
		return valid_date.trim();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	//
	// private method
	//
	//
	
	private void parseName(byte[] buffer) {
		// Decodes the 20 name bytes as GB2312 through HGB2312. If that throws, it falls back to a
		// UTF-8 decode, and to the fixed text "abc" if that also fails. trim then drops leading
		// and trailing characters at or below U+0020, such as NULs left by 0x00 padding.
		try {
			card_name = "";
			
			try {
				if (hgb2312 == null) {
					hgb2312 = new HGB2312();
				}
				
				card_name = hgb2312.gb2utf8(buffer);
			} catch (Exception ex) {
				try {
					card_name = new String(buffer, "utf-8");
				} catch (Exception e) {
					card_name = "abc";
				}
			}
			card_name = card_name.trim();
		} catch (Exception ex) {
			card_name = "abc";
		}
	}
	
	private void parseCardId(byte[] buffer) {
		card_id = Utility.hexString(buffer);
		// 卡号以F补足，截取到第一个F为止
		card_id = card_id.substring(0, card_id.indexOf('F'));
	}
	
	/**
	 * The first two hex digits are read as a decimal digit count. An odd count is rounded up to
	 * take in the pad nibble, and the result keeps the two length digits. E.g. a first byte 0x37
	 * gives 37, rounded to 38, so track_2 is the first 40 characters, which is the whole field. A
	 * count above 38 makes substring throw, and non-decimal digits make parseInt throw; either way
	 * track_2 ends up empty.
	 */
	private void parseTrack2(byte[] buffer) {
		String hex = Utility.hexString(buffer);
		String strLen = hex.substring(0, 2);
		track_2 = "";
		try {
			int len = Integer.parseInt(strLen);
			if ((len&1) == 1) len++;
			track_2 = hex.substring(0, len + 2);
		} catch (Exception ex) {
			track_2 = "";
		}
	}
	
	/**
	 * Same as track 2 but with a four-digit count: "0104" gives 104, and 104+4 = 108 characters
	 * covers all 54 bytes, so any count above 104 leaves track_3 empty.
	 */
	private void parseTrack3(byte[] buffer) {
		String hex = Utility.hexString(buffer);
		String strLen = hex.substring(0, 4);
		track_3 = "";
		try {
			int len = Integer.parseInt(strLen);
			if ((len&1) == 1) len++;
			track_3 = hex.substring(0, len + 4);
		} catch (Exception ex) {
			track_3 = "";
		}
	}

}
