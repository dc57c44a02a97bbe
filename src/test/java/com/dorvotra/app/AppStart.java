/*
 * Runs the app once so its screen can be read rather than asserted. After setup, print walks the
 * view tree under the content frame depth-first. It prints a WebView's last loaded URL and each
 * TextView's text, and it descends into any other ViewGroup.
 */
package com.dorvotra.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import backend.ApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric plays the host, launches LauncherActivity as the launcher
 * would, with the backend stand-in of stubs/ up, and prints what the screen shows. Not part of
 * the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // try-with-resources closes the ApiStandIn even when building the activity throws.
        try (ApiStandIn api = ApiStandIn.start()) {
            LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            print(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        }
    }

    private static void print(View view) {
        // WebView is tested before ViewGroup because a WebView is itself a ViewGroup; its internal
        // children are therefore never walked. A Button, being a TextView, prints its label.
        if (view instanceof WebView) {
            System.out.println("WebView loaded: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
