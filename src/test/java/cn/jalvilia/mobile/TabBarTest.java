/*
 * Checks the tab bar on screens built under Robolectric against the shop server started by
 * ShopTestCase. A tapped tab must switch to its selected drawable at once and start its target
 * with FLAG_ACTIVITY_CLEAR_TOP. The current screen's own tab must start out selected and the other
 * tabs not. The account tab leads to LoginActivity until signIn has run and to MymiqiActivity
 * after it. The second test covers the cart badge count from a saved cart, the quit prompt on
 * back, and the settings prompt when there is no active network.
 */
package cn.jalvilia.mobile;

import static cn.jalvilia.mobile.CatalogTest.background;
import static cn.jalvilia.mobile.CatalogTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import cn.jalvilia.mobile.data.JsonCart;
import cn.jalvilia.mobile.data.JsonProduct;
import cn.jalvilia.mobile.data.utility.Json;
import cn.jalvilia.mobile.gui.BrandStarActivity;
import cn.jalvilia.mobile.gui.CartActivity;
import cn.jalvilia.mobile.gui.LoginActivity;
import cn.jalvilia.mobile.gui.MallClassesActivity;
import cn.jalvilia.mobile.gui.MymiqiActivity;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.gui.TemplateActivity;
import cn.jalvilia.mobile.gui.TodayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tab bar every TemplateActivity screen carries. */
public class TabBarTest extends ShopTestCase {

	/** Taps a tab: the tab shows selected at once, and the screen it starts is returned. */
	private static String tap(TemplateActivity screen, int tab, int selected) {
		// The background is compared right after performClick with no looper idling, so the tab
		// must change it synchronously. getNextStartedActivity also takes the intent off the
		// shadow's queue, so each tap reads only its own start.
		screen.findViewById(tab).performClick();
		assertEquals(selected, background(screen, tab));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		return next.getComponent().getClassName();
	}

	@Test
	public void eachTabOpensItsScreenAndShowsItselfSelected() throws Exception {
		TodayActivity today = CatalogTest.today();
		assertEquals(R.drawable.tabbtn1_2, background(today, R.id.btn_today));
		assertEquals(BrandStarActivity.class.getName(), tap(today, R.id.btn_brand2, R.drawable.tabbtn2_2));
		assertEquals(MallClassesActivity.class.getName(), tap(today, R.id.btn_classes2, R.drawable.tabbtn3_2));
		assertEquals(CartActivity.class.getName(), tap(today, R.id.btn_shopping, R.drawable.tabbtn4_2));
		// All four taps happen on one TodayActivity; this works only because each tap consumes the
		// intent it started.
		assertEquals(LoginActivity.class.getName(), tap(today, R.id.btn_mymiqi, R.drawable.tabbtn5_2));

		BrandStarActivity brands = Robolectric.buildActivity(BrandStarActivity.class).setup().get();
		assertEquals(R.drawable.tabbtn2_2, background(brands, R.id.btn_brand2));
		assertEquals(R.drawable.tabbtn1_1, background(brands, R.id.btn_today));
		assertEquals(TodayActivity.class.getName(), tap(brands, R.id.btn_today, R.drawable.tabbtn1_2));
		MallClassesActivity floors = Robolectric.buildActivity(MallClassesActivity.class).setup().get();
		assertEquals(R.drawable.tabbtn3_2, background(floors, R.id.btn_classes2));

		// signIn logs the seeded buyer in through UserManager against the running server. A new
		// screen is then built rather than reusing floors, and its account tab must now lead
		// elsewhere.
		signIn();
		MallClassesActivity signedIn = Robolectric.buildActivity(MallClassesActivity.class).setup().get();
		assertEquals(MymiqiActivity.class.getName(), tap(signedIn, R.id.btn_mymiqi, R.drawable.tabbtn5_2));
	}

	@Test
	public void badgeCountsTheSavedCartBackAsksToQuitNoNetworkAsksForSettings() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// This screen is built before anything is saved, so the badge is expected to be hidden.
		// The next screen comes after saveProductList, with products 0 and 2 of the parsed TODAY
		// data giving the count "2".
		MallClassesActivity empty = Robolectric.buildActivity(MallClassesActivity.class).setup().get();
		assertEquals(View.GONE, empty.findViewById(R.id.shopping_number).getVisibility());
		JsonProduct offers = new JsonProduct(Json.getJsonString(TodayActivity.TODAY));
		JsonCart cart = new JsonCart(app);
		cart.addProduct(offers.getProduct(0));
		cart.addProduct(offers.getProduct(2));
		cart.saveProductList();
		MallClassesActivity floors = Robolectric.buildActivity(MallClassesActivity.class).setup().get();
		assertEquals("2", text(floors, R.id.shopping_number));
		assertEquals(View.VISIBLE, floors.findViewById(R.id.shopping_number).getVisibility());

		// onKeyDown must report the back key as handled and show a dialog; getLatestAlertDialog
		// reads the one most recently shown.
		assertTrue(floors.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("是否要退出应用程序", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Clearing the active network info before building a new screen makes that screen find no
		// connection. Its dialog's positive button must start the wireless settings screen for a
		// result. That start is polled with peek, so the intent is still there for the assertion
		// to take.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MallClassesActivity offline = Robolectric.buildActivity(MallClassesActivity.class).setup().get();
		android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有可用的网络", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(offline).peekNextStartedActivityForResult() != null);
		assertEquals("com.android.settings.WirelessSettings",
				shadowOf(offline).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
