/*
 * Base for the app's Robolectric tests. Before each test it resets the static state that
 * MainActivity and its helpers keep between tests. It then starts a loopback HTTP server and
 * points the four server endpoints in Config at it, so the app's network jobs get the canned
 * answers set with answer() and leave a trace in requests. start() builds MainActivity through
 * create, start and resume, then picks up the WebView and its JavaScript bridge. The static
 * helpers drive the main looper, the drawer slide and list layout that a real screen would run.
 */
package com.evvimex.hispalotoapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts MainActivity as Android does, with the shop's server played by a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Menu JSON as the page sends it. The tests expect the first entry to fill the drawer header,
     * giving the account name and a one-row games list, and the other five to make the drawer
     * list. There showIfLogin hides either My account or Sign up, so four rows show in either
     * login state.
     */
    static final String MENU = "[{\"text\":\"Hi Ana\",\"submenus\":[{\"text\":\"Games\",\"icon\":\"a\",\"iconFont\":\"cg_games\",\"url\":\"https://www.lotteryshop.example/games/\"}]},"
            + "{\"text\":\"Results\",\"icon\":\"b\",\"iconFont\":\"icomoon-slim\",\"url\":\"https://www.lotteryshop.example/results/\"},"
            + "{\"text\":\"Help\",\"icon\":\"c\",\"iconFont\":\"common-iconset\",\"url\":null,\"landing\":\"https://www.lotteryshop.example/help/\"},"
            + "{\"text\":\"My account\",\"icon\":\"d\",\"iconFont\":\"cg_games\",\"showIfLogin\":true,\"url\":\"https://www.lotteryshop.example/account/\"},"
            + "{\"text\":\"Sign up\",\"icon\":\"e\",\"iconFont\":\"cg_games\",\"showIfLogin\":false,\"url\":\"https://www.lotteryshop.example/signup/\"},"
            + "{\"text\":\"Draws\",\"icon\":\"f\",\"iconFont\":\"cg_games\",\"submenus\":[{\"text\":\"Today\",\"icon\":\"g\",\"iconFont\":\"cg_games\",\"url\":\"https://www.lotteryshop.example/today/\"}]}]";

    HttpServer server;
    String base;
    /** What the server answers, by path; any other path gets 404. */
    final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    /** Each request the server got: "path?query body". */
    final List<String> requests = new CopyOnWriteArrayList<>();

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    myWebview.JavaScriptInterface bridge;

    @Before
    public void setUpApp() throws IOException {
        // Listener lists and these MainActivity fields are static, so without these resets one
        // test's menu, login or biometric state would carry into the next.
        myWebview.JavaScriptInterface.listeners.clear();
        subMenuTableAdapter.listeners.clear();
        MainActivity.userData = new JSONObject();
        MainActivity.user_logged = 0;
        MainActivity.doNotAskBiometric = false;
        MainActivity.uploadMessage = null;
        Config.biometricStatus = -1;
        // AsyncTask jobs then run at once on the thread that starts them, and only their result
        // callbacks wait on the main looper for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Port 0 lets the system pick a free port, which is read back into base once the server is
        // up.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // Recorded before answering, so a request shows in requests even when its path has
                // no answer.
                requests.add(exchange.getRequestURI() + " " + body.toString(StandardCharsets.UTF_8));
            }
            byte[] answer = answers.get(exchange.getRequestURI().getPath());
            // A length of -1 tells the server that no body follows, which suits the empty 404.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            if (answer != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Config.updateJsonService = base + "/update";
        Config.registerDeviceEndpoint = base + "/register";
        Config.oauthTokenEndpoint = base + "/token";
        Config.notifEndpoint = base + "/notif?deviceId=";
        // Picasso.get() takes its context from this provider, so avatar loading would fail without
        // it.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    void answer(String path, String body) {
        answers.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // The activity registers its bridge under the name "Android"; tests call its methods
        // directly, as page JavaScript would.
        bridge = (myWebview.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the drawer's slide to its end, frame by frame, as drawing the screen would. */
    static void settle(DrawerLayout drawer) {
        // Forty 20 ms steps give the drawer 800 ms of simulated time for its slide to run out.
        for (int frame = 0; frame < 40; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The row at position in a list, once the list is laid out. */
    static View row(RecyclerView list, int position) {
        // An exact 800 by 2000 pixel size lets the list create and place its rows.
        // findViewHolderForAdapterPosition gives null for a row that was not laid out, so a
        // position past the rows that fit would throw here.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
