/*
 * Runs the app's main screen: a WebView driven through a myWebview wrapper, a navigation drawer
 * with two RecyclerView menus, and header buttons that send the page to URLs from Config. Startup
 * picks the first page from a "redirect" extra, the intent's data URI or Config.mainUrl. It then
 * rebuilds the drawer menus from JSON cached in SharedPreferences and starts a background check
 * for a newer version. The activity registers itself as a listener so page script can push menus
 * and user data, start biometric sign-in or offer biometric enrollment. Biometric state is kept in
 * Config.biometricStatus and mirrored to preferences under "biometricStatus"; the static pref and
 * mContext fields must be set by onCreate before any static helper runs.
 */
package com.evvimex.hispalotoapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IListenerJavascriptInterface so the JavaScript bridge and the submenu adapter can
 * call goTo, inflateMenuFromJS, loginBiometrics and askForBiometrics on this activity.
 */
public class MainActivity extends AppCompatActivity implements IListenerJavascriptInterface {
    private DrawerLayout dLayout;
    protected WebView mainWebView;
    myWebview wv;
    autoUpdater autoUpdater;
    private RecyclerView.Adapter mAdapter;
    /**
     * Static, and reassigned by bindUI on every onCreate, so they refer to the views of the most
     * recently created instance.
     */
    public static RecyclerView mRecyclerViewHeadMenu, mRecyclerViewMenu;
    public static RecyclerView.LayoutManager mLayoutManagerHeadMenu, mLayoutManagerMenu;
    /**
     * Pending file-chooser callback; onActivityResult answers it for REQUEST_SELECT_FILE and then
     * clears it, so each callback receives exactly one result.
     */
    public static ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Read by inflateMenuFromJS to fill the drawer header. welcomeText, funds, cartItems and
     * notificationsCount are checked with has() first; avatar is read directly, so when it is
     * absent the JSONException is caught and the avatar image stays as it was.
     */
    public static JSONObject userData = new JSONObject();
    public static SwipeRefreshLayout mySwipeRefreshLayout;
    public static ConstraintLayout splashScreen;
    /**
     * Set in onCreate; getBiometricStatus and doUpdate read it statically, so they depend on
     * onCreate having run first.
     */
    public static Context mContext;
    /**
     * Assigned in onCreate; setBiometricStatus, getBiometricStatus, askForBiometrics and
     * finishLoginFP dereference it, so none of them may run before then.
     */
    static SharedPreferences pref;
    static SharedPreferences.Editor pref_editor;
    public static Button logoutBtn, settingsBtn;
    /**
     * Becomes true when the user cancels or dismisses the biometric prompt.
     */
    static Boolean doNotAskBiometric = false;

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Compared with 1 (signed in) and 0 (signed out) to choose which menu entries inflateNavMenu
     * keeps and which header buttons inflateMenuFromJS shows; any other value hides nothing in the
     * menu and takes the signed-out branch for the buttons.
     */
    static int user_logged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forces the light theme before super.onCreate so the first inflated layout already uses
        // it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Stored before anything else so that static helpers reached during startup have a
        // context.
        mContext = this;

        // Must run before the web view wrapper is built, because mainWebView is only looked up
        // inside bindUI.
        bindUI();

        // Loaded before the cached menu is read below and before any biometric helper can
        // dereference it.
        pref = getApplicationContext().getSharedPreferences(Config.SHARED_PREF, MODE_PRIVATE);

        NavigationView navigationView = findViewById(R.id.nav_view);

        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(navigationView, navController);

        // autoUpdater compares the versionCode stored here with the server's latestVersionCode, so
        // this must run before autoUpdater is started; if the lookup fails, the Config values keep
        // their defaults.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Config.versionName = pInfo.versionName;
            Config.versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final Bundle extras = getIntent().getExtras();
        final Uri url = getIntent().getData();

        // The first URL is chosen by priority: a "redirect" extra wins; otherwise the data URI is
        // used, but only when extras are also present; otherwise Config.mainUrl. Example: a
        // notification intent carrying redirect=R and data D opens R.
        if (extras != null && extras.getString("redirect") != null) {
            wv = new myWebview(this, mainWebView, extras.getString("redirect"));
        } else if (extras != null && url != null) {
            wv = new myWebview(this, mainWebView, url.toString());
        } else {
            wv = new myWebview(this, mainWebView, Config.mainUrl);
        }

        // Stops the system from darkening web content on API 29 and later, matching the forced
        // light theme.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainWebView.setForceDarkAllowed(false);
        }

        // Adds this instance to static listener lists; each new onCreate adds another entry.
        myWebview.JavaScriptInterface.listeners.add(this);
        subMenuTableAdapter.listeners.add(this);

        // Pull-to-refresh reloads whatever page the web view currently shows.
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        mainWebView.reload();
                    }
                }
        );

        // A single receiver handles both filters registered in onResume and tells them apart by
        // the intent action.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (Objects.equals(intent.getAction(), Config.REGISTRATION_COMPLETE)) {
                    // Once token registration completes, the device subscribes to the global topic
                    // so broadcast pushes reach it.
                    FirebaseMessaging.getInstance().subscribeToTopic(Config.TOPIC_GLOBAL);
                } else if (Objects.equals(intent.getAction(), Config.PUSH_NOTIFICATION)) {
                    // new push notification is received
                    String message = intent.getStringExtra("message");

                    // A push that arrives while the activity is in the foreground is shown as a
                    // long toast with its "message" extra.
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        };

        // The cached menu's first element contributes only its "submenus" array, which fills the
        // header list; the remaining elements fill the main list. Example: [{submenus:[A,B]}, X,
        // Y] puts A and B in the header and X and Y in the main list. An empty cache leaves both
        // lists empty.
        try {
            String assetsMenu = pref.getString("menu", "");

            if (!assetsMenu.isEmpty()) {
                JSONArray submenu;
                JSONArray menu = new JSONArray(assetsMenu);

                submenu = menu.getJSONObject(0).getJSONArray("submenus");

                // Removing the first element keeps the container entry itself out of the main
                // list.
                menu.remove(0);

                inflateNavMenu(submenu, mRecyclerViewHeadMenu, R.layout.list_item_header);
                inflateNavMenu(menu, mRecyclerViewMenu, R.layout.list_item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs the version check off the UI thread; its result is handled in
        // autoUpdater.onPostExecute.
        autoUpdater = new autoUpdater();
        autoUpdater.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the web view's processing that onPause suspended.
        mainWebView.onResume();

        // register registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Config.REGISTRATION_COMPLETE));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Config.PUSH_NOTIFICATION));

        // Because onNewIntent calls setIntent, an intent delivered to the running activity is
        // handled here as well.
        final Bundle extras = getIntent().getExtras();
        final Uri url = getIntent().getData();

        // The redirect branch is skipped when the page already shows that URL, so resuming does
        // not reload it each time.
        if (extras != null && extras.getString("redirect") != null && !mainWebView.getUrl().equals(extras.getString("redirect"))){
            wv.goTo(extras.getString("redirect"));
        } else if (extras != null && url != null) {
            wv.goTo(url.toString());
        } else if (mainWebView.getUrl().equals("file:///android_asset/no_internet.html")){
            wv.goTo(Config.mainUrl);
        }
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so no broadcast is handled while the activity is
        // pausing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
        mainWebView.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that onResume reads the new extras and data rather than
        // those from the launch.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_SELECT_FILE) {
            // Without a pending callback there is nothing to answer; the null check also covers a
            // second result after the callback was already cleared.
            if (uploadMessage == null) return;
            // parseResult turns a cancel result or missing data into null, which tells the page
            // that no file was picked.
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }
    }

    /**
     * Filters the array in place by each entry's "showIfLogin" flag and then attaches a new
     * adapter to the given list. Entries without the flag are always kept. When an entry is
     * removed, i-- makes the loop check the element that slid into its place. Example: with
     * user_logged 0 and [A(showIfLogin true), B], A is removed, i returns to 0 and B is checked
     * next. The caller's array is changed.
     */
    public void inflateNavMenu(JSONArray menu, RecyclerView lst, int layout) {
        for (int i = 0; i < menu.length(); i++) {
            try {
                JSONObject object = menu.getJSONObject(i);

                if (object.has("showIfLogin")) {
                    if ((user_logged == 0 && object.getBoolean("showIfLogin")) || (user_logged == 1 && !object.getBoolean("showIfLogin"))) {
                        menu.remove(i);
                        i--;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A click prefers "url" over "landing". In both cases the splash overlay is shown before
        // navigating and the drawer is then closed. An entry with only "submenus" just shows them
        // as a toast.
        mAdapter = new myListAdapter(layout, menu, new myListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Object item, int position) {
                JSONObject object = (JSONObject) item;
                try {
                    if (object.has("url") && !object.isNull("url")) {
                        splashScreen.setVisibility(View.VISIBLE);
                        wv.goTo(object.getString("url"));
                        dLayout.closeDrawers();
                    } else if (object.has("landing") && !object.isNull("landing")) {
                        splashScreen.setVisibility(View.VISIBLE);
                        wv.goTo(object.getString("landing"));
                        dLayout.closeDrawers();
                    } else if (object.has("submenus")) {
                        Toast.makeText(MainActivity.this, object.getJSONArray("submenus").toString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException ignored) {
                }
            }
        });

        // mAdapter keeps only the adapter from the most recent call, so the header and main lists
        // share this field.
        lst.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up the views and wires the header buttons. The listeners use wv only when clicked, so
     * it is fine that wv is assigned after this runs.
     */
    private void bindUI() {
        dLayout = findViewById(R.id.drawer_layout);

        mRecyclerViewHeadMenu = findViewById(R.id.headerGamesTable);
        mRecyclerViewMenu = findViewById(R.id.lst_menu_items);

        mLayoutManagerHeadMenu = new LinearLayoutManager(this);
        mLayoutManagerMenu = new LinearLayoutManager(this);

        mRecyclerViewHeadMenu.setLayoutManager(mLayoutManagerHeadMenu);
        mRecyclerViewMenu.setLayoutManager(mLayoutManagerMenu);

        splashScreen = findViewById(R.id.splashDiv);

        mySwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mainWebView = findViewById(R.id.webview);

        Button menuBtn = findViewById(R.id.menuBt);
        menuBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dLayout.openDrawer(Gravity.START);
                    }
                }
        );

        Button goToMainBt = findViewById(R.id.goToMainBt);
        goToMainBt.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wv.goToMain();
                    }
                }
        );

        Button cartBt = findViewById(R.id.cartBt);
        cartBt.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wv.goTo(Config.urlCart);
                    }
                }
        );

        Button betsBtn = findViewById(R.id.betsBt);
        betsBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wv.goTo(Config.urlBets);
                    }
                }
        );

        Button notificationsBtn = findViewById(R.id.notificationsBt);
        notificationsBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks the page script to toggle its alerts panel; the result callback is
                        // null because nothing is returned to the app.
                        mainWebView.evaluateJavascript("IOS_toggleAlerts()", null);
                    }
                }
        );

        logoutBtn = findViewById(R.id.logoutBt);
        logoutBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wv.goTo(Config.urlLogout);
                        dLayout.closeDrawers();
                    }
                }
        );

        settingsBtn = findViewById(R.id.settingsBt);
        settingsBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wv.goTo(Config.urlSettings);
                        dLayout.closeDrawers();
                    }
                }
        );

        CardView avatarContainer = findViewById(R.id.avatarContainer);
        avatarContainer.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wv.goTo(Config.urlLogin);
                        dLayout.closeDrawers();
                    }
                }
        );

        Button loginBtn = findViewById(R.id.loginBt);
        loginBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Status 1 is written only after a successful device registration in
                        // askForBiometrics. In that case the fingerprint prompt replaces the web
                        // login form; every other status falls back to the web login page.
                        if (getBiometricStatus() == 1) {
                            getBiometricDialog();
                        } else {
                            wv.goTo(Config.urlLogin);
                        }
                    }
                }
        );
    }

    /**
     * Closes the drawer first so the new page is not hidden behind it.
     */
    @Override
    public void goTo(String url) {
        dLayout.closeDrawers();
        wv.goTo(url);
    }

    /**
     * Updates the in-memory value and the stored copy together; apply() writes to disk
     * asynchronously, so a read straight from preferences right after may still see the old value.
     */
    public static void setBiometricStatus(int value) {
        Config.biometricStatus = value;
        pref_editor = pref.edit();
        pref_editor.putInt("biometricStatus", Config.biometricStatus);
        pref_editor.apply();
    }

    /**
     * The status is consulted once per process: the stored value is loaded only while
     * Config.biometricStatus is -1, and afterwards the cached value is returned. Below API 23 it
     * is fixed at 3. A stored -1, 3 or 4 is re-checked against the device. Example: a stored 3 on
     * a phone that now has an enrolled fingerprint gets BIOMETRIC_SUCCESS and becomes 0. A
     * canAuthenticate result not listed here leaves the loaded value unchanged.
     */
    public static int getBiometricStatus() {
        if (Config.biometricStatus == -1) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                setBiometricStatus(3);
            } else {
                Config.biometricStatus = pref.getInt("biometricStatus", -1);
                if (Config.biometricStatus == -1 || Config.biometricStatus == 3 || Config.biometricStatus == 4) {
                    BiometricManager biometricManager = BiometricManager.from(mContext);
                    switch (biometricManager.canAuthenticate()) {
                        case BiometricManager.BIOMETRIC_SUCCESS:
                            setBiometricStatus(0);
                            break;
                        case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                        case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                            setBiometricStatus(3);
                            break;
                    }
                }
            }
        }

        return Config.biometricStatus;
    }

    /**
     * Shows the system fingerprint prompt, with callbacks on the main executor so they may touch
     * views. Cancel or the negative button sends the user to the web login page; other errors only
     * show their message. Success shows the splash overlay and starts finishLoginFP.
     */
    public void getBiometricDialog() {
        Executor executor = ContextCompat.getMainExecutor(this);
        final BiometricPrompt biometricPrompt = new BiometricPrompt(MainActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    doNotAskBiometric = true;
                    wv.goTo(Config.urlLogin);
                } else {
                    Toast.makeText(getApplicationContext(),
                            errString, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                splashScreen.setVisibility(View.VISIBLE);
                new finishLoginFP().execute();
            }
        });

        // A negative button text is required here, because build() throws when it is missing and
        // device-credential fallback is not enabled.
        final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(getString(R.string.biometric_desc))
                .setNegativeButtonText(getString(R.string.biometric_cancel))
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Posts the work to the UI thread because views may only be changed there and this may be
     * called from another thread. The menu is rebuilt first, then the header is set from
     * user_logged and userData.
     */
    @Override
    public void inflateMenuFromJS(final JSONArray menu, final @NonNull RecyclerView lst, final int layout) {
        runOnUiThread(new Runnable() {
            public void run() {
                inflateNavMenu(menu, lst, layout);

                if (user_logged == 1) {
                    settingsBtn.setVisibility(View.VISIBLE);
                    logoutBtn.setVisibility(View.VISIBLE);
                    MainActivity.this.findViewById(R.id.loginBt).setVisibility(View.GONE);
                    MainActivity.this.findViewById(R.id.betsBt).setVisibility(View.VISIBLE);
                    MainActivity.this.findViewById(R.id.notificationsBt).setVisibility(View.VISIBLE);
                    MainActivity.this.findViewById(R.id.notificationsBadge).setVisibility(View.VISIBLE);
                } else {
                    settingsBtn.setVisibility(View.GONE);
                    logoutBtn.setVisibility(View.GONE);
                    MainActivity.this.findViewById(R.id.loginBt).setVisibility(View.VISIBLE);
                    MainActivity.this.findViewById(R.id.betsBt).setVisibility(View.GONE);
                    MainActivity.this.findViewById(R.id.notificationsBt).setVisibility(View.GONE);
                    MainActivity.this.findViewById(R.id.notificationsBadge).setVisibility(View.GONE);
                }

                // userData is read as it stands when this runs, so it should already be updated
                // before inflateMenuFromJS is called.
                if (userData.has("welcomeText")) {
                    TextView welcomeTxt = findViewById(R.id.my_account);
                    try {
                        welcomeTxt.setText(userData.getString("welcomeText"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (userData.has("funds")) {
                    TextView fundsTxt = findViewById(R.id.virtual_cash_amount);
                    try {
                        // An empty funds string shows as "0€"; otherwise the euro sign is
                        // appended, so "12.5" becomes "12.5€".
                        if (userData.getString("funds").isEmpty()) {
                            fundsTxt.setText("0\u20ac");
                        } else {
                            fundsTxt.setText(userData.getString("funds") + "\u20ac");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (userData.has("cartItems")) {
                    TextView cartItemsTxt = findViewById(R.id.cartBadge);
                    try {
                        cartItemsTxt.setText(userData.getString("cartItems"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // This block runs after the user_logged branch, so an empty count hides the
                // notifications button and badge even for a signed-in user, and a non-empty count
                // shows them even for a signed-out user.
                if (userData.has("notificationsCount")) {
                    TextView notificationsCountTxt = findViewById(R.id.notificationsBadge);
                    Button notificationBt = findViewById(R.id.notificationsBt);
                    try {
                        if (userData.getString("notificationsCount").isEmpty()) {
                            notificationsCountTxt.setVisibility(View.GONE);
                            notificationBt.setVisibility(View.GONE);
                            notificationsCountTxt.setText("0");
                        } else {
                            notificationsCountTxt.setVisibility(View.VISIBLE);
                            notificationBt.setVisibility(View.VISIBLE);
                            notificationsCountTxt.setText(userData.getString("notificationsCount"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                ImageView avatar = findViewById(R.id.avatar);
                try {
                    // An empty avatar string shows the bundled default image; otherwise Picasso
                    // loads the URL and scales it to fit the view.
                    if (userData.getString("avatar").isEmpty()) {
                        avatar.setImageResource(R.drawable.defaultavatar);
                    } else {
                        Picasso.get().load(userData.getString("avatar")).fit().into(avatar);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void loginBiometrics() {
        // Moved to the UI thread because BiometricPrompt must be created and shown from there.
        runOnUiThread(new Runnable() {
            public void run() {
                getBiometricDialog();
            }
        });
    }

    /**
     * Expects data in the form "userId,token"; for example, "42,abc" gives userId 42 and
     * oauth_token abc. An empty first field returns before any dialog is shown.
     */
    @Override
    public void askForBiometrics(String data) {
        String[] data_split = data.split(",");

        if (data_split[0].isEmpty()) return;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A single listener serves both dialog buttons and tells them apart by the button
                // id.
                pref_editor = pref.edit();

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        try {
                            myBiometrics myBiometrics = new myBiometrics();

                            String tmp_random = UUID.randomUUID().toString();

                            // A random UUID is hashed through myBiometrics and prefixed "A_v2_";
                            // substring(0, 64) keeps the prefix and the first 59 characters of the
                            // hash as the device id.
                            tmp_random = "A_v2_" + myBiometrics.generateHash(tmp_random);

                            String phoneId = tmp_random.substring(0, 64);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                try {
                                    // Only the encrypted form of the id is stored locally, under
                                    // biometricHash; the plain id is sent to the server, and
                                    // finishLoginFP later decrypts the stored value for the token
                                    // request.
                                    String encrypted = myBiometrics.encrypt(phoneId);
                                    HttpURLConnection conn = (HttpURLConnection) new URL(Config.registerDeviceEndpoint).openConnection();
                                    conn.setRequestMethod("POST");
                                    conn.setDoOutput(true);
                                    conn.connect();

                                    OutputStream os = conn.getOutputStream();
                                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                                    BufferedWriter w = new BufferedWriter(osw);

                                    w.write("deviceType=0&deviceId=" + phoneId + "&userId=" + data_split[0] + "&oauth_token=" + data_split[1]);
                                    w.close();

                                    // An error status leaves the switch without saving anything,
                                    // so the status stays as it was and enrollment can be offered
                                    // again.
                                    if (conn.getResponseCode() >= 400) break;

                                    // Status 1 is what later routes the login button to the
                                    // fingerprint prompt.
                                    Config.biometricStatus = 1;
                                    pref_editor.putInt("biometricStatus", 1);
                                    pref_editor.putString("user", data_split[0]);
                                    pref_editor.putString("biometricHash", encrypted);
                                    pref_editor.apply();
                                } catch (UnrecoverableKeyException | CertificateException | KeyStoreException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                        }
                        break;

                    // Declining stores 2 with a synchronous commit; Config.biometricStatus in
                    // memory keeps its current value until it is next loaded from preferences.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pref_editor.putInt("biometricStatus", 2);
                        pref_editor.commit();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.biometrics_ask).setPositiveButton(R.string.answer_yes, dialogClickListener)
                .setNegativeButton(R.string.answer_no, dialogClickListener).show();
    }

    /**
     * Checks for a newer version: doInBackground POSTs to Config.updateJsonService and parses a
     * 200 response into updateData. onPostExecute then offers an update dialog when
     * latestVersionCode is greater than Config.versionCode. Example: installed 12, server 13, so
     * the dialog is shown; on "update now", doUpdate downloads the file at the response's "url".
     */
    private class autoUpdater extends AsyncTask<String, Void, String> {
        String url;

        JSONObject updateData;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // A failed request or a non-200 response leaves updateData null, so no dialog
                // appears.
                if (updateData != null && Config.versionCode < updateData.getInt("latestVersionCode")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle(R.string.update_title)
                            .setMessage(R.string.update_message)
                            .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Page loading is stopped and the splash overlay covers
                                        // the screen while the download runs.
                                        wv.stopLoading();
                                        MainActivity.splashScreen.setVisibility(View.VISIBLE);

                                        new doUpdate().execute(updateData.getString("url"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.update_later, null);

                    builder.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected String doInBackground(String... strings) {
            URL updateUrl;

            try {
                updateUrl = new URL(Config.updateJsonService);

                HttpURLConnection conn = (HttpURLConnection) updateUrl.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.connect();

                int responseCode = conn.getResponseCode();

                if (responseCode == 200) {
                    BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
                    BufferedReader r = new BufferedReader(new InputStreamReader(is));
                    StringBuilder resultData = new StringBuilder();
                    // Lines are joined without separators, which does not matter for parsing JSON.
                    for (String line; (line = r.readLine()) != null; ) {
                        resultData.append(line);
                    }

                    r.close();

                    updateData = new JSONObject(resultData.toString());
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            // The return value is not used; onPostExecute decides from updateData alone.
            return "Executed";
        }
    }

    /**
     * Downloads the package named by the update URL to update.apk in the app cache, hands it to
     * the system installer through a content URI and finishes the activity. Any IOException
     * returns "Failed", which hides the splash and shows a toast on the UI thread.
     */
    private class doUpdate extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            URL apkUrl;
            try {
                apkUrl = new URL(strings[0]);

                HttpURLConnection conn = (HttpURLConnection) apkUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                File path = MainActivity.mContext.getCacheDir();
                path.mkdirs();

                File tmpApk = new File(path, "update.apk");

                // An older download is deleted first so the new file starts empty.
                if (tmpApk.exists()) {
                    tmpApk.delete();
                }

                FileOutputStream fos = new FileOutputStream(tmpApk);

                InputStream is = conn.getInputStream();

                byte[] buffer = new byte[1024];

                int bufferLength;

                // Copies the stream in 1 KB chunks; read returns -1 at end of stream and ends the
                // loop.
                while ((bufferLength = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bufferLength);
                }

                fos.close();
                is.close();

                tmpApk.setReadable(true, false);

                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

                // FileProvider only produces this URI if the authority is declared in the manifest
                // and the cache directory is listed in its paths; otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri fileUri = FileProvider.getUriForFile(MainActivity.mContext, "com.evvimex.hispalotoapp.fileprovider", tmpApk);
                MainActivity.mContext.grantUriPermission("com.google.android.packageinstaller", fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started through the
                // stored context rather than directly from this activity; the grant flags let the
                // installer read the file.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                MainActivity.mContext.startActivity(intent);
                MainActivity.this.finish();
            } catch (IOException e) {
                e.printStackTrace();
                return "Failed";
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            if (s.equals("Failed")) {
                splashScreen.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.update_failed,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Completes a fingerprint sign-in. doInBackground decrypts the stored biometricHash and POSTs
     * it with the stored user to Config.oauthTokenEndpoint, returning the raw response body.
     * onPostExecute expects JSON like {"status":"ok","url":"U","oauth_token":"T"} and opens
     * "U?oauth_token=T". Any other status resets the biometric status to 0 so the next login uses
     * the web form; unparseable text only shows the failure toast.
     */
    private class finishLoginFP extends AsyncTask<String, Void, String> {
        String url;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject result = new JSONObject(s);

                if (result.getString("status").equals("ok")) {
                    String oauth_token = result.getString("oauth_token");
                    url = result.getString("url");
                    MainActivity.this.wv.goTo(url + "?oauth_token=" + oauth_token);
                } else {
                    splashScreen.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), R.string.biometrics_failed,
                            Toast.LENGTH_LONG).show();
                    setBiometricStatus(0);
                }
            } catch (JSONException e) {
                splashScreen.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.biometrics_failed,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected String doInBackground(String... strings) {
            // Returned when no request was made or it failed. It is not JSON, so onPostExecute
            // lands in its JSONException branch and shows the failure toast.
            String data = "Executed";

            URL tokenUrl;

            try {
                myBiometrics myBiometrics = new myBiometrics();

                String stored_token = MainActivity.pref.getString("biometricHash", null);

                if (stored_token != null) {
                    String token = null;

                    // Decryption is only attempted on API 23 and later, the same range in which
                    // askForBiometrics stores an encrypted value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        token = myBiometrics.decrypt(stored_token);
                    }

                    String user = MainActivity.pref.getString("user", null);

                    tokenUrl = new URL(Config.oauthTokenEndpoint);

                    HttpURLConnection conn = (HttpURLConnection) tokenUrl.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.connect();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    BufferedWriter w = new BufferedWriter(osw);

                    w.write("deviceType=0&token=" + token + "&user=" + user);
                    w.close();

                    // Forces the request to finish before reading. For an error status
                    // getInputStream throws IOException, which is caught below and ends in the
                    // failure toast.
                    conn.getResponseCode();

                    BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
                    BufferedReader r = new BufferedReader(new InputStreamReader(is));
                    StringBuilder resultData = new StringBuilder();
                    for (String line; (line = r.readLine()) != null; ) {
                        resultData.append(line);
                    }

                    r.close();

                    return resultData.toString();
                } else {
                    // The failure is shown on the main thread, by onPostExecute
                    setBiometricStatus(0);
                }
            } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | CertificateException | KeyStoreException | InvalidKeyException | InvalidAlgorithmParameterException | UnrecoverableKeyException | BadPaddingException | IllegalBlockSizeException e) {
                e.printStackTrace();
            }

            return data;
        }
    }
}
