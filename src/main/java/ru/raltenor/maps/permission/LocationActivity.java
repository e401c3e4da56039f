/*
 * Activity that requests fine location permission, runs a LocationTracker with itself as the
 * listener, and passes each location update on to the registered listeners. requestLocation starts
 * the tracker right away when permission is already granted, and otherwise starts it from the
 * permission callback. The tracker is connected in onStart, disconnected in onStop and stopped in
 * onDestroy, where the listener list is also cleared.
 */
package ru.raltenor.maps.permission;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.common.LocationTracker;

public abstract class LocationActivity extends PermissionActivity implements com.google.android.gms.location.LocationListener {

	private LocationTracker locationHelper;

	/**
	 * addLocationListener adds a listener only if it is not already present, so each listener is
	 * notified once per update.
	 */
	private final List<com.google.android.gms.location.LocationListener> locationListeners = new ArrayList<>();

	private final PermissionCallback  permissionCallback = new PermissionCallback() {
		@Override
		public void onGranted() {
			if (!isFinishing()) {
				// Start runs in a later main-thread message instead of inside the dispatch of the
				// permission result, and is skipped once the activity is finishing.
				new Handler(Looper.getMainLooper()).post(() -> startLocation());
			}
		}

		@Override
		public void onDenied() {
			onPermissionDenied();
		}

		@Override
		public int getRequestCode() {
			// Code 0 is sent with the permission request and is used to match results that come
			// back without a permission name.
			return 0;
		}
	};

	protected void onPermissionDenied() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 9000:
				// Any other result leaves the tracker disconnected.
				if (RESULT_OK == resultCode && locationHelper != null) {
					locationHelper.connect();
					break;
				} else {
					break;
				}
			default:
				handleOtherResult(requestCode, resultCode, data);
				break;
		}
	}

	protected void handleOtherResult(int requestCode, int resultCode, Intent data) {
		// The parent handler has already run in onActivityResult.
	}

	public void requestLocation() {
		// True means permission is already granted and the callback will not fire. Otherwise the
		// start waits for onGranted.
		if (requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, getString(MapResources.string.location_permission), permissionCallback)) {
			startLocation();
		}
	}

	private void startLocation() {
		// Created once and reused; later calls only start and connect it again.
		if (locationHelper == null) {
			locationHelper = new LocationTracker();
			locationHelper.setListener(this);
		}
		locationHelper.start(this);
		locationHelper.connect();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (locationHelper != null) {
			locationHelper.connect();
		}
	}

	@Override
	protected void onStop() {
		if (locationHelper != null) {
			locationHelper.disconnect();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (locationHelper != null) {
			locationHelper.stop();
		}
		locationListeners.clear();
		super.onDestroy();
	}

	public void addLocationListener(LocationListener locationListener) {
		if (!locationListeners.contains(locationListener)) {
			locationListeners.add(locationListener);
		}
	}

	public void removeLocationListener(LocationListener locationListener) {
		locationListeners.remove(locationListener);
	}

	@Override
	public void onLocationChanged(Location location) {
		// A copy is iterated, so listeners can add or remove themselves during dispatch without a
		// ConcurrentModificationException.
		Iterator<LocationListener> iterator = new ArrayList<>(locationListeners).iterator();
		while (iterator.hasNext()) {
			LocationListener locationListener = iterator.next();
			if (locationListener != null) {
				locationListener.onLocationChanged(location);
			}
		}
	}

}
