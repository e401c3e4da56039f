/*
 * Subclass of appcompat's SupportMenuInflater that only forwards the context, so all inflating
 * behaviour is inherited unchanged.
 */
package ru.raltenor.maps.ui;

import android.content.Context;
import android.support.v7.view.SupportMenuInflater;

/**
 * Inflates menu resources into the popup's MenuBuilder with appcompat's inflater, so each item
 * keeps its showAsAction flags.
 */
public class PopupMenuInflater extends SupportMenuInflater {

    public PopupMenuInflater(Context context) {
        super(context);
    }
}
