/*
 * Tests of the order list, the order detail screen and product comments against the stub server.
 * The detail screen's single action button depends on the status: it pays, is disabled, confirms
 * receipt, opens the comment screens, or is hidden. Comments go from
 * CommodityEvaluationTeamActivity rows to CommodityEvaluationActivity and are checked in the
 * server's "comments" array through comment(). The last test stops the server to check error
 * toasts and the screens that close when they cannot load.
 */
package cn.jalvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.jalvilia.mobile.data.Order;
import cn.jalvilia.mobile.data.OrderDetail;
import cn.jalvilia.mobile.gui.CommodityEvaluationActivity;
import cn.jalvilia.mobile.gui.CommodityEvaluationTeamActivity;
import cn.jalvilia.mobile.gui.OrderActivity;
import cn.jalvilia.mobile.gui.OrderDetailActivity;
import cn.jalvilia.mobile.gui.PayOrderActivity;
import cn.jalvilia.mobile.gui.R;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends OrdersTestCase {

	@Test
	public void orderListOpensDetailThatConfirmsReceipt() throws Exception {
		signIn();
		OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		// The adapter is set only after the list has been fetched.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(7, list.getAdapter().getCount());
		// The newest order, id 7, is at position 0, so the list is in descending order.
		View newest = row(list, 0);
		assertEquals("7 张三 2026-12-07 10:00:00 已付款 330.0", texts(newest, R.id.order_id, R.id.order_consignee,
				R.id.order_time, R.id.order_status, R.id.total_price));

		// With that order, position 4 holds order 3, which the started intent carries.
		list.performItemClick(row(list, 4), 4, 4);
		Intent open = shadowOf(orders).getNextStartedActivity();
		assertEquals(3, ((Order) open.getSerializableExtra(OrderDetailActivity.ORDER_ID_TAG)).id);
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, open).setup().get();
		waitFor(() -> text(detail, R.id.order_id).equals("3"));
		assertEquals("张三 东直门内大街1号,邮编100007,13800000001", text(detail, R.id.address));
		assertEquals("支付宝 SF1000000003", texts(detail, R.id.pay_method, R.id.express_id));
		ListView items = (ListView) detail.findViewById(R.id.shopping_list_detail);
		assertEquals("雪松淡香水", text(row(items, 0), R.id.product_title));
		// The price of 320 plus a fare of 10 minus a coupon of 0 gives the total of 330.
		assertEquals("320.0 10.0 0.0 330.0", texts(detail, R.id.total_price, R.id.fare, R.id.coupon_money, R.id.total));

		// Order 3 has shipped, so the button confirms receipt, and the server marks the order as
		// completed.
		click(detail, R.id.btn_order_all);
		waitFor(() -> "确认订单成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("交易成功", fields(order(3), "status"));

		// the screen reloads and shows the order completed: its button now opens the comments
		ImageView state = (ImageView) detail.findViewById(R.id.daifukuan);
		// Switching to the completed-state image shows that the screen has reloaded, and only
		// after that does the same button open the comments.
		waitFor(() -> shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.yiwancheng);
		click(detail, R.id.btn_order_all);
		assertEquals(CommodityEvaluationTeamActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void orderActionByStatus() throws Exception {
		signIn();
		// Order 1 is unpaid, so its button starts payment carrying the order with its price of
		// 290.
		OrderDetailActivity unpaid = detail(1);
		click(unpaid, R.id.btn_order_all);
		Intent pay = shadowOf(unpaid).getNextStartedActivity();
		assertEquals(PayOrderActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(290, ((OrderDetail) pay.getSerializableExtra("order")).price, 0);

		// Order 2's status leaves the button disabled.
		assertFalse(detail(2).findViewById(R.id.btn_order_all).isEnabled());

		// Order 4 is completed, so its button opens the comment screen with both of its cart
		// lines.
		OrderDetailActivity done = detail(4);
		click(done, R.id.btn_order_all);
		Intent comments = shadowOf(done).getNextStartedActivity();
		assertEquals(CommodityEvaluationTeamActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(2, ((OrderDetail) comments.getSerializableExtra("cart")).cart.length);

		// Order 5's status hides the button altogether.
		assertEquals(View.GONE, detail(5).findViewById(R.id.btn_order_all).getVisibility());
	}

	/** The comment screen of a completed order's product, as its team screen opens it. */
	private Intent commentIntent(int order, int position) throws Exception {
		// The order must already be completed, or the button would not open the team screen.
		OrderDetailActivity done = detail(order);
		click(done, R.id.btn_order_all);
		CommodityEvaluationTeamActivity team = Robolectric.buildActivity(CommodityEvaluationTeamActivity.class,
				shadowOf(done).getNextStartedActivity()).setup().get();
		ListView products = (ListView) team.findViewById(R.id.products);
		// Each product row has its own comment button, so position selects which order line gets
		// commented.
		click(row(products, position), R.id.to_comment);
		return shadowOf(team).getNextStartedActivity();
	}

	private CommodityEvaluationActivity commentScreen(Intent intent) throws Exception {
		CommodityEvaluationActivity screen = Robolectric.buildActivity(CommodityEvaluationActivity.class, intent)
				.setup().get();
		// The click listener is set only after the screen has loaded the line's existing comment,
		// so waiting for it means the loaded text is in place.
		waitFor(() -> screen.findViewById(R.id.to_comment).hasOnClickListeners());
		return screen;
	}

	@Test
	public void commentIsStoredAndShownAgain() throws Exception {
		signIn();
		Intent intent = commentIntent(4, 0);
		CommodityEvaluationActivity screen = commentScreen(intent);
		// The title comes first and then an empty comment, joined by a space, which leaves the
		// trailing space.
		assertEquals("玫瑰保湿精华露 ", texts(screen, R.id.product_title, R.id.comment));
		((EditText) screen.findViewById(R.id.comment)).setText("很好用");
		click(screen, R.id.to_comment);
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// Order 4's first line has item id 5, and the comment is stored against that id.
		assertEquals("很好用", comment(5));
		// Reopening with the same intent loads the stored text back into the editor.
		assertEquals("很好用", text(commentScreen(intent), R.id.comment));
	}

	@Test
	public void commentStaysWithItsOwnOrdersLine() throws Exception {
		signIn();
		// Marking order 3 as completed directly in the server data makes its button open the
		// comment screens.
		order(3).addProperty("status", "交易成功");
		CommodityEvaluationActivity screen = commentScreen(commentIntent(3, 0));
		((EditText) screen.findViewById(R.id.comment)).setText("香味持久");
		click(screen, R.id.to_comment);
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// The comment lands on item 4, order 3's line.
		assertEquals("香味持久", comment(4));
		// Order 4's first line, item 5, still has no comment.
		assertEquals("", text(commentScreen(commentIntent(4, 0)), R.id.comment));
	}

	@Test
	public void emptyCommentAndOneCommentForTheWholeOrder() throws Exception {
		signIn();
		CommodityEvaluationActivity screen = commentScreen(commentIntent(4, 1));
		// Order 4's second line, item 6, already has a seeded comment, which the screen loads.
		assertEquals("滋润不油腻，会回购。", text(screen, R.id.comment));
		((EditText) screen.findViewById(R.id.comment)).setText("");
		click(screen, R.id.to_comment);
		// An empty text is refused at once with a toast and no server call, so there is no wait.
		assertEquals("您还没给出评论的内容", ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.comment)).setText("都不错");
		((CheckBox) screen.findViewById(R.id.set_all_comment)).setChecked(true);
		click(screen, R.id.to_comment);
		// The test waits for the third toast and for item 5 to hold the text before it checks item
		// 6.
		waitFor(() -> ShadowToast.shownToastCount() == 3 && "都不错".equals(comment(5)));
		assertEquals("都不错", comment(6));
		// Two entries remain, which shows that item 6's seeded comment was overwritten in place
		// and item 5's comment was added.
		assertEquals(2, server.data().getAsJsonArray("comments").size());
	}

	@Test
	public void unreachableServerIsToastedAndScreensWithNothingToShowEnd() throws Exception {
		signIn();
		// Both screens are opened while the server is still running, so they load normally before
		// it stops.
		OrderDetailActivity shipped = detail(3);
		Intent intent = commentIntent(4, 0);
		CommodityEvaluationActivity screen = commentScreen(intent);
		server.stop();
		click(shipped, R.id.btn_order_all);
		// The failed receipt confirmation shows a toast with the exception text.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.net.ConnectException"));
		((EditText) screen.findViewById(R.id.comment)).setText("很好用");
		click(screen, R.id.to_comment);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.net.ConnectException"));

		// Reopening either screen while the server is down leaves it with nothing to show, and it
		// finishes.
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, shipped.getIntent()).setup().get();
		CommodityEvaluationActivity comment = Robolectric.buildActivity(CommodityEvaluationActivity.class, intent)
				.setup().get();
		waitFor(() -> detail.isFinishing() && comment.isFinishing());
	}

	private String comment(int item) {
		// Returns the first stored comment whose item_id matches, or null when that line has none.
		return server.data().getAsJsonArray("comments").asList().stream().map(JsonElement::getAsJsonObject)
				.filter(c -> c.get("item_id").getAsInt() == item).map(c -> c.get("comment").getAsString())
				.findFirst().orElse(null);
	}
}
