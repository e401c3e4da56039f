/*
 * Robolectric test that builds ImageToggleButton in code from an attribute set made in the test,
 * not from a layout, then reads its checked state.
 */
package ru.raltenor.maps.ui;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.raltenor.maps.R;

@RunWith(RobolectricTestRunner.class)
public class ImageToggleButtonTest {

    /** Declared with a toggled alpha and no image, the button is made, unchecked. */
    @Test
    public void aButtonWithAToggledAlphaAndNoImageIsMade() {
        // The set carries toggledAlpha alone, so the constructor meets no other attribute of the
        // button; this is the no-image case the test names.
        ImageToggleButton button = new ImageToggleButton(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.toggledAlpha, "100").build());
        assertFalse(button.isChecked());
    }
}
