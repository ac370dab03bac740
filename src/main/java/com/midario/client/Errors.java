/*
 * Holds the fixed user-facing error messages, most with a code in brackets, and the short error
 * codes as strings.
 */
package com.midario.client;

public class Errors {

	public final static String ERR_DO_PAYMENT = "支付失败";
	public final static String ERR_DO_BALANCE = "查询余额失败";
	public final static String ERR_MSG_HTTP = "系统繁忙，无法获取数据，请稍候再试。如需帮助，请拨打4001234567（0003）";
	public final static String ERR_MSG_NETWORK = "抱歉，连接网络不成功，建议您检查手机网络和Java连接设置后重新再试。(0001)";
	public final static String ERR_MSG_HTTP_DISCONNECT = "连接中断，无法获取数据，请稍候再试。如需帮助，请拨打4001234567（0011）";
	public final static String ERR_MSG_DATA = "抱歉，处理返回数据失败，请尝试重新操作。（0002）";
	public final static String ERR_MSG_HTTP_DATA = "系统繁忙，无法获取数据，请稍候再试。如需帮助，请拨打4001234567（0004）";
	public final static String ERR_MSG_SCRIPT_EXECUTE = "抱歉，当前界面暂时无法完成操作，请稍候再试。如需帮助，请拨打4001234567（1002）";
	public final static String ERR_MSG_UI_SCRIPT_ERROR = "抱歉，您访问的界面暂时无法显示，请稍候再试。如需帮助，请拨打4001234567（1001）";
	public final static String ERR_MSG_UI = "抱歉，您访问的界面没有找到，请稍候再试。如需帮助，请拨打4001234567（1003）";
	public final static String ERR_MSG_SECURE = "抱歉，返回数据异常。请重启程序，再次尝试。如需帮助，请拨打4001234567。（0011）";
	public final static String ERR_MSG_TIMEOUT = "抱歉，连接超时，请检查手机网络，确保连接正常后再试。（0003）";
	public final static String ERR_PACKAGE = "抱歉，检验失败，请稍候再试。如需帮助，如需帮助，请拨打4001234567（1008）";
	public final static String ERR_CLIENT_CHECK_MAC ="手机端MAC校验失败";
	/**
	 * The codes are four-digit strings. ERR_CODE_TIMEOUT and ERR_CODE_HTTP are both "0003", so the
	 * code alone cannot tell a timeout from an HTTP failure.
	 */
	public final static String ERR_CODE_NETWORK = "0001";
	public final static String ERR_CODE_DATA = "0002";
	public final static String ERR_CODE_TIMEOUT = "0003";
	public final static String ERR_CODE_HTTP = "0003";
	public final static String ERR_CODE_HTTP_DATA = "0004";
	public final static String ERR_CODE_HTTP_DISCONNECT = "0005";
	public final static String ERR_CODE_UI_SCRIPT_ERROR = "1001";
	public final static String ERR_CODE_SCRIPT_EXECUTE = "1002";
	public final static String ERR_CODE_UI = "1003";
	/**
	 * Unlike the other codes, this one is text rather than digits.
	 */
	public final static String ERR_CODE_UNKNOWN = "未知";
	
	

	/**
	 * Uses code 9002, which matches none of the ERR_CODE constants.
	 */
	public final static String ERR_UNKNOWN = "系统应用时错误。（9002）";
	public final static String ERR_SMART_CARD = "访问智能支付卡失败";
	public final static String ERR_OTA_KEY = "交换密钥失败";
	public final static String ERR_OTA_DATA = "读取返回数据失败";
}
