/*
 * An EditText that shows a clear icon at its right edge while it holds text and empties itself
 * when that area is pressed. initAttributes loads the icon from a styled attribute and installs a
 * TextWatcher that keeps hasText current. onDraw compares hasText with prevHasText and swaps the
 * compound drawable only when the value has changed. onTouchEvent tests each ACTION_DOWN against a
 * square at the right end whose side is the view height.
 */
package ru.raltenor.maps.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.raltenor.maps.MapResources;
import ru.raltenor.util.Logger;

public class ClearableEditText extends AppCompatEditText {

	protected Bitmap clearIcon;
	protected BitmapDrawable clearDrawable;
	protected boolean hasText = false;
	/**
	 * Null until the first draw, so the first onDraw always applies the drawable state whatever
	 * hasText is.
	 */
	Boolean prevHasText;
	
	protected Rect clearBounds = new Rect();
	protected Paint paint = new Paint() {{ setAntiAlias(false); }};

	public ClearableEditText(Context context) {
		super(context);
		initAttributes(null);
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs);
	}
	
	private void initAttributes(AttributeSet attrs) {
		TypedArray a = null;
		try {
			// Any failure here is logged and leaves clearIcon null, which turns the clear
			// behaviour off for the life of the view.
			a = getContext().obtainStyledAttributes(attrs, MapResources.styleable.ClearableEditText, 0, 0);
			int res = a.getResourceId(MapResources.styleable.ClearableEditText_icClearButton, 0);
			if(res != 0) {
				clearIcon = BitmapFactory.decodeResource(getContext().getResources(), res);
				clearDrawable = new BitmapDrawable(getResources(), clearIcon);
			}
		} catch(Exception ex) {
			Logger.reportException(ex);
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
		
		this.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Without an icon hasText stays false, so onDraw never reaches clearDrawable,
				// which would be null.
				if(clearIcon != null) {
					if(s.length() > 0)
						hasText = true;
					else
						hasText = false;
				}
			}
		});
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The null check must come first, because comparing the Boolean with hasText unboxes it.
		if(prevHasText == null || prevHasText != hasText){
			prevHasText = hasText;
			if(hasText) {				
				clearDrawable.setBounds(computeClearBounds(canvas));
				this.setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
			}
			else {
				this.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}
	}

	private Rect computeClearBounds(Canvas canvas) {
		if(clearBounds == null) {
			clearBounds = new Rect();
		}
		// A square as tall as the canvas, flush right: width 400 and height 48 give (352, 0, 400,
		// 48).
		clearBounds.set(canvas.getWidth() - canvas.getHeight(), 0, canvas.getWidth(), canvas.getHeight());
		return clearBounds;
	}
	
	protected Rect getClearBounds(Canvas canvas) {
		if(clearBounds == null) {
			clearBounds = new Rect();
		}
		if(canvas != null)
			clearBounds.set(canvas.getWidth() - canvas.getHeight(), 0, canvas.getWidth(), canvas.getHeight());
		else
			clearBounds.set(this.getWidth() - this.getHeight(), 0, this.getWidth(), this.getHeight());
		return clearBounds;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res;
		if(hasText && isEnabled() == true && event.getAction() == MotionEvent.ACTION_DOWN){
			// Null makes the bounds come from the view's own size, which matches the view-relative
			// touch coordinates.
			Rect clear = getClearBounds(null);
			if(clear.contains((int)event.getX(), (int)event.getY())){
				clearText();
				// The press is not consumed and super never sees it, so the view receives no
				// further events from this gesture.
				res = false;
			}
			else
				res = super.onTouchEvent(event);
		}
		else
			res =super.onTouchEvent(event);
		return res;
	} 

	private void clearText(){
		// Setting empty text runs the watcher, which clears hasText, and the next draw removes the
		// icon.
		this.setText("");
	}
}
