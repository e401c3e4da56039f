/*
 * Carries everything AppDialogFragment needs to build a dialog and is stored in the fragment
 * arguments through BundleModel. The add-button methods chain: addButton fixes centered gravity,
 * addButtonWithGravity fixes the enabled state, and addButtonWithOptions builds the DialogButton
 * and appends it, so list order is on-screen order. A zero backgroundRes or textColor makes the
 * fragment pick its default styling.
 */
package ru.raltenor.maps.ux.dialog;

import android.view.Gravity;

import ru.raltenor.base.fragment.BundleModel;

import java.util.ArrayList;
import java.util.List;

public class DialogParams extends BundleModel {

	public String title;
	public String message;
	public boolean showFeedback = false;
	public boolean html = false;
	/**
	 * For contentLayoutRes and textSizeRes, zero means unused; only positive ids are applied.
	 */
	public int contentLayoutRes = 0;
	public int textSizeRes = 0;
	public boolean cancelable = true;

	public List<DialogButton> buttons = new ArrayList<>();

	public boolean isLastButton(DialogButton button) {
		// List.indexOf matches by equals, and DialogButton has no equals override, so this
		// compares identity.
		return buttons.indexOf(button) == (buttons.size() - 1);
	}

	public boolean hasSingleButton() {
		return buttons.size() == 1;
	}

	public DialogParams addButton(Object value, int backgroundRes, int textColor) {
		return addButtonWithGravity(value, backgroundRes, textColor, Gravity.CENTER);
	}

	public DialogParams addButtonWithGravity(Object value, int backgroundRes, int textColor, int gravity) {
		return addButtonWithOptions(value, backgroundRes, textColor, gravity, false);
	}

	public DialogParams addButtonWithOptions(Object value, int backgroundRes, int textColor, int gravity,
			boolean disabled) {
		DialogButton dialogButton = new DialogButton();
		dialogButton.setValue(value);
		dialogButton.backgroundRes = backgroundRes;
		dialogButton.textColor = textColor;
		dialogButton.gravity = gravity;
		dialogButton.disabled = disabled;
		buttons.add(dialogButton);
		return this;
	}
}
