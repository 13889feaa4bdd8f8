/*
 * Launches MainActivity through to resumed and prints its title, then the text of every visible
 * TextView under the pager, depth first.
 */
package com.evribex.waveflashlightfree;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches MainActivity in Robolectric and prints the texts its first screen
 * shows. Not a test; run it with mvn test -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getTitle());
        print(activity.findViewById(R.id.pager));
    }

    private static void print(View view) {
        // A view with no visible rectangle is skipped with all its children, so hidden views and
        // subtrees outside the visible area print nothing.
        if (!view.getGlobalVisibleRect(new Rect())) return;
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
