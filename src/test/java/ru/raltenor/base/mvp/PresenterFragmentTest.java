/*
 * Builds a Screen fragment whose presenter wraps an anonymous BasePresenter that creates no
 * intent. The test destroys the presenter the screen first hands out and expects getPresenter to
 * return one that is not destroyed. It then saves instance state, which must complete without
 * throwing.
 */
package ru.raltenor.base.mvp;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A screen's presenter destroyed before the screen is replaced by a new one, which alone takes the screen's state. */
@RunWith(RobolectricTestRunner.class)
public class PresenterFragmentTest {

    public static class Screen extends PresenterFragment<Presenter> implements StateSavable {
        @Override
        public Presenter createPresenter() {
            return new Presenter(new BasePresenter(this) {
                @Override
                protected Intent createIntent() {
                    return null;
                }
            }, this);
        }

        @Override
        public void saveState(Bundle bundle) {
        }

        @Override
        public void restoreState(Bundle bundle) {
        }
    }

    @Test
    public void aDestroyedPresenterLeavesTheScreen() {
        Screen screen = new Screen();
        // Destroys the presenter the screen hands out at this point; the next call must not return
        // that same destroyed instance.
        screen.getPresenter().destroy();
        assertFalse(screen.getPresenter().isDestroyed());
        // No assertion follows, so the test fails here only if saving state throws after the
        // presenter was replaced.
        screen.onSaveInstanceState(new Bundle());
    }
}
