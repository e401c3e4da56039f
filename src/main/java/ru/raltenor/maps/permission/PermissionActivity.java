/*
 * Activity that requests runtime permissions with a queue of callbacks per permission, and
 * forwards its lifecycle events and back presses to a dispatcher. A result from the system is
 * stored and delivered only in the next onResume, to every callback queued for that permission.
 * While a request for a permission is pending, new requests for it join the queue instead of
 * asking again.
 */
package ru.raltenor.maps.permission;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.raltenor.maps.MapResources;

public class PermissionActivity extends AppCompatActivity {

	/**
	 * Holds only the latest result; a second result arriving before onResume replaces the first.
	 */
	private Runnable pendingResult;

	private LifecycleDispatcher lifecycle = new LifecycleDispatcher();

	/**
	 * A key present here means a request for that permission is pending. Each list starts with the
	 * callback that made the request.
	 */
	private Map<String, ArrayList<PermissionCallback>> pendingCallbacks = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lifecycle.create(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		lifecycle.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		lifecycle.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		lifecycle.destroy();
	}

	@Override
	public void onBackPressed() {
		if (!lifecycle.handleBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * Returns true when the permission is already granted, without calling the callback. Otherwise
	 * it queues the callback, returns false, and reports later through onGranted or onDenied. The
	 * request code comes from the first callback.
	 */
	public boolean requestPermission(final String permission, String rationale, final PermissionCallback callback) {
		boolean permissionGranted = true;
		if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			permissionGranted = false;
			if (pendingCallbacks.containsKey(permission)) {
				ArrayList<PermissionCallback> callbacks = pendingCallbacks.get(permission);
				callbacks.add(callback);
			} else {
				pendingCallbacks.put(permission, new ArrayList<>(Collections.singletonList(callback)));
				// When a rationale is due, a dialog asks first. Continue sends the request, while
				// negative or cancel drops the queue without calling any of its callbacks.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
					new AlertDialog.Builder(this, MapResources.style.SchoolMealsDialog)
							.setPositiveButton(MapResources.string.prodoljit,
									(dialog, which) -> ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{permission}, callback.getRequestCode())).setMessage(rationale)
							.setNegativeButton(MapResources.string.otmena, (dialog, which) -> {
						pendingCallbacks.remove(permission);
					}).setOnCancelListener(dialog -> {
						pendingCallbacks.remove(permission);
					}).create().show();
				} else {
					ActivityCompat.requestPermissions(this, new String[]{permission}, callback.getRequestCode());
				}
			}
		}
		return permissionGranted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Delivery waits for onResume.
		pendingResult = new PermissionResultRunnable(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The field is cleared before running, so each result is delivered at most once.
		Runnable runnable = null;
		if (this.pendingResult != null) {
			runnable = pendingResult;
			pendingResult = null;
		}
		if (runnable != null) {
			runnable.run();
		}
	}

	public interface PermissionCallback {

		void onGranted();

		void onDenied();

		int getRequestCode();

	}

	private class PermissionResultRunnable implements Runnable {
		int requestCode;
		String[] permissions;
		int[] grantResults;

		public PermissionResultRunnable(int requestCode, String[] permissions, int[] grantResults) {
			super();
			this.requestCode = requestCode;
			this.permissions = permissions;
			this.grantResults = grantResults;
		}

		@Override
		public void run() {
			ArrayList<PermissionCallback> callbacks;
			if (pendingCallbacks != null && pendingCallbacks.size() != 0) {
				// Only the first permission of the result is used, and callbacks are matched by
				// name rather than request code; an interrupted request comes back with empty
				// arrays, and its entry is the one sent with that request code. Removing the
				// entry lets a later request ask again.
				String permission = permissions.length > 0 ? permissions[0] : null;
				for (Map.Entry<String, ArrayList<PermissionCallback>> entry : pendingCallbacks.entrySet()) {
					// get(0) always has an element, since each list is created with one callback.
					if (permission == null && entry.getValue().get(0).getRequestCode() == requestCode) {
						permission = entry.getKey();
					}
				}
				callbacks = pendingCallbacks.remove(permission);
				if (callbacks != null) {
					// Only the first grant result counts, and it is given to every queued
					// callback. An empty result counts as denied.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						for (PermissionCallback permissionCallback : callbacks) {
							if (permissionCallback != null) {
								permissionCallback.onGranted();
							}
						}
					} else {
						for (PermissionCallback permissionCallback : callbacks) {
							if (permissionCallback != null) {
								permissionCallback.onDenied();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The loops read size() on every pass, so listeners added during dispatch are reached too. The
	 * back press stops at the first listener that returns true.
	 */
	private static class LifecycleDispatcher implements LifecycleListener {

		private List<LifecycleListener> listeners = new ArrayList<>();

		@Override
		public void create(Bundle savedInstanceState) {
			int i = 0;
			while (i < listeners.size()) {
				LifecycleListener listener = listeners.get(i);
				if (listener != null) {
					listener.create(savedInstanceState);
				}
				i++;
			}
		}

		@Override
		public void destroy() {
			int i = 0;
			while (i < listeners.size()) {
				LifecycleListener listener = listeners.get(i);
				if (listener != null) {
					listener.destroy();
				}
				i++;
			}
		}

		@Override
		public void pause() {
			int i = 0;
			while (i < listeners.size()) {
				LifecycleListener listener = listeners.get(i);
				if (listener != null) {
					listener.pause();
				}
				i++;
			}
		}

		@Override
		public void stop() {
			int i = 0;
			while (i < listeners.size()) {
				LifecycleListener listener = listeners.get(i);
				if (listener != null) {
					listener.stop();
				}
				i++;
			}
		}

		@Override
		public boolean handleBackPressed() {
			boolean intercept = false;
			int i = 0;
			while (i < listeners.size()) {
				LifecycleListener listener = listeners.get(i);
				if (listener != null && listener.handleBackPressed()) {
					intercept = true;
					break;
				}
				i++;
			}
			return intercept;
		}
	}

}
