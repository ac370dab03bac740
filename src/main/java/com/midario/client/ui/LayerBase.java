/*
 * Base for layers that track one focused Item, hand out increasing child ids and build their view
 * when a UICREATEVIEW action arrives through doUiAction. Subclasses supply the screen and the view
 * construction.
 */
package com.midario.client.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class LayerBase implements UiAction{
	protected Item focuseitem = null;
	private int ChildCountId = 0;
	protected boolean is_arrange = false;
	
	protected abstract Screen getScreen();
	
	protected abstract void CreateViewUI();
	
	protected void SetFocuseItemUI(Item newfocused){
		// Ignored while is_arrange is set or when focus does not change; the old item is unfocused
		// before the new one is focused.
		if((!is_arrange)&&newfocused!=focuseitem){
			EditText etxt = null;
			if(focuseitem!=null){
				if (focuseitem instanceof TextField&&focuseitem.view!=null&&focuseitem.view instanceof EditText) {
					etxt = (EditText) focuseitem.view;
				}
				focuseitem.realChangeFocused(false);
			}
			focuseitem = newfocused;
			if(focuseitem!=null){
				if (etxt!=null) {
					// The soft keyboard is hidden only when leaving an EditText-backed TextField
					// for an item that is not one.
					if (!(focuseitem instanceof TextField)||focuseitem.view!=null&&!(focuseitem.view instanceof EditText)) {
						InputMethodManager imm = (InputMethodManager)newfocused.context.getSystemService(
			                   Context.INPUT_METHOD_SERVICE);
			            imm.hideSoftInputFromWindow(etxt.getWindowToken(), 0);
					}
				}
	            focuseitem.realChangeFocused(true);
			}
		}
	}

	protected int getCanUseId(){
		ChildCountId++;
		return ChildCountId;
	}
	
	/**
	 * The counter is incremented before it is returned, so after a reset the next getCanUseId
	 * returns 3.
	 */
	protected void reSetCanUseId(){
		ChildCountId = 2;
	}
	
	@Override
	public void doUiAction(int action, Object param) {
		switch (action) {
			case SynUiThread.UICREATEVIEW:
				CreateViewUI();
				break;
			default:
				break;
		}
	}

}
