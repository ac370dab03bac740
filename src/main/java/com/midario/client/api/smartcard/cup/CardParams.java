package com.midario.client.api.smartcard.cup;

/**
 * Codes are two-byte big-endian arrays compared byte by byte, e.g. {0x01, 0xAE} is 01AEH.
 * CupProtocol.receive retries BUSY, TIMEOUT and ILLEGALCMD; any other non-OK status fails the
 * exchange at once.
 */
public final class CardParams {
	/**
	 * SSC(Send Sequence Counter，发送序列号)长度：2
	 */
	public static final byte LEN_SSC=2;
	/**
	 * 命令码长度：2
	 */
	public static final byte LEN_COMMANDCODE=2;
	/**
	 * 命令长度：2
	 */
	public static final byte LEN_COMMANDLEN=2;
	/**
	 * 通讯状态代码长度：2
	 */
	public static final byte LEN_COMMSTATUSCODE=2;
	/**
	 * 响应数据块长度：2
	 */
	public static final byte LEN_RESPDATA=2;
	
	/**
	 * 命令码信息(Info):0001H
	 */
	public static final byte[] CMD_INFO =new byte[] {0x00, 0x01};//命令码'0001'
	/**
	 * 命令码终端RDR状态信息(Disconnect):0101H
	 */
	public static final byte[] CMD_DISCONNECT = new byte[] {0x01, 0x01};
	/**
	 * 命令码终端RDR连接信息(Connect):0102H
	 */
	public static final byte[] CMD_CONNECT =new byte[] { 0x01, 0x02};
	/**
	 * 命令码ATR:0103H
	 */
	public static final byte[] CMD_ATR = new byte[] {0x01, 0x03};
	/**
	 * 命令码APDU:0104H
	 */
	public static final byte[] CMD_APDU = new byte[] {0x01, 0x04};
	/**
	 * 命令码PPS:0105H
	 */
	public static final byte[] CMD_PPS = new byte[] {0x01, 0x05};
	/**
	 * 命令码Format:01AEH
	 */
	public static final byte[] CMD_FORMAT = new byte[] {0x01, (byte) 0xAE};
	
	
	/**
	 * 通讯状态代码-OK：0000H
	 */
	public static final byte[] COMMSTATUSCODE_OK =new byte[]{ 0x00, 0x00};
	/**
	 * 通讯状态代码-非法命令：0001H
	 */
	public static final byte[] COMMSTATUSCODE_ILLEGALCMD = new byte[]{0x00, 0x01};
	/**
	 * 通讯状态代码-超时处理：0002H
	 */
	public static final byte[] COMMSTATUSCODE_TIMEOUT = new byte[]{0x00, 0x02};
	/**
	 * 通讯状态代码-RDR处理错误：0003H
	 */
	public static final byte[] COMMSTATUSCODE_ERROR = new byte[]{0x00, 0x03};
	/**
	 * 通讯状态代码-RDR处理繁忙：0004H
	 */
	public static final byte[] COMMSTATUSCODE_BUSY = new byte[]{0x00, 0x04};
	/**
	 * 通讯状态代码-RDR状态处理错误：0005H
	 */
	public static final byte[] COMMSTATUSCODE_ILLEGALSTATUS = new byte[]{0x00, 0x05};
	/**
	 * 通讯状态代码-RDR SSC处理错误：0006H
	 */
	public static final byte[] COMMSTATUSCODE_SSC_ERROR = new byte[]{0x00, 0x06};
}
