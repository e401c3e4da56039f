/*
 * Builds DialogParams for common message and error cases and shows them through
 * AppDialogFragment.present; every dialog made here is non-cancelable. The short helpers funnel
 * into two routines: the error path, which fills in message and title fallbacks and can add a
 * default OK button, and showDialog for plain messages with the caller's buttons. Parallel int
 * arrays give each button a string resource id, a background and a text color, with 0 meaning the
 * default.
 */
package ru.raltenor.maps.ux.dialog;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import ru.raltenor.base.services.ReasonException;
import ru.raltenor.maps.MapResources;

/**
 * Набор удобных обёрток для предоставления диалогов
 */
public class MessageDialogs {

	public static void showErrorWithButtons(FragmentActivity activity, ReasonException reasonException, String message, final int[] buttons,
			final DialogCallback callback) {
		showErrorWithButtonStyles(activity, reasonException, message, buttons, null, null, callback);
	}

	public static void showErrorWithButtonStyles(FragmentActivity activity, ReasonException reasonException, String message,
			final int[] buttons, int[] backgroundRes, int[] textColor, final DialogCallback callback) {
		// btns and bkgs are set only when the caller passes no buttons, giving one OK button with
		// a red bottom background; backgroundRes is then ignored, but textColor is still read at
		// index 0.
		int[] btns = null;
		int[] bkgs = null;
		if (buttons == null) {
			btns = new int[] { MapResources.string.ok };
			bkgs = new int[] { MapResources.drawable.bg_dialog_red_bottom_button };
		}
		DialogCallback innerCallback = new DialogCallback() {
			@Override
			public void onButtonClick(Object value, Dialog dialog) {
				// The feedback value only dismisses and never reaches the caller; without a caller
				// callback, every other button also just dismisses.
				if (value.equals(MapResources.string.feedback)) {
					dialog.dismiss();
				} else if (callback != null) {
					callback.onButtonClick(value, dialog);
				} else {
					dialog.dismiss();
				}
			}
		};
		DialogParams params = new DialogParams();
		params.message = message;
		// The message falls back first to the exception's reason text, then to the
		// pri_obmene_dannyh_proizoshla_oshibka string.
		if (TextUtils.isEmpty(params.message)) {
			if (reasonException != null)
				params.message = reasonException.getReasonText(activity);
		}
		if (TextUtils.isEmpty(params.message)) {
			params.message = activity.getString(MapResources.string.pri_obmene_dannyh_proizoshla_oshibka);
		}
		params.cancelable = false;
		params.html = false;
		params.showFeedback = false;
		params.title = activity.getString(MapResources.string.error);
		// Loops over the default arrays when they are set, otherwise over the caller's buttons;
		// backgroundRes and textColor, when non-null, need at least as many entries as there are
		// buttons.
		for (int i = 0; i < (btns != null ? btns.length : buttons.length); i++) {
			params.addButton((btns != null ? btns[i] : buttons[i]), getItemOrZero(i, bkgs != null ? bkgs : backgroundRes),
					getItemOrZero(i, textColor));
		}
		AppDialogFragment.present(params, activity, innerCallback);
	}

	public static void showErrorMessage(FragmentActivity activity, ReasonException e, String message) {
		showErrorWithButtons(activity, e, message, null, null);
	}

	public static void showErrorFromException(FragmentActivity activity, ReasonException e) {
		showErrorMessage(activity, e, null);
	}

	public static void showMessage(FragmentActivity activity, String message) {
		// showMessage goes through the error path, so it gets the error title and a single OK
		// button that dismisses on click.
		showErrorMessage(activity, null, message);
	}

	public static void showMessageDismiss(FragmentActivity activity, String message) {
		showMessageWithCallback(activity, message, new DialogCallback() {
			@Override
			public void onButtonClick(Object value, Dialog dialog) {
				dialog.dismiss();
			}
		});
	}

	public static void showMessageWithCallback(FragmentActivity activity, String message, final DialogCallback callback) {
		showMessageWithButtons(activity, message, new int[] { MapResources.string.ok }, callback);
	}

	public static void showMessageWithButtons(FragmentActivity activity, String message,
			final int[] buttons, final DialogCallback callback) {
		showMessageWithButtonStyles(activity, message, buttons, null, null, callback);
	}

	public static void showMessageWithButtonStyles(FragmentActivity activity, String message,
			final int[] buttons, int[] backgroundRes, int[] textColor, final DialogCallback callback) {
		showDialog(activity, null, message, false, buttons, backgroundRes, textColor, callback);
	}

	public static void showDialog(FragmentActivity activity, String title, String message,
			boolean html, final int[] buttons,
			int[] backgroundRes, int[] textColor, final DialogCallback callback) {
		DialogParams params = new DialogParams();
		// A null title keeps the title row hidden, since feedback stays off; buttons must be
		// non-null here.
		params.title = title;
		params.message = message;
		params.html = html;
		params.cancelable = false;
		for (int i = 0; i < buttons.length; i++) {
			params.addButton(buttons[i], getItemOrZero(i, backgroundRes), getItemOrZero(i, textColor));
		}
		AppDialogFragment.present(params, activity, callback);
	}

	private static int getItemOrZero(int index, int[] values) {
		// A null array yields 0 for every index, which the fragment treats as use the default.
		return (values == null ? 0 : values[index]);
	}
}
