/*
 * Refreshable fragment that registers with its host LocationActivity for location updates from
 * onCreate to onDestroy, and passes each update on to onLocationChanged only while location is
 * enabled. The host must be a LocationActivity, or the casts in onCreate and onDestroy throw.
 */
package ru.raltenor.maps.fragment;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationListener;

import ru.raltenor.base.mvp.Presenter;
import ru.raltenor.maps.permission.LocationActivity;

public abstract class LocationFragment<P extends Presenter> extends RefreshFragment<P> implements com.google.android.gms.location.LocationListener {

	private boolean locationEnabled = false;

	/**
	 * This wrapper is registered with the activity instead of the fragment itself, so the flag can
	 * filter updates; the flag starts false, so updates are dropped until
	 * setLocationEnabled(true).
	 */
	private com.google.android.gms.location.LocationListener locationListener = location -> {
		if (locationEnabled) {
			onLocationChanged(location);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LocationActivity) getActivity()).addLocationListener(locationListener);
	}

	public void setLocationEnabled(boolean enabled) {
		this.locationEnabled = enabled;
	}


	@Override
	public void onLocationChanged(Location location) {

	}

	/**
	 * The same wrapper instance must be removed, because the activity's list matches listeners by
	 * identity.
	 */
	@Override
	public void onDestroy() {
		((LocationActivity) getActivity()).removeLocationListener(locationListener);
		super.onDestroy();
	}

}
