package com.ralnotra.ws;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: not one of the tests. Robolectric creates
 * PipexApplication from the manifest and launches MainActivity as Android would; this prints what
 * the first screen shows. The stand-in for the portal and update server runs in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        Ui.portal();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getApplication().getClass().getSimpleName() + " started " + activity.getClass().getSimpleName() + ", which shows:");
        for (String text : Ui.texts(activity)) System.out.println("  " + text);
    }
}
