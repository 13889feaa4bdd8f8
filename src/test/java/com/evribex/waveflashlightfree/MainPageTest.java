package com.evribex.waveflashlightfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainPageTest extends AppTestBase {

    @Test
    public void torchButtonTurnsTheTorchOnThenOff() {
        giveFlash();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView button = activity.findViewById(R.id.FlashButton);

        button.performClick();
        assertEquals(1, runStartedServices());
        assertTrue(torch());
        assertTrue(pref("FlashState"));
        assertEquals(R.drawable.btn_torch_on, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        runStartedServices();
        assertFalse(torch());
        assertFalse(pref("FlashState"));
        assertEquals(R.drawable.btn_torch_off, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
