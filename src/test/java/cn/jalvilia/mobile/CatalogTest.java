/*
 * Walks each catalogue screen from the tab, button or row that opens it. It checks the names,
 * prices and pictures the server data gives and the activity each action starts. Screens are
 * chained with open, which takes the intent the previous activity started and builds the target
 * from it, so extras flow as they do in the app. The rows helper waits until a list is loaded and
 * visible, then reads one text view from every row through the adapter. The helpers and today()
 * are static and package visible, and CatalogRulesTest imports them.
 */
package cn.jalvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalvilia.mobile.data.JsonCart;
import cn.jalvilia.mobile.data.JsonProduct;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.utility.Json;
import cn.jalvilia.mobile.gui.BrandHotActivity;
import cn.jalvilia.mobile.gui.BrandLowActivity;
import cn.jalvilia.mobile.gui.BrandNewActivity;
import cn.jalvilia.mobile.gui.BrandStarActivity;
import cn.jalvilia.mobile.gui.CartActivity;
import cn.jalvilia.mobile.gui.CoverFlow;
import cn.jalvilia.mobile.gui.ImagePreview;
import cn.jalvilia.mobile.gui.IndexActivity;
import cn.jalvilia.mobile.gui.MallBrandsActivity;
import cn.jalvilia.mobile.gui.MallBrandsDetailActivity;
import cn.jalvilia.mobile.gui.MallClassesActivity;
import cn.jalvilia.mobile.gui.MallClassesDetailActivity;
import cn.jalvilia.mobile.gui.MoreAboutActivity;
import cn.jalvilia.mobile.gui.MoreActivity;
import cn.jalvilia.mobile.gui.ProductAboutActivity;
import cn.jalvilia.mobile.gui.ProductInfoActivity;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.gui.TodayActivity;
import cn.jalvilia.mobile.gui.TodayAllActivity;
import cn.jalvilia.mobile.gui.TodayClassesActivity;
import cn.jalvilia.mobile.gui.TodayClassesDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The catalogue jobs, each from the tab, button or row that opens it. */
public class CatalogTest extends ShopTestCase {

	/** The launcher's start: IndexActivity saves today's offers, then TodayActivity shows them. */
	static TodayActivity today() throws Exception {
		// The same launcher intent the app starts with makes IndexActivity run its start-up load.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// TodayActivity is opened only from the intent Index started on finishing.
		waitFor(index::isFinishing);
		TodayActivity today = open(index, TodayActivity.class);
		// An empty product name means the offers are not bound yet.
		waitFor(() -> text(today, R.id.product).length() > 0);
		return today;
	}

	/** The activity that from started last, built from its intent. */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		// This takes the next intent that from started. The class check fails the test if a
		// different screen was opened.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup drives the new activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static <T extends Activity> T click(Activity activity, int id, Class<T> opens) {
		// The click must start the activity synchronously, because open reads the started intent
		// straight away.
		activity.findViewById(id).performClick();
		return open(activity, opens);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Row i as the list shows it. */
	static View row(AdapterView<?> list, int i) {
		// Passing no view to reuse makes the adapter build row i from its current data.
		return list.getAdapter().getView(i, null, list);
	}

	/** The loaded list's rows' texts of view id, once it has an adapter. */
	static List<String> rows(Activity activity, int listId, int id) throws Exception {
		AdapterView<?> list = activity.findViewById(listId);
		// Waiting for both an adapter and visibility keeps the read from starting before the list
		// is loaded and shown.
		waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
		List<String> texts = new ArrayList<String>();
		// getCount is read after the wait, so a loaded but empty list gives an empty result.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(text(row(list, i), id));
		}
		return texts;
	}

	@Test
	public void todayCoverFlowShowsEachOfferAndOpensOrAddsIt() throws Exception {
		TodayActivity today = today();
		String[] names = { "玫瑰保湿精华露", "青柠清爽洁面乳", "水润修护面霜", "雪松淡香水" };
		// Each selection is waited for in turn, and the last one leaves the fourth offer selected.
		for (int i = 0; i < 4; i++) {
			((CoverFlow) today.findViewById(R.id.coverflow)).setSelection(i);
			String name = names[i];
			waitFor(() -> text(today, R.id.product).equals(name));
		}
		assertEquals("￥400", text(today, R.id.market_price));
		assertEquals("￥320", text(today, R.id.team_price));
		// 320 / 400 = 0.8, shown in tenths as 8.0折.
		assertEquals("8.0折", text(today, R.id.discount));

		// The detail button opens the currently selected offer, the fourth.
		ProductInfoActivity info = click(today, R.id.detail, ProductInfoActivity.class);
		waitFor(() -> text(info, R.id.product).equals("雪松淡香水"));

		// Three adds of the same offer make one cart line with quantity 3, so the badge shows 1.
		for (int i = 0; i < 3; i++) {
			today.findViewById(R.id.addtobasket).performClick();
		}
		assertEquals("1", text(today, R.id.shopping_number));
		assertEquals(View.VISIBLE, today.findViewById(R.id.shopping_number).getVisibility());
		assertEquals(4, new JsonCart(today).getProduct(0).id);
		assertEquals(3, new JsonCart(today).getProduct(0).number);
	}

	@Test
	public void todayAllListsTheOffersAndOpensOrAddsARow() throws Exception {
		TodayAllActivity all = click(today(), R.id.btn_all, TodayAllActivity.class);
		assertEquals(List.of("玫瑰保湿精华露", "青柠清爽洁面乳", "水润修护面霜", "雪松淡香水"),
				rows(all, R.id.product_list, R.id.product));
		ListView list = all.findViewById(R.id.product_list);
		View row = row(list, 1);
		assertEquals("￥90.00", text(row, R.id.group_price));
		assertEquals("￥120.00", text(row, R.id.market_price));
		assertEquals("214人已经购买", text(row, R.id.buyer_number));
		// the placeholder gives way to the product's picture (the stand-in's are 40 px)
		waitFor(() -> ((ImageView) row(list, 1).findViewById(R.id.thumb)).getDrawable().getIntrinsicWidth() == 40);

		// Adding from the row puts that offer, id 2, in the cart.
		row.findViewById(R.id.btn_addtobasket).performClick();
		assertEquals("1", text(all, R.id.shopping_number));
		assertEquals(2, new JsonCart(all).getProduct(0).id);

		// Item 2 opens the third offer's page.
		shadowOf(list).performItemClick(2);
		ProductInfoActivity info = open(all, ProductInfoActivity.class);
		waitFor(() -> text(info, R.id.product).equals("水润修护面霜"));
	}

	@Test
	public void todayClassesOpenAClassWithItsOffers() throws Exception {
		TodayClassesActivity classes = click(today(), R.id.btn_classes, TodayClassesActivity.class);
		assertEquals(List.of("护肤", "彩妆", "香水"), rows(classes, R.id.classes_list, R.id.name));

		// Item 1 is the second class, whose detail screen is titled with the class name.
		shadowOf((ListView) classes.findViewById(R.id.classes_list)).performItemClick(1);
		TodayClassesDetailActivity detail = open(classes, TodayClassesDetailActivity.class);
		assertEquals("彩妆", text(detail, R.id.type));
		assertEquals(List.of("柔雾唇膏", "丝绒粉底液", "纤长睫毛膏"),
				rows(detail, R.id.today_class_detail_list, R.id.product));
	}

	@Test
	public void brandFeedsSwitchAndOpenTheOfferByTeamId() throws Exception {
		BrandStarActivity star = Robolectric.buildActivity(BrandStarActivity.class).setup().get();
		assertEquals(List.of("玫瑰保湿精华露", "柔雾唇膏", "木质调淡香水"), rows(star, R.id.product_list, R.id.product));
		// The open feed's tab takes a zuo2, zhong2 or you2 background, and the other tabs keep
		// button backgrounds.
		assertEquals(R.drawable.zuo2, background(star, R.id.malls_star));
		assertEquals(R.drawable.b_mlbtn, background(star, R.id.malls_new));

		// Each tab starts the next feed's activity, so the chain goes star, new, low, hot.
		BrandNewActivity fresh = click(star, R.id.malls_new, BrandNewActivity.class);
		assertEquals(List.of("柔肤爽肤水", "纤长睫毛膏"), rows(fresh, R.id.product_list, R.id.product));
		assertEquals(R.drawable.zhong2, background(fresh, R.id.malls_new));
		assertEquals(R.drawable.b_lbtn, background(fresh, R.id.malls_star));
		BrandLowActivity low = click(fresh, R.id.malls_low, BrandLowActivity.class);
		assertEquals(List.of("男士控油洁面", "男士清爽润肤露"), rows(low, R.id.product_list, R.id.product));
		assertEquals(R.drawable.you2, background(low, R.id.malls_low));
		BrandHotActivity hot = click(low, R.id.malls_hot, BrandHotActivity.class);
		assertEquals(List.of("护肤礼盒", "青柠清爽洁面乳", "花果香氛喷雾"), rows(hot, R.id.product_list, R.id.product));
		assertEquals(R.drawable.zhong2, background(hot, R.id.malls_hot));

		// the feed's row has its own id (206); the product page is the offer's (team_id 9)
		shadowOf((ListView) hot.findViewById(R.id.product_list)).performItemClick(0);
		ProductInfoActivity info = open(hot, ProductInfoActivity.class);
		// The extra still carries the row's own id, while the page loads the offer.
		assertEquals(206, ((Product) info.getIntent().getSerializableExtra("product")).id);
		waitFor(() -> text(info, R.id.product).equals("护肤礼盒"));
	}

	static int background(Activity activity, int id) {
		// getCreatedFromResId gives the drawable resource that the view's background was inflated
		// from.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void mallFloorsOpenEachFloorsOffers() throws Exception {
		MallClassesActivity floors = Robolectric.buildActivity(MallClassesActivity.class).setup().get();
		assertEquals(List.of("1F", "2F", "3F", "4F", "5F"), rows(floors, R.id.efficiency_list, R.id.floor));
		View row = row((ListView) floors.findViewById(R.id.efficiency_list), 2);
		assertEquals("香水", text(row, R.id.cname));
		assertEquals("Perfume", text(row, R.id.ename));

		// Each inner array is a floor's type followed by its products in list order.
		String[][] expected = { { "护肤", "玫瑰保湿精华露", "青柠清爽洁面乳", "水润修护面霜", "柔肤爽肤水" },
				{ "彩妆", "柔雾唇膏", "丝绒粉底液", "纤长睫毛膏" }, { "香水", "雪松淡香水", "木质调淡香水", "花果香氛喷雾" },
				{ "套装礼盒", "护肤礼盒", "彩妆套装" }, { "男士专区", "男士控油洁面", "男士清爽润肤露" } };
		for (int i = 0; i < 5; i++) {
			// Each floor is clicked in turn on the same floors screen, and open takes the intent
			// that each click started.
			shadowOf((ListView) floors.findViewById(R.id.efficiency_list)).performItemClick(i);
			MallClassesDetailActivity floor = open(floors, MallClassesDetailActivity.class);
			List<String> products = rows(floor, R.id.product_list, R.id.product);
			assertEquals(expected[i][0], text(floor, R.id.type));
			// subList drops the type at index 0, leaving only the products.
			assertEquals(List.of(expected[i]).subList(1, expected[i].length), products);
		}
	}

	@Test
	public void mallBrandsOpenABrandWithItsOffers() throws Exception {
		MallClassesActivity floors = Robolectric.buildActivity(MallClassesActivity.class).setup().get();
		MallBrandsActivity brands = click(floors, R.id.btn_brand, MallBrandsActivity.class);
		AdapterView<?> grid = brands.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null);
		// The grid holds 4 brands.
		assertEquals(4, grid.getAdapter().getCount());

		// Item 1 is the second brand.
		shadowOf(grid).performItemClick(1);
		MallBrandsDetailActivity brand = open(brands, MallBrandsDetailActivity.class);
		assertEquals("澄汐", text(brand, R.id.type));
		assertEquals(List.of("柔雾唇膏", "丝绒粉底液", "彩妆套装", "纤长睫毛膏"),
				rows(brand, R.id.mall_brands_list, R.id.product));
	}

	@Test
	public void productPageShowsTheOfferAndItsPartsAndActs() throws Exception {
		// Product 0 of the today feed is read directly and passed as the product extra, the way
		// the list screens pass it.
		Product product = new JsonProduct(Json.getJsonString(TodayActivity.TODAY)).getProduct(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductInfoActivity.class)
				.putExtra("product", product);
		ProductInfoActivity info = Robolectric.buildActivity(ProductInfoActivity.class, intent).setup().get();
		Gallery gallery = info.findViewById(R.id.image_list);
		// The gallery has loaded once it holds three pictures.
		waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3);
		assertEquals("玫瑰保湿精华露", text(info, R.id.product));
		assertEquals("￥200", text(info, R.id.market_price));
		assertEquals("￥100", text(info, R.id.team_price));

		// Tapping picture 1 opens an ImagePreview dialog.
		gallery.performItemClick(null, 1, 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ImagePreview);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		info.findViewById(R.id.addtobasket).performClick();
		assertEquals("1", text(info, R.id.shopping_number));
		// Buy adds another unit as well as starting CartActivity, which makes the quantity 2.
		info.findViewById(R.id.buy).performClick();
		assertEquals(CartActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, new JsonCart(info).getProduct(0).number);

		// The tel button starts an ACTION_CALL intent with a tel URI.
		info.findViewById(R.id.tel).performClick();
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000-000-000", call.getDataString());

		// These are parallel arrays of row id, text that the loaded page must contain, and the
		// page title.
		int[] rows = { R.id.product_property, R.id.order_detail, R.id.use_method };
		String[] parts = { "品名 玫瑰保湿精华露", "订购流程：", "使用方法：" };
		String[] titles = { "商品属性", "订购流程", "使用方法" };
		for (int i = 0; i < 3; i++) {
			// Each row opens ProductAboutActivity, whose WebView receives the page through
			// loadDataWithBaseURL.
			ProductAboutActivity about = click(info, rows[i], ProductAboutActivity.class);
			assertEquals(titles[i], text(about, R.id.title));
			assertTrue(shadowOf((WebView) about.findViewById(R.id.content))
					.getLastLoadDataWithBaseURL().data.contains(parts[i]));
		}
	}

	@Test
	public void morePagesShowTheHelpPagesAndAbout() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		int[] rows = { R.id.nomal_problems, R.id.feed_back, R.id.privacy_policy };
		String[] titles = { "常见问题", "意见反馈", "隐私政策" };
		String[] pages = { "付款后两个工作日内发货", "feedback@shop.example", "只为配送订单使用" };
		for (int i = 0; i < 3; i++) {
			MoreAboutActivity page = click(more, rows[i], MoreAboutActivity.class);
			// The help page's title is set after the activity opens, so the test waits until it is
			// non-empty.
			waitFor(() -> text(page, R.id.title).length() > 0);
			assertEquals(titles[i], text(page, R.id.title));
			assertTrue(shadowOf((WebView) page.findViewById(R.id.content))
					.getLastLoadDataWithBaseURL().data.contains(pages[i]));
		}
		// About opens the same activity, but its title shows in the head_title view.
		MoreAboutActivity about = click(more, R.id.about_app, MoreAboutActivity.class);
		assertEquals("关于客户端", text(about, R.id.head_title));
	}
}
