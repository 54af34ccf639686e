/*
 * Checks MainActivity as the launcher starts it: the WebView's start page and settings, and how
 * its client routes each link to an intent, a toast or an in-app load. It also checks that file
 * requests round-trip through a chooser result, that a finished page gets cleaned up, and how back
 * behaves. Every test gets a fresh activity from the @Before method, and the follow and
 * requestFile helpers drive the clients and consume the next started intent. The back tests swap
 * in a WebView shadow that answers history queries.
 */
package com.selnovo.casamar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Stand-in for the host's WebView engine: answers canGoBackOrForward from Robolectric's history. */
    @Implements(WebView.class)
    public static class EngineWebView extends ShadowWebView {
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            // A step of 0 is always allowed, and -1 only when Robolectric's history has an earlier
            // entry; forward moves and any other step count return false.
            return steps == 0 || (steps == -1 && canGoBack());
        }
    }

    /**
     * Reassigned before every test; client is the WebViewClient MainActivity installed, taken from
     * the shadow rather than built here.
     */
    private Application app;
    private MainActivity activity;
    private WebView webview;
    private WebViewClient client;

    @Before
    public void startAsTheLauncherDoes() {
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher entry is MainActivity, so building that class directly
        // matches what the launcher would start.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        webview = activity.findViewById(R.id.webview);
        client = shadowOf(webview).getWebViewClient();
    }

    /**
     * Asserts the client claimed the URL and the activity did not finish, then returns the next
     * started intent, or null when the link started nothing.
     */
    private Intent follow(String url) {
        assertTrue(url, client.shouldOverrideUrlLoading(webview, url));
        assertFalse(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startLoadsTheShopInAConfiguredWebView() {
        assertEquals("https://www.store.example/m/", shadowOf(webview).getLastLoadedUrl());
        WebSettings settings = webview.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.supportZoom());
        assertTrue(settings.getDomStorageEnabled());
        // With LOAD_NO_CACHE, loads skip the cache; finishedPageClearsTheCacheAndChildViews covers
        // the matching cleanup.
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.getUseWideViewPort());
    }

    @Test
    public void contactLinksOpenDialerMessagingAndMail() {
        Intent dial = follow("tel:0101234567");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0101234567"), dial.getData());

        Intent sms = follow("sms:0101234567");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("sms:0101234567"), sms.getData());

        Intent mail = follow("mailto:shop@store.example");
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:shop@store.example"), mail.getData());
        assertTrue(mail.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Unlike sms, mailto is opened as a browsable ACTION_VIEW intent tagged with this app's
        // package name.
        assertEquals(app.getPackageName(), mail.getStringExtra("com.android.browser.application_id"));
    }

    @Test
    public void storeAndIntentLinksAreViewed() {
        Intent market = follow("market://details?id=com.selnovo.casamar");
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.selnovo.casamar"), market.getData());

        for (String path : new String[] {"sendurl?url=x", "sendMessage?text=x"}) {
            Intent view = follow("intent://" + path + "#Intent;scheme=kakaolink;package=com.kakao.talk;end");
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse("kakaolink://" + path), view.getData());
            assertEquals("com.kakao.talk", view.getPackage());
        }
    }

    @Test
    public void intentLinkThatNoAppTakesLeavesTheAppOpen() {
        // Robolectric now resolves started intents against installed activities, and this link
        // names no scheme or package. The client still claims it and the activity stays open, with
        // nothing recorded as started.
        shadowOf(app).checkActivities(true);
        assertNull(follow("intent://sendurl?url=x"));
    }

    @Test
    public void kakaoLinkWithoutKakaoTalkShowsAToastAndStartsNothing() {
        // No app is installed for this scheme's target package, so the client shows exactly one
        // toast instead of starting anything.
        assertNull(follow("kakaolink://send?msg=x"));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void kakaoLinkIsSentToKakaoTalkAlone() {
        PackageInfo kakao = new PackageInfo();
        kakao.packageName = "com.kakao.talk";
        // Registering the target package with the shadow package manager turns the same link from
        // a toast into an ACTION_SEND aimed at that package.
        shadowOf(app.getPackageManager()).installPackage(kakao);

        Intent send = follow("kakaolink://send?msg=x");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("kakaolink://send?msg=x"), send.getData());
        assertEquals("com.kakao.talk", send.getPackage());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void webLinksLoadInTheApp() {
        // False means the WebView loads the URL itself, so no intent should be queued.
        assertFalse(client.shouldOverrideUrlLoading(webview, "https://www.store.example/m/item/4"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * openFileChooser is found by reflection on the concrete client class because the test holds
     * only a WebChromeClient reference. Each answer the client gives is appended to the list, and
     * the chooser the activity started for a result is returned.
     */
    private ShadowActivity.IntentForResult requestFile(List<Uri> answers) throws Exception {
        WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
        Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
        open.setAccessible(true);
        open.invoke(chrome, (ValueCallback<Uri>) answers::add, "");
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void fileRequestOpensAChooserAndAnswersThePageOnce() throws Exception {
        List<Uri> answers = new ArrayList<>();
        ShadowActivity.IntentForResult chooser = requestFile(answers);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("*/*", content.getType());
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE));

        Uri picked = Uri.parse("content://files/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A second result has no pending request and is dropped.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Exactly one entry shows the first result consumed the pending callback.
        assertEquals(List.of(picked), answers);
    }

    @Test
    public void fileRequestFromAndroid5IsAnsweredWithAnArray() {
        List<Uri[]> answers = new ArrayList<>();
        // Returning true tells the WebView the app will answer the callback; the file chooser
        // parameters are passed as null here.
        assertTrue(shadowOf(webview).getWebChromeClient().onShowFileChooser(webview, answers::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://files/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        // The array form wraps the single picked Uri in a one-element array.
        assertArrayEquals(new Uri[] {picked}, answers.get(0));
    }

    @Test
    public void cancelledChooserAnswersThePageWithNull() throws Exception {
        List<Uri> answers = new ArrayList<>();
        ShadowActivity.IntentForResult chooser = requestFile(answers);
        // A cancelled result with no data intent still answers exactly once, with null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void finishedPageClearsTheCacheAndChildViews() {
        // A fresh WebView has no children, so one is added first to show onPageFinished removes
        // them.
        webview.addView(new View(activity));
        client.onPageFinished(webview, "https://www.store.example/m/");
        assertTrue(shadowOf(webview).wasClearCacheCalled());
        assertTrue(shadowOf(webview).didClearCacheIncludeDiskFiles());
        assertEquals(0, webview.getChildCount());
    }

    /**
     * EngineWebView supplies canGoBackOrForward, which MainActivity's back handling consults here.
     */
    @Test
    @Config(shadows = EngineWebView.class)
    public void backWithHistoryGoesBackAndStays() {
        // Two entries make canGoBack true, so one back press calls goBack once instead of
        // finishing.
        shadowOf(webview).pushEntryToHistory("https://www.store.example/m/");
        shadowOf(webview).pushEntryToHistory("https://www.store.example/m/item/4");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webview).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(shadows = EngineWebView.class)
    public void backWithoutHistoryClosesTheApp() {
        // With empty history, canGoBackOrForward(-1) returns false, so back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
