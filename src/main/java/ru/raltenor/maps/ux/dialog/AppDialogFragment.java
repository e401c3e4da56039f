/*
 * Shows a styled dialog with no system title, built from a DialogParams bundle: a message, an
 * optional title row and feedback icon, an optional extra content layout, and one Button per
 * DialogButton. present() packs the params into the fragment arguments, attaches the callback and
 * adds the fragment without a tag. onCreate restores the params, onCreateDialog applies
 * cancelability, and onCreateView builds the views. Every click goes to the callback field, which
 * is either set directly or found later from the parent fragment by a stored class name. The
 * instance is retained, so params and callback survive the activity being recreated.
 */
package ru.raltenor.maps.ux.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.raltenor.base.fragment.BundleModel;
import ru.raltenor.maps.MapResources;
import ru.raltenor.util.Logger;

public class AppDialogFragment extends DialogFragment {

	private static final String EXTRA_PARAMS = "extra_params";
	private static final String EXTRA_CALLBACK_CLASS_NAME = "extra_callback_class_name";
	/**
	 * Restored in onCreate and read by onCreateDialog and onCreateView without a null check, so
	 * the arguments must contain EXTRA_PARAMS.
	 */
	private DialogParams params;
	/**
	 * Receives every button and feedback click; clicks are ignored while it is null.
	 */
	private DialogCallback callback;

	/**
	 * Диалог добавляется в дочерний менеджер фрагментов корневого родителя первого видимого фрагмента,
	 * а если такого нет — в менеджер фрагментов активности.
	 */
	public static void present(DialogParams params, FragmentActivity activity, DialogCallback callback) {
		AppDialogFragment d = new AppDialogFragment();
		// No callback class name is stored here, so the callback passed in stays in the field and
		// onCreate does not replace it.
		d.setArguments(createArguments(params, null));
		FragmentManager fm = activity.getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		// The labeled block lets the break leave both the loop and the search at the first visible
		// fragment; if there is none, fm stays the activity's manager.
		if (fragments != null)
			out: {
				for (Fragment fragment : fragments) {
					if (fragment != null && fragment.isAdded() && fragment.isVisible()) {
						// The empty-bodied loop climbs to the topmost parent, so dialogs from
						// nested fragments all go into the root's child manager.
						for (; fragment.getParentFragment() != null; fragment = fragment.getParentFragment()) ;
						fm = fragment.getChildFragmentManager();
						break out;
					}
				}
			}
		d.setCallback(callback);
		d.setStyle(DialogFragment.STYLE_NO_TITLE, MapResources.style.dialog_fragment);
		try {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(d, null);
			// Allowing state loss lets the dialog be added even after the activity saved its
			// state; any failure is only reported, so the dialog just does not appear.
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			Logger.reportException(e);
		}
	}

	/**
	 * Only a non-null object records its canonical class name, which onCreate later turns into a
	 * ParentCallback.
	 */
	protected static Bundle createArguments(DialogParams params, Object object) {
		Bundle args = new Bundle();
		args.putBundle(EXTRA_PARAMS, params.toBundle());
		if (object != null)
			args.putString(EXTRA_CALLBACK_CLASS_NAME, object.getClass().getCanonicalName());

		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Чтобы выживал при повороте
		setRetainInstance(true);
		if (getArguments() != null) {
			if (getArguments().containsKey(EXTRA_PARAMS)) {
				params = BundleModel.create(getArguments().getBundle(EXTRA_PARAMS),
						DialogParams.class);
			}
			// This replaces any callback set through setCallback, since onCreate runs after the
			// fragment has been added.
			if (getArguments().containsKey(EXTRA_CALLBACK_CLASS_NAME)) {
				String callbackClassName = getArguments().getString(EXTRA_CALLBACK_CLASS_NAME);
				callback = new ParentCallback(callbackClassName);
			}
		}
	}

	public void setCallback(DialogCallback callback) {
		this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), MapResources.style.dialog_fragment);
		// A non-cancelable dialog also ignores outside touches, and the key listener below
		// swallows Back for it.
		dialog.setCancelable(params.cancelable);
		dialog.setCanceledOnTouchOutside(params.cancelable);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				// Returning true consumes Back; returning false leaves normal handling, so a
				// cancelable dialog still closes on Back.
				if (!params.cancelable && keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				return false;
			}
		});
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout depends on the button count; a null root with attachToRoot false leaves
		// placement to the fragment framework.
		View view = inflater.inflate(getLayoutRes(), null, false);

		LinearLayout rootLayout = (LinearLayout) view.findViewById(MapResources.id.ll_rootLayout);

		// The title row shows when there is a title or a feedback icon; with only the icon, the
		// title text stays as inflated.
		if (params.showFeedback || hasTitle()) {
			view.findViewById(MapResources.id.ll_title).setVisibility(View.VISIBLE);
			if (hasTitle()) {
				TextView title = (TextView) view.findViewById(MapResources.id.tv_title);
				title.setText(params.title);
			}

			if (params.showFeedback) {
				View feedback = view.findViewById(MapResources.id.iv_feedback);
				feedback.setVisibility(View.VISIBLE);
				feedback.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The feedback icon reports the feedback string resource id as its value,
						// which MessageDialogs checks for.
						if (callback != null)
							callback.onButtonClick(MapResources.string.feedback, getDialog());
					}
				});
			}
		}

		TextView message = (TextView) view.findViewById(MapResources.id.tv_message);
		if (TextUtils.isEmpty(params.message)) {
			message.setVisibility(View.GONE);
		} else if (params.html) {
			message.setText(Html.fromHtml(params.message));
		} else {
			message.setText(params.message);
		}

		// A positive textSizeRes is a dimension resource; its pixel size is applied in raw pixels
		// so it is not scaled a second time.
		if (params.textSizeRes > 0) {
			message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(params.textSizeRes));
		}

		// The content layout is inflated into the root before the buttons, so it sits above them.
		if (params.contentLayoutRes > 0) {
			addContentLayout(rootLayout);
		}

		// Buttons are appended in list order below the message.
		for (DialogButton button : params.buttons) {
			addButtonView(button, rootLayout);
		}
		return view;
	}

	private void addContentLayout(LinearLayout rootLayout) {
		if (params.contentLayoutRes > 0) {
			View.inflate(getActivity(), params.contentLayoutRes, rootLayout);
		}
	}

	private int getLayoutRes() {
		// Four or more buttons use the scroll-view layout; for example, 3 buttons give the plain
		// layout and 4 give the scrolling one.
		return (getButtonCount() >= 4 ? MapResources.layout.raltenor_maps_fragment_simpledialogwithsrollview
				: MapResources.layout.raltenor_maps_fragment_simpledialog);
	}

	private int getButtonCount() {
		// Null-safe, so getLayoutRes works even when params were not restored.
		return (params != null && params.buttons != null ? params.buttons.size() : 0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		getDialog().setOnDismissListener(null);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroyView() {
		// The retained fragment outlives a turn; its dialog's dismissal then must not remove it.
		if (getDialog() != null)
			getDialog().setOnDismissListener(null);
		super.onDestroyView();
	}

	private void addButtonView(final DialogButton dialogButton, LinearLayout rootLayout) {
		Button btn = new Button(getActivity());
		// This local params holds the button's layout params and hides the params field inside
		// this method; the field is reached only through the helper methods.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		btn.setLayoutParams(params);
		// Иначе, в некоторых случаях, текст кнопки становится верхним регистром
		btn.setTransformationMethod(null);
		// Minimum height of 48dp, converted with the screen density.
		btn.setMinHeight(dpToPx(48));
		btn.setBackgroundResource(getButtonBackground(dialogButton));
		btn.setTextColor(getButtonTextColor(dialogButton));
		btn.setText(dialogButton.getText(getActivity()));
		// A disabled button gets no listener and grey text, so it never reports a value.
		if (dialogButton.disabled) {
			btn.setEnabled(false);
		} else {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						// The reported value comes from DialogButton.getValue; a button created
						// from an Integer reports that string resource id.
						callback.onButtonClick(dialogButton.getValue(), getDialog());
					}
				}

			});
		}
		rootLayout.addView(btn, params);

		int padding = dpToPx(8);
		// Gravity and 8dp padding are set after the button is added; the padding replaces whatever
		// the background drawable supplied.
		btn.setGravity(dialogButton.gravity);
		btn.setPadding(padding, padding, padding, padding);
	}

	private int dpToPx(int size) {
		// Converts dp to pixels with the display density and truncates; for example, 48dp at
		// density 1.5 gives 72px.
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				size,
				getResources().getDisplayMetrics());
	}

	private int getButtonTextColor(DialogButton dialogButton) {
		// Precedence: disabled gives grey, then an explicit color resource, then white for a sole
		// button, otherwise orange.
		if (dialogButton.disabled) {
			return getResources().getColor(MapResources.color.grey);
		} else if (dialogButton.textColor != 0) {
			return getResources().getColor(dialogButton.textColor);
		} else if (params.isLastButton(dialogButton) && params.hasSingleButton()) {
			return getResources().getColor(MapResources.color.white);
		} else {
			return getResources().getColor(MapResources.color.orange);
		}
	}

	private int getButtonBackground(DialogButton dialogButton) {
		// An explicit background wins; otherwise a sole button gets the green bottom shape, the
		// last of several gets the white bottom shape, and the rest get the plain white shape.
		if (dialogButton.backgroundRes != 0) {
			return dialogButton.backgroundRes;
		} else if (params.isLastButton(dialogButton)) {
			if (params.hasSingleButton()) {
				return MapResources.drawable.bg_dialog_green_bottom_button;
			} else {
				return MapResources.drawable.bg_dialog_white_bottom_button;
			}
		} else {
			return MapResources.drawable.bg_dialog_white_button;
		}
	}

	protected boolean hasTitle() {
		return params != null && !TextUtils.isEmpty(params.title);
	}

	/**
	 * Колбэк, который ищется среди родительского фрагмента по имени класса, сохранённому в аргументах.
	 */
	private class ParentCallback implements DialogCallback {
		private DialogCallback target;
		private String targetClassName;

		ParentCallback(String targetClassName) {
			this.targetClassName = targetClassName;
		}

		@Override
		public void onButtonClick(Object value, Dialog dialog) {
			getTarget().onButtonClick(value, dialog);
		}

		public DialogCallback getTarget() {
			if (target == null)
				target = findParentCallback();
			return target;
		}

		public DialogCallback findParentCallback() {
			Fragment parent = getParentFragment();
			if (parent == null) {
				return null;
			}
			String callbackClassName = parent.getClass().getCanonicalName();
			// Only the direct parent fragment is checked, and only an exact canonical class name
			// match is returned; anything else yields null.
			if (targetClassName.equals(callbackClassName)) {
				return (DialogCallback) parent;
			}
			return null;
		}
	}

}
