/*
 * Tests of the parcel list, parcel detail and parcel merging. The tall-screen qualifier lays out
 * all five rows, so getChildAt(n) matches list position n. A merge is ticked on PackageActivity,
 * confirmed on PackageMergeConfirmActivity after an address is picked through AddressActivity, and
 * then checked in the server's "packages" array. The last test answers calls from a local
 * HttpServer reached through http.proxyPort, to check compact JSON and an empty answer. It reuses
 * AddressTest's static helpers.
 */
package cn.jalvilia.mobile;

import static cn.jalvilia.mobile.AddressTest.openAddresses;
import static cn.jalvilia.mobile.AddressTest.stored;
import static cn.jalvilia.mobile.AddressTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.jalvilia.mobile.data.Address;
import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.gui.AddressActivity;
import cn.jalvilia.mobile.gui.CouponActivity;
import cn.jalvilia.mobile.gui.LoginActivity;
import cn.jalvilia.mobile.gui.OrderActivity;
import cn.jalvilia.mobile.gui.PackageActivity;
import cn.jalvilia.mobile.gui.PackageDetailActivity;
import cn.jalvilia.mobile.gui.PackageMergeConfirmActivity;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.stub.ShopServer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A tall screen, so that every parcel row is drawn. */
@Config(qualifiers = "h900dp")
public class PackageTest extends ShopTestCase {

	/** PackageActivity as MymiqiActivity opens it, once its rows are drawn. */
	static ListView openParcels(Activity[] screen, int rows) throws Exception {
		// The screen is returned through the array, so the caller gets both the activity and its
		// list.
		screen[0] = Robolectric.buildActivity(PackageActivity.class).setup().get();
		ListView list = screen[0].findViewById(R.id.package_list);
		// Rows appear only after the parcels load, so the test waits for the expected count.
		waitFor(() -> list.getChildCount() == rows);
		return list;
	}

	static void tick(ListView list, int row) {
		// Clicking the merge box toggles it, so ticking the same row twice leaves it unticked.
		list.getChildAt(row).findViewById(R.id.merge_package).performClick();
	}

	@Test
	public void parcelsListAndOpenTheirDetail() throws Exception {
		signIn();
		Activity[] screen = new Activity[1];
		ListView list = openParcels(screen, 5);
		// Row 3 is parcel 4, which has already shipped.
		View shipped = list.getChildAt(3);
		assertEquals("4", text(shipped, R.id.package_id));
		assertEquals("已发货", text(shipped, R.id.package_status));
		assertEquals("顺丰快递", text(shipped, R.id.logistics));
		assertEquals("2026-12-04 09:00:00", text(shipped, R.id.shipping_time));
		assertEquals("SF1000000003", text(shipped, R.id.order_id));
		// A shipped parcel's merge box is invisible, so it cannot be ticked.
		assertEquals(View.INVISIBLE, shipped.findViewById(R.id.merge_package).getVisibility());
		assertEquals("等待发货", text(list.getChildAt(0), R.id.package_status));
		assertEquals("正在配货", text(list.getChildAt(2), R.id.package_status));

		Button merge = screen[0].findViewById(R.id.button_right);
		assertEquals("合并", merge.getText().toString());
		assertFalse(merge.isEnabled());
		// The merge button stays disabled with black text until two rows are ticked, and then
		// turns enabled with white text.
		assertEquals(0xFF000000, merge.getCurrentTextColor());
		tick(list, 0);
		tick(list, 2);
		assertTrue(merge.isEnabled());
		assertEquals(0xFFFFFFFF, merge.getCurrentTextColor());

		// Clicking the shipped row opens its detail screen.
		list.performItemClick(shipped, 3, 3);
		Intent intent = shadowOf(screen[0]).getNextStartedActivity();
		Activity detail = Robolectric.buildActivity(PackageDetailActivity.class, intent).setup().get();
		waitFor(() -> text(detail, R.id.address).length() > 0);
		assertEquals("张三 东直门内大街1号,邮编100007,13800000001", text(detail, R.id.address));
		LinearLayout orders = detail.findViewById(R.id.packages);
		// The parcel holds the one order 3, with its single product.
		assertEquals(1, orders.getChildCount());
		assertEquals("3", text(orders.getChildAt(0), R.id.order_id));
		assertEquals("雪松淡香水", text(orders.getChildAt(0), R.id.product_title));
		assertEquals("1", text(orders.getChildAt(0), R.id.number));
	}

	/** The ticked rows' PackageMergeConfirmActivity, as the merge button opens it, orders loaded. */
	static Activity openMerge(Activity parcels, int orders) throws Exception {
		// The merge button starts the confirm screen with the ticked parcels.
		parcels.findViewById(R.id.button_right).performClick();
		Intent intent = shadowOf(parcels).getNextStartedActivity();
		Activity merge = Robolectric.buildActivity(PackageMergeConfirmActivity.class, intent).setup().get();
		LinearLayout list = merge.findViewById(R.id.orders_list);
		// The orders load asynchronously, so the test waits for one child per merged order.
		waitFor(() -> list.getChildCount() == orders);
		return merge;
	}

	@Test
	public void mergeJoinsTheTickedParcelsAtTheChosenAddress() throws Exception {
		signIn();
		Activity[] screen = new Activity[1];
		ListView list = openParcels(screen, 5);
		// Rows 0 and 1 hold orders 2 and 6.
		tick(list, 0);
		tick(list, 1);
		Activity merge = openMerge(screen[0], 2);
		LinearLayout orders = merge.findViewById(R.id.orders_list);
		assertEquals("2", text(orders.getChildAt(0), R.id.merge_order_id));
		assertEquals("水润修护面霜", text(orders.getChildAt(0), R.id.product_title));
		assertEquals("6", text(orders.getChildAt(1), R.id.merge_order_id));
		assertEquals("李四 南京东路2号,邮编200001,13800000002", text(orders.getChildAt(1), R.id.shipping_address));
		assertEquals("青柠清爽洁面乳", text(orders.getChildAt(1), R.id.product_title));

		merge.findViewById(R.id.address_config).performClick();
		Intent pick = shadowOf(merge).getNextStartedActivityForResult().intent;
		// The address screen is opened in select mode.
		assertEquals(AddressActivity.SELECT_ADDRESS, pick.getIntExtra(AddressActivity.TYPE, 0));
		Activity[] addresses = new Activity[1];
		ListView rows = openAddresses(addresses, pick, 2);
		// Row 1 is picked and confirmed, and its result is fed back to the merge screen by hand,
		// as the system would do.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		addresses[0].findViewById(R.id.register).performClick();
		shadowOf(merge).receiveResult(pick, shadowOf(addresses[0]).getResultCode(),
				shadowOf(addresses[0]).getResultIntent());
		assertEquals("李四 南京东路2号,邮编200001,13800000002", text(merge.findViewById(R.id.address_config),
				R.id.shipping_address));

		// The merge screen finishes only after the server accepts the merge.
		merge.findViewById(R.id.merge).performClick();
		waitFor(() -> merge.isFinishing());
		JsonArray packages = server.data().getAsJsonArray("packages");
		// Parcels 1 and 2 are gone, and new parcel 6 holds orders 2 and 6, lists the merged
		// parcels in ex_ids and uses address 2.
		assertNull(stored(packages, 1));
		assertNull(stored(packages, 2));
		JsonObject joined = stored(packages, 6);
		assertEquals("[2,6]", joined.get("order").toString());
		assertEquals("1,2", joined.get("ex_ids").getAsString());
		assertEquals(2, joined.get("address_id").getAsInt());

		// Reopening the list shows four rows, with the joined parcel last and waiting for
		// shipment.
		list = openParcels(screen, 4);
		assertEquals("6", text(list.getChildAt(3), R.id.package_id));
		assertEquals("等待发货", text(list.getChildAt(3), R.id.package_status));
	}

	@Test
	public void mergeNeedsTwoTickedParcelsAndAnAddress() throws Exception {
		signIn();
		Activity[] screen = new Activity[1];
		ListView list = openParcels(screen, 5);
		Button button = screen[0].findViewById(R.id.button_right);
		tick(list, 0);
		// A single tick leaves the button disabled.
		assertFalse(button.isEnabled());
		tick(list, 1);
		// The second click unticks row 1, and the button's own check then refuses with a toast and
		// starts nothing.
		tick(list, 1);
		button.performClick();
		assertEquals("所选包裹小于两个", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen[0]).getNextStartedActivity());

		// Rows 0 and 2 are now ticked.
		tick(list, 2);
		Activity merge = openMerge(screen[0], 2);
		merge.findViewById(R.id.merge).performClick();
		// Without an address the merge is refused locally, and the screen stays open.
		assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());
		assertFalse(merge.isFinishing());
		assertEquals(5, server.data().getAsJsonArray("packages").size());

		// a parcel shipped meanwhile: the server refuses, and the screen stays
		merge.findViewById(R.id.address_config).performClick();
		// Only the address id is filled in, because the merge screen needs just the id it sends.
		Address home = new Address();
		home.id = 1;
		shadowOf(merge).receiveResult(shadowOf(merge).getNextStartedActivityForResult().intent,
				AddressActivity.RESULT_CODE, new Intent().putExtra(AddressActivity.RETURN_TAG, home));
		// Parcel 3, ticked in row 2, gets express_status 2 in the server data.
		stored(server.data().getAsJsonArray("packages"), 3).addProperty("express_status", 2);
		int toasts = ShadowToast.shownToastCount();
		merge.findViewById(R.id.merge).performClick();
		// The refused merge shows two toasts, and the last one is the server's refusal, so the
		// parcel count stays at 5.
		waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		assertEquals("只能合并等待发货的包裹", ShadowToast.getTextOfLatestToast());
		assertFalse(merge.isFinishing());
		assertEquals(5, server.data().getAsJsonArray("packages").size());
	}

	@Test
	public void detailReleasesEveryThumbAndClosesWhenItCannotLoad() throws Exception {
		signIn();
		Activity[] screen = new Activity[1];
		ListView list = openParcels(screen, 5);
		list.performItemClick(list.getChildAt(4), 4, 4); // its order holds two products
		Intent intent = shadowOf(screen[0]).getNextStartedActivity();
		ActivityController<PackageDetailActivity> detail = Robolectric.buildActivity(PackageDetailActivity.class,
				intent).setup();
		LinearLayout orders = detail.get().findViewById(R.id.packages);
		waitFor(() -> orders.getChildCount() == 1);
		LinearLayout products = orders.getChildAt(0).findViewById(R.id.products);
		// The bitmaps are kept before destroy, so the test can check afterwards that destroying
		// the screen recycled them.
		Bitmap[] thumbs = new Bitmap[products.getChildCount()];
		for (int i = 0; i < thumbs.length; i++) {
			thumbs[i] = ((BitmapDrawable) ((ImageView) products.getChildAt(i).findViewById(R.id.thumb)).getDrawable())
					.getBitmap();
		}
		detail.destroy();
		assertEquals(2, thumbs.length);
		assertTrue(thumbs[0].isRecycled() && thumbs[1].isRecycled());

		// With the server stopped, a fresh detail screen toasts the connection error and finishes.
		server.stop();
		Activity failed = Robolectric.buildActivity(PackageDetailActivity.class, intent).setup().get();
		waitFor(failed::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
	}

	/** A server answering every call with the body, as one that sends compact JSON would. */
	static HttpServer answering(String body) throws Exception {
		// Binding port 0 on loopback takes any free port.
		HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		fake.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpExchange to send no body, while 0 would mean a chunked
			// reply.
			exchange.sendResponseHeaders(200, bytes.length > 0 ? bytes.length : -1);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		fake.start();
		// Setting the http.proxyPort system property to this server's port directs proxied
		// requests here instead of to the stub.
		System.setProperty("http.proxyPort", String.valueOf(fake.getAddress().getPort()));
		return fake;
	}

	@Test
	public void compactListsShowAndAnEmptyAnswerGoesToLogin() throws Exception {
		UserManager users = signIn();
		// The lists are fetched as text first, so that they can be served again in compact form.
		String[] lists = { users.getOrderList(), users.getCouponList() };
		Class<?>[] screens = { OrderActivity.class, CouponActivity.class };
		int[] listIds = { R.id.order_list, R.id.coupon_list };
		for (int i = 0; i < lists.length; i++) {
			// Parsing and printing again drops the whitespace, which gives the compact JSON.
			HttpServer compact = answering(JsonParser.parseString(lists[i]).toString());
			ListView list = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get()
					.findViewById(listIds[i]);
			waitFor(() -> list.getAdapter() != null);
			// The server is stopped immediately so that the next list gets its own answering
			// server.
			compact.stop(0);
		}
		JsonObject buyer = ShopServer.byId(server.data().getAsJsonArray("users"), 1);
		// Only the buyer's own parcels are served, which matches what the stub answers for that
		// user.
		HttpServer fake = answering(new Gson().toJson(server.owned(buyer, "packages")));
		Activity[] screen = new Activity[1];
		assertEquals("4", text(openParcels(screen, 5).getChildAt(3), R.id.package_id));
		fake.stop(0);
		fake = answering(new Gson().toJson(server.owned(buyer, "addresses")));
		openAddresses(screen, new Intent(), 2);
		fake.stop(0);

		// An empty answer makes the parcel and address screens finish and send the user to
		// LoginActivity.
		fake = answering("");
		for (Class<? extends Activity> type : java.util.List.of(PackageActivity.class, AddressActivity.class)) {
			Activity empty = Robolectric.buildActivity(type).setup().get();
			waitFor(empty::isFinishing);
			assertEquals(LoginActivity.class.getName(),
					shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
		}
		fake.stop(0);
	}
}
