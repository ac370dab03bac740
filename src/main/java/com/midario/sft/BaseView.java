/*
 * Provides a RelativeLayout base that can swallow all key and touch input behind one flag. It also
 * gathers the leaf views of a view tree into a vector.
 */
package com.midario.sft;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.midario.client.ui.Screen;

import java.util.Vector;

public class BaseView extends RelativeLayout {
	public static final int layerId = 1000;
	/**
	 * Defaults to true, so input flows normally until setCanDispatchAction(false) is called.
	 */
	private boolean canDispatchAction = true;
	protected Activity ac = null;
	protected Screen screen = null;
	public BaseView(Activity activity) {
		super(activity);
		ac = activity;
	}
	

	public void setCanDispatchAction(boolean canDispatchAction) {
		this.canDispatchAction = canDispatchAction;
	}

	@Override
	protected void onAttachedToWindow() {
	}
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
	    return super.dispatchKeyEventPreIme(event);
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // With dispatch off, returning true marks the event as consumed, so no child view receives
	    // it.
	    return canDispatchAction ? super.dispatchKeyEvent(event) : true;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    return canDispatchAction ? super.dispatchTouchEvent(ev) : true;
	};
	
	/**
	 * Walks the tree depth-first and appends views in child order. Only non-group views and
	 * Spinners are appended, since Spinners are treated as leaves. A null vector or parent adds
	 * nothing.
	 */
	public static void getAllChild(ViewGroup parent,Vector<View> vector){
		if(vector != null && parent != null && parent instanceof ViewGroup){
			for(int i = 0;i < parent.getChildCount();i ++ ){
				View tmp = parent.getChildAt(i);
				if(tmp instanceof ViewGroup && !(tmp instanceof Spinner)){
					getAllChild((ViewGroup) tmp,vector);
				}
				else{
					vector.add(tmp);
				}
			}
		}
	}
	
	protected boolean isShowLayer(){
		return isShowLayer ;
	}
	private boolean isShowLayer = false;
	
}
