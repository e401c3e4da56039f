/*
 * Creates a SimpleTask whose background work does nothing and checks the cancelled flag before and
 * after cancel. The task is never executed, so cancel must work on a task that has not started.
 */
package ru.raltenor.base.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A task knows when it was cancelled. */
@RunWith(RobolectricTestRunner.class)
public class SimpleTaskTest {

    @Test
    public void aCancelledTaskReportsCancelled() {
        SimpleTask<Void, Void, Void> task = new SimpleTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                return null;
            }
        };
        assertFalse(task.isCancelled());
        task.cancel();
        assertTrue(task.isCancelled());
    }
}
