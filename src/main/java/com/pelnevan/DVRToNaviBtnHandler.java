/*
 * Registers itself as the click listener of the given button, so a click calls bringPaPaGOOnTop on
 * the Papago passed in. show switches the button between visible and GONE, where GONE also frees
 * its layout space.
 */
package com.pelnevan;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.pelnevan.M10General.Papago;

public class DVRToNaviBtnHandler implements View.OnClickListener {
	
	public Button mButton;
	Papago mPapago;
	Context mContext;
	public DVRToNaviBtnHandler(Button aButton, Papago aPapago, Context aContext){
		mButton = aButton;
		mPapago = aPapago;
		mContext = aContext;
		mButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		mPapago.bringPaPaGOOnTop();
	}

	public void show(boolean bShow) {
		mButton.setVisibility(bShow?View.VISIBLE:View.GONE);
	}

}
