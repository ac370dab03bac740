/*
 * Chooses and instantiates a card connection. It asks SmartCardIdentifier which kind of card is
 * present and loads the matching protocol class by name through reflection. The probes run in a
 * fixed order: UnionPay, then Putian, then NFC. Only the first probe that answers true is used;
 * later ones are not tried even if its class cannot be loaded.
 */
package com.midario.client.api.smartcard;

import java.io.IOException;

public class SmartCardConnector {
    private SmartCardConnector() {
	}

    /**
     * 智能卡连接接口的创建工厂，根据识别出的卡片类型创建对应的连接。
     * @return 智能卡连接接口
     * @throws IOException 创建失败或未识别出卡片时
     */
	public static SmartCardConnection create()throws IOException {
		// status stays 0 unless a protocol class was found. A class that is missing is silently
		// skipped here, and the check after the branches turns it into an IOException.
		int status = 0; //0 none;1 cup/nfc;2 putian
		SmartCardConnection currentConnection= null;
		
		// The status==0 test is always true at this point, so this branch depends only on the
		// UnionPay probe.
		if(status==0&&SmartCardIdentifier.IsUnionpayCard()){
			try {
				Class<?> currentClass = Class.forName("com.midario.client.api.smartcard.cup.CupProtocol");
				status=1;
				try {
					// status is set before this call, so a class that loads but fails to
					// instantiate raises an IOException here instead of reaching the status check
					// below.
					currentConnection = (SmartCardConnection)currentClass.newInstance();
				} catch (Exception e) {
					throw new IOException("Create Smart Card Connection Failed.["+e.getMessage()+"]");
				}
			} catch (ClassNotFoundException e) {
			}
		}
		else if(SmartCardIdentifier.IsPutianCard()){
			try {
				Class<?> currentClass = Class.forName("com.midario.client.api.smartcard.putian.PutianProtocol");
				status=2;
				try {
					currentConnection = ( SmartCardConnection)currentClass.newInstance();
				} catch (Exception e) {
					throw new IOException("Create Smart Card Connection Failed.["+e.getMessage()+"]");
				}
			} catch (ClassNotFoundException e) {
			}
		}
		else if(SmartCardIdentifier.IsNfcMobile()){
			try {
				Class<?> currentClass = Class.forName("com.midario.client.api.smartcard.nfc.NfcProtocol");
				status=1;
				try {
					currentConnection = (SmartCardConnection)currentClass.newInstance();
				} catch (Exception e) {
					throw new IOException("Create Smart Card Connection Failed.["+e.getMessage()+"]");
				}
			} catch (ClassNotFoundException e) {
			}
		}
		
		// This is reached with status 0 when no probe matched, or when the matched protocol class
		// was not found.
		if(status==0)
		{
			throw new IOException("Create Smart Card Connection Failed.[Smart Card Connection is null]");
		}
		return currentConnection;
	}
}
