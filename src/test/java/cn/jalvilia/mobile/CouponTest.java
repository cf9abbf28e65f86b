package cn.jalvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalvilia.mobile.data.JsonCart;
import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.gui.CouponActivity;
import cn.jalvilia.mobile.gui.CouponHelpDialog;
import cn.jalvilia.mobile.gui.OrderConfirm;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.gui.SetCouponActivity;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CouponTest extends OrdersTestCase {

	@Test
	public void couponListShowsEachCoupon() throws Exception {
		signIn();
		CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
		ListView list = (ListView) coupons.findViewById(R.id.coupon_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("我的优惠券", text(coupons, R.id.head_title));
		String[] usable = {"C1001", "p1001", "20", "2020-01-01", "2099-12-31", "未使用", "有效"};
		String[] used = {"C1002", "p1002", "30", "2020-01-01", "2099-12-31", "2026-11-20 10:00:00", "无效"};
		int[] ids = {R.id.coupon_id, R.id.coupon_code, R.id.denomination, R.id.effictive_time, R.id.end_time,
				R.id.use_time, R.id.status};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(usable[i], text(row(list, 0), ids[i]));
			assertEquals(used[i], text(row(list, 1), ids[i]));
		}
		assertEquals("无效", text(row(list, 2), R.id.status));
		assertEquals("无效", text(row(list, 3), R.id.status));
	}

	@Test
	public void chosenCouponGoesBackToSetCoupon() throws Exception {
		signIn();
		fillCart(1, 1);
		SetCouponActivity setCoupon = Robolectric.buildActivity(SetCouponActivity.class).setup().get();
		setCoupon.findViewById(R.id.select_coupon).performClick();
		Intent choose = shadowOf(setCoupon).getNextStartedActivityForResult().intent;
		assertEquals(1, choose.getIntExtra("CouponActivity", 0));
		CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class, choose).setup().get();
		ListView list = (ListView) coupons.findViewById(R.id.coupon_list);
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(row(list, 4), 4, 4);
		assertTrue(coupons.isFinishing());
		assertEquals(CouponActivity.RETURN_CODE, shadowOf(coupons).getResultCode());
		shadowOf(setCoupon).receiveResult(choose, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
		assertEquals("C1005", text(setCoupon, R.id.coupon_id));
		assertEquals("p1005", text(setCoupon, R.id.coupon_password));
	}

	@Test
	public void setCouponChecksOnTheServerAndReturnsToOrderConfirm() throws Exception {
		signIn();
		fillCart(1, 1);
		OrderConfirm confirm = Robolectric.buildActivity(OrderConfirm.class).setup().get();
		confirm.findViewById(R.id.coupons).performClick();
		Intent open = shadowOf(confirm).getNextStartedActivityForResult().intent;
		SetCouponActivity setCoupon = Robolectric.buildActivity(SetCouponActivity.class, open).setup().get();

		setCoupon.findViewById(R.id.check_coupon).performClick();
		assertEquals("请输入优惠券号和密码", ShadowToast.getTextOfLatestToast());
		setCoupon.findViewById(R.id.help).performClick();
		CouponHelpDialog help = (CouponHelpDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) help.findViewById(R.id.rule)).getText().toString().contains("有效期"));
		help.findViewById(R.id.close).performClick();
		assertFalse(help.isShowing());

		((EditText) setCoupon.findViewById(R.id.coupon_id)).setText("C1003");
		((EditText) setCoupon.findViewById(R.id.coupon_password)).setText("p1003");
		setCoupon.findViewById(R.id.check_coupon).performClick();
		waitFor(() -> text(setCoupon, R.id.coupon_hint).length() > 0);
		assertEquals("优惠券已过期", text(setCoupon, R.id.coupon_hint));
		((EditText) setCoupon.findViewById(R.id.coupon_id)).setText("C1001");
		((EditText) setCoupon.findViewById(R.id.coupon_password)).setText("p1001");
		setCoupon.findViewById(R.id.check_coupon).performClick();
		waitFor(() -> text(setCoupon, R.id.coupon_hint).startsWith("优惠券验证成功"));
		assertEquals("优惠券验证成功, 可抵价20.0元", text(setCoupon, R.id.coupon_hint));

		setCoupon.findViewById(R.id.back).performClick();
		assertEquals(SetCouponActivity.RETURN_CODE, shadowOf(setCoupon).getResultCode());
		shadowOf(confirm).receiveResult(open, shadowOf(setCoupon).getResultCode(), shadowOf(setCoupon).getResultIntent());
		assertEquals("C1001 抵20.0元", text(confirm, R.id.input_coupon));
	}

	@Test
	public void couponRules() throws Exception {
		UserManager users = signIn();
		JsonCart cart = fillCart(1, 1);
		JsonCart empty = new JsonCart(RuntimeEnvironment.getApplication());
		empty.getProductList().clear();
		assertEquals(607, code(users.checkCoupon("C9999", "p1001", cart)));
		assertEquals(611, code(users.checkCoupon("C1001", "wrong", cart)));
		assertEquals(606, code(users.checkCoupon("C1003", "p1003", cart)));
		assertEquals(612, code(users.checkCoupon("C1004", "p1004", cart)));
		assertEquals(608, code(users.checkCoupon("C1002", "p1002", cart)));
		assertEquals(608, code(users.checkCoupon("C1007", "p1007", cart)));
		assertEquals(610, code(users.checkCoupon("C1006", "p1006", cart)));
		assertEquals(609, code(users.checkCoupon("C1005", "p1005", empty)));
		assertEquals(200, code(users.checkCoupon("C1005", "p1005", cart)));
		String ok = users.checkCoupon("C1001", "p1001", cart);
		assertEquals(200, code(ok));
		assertEquals(20.0, JsonParser.parseString(ok).getAsJsonObject().get("avail").getAsDouble(), 0);
		server.expireSessions();
		assertEquals(201, code(users.checkCoupon("C1001", "p1001", cart)));
	}
}
