/*
 * Password entry screen with a shuffled on-screen keypad. The constructor reads the title, message
 * and logo from a Lua table, along with the maximum length and the result closure; five arguments
 * whose fourth is "cup" select the alternate encryption and its extra string. CreateViewUI stacks
 * the title, logo, message and an asterisk field, then three rows of four buttons holding the ten
 * digits in random order plus clear and OK. onClick builds pwdstr and mirrors it as asterisks. On
 * OK it encrypts the password, hands {"ok", encrypted, length} to the closure and shows the
 * previous screen again.
 */
package com.midario.client.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midario.client.ClientEngine;
import com.midario.client.cup.CupMobileActivity;
import com.midario.client.log.LogManager;
import com.midario.client.util.ImageEngine;
import com.midario.client.util.LuaTableUtil;

import java.util.Vector;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;

public class PWDScreen extends Screen implements View.OnClickListener {
	private static final byte MD5ENCODE = 0;
	private static final byte CUPENCODE = 1;
	private static final byte NUMBERBUTTON = 0;
	private static final byte OKBUTTON = 1;
	private static final byte CLEARBUTTON = 2;
	
	private LuaClosure func = null;		//返回函数
	private Screen preScreen=null;				//返回时显示的将页面
	private TextView msgview = null;			//提示信息模块
	private View imgview;						//安全提示标志展示
	private TextView starmsg = null;			//密码输入框
	private String pwdstr="";					//输入密码
	private int maxlen=10;					//最大输入密码长度
	private byte enctype=MD5ENCODE;						//密码加密类型
	private String subtime = null;
	private String msg = null;
	private String logoimg = "/programLua/images/safelogo.png";
	
	public PWDScreen(Context cx,Screen preS,Object[] params){
		super(cx);
		preScreen = preS;
		context = cx;
		hastitle =true;
		titlestr = "输入密码";
		// params are read as table, Double maximum length, LuaClosure, then an optional mode
		// string and string; fewer than three keeps the defaults, and the casts throw if the types
		// differ.
		if(params!=null)
			if(params.length>=3){
				if (params[0] instanceof LuaTable) {
					titlestr = LuaTableUtil.getString((LuaTable)params[0], "title", "输入密码");
					msg = LuaTableUtil.getString((LuaTable)params[0], "msg", null);
					logoimg = LuaTableUtil.getString((LuaTable)params[0], "img", "/programLua/images/safelogo.png");
				}
				maxlen = ((Double)params[1]).intValue();
				func = (LuaClosure) params[2];
				if (params.length==5) {
					String tmp = (String) params[3];
					// Only an exact "cup" switches encryption; any other fourth argument keeps MD5
					// and leaves subtime null.
					if (tmp.compareTo("cup") ==0) {
						enctype = CUPENCODE;
						subtime = (String)params[4];
					}
				}
			}
	}

	/**
	 * 随机数
	 * */
	private String getRandom(Vector<String> digits){
		String ss = null;
		if (digits==null||digits.size()==0) {
			return ss;
		}
		// Picks a uniform position among the remaining entries and removes it, so repeated calls
		// never return the same entry twice: with ten entries, dr 0.37 gives num 3.
		double dr = Math.random();
		int num = (int) (digits.size()*dr);
		LogManager.info("pwd", ""+dr);
		LogManager.info("pwd2", ""+num);
		ss = digits.elementAt(num);
		digits.remove(num);
		return ss;
	}
	
	@Override
	public void CreateViewUI() {
		super.CreateViewUI();
		int sw = ClientEngine.getClientEngine().getScreenWidth();
		int sh = ClientEngine.getClientEngine().getScreenHeight();
		int titleH = ClientEngine.getClientEngine().getTitleBarHeight();
		int buttonH = 43;
		Bitmap safelogo = ImageEngine.getLocalImage(logoimg);
		Bitmap button0 = ImageEngine.getLocalImage("/images/pwd/m1.png");
		Bitmap button2 = ImageEngine.getLocalImage("/images/pwd/m2.png");
		Bitmap button1 = ImageEngine.getLocalImage("/images/pwd/m3.png");
		Bitmap buttonf = ImageEngine.getLocalImage("/images/pwd/mmov.png");
		RelativeLayout.LayoutParams param;
		titleview.setId(1);
		param = new RelativeLayout.LayoutParams(sw, titleH);
		param.addRule(RelativeLayout.ALIGN_TOP);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		screenview.addView(titleview, param);
		imgview = new View(context);
		imgview.setId(2);
		if (safelogo!=null) {
			BitmapDrawable btb = new BitmapDrawable(safelogo);
			btb.setGravity(Gravity.BOTTOM);
			imgview.setBackgroundDrawable(btb);
		}
		param = new RelativeLayout.LayoutParams(sw, sh/5);
		param.addRule(RelativeLayout.BELOW, titleview.getId());
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		screenview.addView(imgview,param);
		// Splits the height left after the title, the logo (a fifth of the screen) and three
		// button rows of 43 plus a 7 margin between the message and the asterisk field: sh 800 and
		// titleH 50 give (800-50-160-150)/2 = 220 each.
		int th = (sh-titleH-sh/5-(buttonH+7)*3)/2;
		msgview = new TextView(context);
		msgview.setId(3);
		msgview.setGravity(Gravity.CENTER_HORIZONTAL);
		if(msg!=null){
			// A | in the message marks a line break.
			String substr = msg.replace("|", "\n");
			msgview.setText(substr);
		}
		param = new RelativeLayout.LayoutParams(sw, th);
		param.addRule(RelativeLayout.BELOW, imgview.getId());
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		screenview.addView(msgview,param);
		
		starmsg = new TextView(context);
		starmsg.setId(4);
		starmsg.setGravity(Gravity.CENTER_HORIZONTAL);
		param = new RelativeLayout.LayoutParams(sw, th);
		param.addRule(RelativeLayout.BELOW, msgview.getId());
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		screenview.addView(starmsg,param);
		
		View preview = starmsg;
		View prerightview = null;
		// Four 74-pixel buttons take 296, and each gets the left margin w: sw 480 gives w 36,
		// leaving one more 36 gap on the right.
		int w = (sw-296)/5;
		
		Vector<String> tempnums = new Vector<String>();
		// Ten digits feed exactly ten number buttons (positions 1 to 8, 10 and 11), so each digit
		// appears once per screen.
		for (int k = 0; k < 10; k++) {
			tempnums.add(""+k);
		}
		for (int i = 1; i <= 12; i++) {
			ActionButton bt = new ActionButton(context);
			// Ids 5 to 16 follow the four fixed views, so RelativeLayout rules can refer to each
			// button.
			bt.setId(i+4);
			if (i<=8) {
				String ss = getRandom(tempnums);
				bt.buttontype = NUMBERBUTTON;
				bt.setText(ss);
				if (button0!=null&&buttonf!=null) {
					StateListDrawable slistd =new StateListDrawable();
					BitmapDrawable btb = new BitmapDrawable(button0);
					BitmapDrawable fbtb = new BitmapDrawable(buttonf);
					// Order matters: StateListDrawable uses the first matching entry, so the
					// focused and pressed highlights are listed before the plain image.
					slistd.addState(Item.getFocusedState(), fbtb);
					slistd.addState(Item.getPressState(), fbtb);
					slistd.addState(Item.getEmptyState(), btb);
					bt.setBackgroundDrawable(slistd);
				}
			}else if (i==9) {
				bt.buttontype = CLEARBUTTON;
				bt.setText("C");
				if (button0!=null&&buttonf!=null) {
					StateListDrawable slistd =new StateListDrawable();
					BitmapDrawable btb = new BitmapDrawable(button2);
					BitmapDrawable fbtb = new BitmapDrawable(buttonf);
					slistd.addState(Item.getFocusedState(), fbtb);
					slistd.addState(Item.getPressState(), fbtb);
					slistd.addState(Item.getEmptyState(), btb);
					bt.setBackgroundDrawable(slistd);
				}
			}else if (i==10||i==11) {
				bt.buttontype = NUMBERBUTTON;
				String ss = getRandom(tempnums);
				bt.setText(ss);
				if (button0!=null&&buttonf!=null) {
					StateListDrawable slistd =new StateListDrawable();
					BitmapDrawable btb = new BitmapDrawable(button0);
					BitmapDrawable fbtb = new BitmapDrawable(buttonf);
					slistd.addState(Item.getFocusedState(), fbtb);
					slistd.addState(Item.getPressState(), fbtb);
					slistd.addState(Item.getEmptyState(), btb);
					bt.setBackgroundDrawable(slistd);
				}
			}else if (i==12) {
				bt.buttontype = OKBUTTON;
				bt.setText("OK");
				if (button0!=null&&buttonf!=null) {
					StateListDrawable slistd =new StateListDrawable();
					BitmapDrawable btb = new BitmapDrawable(button1);
					BitmapDrawable fbtb = new BitmapDrawable(buttonf);
					slistd.addState(Item.getFocusedState(), fbtb);
					slistd.addState(Item.getPressState(), fbtb);
					slistd.addState(Item.getEmptyState(), btb);
					bt.setBackgroundDrawable(slistd);
				}
			}
			param = new RelativeLayout.LayoutParams(74, buttonH);
			param.bottomMargin =7;
			param.leftMargin = w;
			// Each row sits below preview, and within a row each button sits right of the previous
			// one; the first button of a row aligns to the parent's left edge.
			param.addRule(RelativeLayout.BELOW, preview.getId());
			if (prerightview!=null) {
				param.addRule(RelativeLayout.RIGHT_OF, prerightview.getId());
			}else{
				param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			prerightview = bt;
			bt.setOnClickListener(this);
			screenview.addView(bt,param);
		
			// After every fourth button the next row anchors below it, so buttons 9 (clear) and 12
			// (OK) end up at the left and right of the third row.
			if (i%4==0) {
				preview = prerightview;
				prerightview = null;
			}
			
		}
	}
	
	@Override
	public boolean ReturnActionUI() {
		// Shows the previous screen; used both for the back action and after OK.
		ClientEngine.getClientEngine().show(preScreen);
		return true;
	}

	/**
	 * These lifecycle overrides are left empty because the whole layout is built in CreateViewUI.
	 */
	@Override
	public void ArrangeAndSetItemsUI() {
		
	}

	@Override
	public void viewshowUI() {
		
	}

	@Override
	public synchronized void viewhideUI() {
		
	}

	@Override
	public void InitialFocusUI() {
		
	}

	private class ActionButton extends Button{
		/**
		 * Tells onClick whether this button appends its text, deletes the last character or
		 * confirms.
		 */
		private byte buttontype=NUMBERBUTTON;
		public ActionButton(Context context) {
			super(context);
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v instanceof ActionButton){
			switch (((ActionButton)v).buttontype) {
				case NUMBERBUTTON:
					//数字按键
					if (pwdstr.length()<maxlen) {
						pwdstr +=((ActionButton)v).getText();
						int starnum = pwdstr.length();
						String stars = "";
						// The field shows one asterisk per entered character, never the digits
						// themselves.
						for (int i = 0; i < starnum; i++) {
							stars +="*";
						}
						starmsg.setText(stars);
					}
					break;
				case OKBUTTON:
					//确认按键
					if (func!=null) {
						String encpwd;
						if (enctype==CUPENCODE) {
							encpwd = CupMobileActivity.getCupMobileActivity().EncryptPin(pwdstr,subtime);
						}else{
							encpwd = ClientEngine.getSecureManager().Md5(pwdstr);
						}
						// The length is passed as a Double so Lua receives a number.
						ClientEngine.getClientEngine().doAntiUiThread(func, 
								new Object[]{"ok",encpwd,new Double(pwdstr.length())});
					}
					ReturnActionUI();
					break;
				case CLEARBUTTON:
					// Removes only the last character; on an empty password nothing changes.
					if (pwdstr.length()>0) {
						pwdstr =pwdstr.substring(0, pwdstr.length()-1);
						int starnum = pwdstr.length();
						String stars = "";
						for (int i = 0; i < starnum; i++) {
							stars +="*";
						}
						starmsg.setText(stars);
					}
					break;
				default:
					break;
			}
		}
		
	}

	}
