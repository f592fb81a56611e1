/*
 * Drives MainActivity's native screen around the page. This covers the drawer menu and header that
 * the page sends through setMenuContent, the menu saved for the next start, the top-bar buttons
 * and their pages, and pull to refresh. Each test calls start() and then acts as the page, through
 * the bridge, or as the user, through clicks. It then checks the views and the last URL the
 * WebView loaded.
 */
package com.evvimex.hispalotoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTestBase {
    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startOpensMainPageWithAppHeaderAndShowsSavedMenu() {
        // Seeded before start, so a menu saved by an earlier run is what fills the drawer before
        // the page sends one.
        RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE)
                .edit().putString("menu", MENU).commit();

        start(new Intent());

        assertEquals(Config.mainUrl, lastUrl());
        String app = shadowOf(webView).getLastAdditionalHttpHeaders().get("APP");
        // The APP header and the user agent both carry the app tag; the assert message shows the
        // header when it fails.
        assertTrue(app, app.contains(" - ExampleAPP/2.09/Android/19/"));
        assertTrue(webView.getSettings().getUserAgentString().contains("ExampleAPP/2.09/Android/19/"));
        assertNotNull(bridge);
        // One header row and four list rows are the logged-out share of MENU, with no page login
        // yet.
        assertEquals(1, MainActivity.mRecyclerViewHeadMenu.getAdapter().getItemCount());
        assertEquals(4, MainActivity.mRecyclerViewMenu.getAdapter().getItemCount());
    }

    @Test
    public void menuFromPageFillsDrawerForLoginState() {
        start(new Intent());

        // Empty avatar URL. Funds get a euro sign, an empty notification count hides the bell, and
        // the default avatar image is shown.
        bridge.setMenuContent(MENU, "{\"funds\":\"12.50\",\"notificationsCount\":\"\",\"cartURL\":\"https://www.lotteryshop.example/cart2/\"}", "");
        idle();
        RecyclerView menu = activity.findViewById(R.id.lst_menu_items);
        assertEquals(4, menu.getAdapter().getItemCount());
        assertEquals("Sign up", ((TextView) row(menu, 2).findViewById(R.id.title)).getText().toString());
        assertEquals("Games", ((TextView) row(activity.findViewById(R.id.headerGamesTable), 0).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, shown(R.id.loginBt));
        assertEquals(View.GONE, shown(R.id.logoutBt));
        assertEquals(View.GONE, shown(R.id.notificationsBt));
        assertEquals("Hi Ana", text(R.id.my_account));
        assertEquals("12.50\u20ac", text(R.id.virtual_cash_amount));
        ImageView avatar = activity.findViewById(R.id.avatar);
        assertEquals(R.drawable.defaultavatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        // The menu is stored as sent, which is what the start test reads back on the next launch.
        assertEquals(MENU, MainActivity.pref.getString("menu", ""));

        // Same menu with an avatar URL, no funds and three notifications. The test expects the
        // logged-in layout, with My account in place of Sign up at row 2 and empty funds shown as
        // 0€.
        bridge.setMenuContent(MENU, "{\"funds\":\"\",\"notificationsCount\":\"3\"}", base + "/avatar.png");
        idle();
        assertEquals(4, menu.getAdapter().getItemCount());
        assertEquals("My account", ((TextView) row(menu, 2).findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, shown(R.id.loginBt));
        assertEquals(View.VISIBLE, shown(R.id.logoutBt));
        assertEquals(View.VISIBLE, shown(R.id.settingsBt));
        assertEquals(View.VISIBLE, shown(R.id.betsBt));
        assertEquals("3", text(R.id.notificationsBadge));
        assertEquals(View.VISIBLE, shown(R.id.notificationsBt));
        assertEquals("0\u20ac", text(R.id.virtual_cash_amount));

        // No cartURL came in the second call, yet the cart button still opens the one from the
        // first call.
        activity.findViewById(R.id.cartBt).performClick();
        assertEquals("https://www.lotteryshop.example/cart2/", lastUrl());
    }

    @Test
    public void recycledRowShowsItsOwnBadge() throws Exception {
        start(new Intent());
        myListAdapter adapter = new myListAdapter(R.layout.list_item, new JSONArray(
                "[{\"text\":\"Alerts\",\"badge\":\"\",\"icon\":\"a\",\"iconFont\":\"cg_games\"},"
                + "{\"text\":\"Alerts\",\"badge\":\"5\",\"icon\":\"a\",\"iconFont\":\"cg_games\"}]"), null);
        myListAdapter.ViewHolder holder = adapter.onCreateViewHolder(MainActivity.mRecyclerViewMenu, 0);

        // Binding one holder twice, as happens to a recycled row, first with an empty badge and
        // then with "5", must leave the badge showing 5.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.badge.getVisibility());
        assertEquals("5", holder.badge.getText().toString());
    }

    @Test
    public void menuItemsOpenTheirPagesAndSubmenus() {
        start(new Intent());
        bridge.setMenuContent(MENU, "{}", "");
        idle();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        RecyclerView menu = activity.findViewById(R.id.lst_menu_items);

        // Opened without animation so it is visible at once; the click below closes it with an
        // animation, which settle() runs out.
        drawer.openDrawer(GravityCompat.START, false);
        row(menu, 0).performClick();
        settle(drawer);
        assertEquals("https://www.lotteryshop.example/results/", lastUrl());
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));

        // Help has a null url, so its landing page is the one opened.
        row(menu, 1).performClick();
        assertEquals("https://www.lotteryshop.example/help/", lastUrl());

        // Row 3 is Draws, which has submenus. A click opens its nested list in place and a second
        // click folds it away.
        View draws = row(menu, 3);
        draws.performClick();
        assertEquals(View.VISIBLE, draws.findViewById(R.id.submenu_expandable).getVisibility());
        row(draws.findViewById(R.id.subMenuVC), 0).performClick();
        assertEquals("https://www.lotteryshop.example/today/", lastUrl());
        draws.performClick();
        assertEquals(View.GONE, draws.findViewById(R.id.submenu_expandable).getVisibility());
    }

    @Test
    public void buttonsOpenTheirPagesAndPullReloads() {
        start(new Intent());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        activity.findViewById(R.id.menuBt).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Paired by index with pages. While logged out, the avatar and the login button both go to
        // the login page.
        int[] buttons = {R.id.cartBt, R.id.betsBt, R.id.logoutBt, R.id.settingsBt, R.id.avatarContainer, R.id.loginBt, R.id.goToMainBt};
        String[] pages = {Config.urlCart, Config.urlBets, Config.urlLogout, Config.urlSettings, Config.urlLogin, Config.urlLogin, Config.mainUrl};
        for (int i = 0; i < pages.length; i++) {
            // Blanking first stops a repeated page, such as the login one, from passing on the
            // previous click's load.
            webView.loadUrl("about:blank");
            activity.findViewById(buttons[i]).performClick();
            assertEquals(pages[i], lastUrl());
        }

        activity.findViewById(R.id.notificationsBt).performClick();
        // The bell runs a page script instead of loading a URL.
        assertEquals("IOS_toggleAlerts()", shadowOf(webView).getLastEvaluatedJavascript());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        // The refresh listener is read from its private field and fired directly, standing in for
        // a pull gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void cartCountFromPageShowsOnBadge() throws Exception {
        start(new Intent());

        // The cart count arrives before the menu, and the badge still shows it after
        // setMenuContent runs.
        bridge.setCartContent(3, "<div>3 bets</div>");
        bridge.setMenuContent(MENU, "{}", "");
        idle();

        assertEquals("3", text(R.id.cartBadge));
    }
}
