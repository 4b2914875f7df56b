package com.fensaria.sosfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): Robolectric, as the app's host, launches the manifest's launcher
 * activity, with SOSService answering its bind as Android would, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The host's part of binding: SOSService answers bindService with its own binder, as Android
     * does on a phone. Returns the running service.
     */
    public static SOSService servicio() {
        Application app = RuntimeEnvironment.getApplication();
        SOSService service = Robolectric.buildService(SOSService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SOSService.class), service.onBind(null));
        return service;
    }

    /**
     * The intent that the launcher sends, found through the manifest.
     */
    public static Intent lanzador() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void start() {
        servicio();
        Activity activity = Robolectric.buildActivity(MainActivity.class, lanzador()).setup().get();
        System.out.println("=== " + activity.getComponentName().getShortClassName() + ": " + activity.getTitle());
        mostrar(activity.getWindow().getDecorView());
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("=== dialog");
            mostrar(dialogo.getWindow().getDecorView());
        }
    }

    private static void mostrar(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        else if (!(view instanceof ViewGroup) && view.getContentDescription() != null)
            System.out.println("[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                mostrar(((ViewGroup) view).getChildAt(i));
    }
}
