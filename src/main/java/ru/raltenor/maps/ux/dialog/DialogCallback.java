/*
 * Receives the value of a pressed dialog button together with the open dialog, which the receiver
 * must dismiss itself.
 */
package ru.raltenor.maps.ux.dialog;

import android.app.Dialog;

public interface DialogCallback {
	void onButtonClick(Object value, Dialog dialog);
}
