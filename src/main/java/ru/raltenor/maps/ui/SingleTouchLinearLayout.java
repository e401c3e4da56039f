/*
 * A LinearLayout that keeps extra fingers away from its children. ACTION_POINTER_DOWN is never
 * dispatched, and the result recorded for the gesture's ACTION_DOWN is returned in its place.
 * Every other event passes through normally.
 */
package ru.raltenor.maps.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SingleTouchLinearLayout extends LinearLayout {

	private boolean touchHandled = false;
	
	public SingleTouchLinearLayout(Context context) {
		super(context);
	}
	
	public SingleTouchLinearLayout(Context context, AttributeSet attr){
		super(context, attr);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SingleTouchLinearLayout(Context context, AttributeSet attr, int defStyle){
		super(context, attr, defStyle);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean res;
		if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			// The second finger's down is dropped, and the first down's result is reported for it.
			res = touchHandled;
		}
		else if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchHandled = super.dispatchTouchEvent(event);
			res = touchHandled;
		}
		else
			res = super.dispatchTouchEvent(event);
		return res;
	}
}
