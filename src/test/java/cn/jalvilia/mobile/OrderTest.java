package cn.jalvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import cn.jalvilia.mobile.data.Order;
import cn.jalvilia.mobile.data.OrderDetail;
import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.gui.CommodityEvaluationActivity;
import cn.jalvilia.mobile.gui.CommodityEvaluationTeamActivity;
import cn.jalvilia.mobile.gui.OrderActivity;
import cn.jalvilia.mobile.gui.OrderDetailActivity;
import cn.jalvilia.mobile.gui.PayOrderActivity;
import cn.jalvilia.mobile.gui.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends OrdersTestCase {

	@Test
	public void orderListOpensDetailThatConfirmsReceipt() throws Exception {
		signIn();
		OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(7, list.getAdapter().getCount());
		View newest = row(list, 0);
		assertEquals("7", text(newest, R.id.order_id));
		assertEquals("张三", text(newest, R.id.order_consignee));
		assertEquals("2026-12-07 10:00:00", text(newest, R.id.order_time));
		assertEquals("已付款", text(newest, R.id.order_status));
		assertEquals("330.0", text(newest, R.id.total_price));

		list.performItemClick(row(list, 4), 4, 4);
		Intent open = shadowOf(orders).getNextStartedActivity();
		assertEquals(3, ((Order) open.getSerializableExtra(OrderDetailActivity.ORDER_ID_TAG)).id);
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, open).setup().get();
		waitFor(() -> text(detail, R.id.order_id).equals("3"));
		assertEquals("张三 东直门内大街1号,邮编100007,13800000001", text(detail, R.id.address));
		assertEquals("支付宝", text(detail, R.id.pay_method));
		assertEquals("SF1000000003", text(detail, R.id.express_id));
		ListView items = (ListView) detail.findViewById(R.id.shopping_list_detail);
		assertEquals("雪松淡香水", text(row(items, 0), R.id.product_title));
		assertEquals("320.0", text(detail, R.id.total_price));
		assertEquals("10.0", text(detail, R.id.fare));
		assertEquals("0.0", text(detail, R.id.coupon_money));
		assertEquals("330.0", text(detail, R.id.total));

		detail.findViewById(R.id.btn_order_all).performClick();
		waitFor(() -> "确认订单成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("交易成功", order(3).get("status").getAsString());
	}

	@Test
	public void orderActionByStatus() throws Exception {
		UserManager users = signIn();
		OrderDetailActivity unpaid = detail(1);
		unpaid.findViewById(R.id.btn_order_all).performClick();
		Intent pay = shadowOf(unpaid).getNextStartedActivity();
		assertEquals(PayOrderActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(290, ((OrderDetail) pay.getSerializableExtra("order")).price, 0);

		assertFalse(detail(2).findViewById(R.id.btn_order_all).isEnabled());
		assertEquals(502, code(users.receiveConfirm(2)));
		assertEquals("已付款", order(2).get("status").getAsString());

		OrderDetailActivity done = detail(4);
		done.findViewById(R.id.btn_order_all).performClick();
		Intent comments = shadowOf(done).getNextStartedActivity();
		assertEquals(CommodityEvaluationTeamActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(2, ((OrderDetail) comments.getSerializableExtra("cart")).cart.length);

		assertEquals(View.GONE, detail(5).findViewById(R.id.btn_order_all).getVisibility());
		assertEquals(503, code(users.receiveConfirm(8)));
	}

	/** The comment screen of the completed order 4's first product, as its team screen opens it. */
	private Intent commentIntent(int position) throws Exception {
		OrderDetailActivity done = detail(4);
		done.findViewById(R.id.btn_order_all).performClick();
		CommodityEvaluationTeamActivity team = Robolectric.buildActivity(CommodityEvaluationTeamActivity.class,
				shadowOf(done).getNextStartedActivity()).setup().get();
		ListView products = (ListView) team.findViewById(R.id.products);
		assertEquals(2, products.getAdapter().getCount());
		assertEquals("玫瑰保湿精华露", text(row(products, 0), R.id.product_title));
		assertEquals("100.0", text(row(products, 0), R.id.total_price));
		row(products, position).findViewById(R.id.to_comment).performClick();
		return shadowOf(team).getNextStartedActivity();
	}

	private CommodityEvaluationActivity commentScreen(Intent intent) throws Exception {
		CommodityEvaluationActivity screen = Robolectric.buildActivity(CommodityEvaluationActivity.class, intent)
				.setup().get();
		waitFor(() -> screen.findViewById(R.id.to_comment).hasOnClickListeners());
		return screen;
	}

	@Test
	public void commentIsStoredAndShownAgain() throws Exception {
		signIn();
		Intent intent = commentIntent(0);
		CommodityEvaluationActivity screen = commentScreen(intent);
		assertEquals("玫瑰保湿精华露", text(screen, R.id.product_title));
		assertEquals("", text(screen, R.id.comment));
		((EditText) screen.findViewById(R.id.comment)).setText("很好用");
		screen.findViewById(R.id.to_comment).performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("很好用", comment(1));
		assertEquals("很好用", text(commentScreen(intent), R.id.comment));
	}

	@Test
	public void emptyCommentAndOneCommentForTheWholeOrder() throws Exception {
		signIn();
		CommodityEvaluationActivity screen = commentScreen(commentIntent(1));
		assertEquals("滋润不油腻，会回购。", text(screen, R.id.comment));
		((EditText) screen.findViewById(R.id.comment)).setText("");
		screen.findViewById(R.id.to_comment).performClick();
		assertEquals("您还没给出评论的内容", ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.comment)).setText("都不错");
		((CheckBox) screen.findViewById(R.id.set_all_comment)).setChecked(true);
		screen.findViewById(R.id.to_comment).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 3 && "都不错".equals(comment(1)));
		assertEquals("都不错", comment(2));
		assertEquals(2, server.data().getAsJsonArray("comments").size());
	}

	private String comment(int item) {
		for (JsonElement element : server.data().getAsJsonArray("comments")) {
			JsonObject comment = element.getAsJsonObject();
			if (comment.get("item_id").getAsInt() == item) {
				return comment.get("comment").getAsString();
			}
		}
		return null;
	}
}
