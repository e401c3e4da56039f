/*
 * Describes one dialog button: its label source, the value its click reports, and its styling.
 * setValue sends a String to text, an Integer to a string resource id, and any other object to
 * value. getText and getValue read these back in that order.
 */
package ru.raltenor.maps.ux.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

public class DialogButton {
	public int backgroundRes;
	public int textColor;
	
	private int textRes = 0;
	private String text;
	private Object value;
	public int gravity = Gravity.CENTER;
	public boolean disabled;

	public String getText(Context context) {
		if (!TextUtils.isEmpty(text)) {
			return text;
		} else if (value != null) {
			return String.valueOf(value);
		} else {
			return context.getString(textRes);
		}
	}

	public Object getValue() {
		// A String or other object comes back as given; an Integer resource id comes back boxed.
		if (text != null) {
			return text;
		} else if (value != null) {
			return value;
		} else {
			return textRes;
		}
	}

	public void setValue(Object value) {
		if (value instanceof String) {
			text = (String) value;
		} else if (value instanceof Integer) {
			textRes = (Integer) value;
		} else {
			this.value = value;
		}
	}
}
