/*
 * Runs the app under Robolectric through its own launcher intent and prints the URL the WebView
 * first loaded. It then passes each link to the WebView's client and reports what happened. The
 * checks run in a set order: a started activity wins, then a new toast, then a link the client
 * declined, which is loaded into the WebView itself.
 */
package com.selnovo.casamar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android's launcher does and follows the links given in -Dlinks (split on
 * spaces), printing what the app did with each. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent's component names the entry activity, so the runner starts whatever
        // Activity the manifest declares without naming it here.
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        WebView webview = activity.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webview);
        System.out.println("loaded: " + page.getLastLoadedUrl());

        for (String link : System.getProperty("links", "").split(" ")) {
            if (link.isEmpty()) continue;
            // The count is taken before each link because getTextOfLatestToast would still return
            // an earlier link's toast.
            int toasts = ShadowToast.shownToastCount();
            boolean handled = page.getWebViewClient().shouldOverrideUrlLoading(webview, link);
            // getNextStartedActivity takes the intent off Robolectric's queue, so each link
            // reports only what it started itself.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println(link + " -> started " + started.getAction() + " data="
                        + started.getData() + " package=" + started.getPackage());
            } else if (ShadowToast.shownToastCount() > toasts) {
                System.out.println(link + " -> toast: " + ShadowToast.getTextOfLatestToast());
            } else if (!handled) {
                webview.loadUrl(link);
                System.out.println(link + " -> loads in the app: " + page.getLastLoadedUrl());
            } else {
                System.out.println(link + " -> handled, nothing started");
            }
        }
    }
}
