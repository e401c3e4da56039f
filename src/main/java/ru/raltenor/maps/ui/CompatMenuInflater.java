/*
 * Adds nothing to PopupMenuInflater; it only narrows the constructor to an Activity, passed on as
 * the context.
 */
package ru.raltenor.maps.ui;

import android.app.Activity;

/**
 * Inflates the activity's options menu where the platform inflater predates action items
 * (API < 11).
 */
public class CompatMenuInflater extends PopupMenuInflater {

    public CompatMenuInflater(Activity activity) {
        super(activity);
    }
}
