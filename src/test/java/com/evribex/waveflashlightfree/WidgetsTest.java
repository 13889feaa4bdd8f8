/*
 * Creates each home-screen widget with Robolectric's ShadowAppWidgetManager, clicks the views it
 * renders, and checks icons, backgrounds, the NoFlashlight preference and which activity or
 * service starts. The WidgetHost shadow, registered through @Config, forwards provider-wide
 * updates to the per-id update the shadow records, so getViewFor shows a widget's latest views.
 * Pro is switched on by storing SoundMute as true before the widget is created.
 */
package com.evribex.waveflashlightfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Config(shadows = WidgetsTest.WidgetHost.class)
public class WidgetsTest extends AppTestBase {

    /** Robolectric's widget host lacks the update by provider that both widgets use. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Every id created for the provider gets the new views. If no widget of that provider
            // exists, the id array is empty and nothing changes.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private int torchIcon(int widgetId) {
        ImageView button = widgets.getViewFor(widgetId).findViewById(R.id.torch_on_off_btn);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private String nextActivity() {
        // Takes the next started activity off the queue. If none started, it is null and the call
        // fails the test.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void flashWidgetTogglesTheLightAndItsIconFollows() {
        giveFlash();
        int id = widgets.createWidget(FlashWidget.class, R.layout.flash_widget);
        // Creating the widget records whether a flash exists: false here after giveFlash, and true
        // in the test without it.
        assertFalse(pref("NoFlashlight"));
        assertEquals(R.drawable.btn_torch_off, torchIcon(id));

        widgets.getViewFor(id).findViewById(R.id.torch_on_off_btn).performClick();
        assertEquals(1, runStartedServices());
        assertTrue(torch());
        assertEquals(R.drawable.btn_torch_on, torchIcon(id));
    }

    @Test
    public void flashWidgetWithoutFlashOpensLightScreen() {
        int id = widgets.createWidget(FlashWidget.class, R.layout.flash_widget);
        assertTrue(pref("NoFlashlight"));
        widgets.getViewFor(id).findViewById(R.id.torch_on_off_btn).performClick();
        assertEquals(LightScreen.class.getName(), nextActivity());
    }

    @Test
    public void screenLightWidgetFlipsItsFrameAndOpensTheApp() {
        int id = widgets.createWidget(ScreenLightWidget.class, R.layout.light_widget);
        View widget = widgets.getViewFor(id);
        assertEquals(R.drawable.light_widget_frame, shadowOf(widget.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, widget.findViewById(R.id.DigiWidButton3).getVisibility());

        widget.findViewById(R.id.DigiWidButton2).performClick();
        // idle() lets queued work finish before the views are fetched anew, because the update may
        // rebuild them rather than change the old ones.
        idle();
        widget = widgets.getViewFor(id);
        assertEquals(R.drawable.light_widget_frame2, shadowOf(widget.getBackground()).getCreatedFromResId());

        widget.findViewById(R.id.DigiWidButton1).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity());
    }

    @Test
    public void screenLightWidgetOpensLightScreenOnlyWhilePro() {
        SharedPrefs.putBoolean2(app, "SoundMute", true);
        int id = widgets.createWidget(ScreenLightWidget.class, R.layout.light_widget);
        View button = widgets.getViewFor(id).findViewById(R.id.DigiWidButton3);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(LightScreen.class.getName(), nextActivity());
    }
}
