/*
 * Checks rules that the catalogue screens share. These cover how the discount and the buyer count
 * are derived, what each list screen does when the server is down, and that a destroyed list
 * releases its bitmaps. They also cover the ids of a product's pictures and the later retry of a
 * failed picture download. The file reuses CatalogTest's static open, row and text helpers and its
 * today() start. The private check helper runs each failing screen through one common set of
 * expectations.
 */
package cn.jalvilia.mobile;

import static cn.jalvilia.mobile.CatalogTest.open;
import static cn.jalvilia.mobile.CatalogTest.row;
import static cn.jalvilia.mobile.CatalogTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.jalvilia.mobile.adapter.ProductListAdapter;
import cn.jalvilia.mobile.data.JsonProductInfo;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.utility.ImageFile;
import cn.jalvilia.mobile.data.utility.Json;
import cn.jalvilia.mobile.gui.BrandStarActivity;
import cn.jalvilia.mobile.gui.CoverFlow;
import cn.jalvilia.mobile.gui.IndexActivity;
import cn.jalvilia.mobile.gui.MallBrandsActivity;
import cn.jalvilia.mobile.gui.MallClassesActivity;
import cn.jalvilia.mobile.gui.MallClassesDetailActivity;
import cn.jalvilia.mobile.gui.ProductInfoActivity;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.gui.TodayActivity;
import cn.jalvilia.mobile.gui.TodayAllActivity;
import cn.jalvilia.mobile.gui.TodayClassesActivity;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the catalogue screens rest on. */
public class CatalogRulesTest extends ShopTestCase {

	@Test
	public void discountIsTheRoundedRatioAndBuyersAddTheBaseNumber() throws Exception {
		// today() leaves the first offer selected.
		TodayActivity today = CatalogTest.today();
		((CoverFlow) today.findViewById(R.id.coverflow)).setSelection(1);
		// The selection changes the shown product asynchronously, so the test waits for the second
		// offer before reading its discount.
		waitFor(() -> text(today, R.id.product).equals("青柠清爽洁面乳"));
		// 90 / 120 = 0.75, shown in tenths to one place
		assertEquals("7.5折", text(today, R.id.discount));

		MallClassesActivity floors = Robolectric.buildActivity(MallClassesActivity.class).setup().get();
		// Floor item 2 is the perfume floor.
		shadowOf((ListView) floors.findViewById(R.id.efficiency_list)).performItemClick(2);
		MallClassesDetailActivity perfume = open(floors, MallClassesDetailActivity.class);
		ListView list = perfume.findViewById(R.id.product_list);
		waitFor(() -> list.getAdapter() != null);
		// base_number 40 + now_number 16
		assertEquals("56人已经购买", text(row(list, 2), R.id.buyer_number));
		// In the list row the group price has two decimals.
		assertEquals("￥99.00", text(row(list, 2), R.id.group_price));
		shadowOf(list).performItemClick(2);
		ProductInfoActivity info = open(perfume, ProductInfoActivity.class);
		waitFor(() -> text(info, R.id.product).equals("花果香氛喷雾"));
		// The product page shows the same 56 with no suffix.
		assertEquals("56", text(info, R.id.buyer_number));
		// 99 / 160 = 0.61875, 6.2 in tenths
		assertEquals("6.2折", text(info, R.id.discount));
		// On the product page the market price is shown without decimals.
		assertEquals("￥160", text(info, R.id.market_price));
	}

	@Test
	public void aServerThatIsDownGivesAToastAndAnEmptyList() throws Exception {
		// The server is stopped before launch. IndexActivity still finishes and toasts the
		// connection failure, and TodayActivity then has no offers.
		server.stop();
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		waitFor(index::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
		TodayActivity today = open(index, TodayActivity.class);
		// The cover flow has an adapter, but it holds 0 offers.
		assertEquals(0, ((CoverFlow) today.findViewById(R.id.coverflow)).getAdapter().getCount());

		MallClassesActivity floors = Robolectric.buildActivity(MallClassesActivity.class).setup().get();
		// Any floor will do, since no product list can load.
		shadowOf((ListView) floors.findViewById(R.id.efficiency_list)).performItemClick(0);
		// Each list screen must toast, show its list with no adapter and stay open.
		check(() -> open(floors, MallClassesDetailActivity.class), R.id.product_list);
		check(() -> Robolectric.buildActivity(TodayAllActivity.class).setup().get(), R.id.product_list);
		check(() -> Robolectric.buildActivity(TodayClassesActivity.class).setup().get(), R.id.classes_list);
		check(() -> Robolectric.buildActivity(BrandStarActivity.class).setup().get(), R.id.product_list);
		check(() -> Robolectric.buildActivity(MallBrandsActivity.class).setup().get(), R.id.gridview);

		// the product page has nothing to show: it toasts the failure and closes
		Product product = new Product();
		// Only the id is set on the product passed to the page.
		product.id = 1;
		ProductInfoActivity info = Robolectric.buildActivity(ProductInfoActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), ProductInfoActivity.class).putExtra("product", product)).setup().get();
		waitFor(info::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
		// A dialog was shown during the load, and it is dismissed before the screen closes.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void leavingAListReleasesItsPictures() throws Exception {
		// The controller is kept so the activity can be destroyed later in the test.
		ActivityController<BrandStarActivity> star = Robolectric.buildActivity(BrandStarActivity.class).setup();
		ListView list = star.get().findViewById(R.id.product_list);
		waitFor(() -> list.getAdapter() != null);
		// This holds the adapter's own list rather than a copy, so checking it after destroy sees
		// what destroy did to it.
		List<Bitmap> images = ((ProductListAdapter) list.getAdapter()).images;
		// the stand-in's pictures are 40 px
		waitFor(() -> images.get(images.size() - 1).getWidth() == 40);
		star.destroy();
		// After destroy the list keeps its size, but every entry is null.
		assertEquals(Collections.nCopies(images.size(), null), images);
	}

	/** The screen toasts the failure, then shows its list empty and stays open. */
	private static void check(Supplier<Activity> start, int listId) throws Exception {
		// Counting toasts before the start lets the wait notice only a toast that this screen
		// shows.
		int toasts = ShadowToast.shownToastCount();
		Activity screen = start.get();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
		AdapterView<?> list = screen.findViewById(listId);
		// The list is shown once loading ends, and its adapter stays null because nothing arrived.
		waitFor(() -> list.isShown());
		assertEquals(null, list.getAdapter());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void productPagePicturesKeepTheirOwnIds() throws Exception {
		JsonProductInfo product = new JsonProductInfo(Json.getJsonString(JsonProductInfo.PRODUCT + 1));
		assertEquals(1, product.id);
		// Both pictures carry their own ids, 11 and 12, while their teamId is the product's id, 1.
		assertEquals("11 1 12 1", product.imageList.get(0).id + " " + product.imageList.get(0).teamId + " "
				+ product.imageList.get(1).id + " " + product.imageList.get(1).teamId);
	}

	@Test
	public void aPictureWhoseDownloadFailedIsFetchedLater() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String picture = "http://mobile.shop.example/pic/p1_1.png";
		server.stop();
		// With the server stopped, the download throws IOException.
		assertThrows(IOException.class, () -> ImageFile.downloadImage(context, picture));
		// startShop brings the server up again, and the new one is assigned back to server.
		server = startShop();
		// The second call downloads the picture rather than failing on what the first attempt left
		// behind.
		assertNotNull(ImageFile.downloadImage(context, picture));
		// the picture is now cached, not an empty file left by the failed download
		assertTrue(context.getFileStreamPath("p1_1.png").length() > 0);
	}
}
