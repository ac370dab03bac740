/*
 * Detects the card type by checking for marker files under the card's root directory. Probes
 * return false on any exception instead of throwing.
 */
package com.midario.client.api.smartcard;

import com.midario.client.api.file.FileUtil;
import com.midario.client.api.smartcard.cup.FileSystemObject;

/**
 *判断智能卡类型。
 *
 */
public  class SmartCardIdentifier {
	/**
	 * Fetched from FileUtil on the first probe and cached for every later call in the process.
	 */
	private static String cardRoot=null;

	/**
	 * True if either the MPAYSSD directory entry or the MPAYSSD0.SYS file exists under the root. A
	 * path whose open fails counts as absent.
	 */
	public static boolean IsUnionpayCard()  {
		boolean result = false;
		
		try{
			if(cardRoot==null) cardRoot = FileUtil.getCardRoot(); 
			
			String urlMulti = cardRoot+"MPAYSSD";
			FileSystemObject fsoMulti = new FileSystemObject();
			boolean bMulti=false;
			if(fsoMulti.open(urlMulti))
			{
				bMulti = fsoMulti.fileExist();
				fsoMulti.close();
			}
			
			String urlSingle=cardRoot+"MPAYSSD0.SYS";
			FileSystemObject fsoSingle = new FileSystemObject();
			boolean bSingle =false;
			if(fsoSingle.open(urlSingle))
			{
				bSingle = fsoSingle.fileExist();
				fsoSingle.close();
			}
			
			result = (bMulti||bSingle);
		}
		catch(Exception e){
		}
		return result;
	}
	
	/**
	 * True only if cpit/cpit.txt exists under the card root.
	 */
	public static boolean IsPutianCard()  {
		boolean bPutian=false;
		try{
			if(cardRoot==null) cardRoot = FileUtil.getCardRoot();
			
			String urlPutian = cardRoot+"cpit/cpit.txt";
			FileSystemObject fso = new FileSystemObject();
			if(fso.open(urlPutian))
			{
				bPutian = fso.fileExist();
				fso.close();
			}
		}
		catch(Exception e){
			bPutian=false;
		}
		return bPutian;
		
	}
	
	/**
	 * Always returns false, so SmartCardConnector never takes its NFC branch.
	 */
	public static boolean IsNfcMobile()  {
		return false;
	}
}
