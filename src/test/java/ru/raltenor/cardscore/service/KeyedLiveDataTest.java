/*
 * Checks that a KeyedLiveData observer added under a key stops receiving values once it is removed
 * by its own reference. The test class is its own LifecycleOwner, and the registry is marked
 * RESUMED before observing so the observer is active. Each dispatch is followed by idling the main
 * looper, so any delivery has happened before the list is read.
 */
package ru.raltenor.cardscore.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.Observer;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.functions.Function1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keyed observers as a screen adds and removes them. */
@RunWith(RobolectricTestRunner.class)
public class KeyedLiveDataTest implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /** An observer removed by passing itself, not the wrapper it was added in, gets no later value. */
    @Test
    public void anObserverRemovedByItselfGetsNoMoreValues() {
        KeyedLiveData<String, String> data = new KeyedLiveData<String, String>() {
            @Override
            public Function1<String, String> keySelector() {
                // Each value is its own key, so dispatching "a" targets observers added under key
                // "a".
                return value -> value;
            }
        };
        List<String> received = new ArrayList<>();
        Observer<String> observer = received::add;
        lifecycle.markState(Lifecycle.State.RESUMED);
        data.observe(this, observer, "a");
        data.dispatch("a");
        // Delivers the first value before the observer is removed.
        shadowOf(Looper.getMainLooper()).idle();

        data.removeObserver(observer);
        data.dispatch("a");
        shadowOf(Looper.getMainLooper()).idle();
        // Only the value dispatched before the removal arrived.
        assertEquals(Collections.singletonList("a"), received);
    }
}
