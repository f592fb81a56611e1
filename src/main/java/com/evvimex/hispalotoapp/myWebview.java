/*
 * Wraps a WebView supplied by the caller, configures it (JavaScript, cookies, storage, and a user
 * agent carrying the app version and device model) and loads a start URL with an "APP" header. The
 * WebViewClient keeps hosts listed in Config.domains inside the WebView, hands other URLs to
 * external apps and shows MainActivity.splashScreen during loads. The WebChromeClient backs
 * window.open with one popup WebView, hides the splash when a tracked load reaches 100 percent and
 * routes file chooser requests through MainActivity.uploadMessage. A bridge named "Android" lets
 * page scripts push menu, cart, login and biometric data into MainActivity's static fields and
 * Config and notify registered IListenerJavascriptInterface listeners. MainActivity's static views
 * and preferences must already exist when these callbacks fire.
 */
package com.evvimex.hispalotoapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class myWebview extends AppCompatActivity {
    /**
     * Armed by onPageStarted for listed hosts and cleared at 100 percent progress, so
     * onProgressChanged only drives the splash during such a load; it starts true to cover the
     * first load.
     */
    private Boolean boolLoadSplash = true;
    /**
     * The single popup created by onCreateWindow and added to mContainer; null while no popup
     * exists, and reset to null when navigation reaches a listed domain.
     */
    private WebView wv, mWebviewPop;
    private Context mContext;
    private String mainUrl;
    private ConstraintLayout mContainer;
    /**
     * Static copy of the constructor context; each new instance overwrites it.
     */
    public static Context myContext;
    /**
     * Sent with every loadUrl issued by this class, not with loads the WebView starts itself.
     */
    private Map<String, String> extraHeaders;


    public myWebview(Context context, WebView webView, String urlToLoad){
        wv = webView;
        mContext = context;
        myContext = context;
        mainUrl = urlToLoad;
        // Requires the WebView's grandparent to be a ConstraintLayout (otherwise
        // ClassCastException); popups are added to it.
        mContainer = (ConstraintLayout) webView.getParent().getParent();
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies can only be enabled per WebView from API 21; older releases get the
        // global cookie switch instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(wv, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        WebView.setWebContentsDebuggingEnabled(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        // Appends " - ExampleAPP/<versionName>/Android/<versionCode>/<model>/live" to the default
        // agent.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " - ExampleAPP/"+ Config.versionName +"/Android/"+ Config.versionCode +"/" + Build.MODEL + "/live");
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webSettings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }

        // Registered before the first loadUrl so the initial page already sees window.Android.
        wv.addJavascriptInterface(new JavaScriptInterface(this), "Android");

        extraHeaders = new HashMap<String, String>();
        // The header value is the full user agent, including the suffix appended above.
        extraHeaders.put("APP",webSettings.getUserAgentString());

        wv.setWebViewClient(new myCustomWebViewClient());
        wv.setWebChromeClient(new myCustomChromeClient());
        wv.loadUrl(urlToLoad,extraHeaders);
    }

    /**
     * The splash shown here is hidden by onProgressChanged only if onPageStarted sees a listed
     * host.
     */
    public void goToMain(){
        MainActivity.splashScreen.setVisibility(View.VISIBLE);
        wv.loadUrl(Config.mainUrl, extraHeaders);
    }

    public void goTo(String url){
        MainActivity.splashScreen.setVisibility(View.VISIBLE);
        wv.loadUrl(url, extraHeaders);
    }

    /**
     * Hides the splash directly instead of waiting for onProgressChanged.
     */
    public void stopLoading(){
        MainActivity.splashScreen.setVisibility(View.GONE);
        wv.stopLoading();
    }

    private class myCustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String domain =  Uri.parse(url).getHost();
            String protocolo =  Uri.parse(url).getScheme();

            // Checked first, so an .apk on a listed host is not reloaded with headers.
            if (url.endsWith(".apk")) {
                // APK links: stop the current load and let the WebView handle the URL
                wv.stopLoading();
                return false;
            } else if (Arrays.asList(Config.domains).contains(domain)){
                // load web
                if (mWebviewPop != null) {
                    mWebviewPop.setVisibility(View.GONE);
                    mContainer.removeView(mWebviewPop);
                    mWebviewPop=null;
                }
                // Returning true after loading manually keeps the APP header; returning false
                // would let the WebView load without it.
                view.loadUrl(url,extraHeaders);

                MainActivity.splashScreen.setVisibility(View.VISIBLE);
                return true;
            } else {
                // Open in external app or browser
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    mContext.startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", "onReceivedSslError");
            super.onReceivedSslError(view, handler, error);
            // Cancelling the handler aborts the load on any SSL error.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            String domain =  Uri.parse(url).getHost();

            // Only listed hosts re-arm the splash; external pages leave it untouched.
            if (domain!=null && Arrays.asList(Config.domains).contains(domain)){
                boolLoadSplash = true;
                MainActivity.splashScreen.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Once the page has loaded, stop the pull-to-refresh indicator.
            MainActivity.mySwipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String domain =  request.getUrl().getHost();
            // Only main-frame failures on listed hosts swap in the bundled no_internet.html,
            // always into wv whichever view reported the error; subresource failures are ignored.
            if (request.isForMainFrame() && Arrays.asList(Config.domains).contains(domain)){
                wv.loadUrl("file:///android_asset/no_internet.html");
            }
        }
    }

    private class myCustomChromeClient extends WebChromeClient{
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Reuses an existing popup, so there is at most one; each window request is attached
            // to it.
            if (mWebviewPop==null){
                mWebviewPop = new WebView(mContext);
                mWebviewPop.setVerticalScrollBarEnabled(false);
                mWebviewPop.setHorizontalScrollBarEnabled(false);
                mWebviewPop.setWebViewClient(new myCustomWebViewClient());
                mWebviewPop.getSettings().setJavaScriptEnabled(true);
                // The popup's bridge gets mContext rather than this, and no WebChromeClient is set
                // on the popup.
                mWebviewPop.addJavascriptInterface(new JavaScriptInterface(mContext), "Android");
                mWebviewPop.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mContainer.addView(mWebviewPop);
            }

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mWebviewPop);
            // The WebView only attaches the new window once the message is sent back with the
            // transport filled in.
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Only logs; the popup remains until a listed-domain navigation removes it.
            Log.d("onCloseWindow", "called");
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // Example: progress 40 with the flag set keeps the splash visible; 100 hides it and
            // clears the flag, so later progress events leave it alone until onPageStarted re-arms
            // it.
            if (newProgress == 100 && boolLoadSplash) {
                boolLoadSplash = false;
                MainActivity.splashScreen.setVisibility(View.GONE);
            } else if (boolLoadSplash){
                MainActivity.splashScreen.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams){
            // The previous callback is answered with null first, so a pending request is never
            // left unanswered.
            if(MainActivity.uploadMessage != null) {
                MainActivity.uploadMessage.onReceiveValue(null);
                MainActivity.uploadMessage = null;
            }

            MainActivity.uploadMessage = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try{
                ((Activity)mContext).startActivityForResult(intent, MainActivity.REQUEST_SELECT_FILE);
            }catch(ActivityNotFoundException e){
                MainActivity.uploadMessage = null;
                Toast.makeText(mContext, "Cannot open file chooser", Toast.LENGTH_LONG).show();
                // The callback is cleared before returning false, so it is not answered later.
                return false;
            }
            return true;
        }
    }

    public static class JavaScriptInterface {
        Context mContext;

        /**
         * Static, so every bridge instance notifies the same listeners.
         */
        public static List<IListenerJavascriptInterface> listeners = new ArrayList<IListenerJavascriptInterface>();

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public static void setMenuContent(String headerMenu, String user_data, String avatar) {
            // A null avatar throws here, outside the try block.
            if (avatar.isEmpty()) {
                MainActivity.user_logged = 0;
            } else {
                MainActivity.user_logged = 1;
            }
            // Any failure below is only logged; prefs, userData and Config changes made before it
            // stay.
            try {
                // Parse headerMenu JSONArray
                JSONArray objMenu = new JSONArray(headerMenu);
                JSONObject objUser = new JSONObject(user_data);
                SharedPreferences.Editor editor = MainActivity.pref.edit();
                editor.putString("menu", headerMenu);
                editor.apply();

                // Example: '[{"text":"Hi","submenus":[a,b]},c,d]' gives welcomeText "Hi", header
                // entries a and b, and after the removal below a main menu of c and d.
                JSONArray objHeaderMenu = objMenu.getJSONObject(0).getJSONArray("submenus");
                MainActivity.userData.put("welcomeText", objMenu.getJSONObject(0).getString("text"));
                MainActivity.userData.put("avatar", avatar);

                if (objUser.has("funds")){
                    MainActivity.userData.put("funds", objUser.getString("funds"));
                }

                if (objUser.has("notificationsCount")){
                    MainActivity.userData.put("notificationsCount", objUser.getString("notificationsCount"));
                }
                if (objUser.has("cartURL")){
                    Config.urlCart = objUser.getString("cartURL");
                }
                if (objUser.has("loginURL")){
                    Config.urlLogin = objUser.getString("loginURL");
                }
                if (objUser.has("myBetsURL")){
                    Config.urlBets = objUser.getString("myBetsURL");
                }
                if (objUser.has("settingsURL")){
                    Config.urlSettings = objUser.getString("settingsURL");
                }

                // Drops the header object so only real menu items reach the main list.
                objMenu.remove(0);

                for (IListenerJavascriptInterface listener : listeners)
                    listener.inflateMenuFromJS(objHeaderMenu, MainActivity.mRecyclerViewHeadMenu, R.layout.list_item_header);

                for (IListenerJavascriptInterface listener : listeners)
                    listener.inflateMenuFromJS(objMenu, MainActivity.mRecyclerViewMenu, R.layout.list_item);
            } catch (Throwable t) {
                Log.e("HS/Err", "Error inflating menu");
            }
        }

        @JavascriptInterface
        public void setCartContent(int num, String htmlContent) throws  JSONException {
            // Only the count is stored; htmlContent is not used.
            MainActivity.userData.put("cartItems", num);
        }

        @JavascriptInterface
        public int getFingerprintStatus() throws IOException {
            return MainActivity.getBiometricStatus();
        }

        @JavascriptInterface
        public void loginWithFingerprint() throws IOException {
            // A set doNotAskBiometric suppresses one prompt and is then cleared, so the next call
            // can prompt.
            if (MainActivity.getBiometricStatus()==1 && !MainActivity.doNotAskBiometric) {
                for (IListenerJavascriptInterface listener : listeners)
                    listener.loginBiometrics();
            } else if (MainActivity.doNotAskBiometric) {
                MainActivity.doNotAskBiometric = false;
            }

        }

        @JavascriptInterface
        public void setFingerprintStatus(int fpStatus) { MainActivity.setBiometricStatus(fpStatus); }

        @JavascriptInterface
        public void justLoggedIn(String userid_token) throws IOException {
            // Send registration token to the backend server
            String regId = MainActivity.pref.getString("regId", null);
            // Expects "userId,token"; without a comma userData[1] throws
            // ArrayIndexOutOfBoundsException.
            String[] userData = userid_token.split(",");

            if (regId != null) {
                // Registration data travels in the query string of a POST with no body.
                URL url = new URL(Config.notifEndpoint+regId+"&userId="+userData[0]+"&oauth_token="+userData[1]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                // Reading the response code sends the request; the body is never read. Bridge
                // methods run off the main thread, so blocking network calls are allowed here.
                urlConnection.getResponseCode();
                urlConnection.disconnect();
            }

            // A status of 0 makes listeners offer biometric login with the same credentials.
            if (MainActivity.getBiometricStatus() == 0) {
                for (IListenerJavascriptInterface listener : listeners)
                    listener.askForBiometrics(userid_token);
            }
        }
    }
}
