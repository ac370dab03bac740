package com.midario.client.api.cupmobile;

import java.io.IOException;

/**
 * 客户端校验MAC失败异常的类。<br>
 * 该类继承自IOException。<br>
 */
public class ClientCheckMacFailedException extends IOException
{
	/**
	 * 构造函数。<br>
	 * 默认校验MAC失败的描述为：校验MAC失败。
	 */
	public ClientCheckMacFailedException()
	{
		// Because this extends IOException, any IOException handler also catches a MAC check
		// failure.
		super("校验MAC失败。");
	}//end 方法: ClientCheckMacFailedException()
	
	/**
	 * 构造函数。<br>
	 * 创建一个带校验MAC失败的描述的校验MAC失败异常对象。
	 * @param msg 校验MAC失败的描述
	 */
	public ClientCheckMacFailedException(String msg)
	{
		super(msg);
	}//end 方法: ClientCheckMacFailedException
}//end 类: ClientCheckMacFailedException
