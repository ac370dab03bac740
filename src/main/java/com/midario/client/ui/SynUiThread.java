/*
 * Packages one UI request as a Runnable holding an action code, an optional UiAction target and a
 * payload. run dispatches on the code. Menu, exit, screen change, welcome, password, alert and
 * web-screen codes go to ClientEngine. Any code not listed is passed to the target's doUiAction,
 * such as StringItem's UISETTEXT.
 */
package com.midario.client.ui;

import com.midario.client.ClientEngine;
import com.midario.client.util.WebInitData;

public class SynUiThread implements Runnable
{
	public static final byte POPMENU = 0;
    public static final byte EXIT = 1;
    public static final byte CHANGESCREEN = 2;
    protected static final byte UICREATEVIEW = 3;
    protected static final byte UISETBACKGROUND = 4;
    protected static final byte UISTATECHANGE = 5;
    protected static final byte UISETCOLOR = 6;
    protected static final byte UISETFONT = 7;
    protected static final byte UISETCONTENTLAYOUT = 8;
    protected static final byte UISETFOCUS = 9;
    protected static final byte UISETENABLE = 10;
    protected static final byte UIREPAINT = 11;
    protected static final byte SHOWDIALOG = 11;
    protected static final byte UISETTEXT = 13;
    protected static final byte REMOVEDIALOG = 12;
    protected static final byte UISETCHECK = 14;
    public static final byte UIINITSELECTLIST = 15;
    public static final byte UISETSELECTITEM= 16;
    public static final byte UITICKERSCROLL= 17;
    public static final byte UIUPDATEWELCOME = 18;
    public static final byte UISHOWPWD = 19;
    public static final byte UISHOWALERT = 20;
    public static final byte UIRESETWEBSCR = 21;
    public static final byte UISHOWWELCOME = 22;
    
    protected static final byte UISETHINTTEXT = 30;
    public static final byte UITICKERRESET = 31;
    
    protected static final byte UIINITITEM = 34;
    
    /**
     * Codes are not checked against the constants; an unknown code simply reaches the target.
     */
    private byte type;
    private UiAction ua;
    private Object obj;
    
	public void run() {
		
		switch(type){
		case POPMENU:
			ClientEngine.getClientEngine().popMenu();
			break;
		case CHANGESCREEN:
			// Only a Screen payload changes the screen; anything else is ignored.
			if(obj != null && obj instanceof Screen){
				ClientEngine.getClientEngine().show((Screen)obj);
			}
			break;
		case EXIT:
			ClientEngine.getClientEngine().exit();
			break;
		case UIUPDATEWELCOME:
			ClientEngine.getClientEngine().welcomeview.updateDataUI(obj);
			break;
		case UISHOWPWD:
			// The password payload is cast to Object[].
			if(obj!=null)
				ClientEngine.getClientEngine().ShowPwdUI((Object[])obj);
			break;
		case UISHOWALERT: {
			// A payload that is not a String falls back to this default message.
			String msg = "script erro";
			if(obj!=null&&obj instanceof String)
				msg = (String)obj;
			ClientEngine.getClientEngine().ShowAlertUI(msg);
			break;
		}
		case UIRESETWEBSCR: {
			if(obj!=null&&obj instanceof WebInitData){
				WebInitData webdata = (WebInitData)obj;
				ClientEngine.getClientEngine().EditWebViewUI(webdata);
			}
		}
		// falls through: the item action also gets UIRESETWEBSCR
		default:
			// With no target the request is dropped.
			if(ua!=null)
					ua.doUiAction(type, obj);
			break;
		// Placing this case after default does not change matching; only unlisted codes reach
		// default.
		case UISHOWWELCOME:
			ClientEngine.showWelcome();
			break;
		}
	}
	public SynUiThread(UiAction _ua,byte _type,Object _obj) {
		type = _type;
		ua = _ua;
		obj = _obj;
	}
}
