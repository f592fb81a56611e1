/*
 * Tests the WebView side of MainActivity: which URL opens at start and on a new intent, and where
 * links go. It also covers how load errors, SSL errors, progress and page finish change the
 * screen, plus pop-up windows and the file chooser. Most tests reach the WebViewClient and
 * WebChromeClient the activity installed through the WebView's shadow. They then call those
 * callbacks by hand, as the WebView would.
 */
package com.evvimex.hispalotoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.SystemWebView;

public class WebviewTest extends AppTestBase {
    private static final String SHOP_PAGE = "https://www.lotteryshop.example/results/";

    private int splash() {
        return activity.findViewById(R.id.splashDiv).getVisibility();
    }

    @Test
    public void linksPushedInOpenAtStartAndOnNewIntent() {
        // Only create() runs, to show that the redirect extra is already loaded during onCreate.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("redirect", SHOP_PAGE)).create();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        assertEquals(SHOP_PAGE, lastUrl());
        // Clearing the shadow's last URL lets the next assert catch a second load from onStart or
        // onResume.
        ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null);
        controller.start().resume();
        assertNull("loaded twice", lastUrl());

        controller.pause();
        // A link pushed while the app runs arrives through onNewIntent and opens when the activity
        // resumes.
        controller.newIntent(new Intent().putExtra("redirect", "https://www.lotteryshop.example/cart/"));
        controller.resume();
        assertEquals("https://www.lotteryshop.example/cart/", lastUrl());

        // From the offline page, a new intent without a redirect goes back to the main page.
        webView.loadUrl("file:///android_asset/no_internet.html");
        controller.pause();
        controller.newIntent(new Intent());
        controller.resume();
        assertEquals(Config.mainUrl, lastUrl());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(SHOP_PAGE)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route browsable shop links to MainActivity; when opened from a
        // browser, the link's own URL is loaded.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        start(link.putExtra("com.android.browser.application_id", "browser"));
        assertEquals(SHOP_PAGE, lastUrl());
    }

    @Test
    public void shopLinksStayInsideOthersGoOutside() throws Exception {
        start(new Intent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        // Hidden first, so the assert below shows that the shop link brings the splash back.
        activity.findViewById(R.id.splashDiv).setVisibility(View.GONE);
        // Shop links load inside the WebView with the APP header, and returning true stops the
        // WebView's own load.
        assertTrue(client.shouldOverrideUrlLoading(webView, SHOP_PAGE));
        assertEquals(SHOP_PAGE, lastUrl());
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().containsKey("APP"));
        assertEquals(View.VISIBLE, splash());

        // Other hosts go to an ACTION_VIEW intent for the system to open.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/page", outside.getDataString());

        // With checkActivities on, starting an intent that nothing handles throws, yet the call
        // must still return true.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "nohandler:page"));

        // An APK link returns false, leaving the load to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.lotteryshop.example/app.apk"));

        final int[] cancelled = {0};
        // The handler only counts cancel calls, and the SSL error itself is passed as null.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0]++;
            }
        }, null);
        assertTrue(cancelled[0] > 0);

        // A failed resource from another host leaves the page alone. A failed shop main frame
        // swaps in the offline page, whose asset must exist.
        client.onReceivedError(webView, request("https://elsewhere.example/ad.js"), null);
        assertEquals(SHOP_PAGE, lastUrl());
        client.onReceivedError(webView, request(SHOP_PAGE), null);
        assertEquals("file:///android_asset/no_internet.html", lastUrl());
        activity.getAssets().open("no_internet.html").close();

        // The splash stays up at 40 percent progress and goes away at 100.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, splash());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, splash());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        swipe.setRefreshing(true);
        // A finished page ends the pull-to-refresh spinner.
        client.onPageFinished(webView, SHOP_PAGE);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void popUpWindowShownThenClosedByShopPage() {
        start(new Intent());
        // The transport receives the pop-up WebView that onCreateWindow builds.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView popUp = transport.getWebView();
        assertNotNull(popUp);
        // The pop-up is added to the view holding the WebView's parent and gets the same "Android"
        // bridge.
        assertSame(webView.getParent().getParent(), popUp.getParent());
        assertNotNull(shadowOf(popUp).getJavascriptInterface("Android"));

        // Loading a shop page in the main WebView detaches the pop-up.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SHOP_PAGE);
        assertNull(popUp.getParent());
    }

    @Test
    public void chosenFileReachesPage() {
        SystemWebView.install();
        start(new Intent());
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();

        assertTrue(chrome.onShowFileChooser(webView, first::add, chooser()));
        // A second chooser while one is pending answers the first callback with null before taking
        // its place.
        assertTrue(chrome.onShowFileChooser(webView, second::add, chooser()));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The picker goes out with request code 100, and its result data reaches the newest
        // callback as a one-item array.
        assertEquals(100, request.requestCode);
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, second.get(second.size() - 1));
    }

    /**
     * Parameters for a single-file pick of any type.
     */
    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }

            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"*/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }
        };
    }

    /**
     * A main-frame GET request for url with no headers.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }
}
