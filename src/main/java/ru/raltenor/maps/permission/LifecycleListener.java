/*
 * Lifecycle hooks forwarded by an activity; handleBackPressed returns true when the back press is
 * used.
 */
package ru.raltenor.maps.permission;

import android.os.Bundle;

public interface LifecycleListener {

	void create(Bundle savedInstanceState);

	void pause();

	void stop();

	void destroy();

	boolean handleBackPressed();

}
