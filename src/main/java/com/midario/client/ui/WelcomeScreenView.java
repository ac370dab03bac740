/*
 * Builds the loading view that is shown while server data is fetched. It shows three packaged
 * images, a spinning progress indicator beside a status message, and an exit button hidden at
 * first. The constructor builds the whole layout; a missing or undecodable image just leaves that
 * view without a background. updateDataUI later takes a Lua table whose optional msg replaces the
 * message and whose exit flag stops the spinner and shows the exit button, which quits through
 * ClientEngine.
 */
package com.midario.client.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midario.client.ClientEngine;
import com.midario.client.util.LuaTableUtil;
import com.midario.client.util.StreamEngine;
import com.midario.sft.R;

import se.krka.kahlua.vm.LuaTable;

public class WelcomeScreenView extends RelativeLayout implements View.OnClickListener {
	private View imgview1=null;
	private TextView msgview=null;
	private ProgressBar progress=null;
	private View imgview2=null;
	private Button cancelbutton=null;
	public WelcomeScreenView(Context context,int screenw,int screenh) {
		super(context);
		Bitmap img1=null;
		Bitmap img2=null;
		Bitmap imgbg=null;
		// Any exception stops the remaining loads, but images already decoded are still used.
		try {
			byte[] imgdata=StreamEngine.getFromPackage("programLua/images/dl.png", context);
			if(imgdata!=null)
				img1=BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);
			imgdata=StreamEngine.getFromPackage("programLua/images/safelogo.png", context);
			if(imgdata!=null)
				img2=BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);
			imgdata=StreamEngine.getFromPackage("programLua/images/spcBG.png", context);
			if(imgdata!=null)
				imgbg=BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);
		} catch (Exception e) {}
		if(imgbg!=null)
		{
			BitmapDrawable btb=new BitmapDrawable(imgbg);
			this.setBackgroundDrawable(btb);
		}
		imgview1=new View(context);
		// Fixed ids 1 to 4 are what the BELOW and RIGHT_OF rules below refer to, so a changed id
		// must be changed in those rules too.
		imgview1.setId(1);
		// The top half of the screen; the image is anchored to its bottom so it sits just above
		// the spinner.
		LayoutParams param=new LayoutParams(screenw,screenh/2);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		if(img1!=null)
		{
			BitmapDrawable btb=new BitmapDrawable(img1);
			btb.setGravity(Gravity.BOTTOM);
			imgview1.setBackgroundDrawable(btb);
		}
		addView(imgview1, param);
		
		LayoutInflater inflate=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		progress=(ProgressBar) inflate.inflate(R.layout.cprogressbar, null);
		progress.setId(2);
		progress.setIndeterminate(true);
		param=new LayoutParams(20, 20);
		param.addRule(RelativeLayout.BELOW,1);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.leftMargin=50;
		addView(progress, param);
		msgview=new TextView(context);
		msgview.setId(3);
		msgview.setText("正在获取服务器数据...");
		// Leaves room for the spinner and margins: with screenw of 480 the message is 350 wide.
		param=new LayoutParams(screenw-100-30,LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.BELOW,1);
		param.addRule(RelativeLayout.RIGHT_OF,2);
		param.leftMargin=10;
		addView(msgview, param);
		
		imgview2=new View(context);
		imgview2.setId(4);
		// A quarter of the screen height by default, or the logo's height plus 10 when it loaded;
		// for example a 60-pixel logo gives 70.
		int h=screenh/4;
		if(img2!=null)
		{
			BitmapDrawable btb=new BitmapDrawable(img2);
			btb.setGravity(Gravity.BOTTOM);
			imgview2.setBackgroundDrawable(btb);
			h=img2.getHeight()+10;
		}
		param=new LayoutParams(screenw,h);
		param.addRule(RelativeLayout.BELOW,3);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.topMargin=10;
		addView(imgview2, param);
		
		cancelbutton=new Button(context);
		cancelbutton.setText("退出");
		cancelbutton.setOnClickListener(this);
		cancelbutton.setVisibility(View.INVISIBLE);
		param=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.BELOW,4);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Puts the button's left edge 50 pixels left of center; with screenw of 480 the margin is
		// 190.
		param.leftMargin=screenw/2-50;
		addView(cancelbutton, param);
	}
	
	public void updateDataUI(Object data)
	{
		// Anything other than a LuaTable is silently ignored.
		if(data==null ||!(data instanceof LuaTable) )
			return;
		String msg=LuaTableUtil.getString((LuaTable)data,"msg", null);
		if(msg!=null)
			msgview.setText(msg);
		Boolean isexit=LuaTableUtil.getBoolean((LuaTable)data, "exit");
		// Only an exit value of true stops the spinner and shows the exit button; an absent or
		// false value leaves both unchanged.
		if(isexit!=null && isexit)
		{
			progress.setIndeterminate(false);
			cancelbutton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if(v==cancelbutton)
		{
			ClientEngine.getClientEngine().exit();
		}
	}
}
