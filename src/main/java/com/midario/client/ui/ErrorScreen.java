/*
 * Shows an error notice screen with a title bar, a fixed message and a return button. CreateViewUI
 * stacks the three views in screenview with RelativeLayout rules that refer to each other by id.
 * Pressing the button and the return action both show the screen passed to the constructor.
 */
package com.midario.client.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midario.client.ClientEngine;

public class ErrorScreen extends Screen implements View.OnClickListener{
	/**
	 * Screen shown again by ReturnActionUI; it is stored as given and never checked for null.
	 */
	private Screen preScreen;
	private String msg = null;
	private TextView msgview = null;
	private Button returnbutton = null;
	public ErrorScreen(Context context,Screen preScreen,String msg) {
		super(context);
		this.preScreen = preScreen;
		this.context = context;
		this.hastitle = true;
		this.titlestr = "提示";
		this.msg = msg;
	}

	@Override
	public void CreateViewUI() {
		super.CreateViewUI();
		int sw = ClientEngine.getClientEngine().getScreenWidth();
		int sh = ClientEngine.getClientEngine().getScreenHeight();
		int titleH = ClientEngine.getClientEngine().getTitleBarHeight();
		
		// The ids 1, 2 and 3 only need to differ inside screenview, so the BELOW rules for the
		// message and the button can find the view above them.
		titleview.setId(1);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(sw,titleH);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		screenview.addView(titleview,param);
		
		msgview = new TextView(context);
		msgview.setId(2);
		msgview.setText("脚本解析或执行错误");
		
		// The message fills the height left under the title bar, less 50 pixels kept for the
		// button row. For example, sh 800 and titleH 60 give 690.
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(sw,sh - titleH - 50);
		param1.addRule(RelativeLayout.BELOW,titleview.getId());
		param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		screenview.addView(msgview,param1);
		
		returnbutton = new Button(context);
		returnbutton.setId(3);
		returnbutton.setText(" 返回 ");
		// The button keeps its natural size and sits under the message against the right edge.
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		param2.addRule(RelativeLayout.BELOW,msgview.getId());
		param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		returnbutton.setOnClickListener(this);
		
		screenview.addView(returnbutton,param2);
	}

	@Override
	public boolean ReturnActionUI() {
		ClientEngine.getClientEngine().show(preScreen);
		return true;
	}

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

	@Override
	public void onClick(View v) {
		// A click on the button goes the same way as the return action.
		this.ReturnActionUI();
	}

}
