/*
 * Robolectric tests that drive checkout against the stub ShopServer. OrderConfirm lists the device
 * cart, and each option row is filled through a simulated activity result. Confirming posts the
 * order, empties the cart and starts PayOrderActivity with the new order. Other tests cover
 * confirming without login or address, paying an unpaid order's balance from its detail screen,
 * and payments that leave an order unpaid. The tests share state through the inherited server data
 * and the application's cart and login storage, so signIn must run before any screen that needs a
 * user.
 */
package cn.jalvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import cn.jalvilia.mobile.data.Address;
import cn.jalvilia.mobile.data.JsonCart;
import cn.jalvilia.mobile.data.OrderDetail;
import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.gui.AddressActivity;
import cn.jalvilia.mobile.gui.LoginActivity;
import cn.jalvilia.mobile.gui.MymiqiActivity;
import cn.jalvilia.mobile.gui.OrderConfirm;
import cn.jalvilia.mobile.gui.OrderDetailActivity;
import cn.jalvilia.mobile.gui.PayMethodActivity;
import cn.jalvilia.mobile.gui.PayOrderActivity;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.gui.SetCouponActivity;
import cn.jalvilia.mobile.gui.ShippingConfigActivity;
import cn.jalvilia.mobile.gui.ShippingMethodActivity;
import cn.jalvilia.mobile.gui.TodayActivity;
import cn.jalvilia.mobile.stub.ShopServer;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CheckoutTest extends OrdersTestCase {

	/** Taps a row, checks the screen it opens and hands the row that screen's result. */
	private static void choose(Activity screen, int row, Class<?> opens, int resultCode, Intent result) {
		// The click must come first so that the shadow has recorded the for-result intent, and
		// receiveResult must hand back that same request so the screen's onActivityResult matches
		// its request code.
		screen.findViewById(row).performClick();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Comparing the component's class name checks that the row opened the expected picker
		// screen and not some other one.
		assertEquals(opens.getName(), request.getComponent().getClassName());
		shadowOf(screen).receiveResult(request, resultCode, result);
	}

	@Test
	public void orderConfirmSendsTheCartAndOpensPayment() throws Exception {
		signIn();
		// Product 1 with quantity 1 and product 2 with quantity 2 give two list rows and three
		// items in all, which is why the sum reads "280.0 3".
		fillCart(1, 1, 2, 2);
		OrderConfirm confirm = Robolectric.buildActivity(OrderConfirm.class).setup().get();
		assertEquals(2, ((LinearLayout) confirm.findViewById(R.id.shopping_list)).getChildCount());
		assertEquals("280.0 3", texts(confirm, R.id.sum_price, R.id.sum));

		// Address 2 is taken from the seeded server data and deserialized with the stub's own
		// Gson, so it matches what the address screen would return.
		Address address = ShopServer.GSON.fromJson(ShopServer.byId(server.data().getAsJsonArray("addresses"), 2),
				Address.class);
		choose(confirm, R.id.choose_shipping_address, AddressActivity.class, AddressActivity.RESULT_CODE,
				new Intent().putExtra(AddressActivity.RETURN_TAG, address));
		choose(confirm, R.id.shipping_method, ShippingMethodActivity.class, ShippingMethodActivity.RETURN_CODE,
				new Intent().putExtra(ShippingMethodActivity.RETURN_TAG, ShippingMethodActivity.EMS));
		// The delay of 3 days set here reappears as the order's "delay" field of 3 once the order
		// is confirmed.
		choose(confirm, R.id.shipping_config, ShippingConfigActivity.class, ShippingConfigActivity.RETURN_CODE,
				new Intent().putExtra(ShippingConfigActivity.RETURN_TAG, ShippingConfigActivity.SHIPPING_DELAY)
						.putExtra(ShippingConfigActivity.DELAY_VALUE, 3));
		choose(confirm, R.id.pay_method, PayMethodActivity.class, PayMethodActivity.RETURN_CODE,
				new Intent().putExtra(PayMethodActivity.RETURN_TAG, PayMethodActivity.ALIPAY));
		// The coupon key, password and a 20 money value are returned together, and the confirm
		// screen shows them as "C1001 抵20.0元".
		choose(confirm, R.id.coupons, SetCouponActivity.class, SetCouponActivity.RETURN_CODE,
				new Intent().putExtra(SetCouponActivity.RETURN_TAG_COUPONKEY, "C1001")
						.putExtra(SetCouponActivity.REUTRN_TAG_COUPONPASSWORD, "p1001")
						.putExtra(SetCouponActivity.RETURN_TAG_COUPONMONEY, 20f));
		assertEquals("李四 南京东路2号,邮编200001,13800000002", text(confirm, R.id.shipping_address));
		assertEquals("EMS 延迟3天发货 支付宝 C1001 抵20.0元", texts(confirm, R.id.shipping_method_text,
				R.id.shipping_config_text, R.id.pay_method_text, R.id.input_coupon));

		// Confirming posts the order in the background, and the screen finishes only after the
		// answer arrives, so the test waits for that before reading the started activity.
		click(confirm, R.id.confirm_order);
		waitFor(() -> confirm.isFinishing());
		Intent pay = shadowOf(confirm).getNextStartedActivity();
		// Eight orders are seeded (the next test asserts that count), so the order created here
		// gets id 9.
		assertEquals(9, ((OrderDetail) pay.getSerializableExtra("order")).id);
		// origin 280, EMS fare 20, coupon 20
		assertEquals("未付款 alipay 李四 3 20.0 280.0",
				fields(order(9), "status", "service", "realname", "delay", "fare", "price"));
		// The second cart line, product 2, reaches the server with its quantity of 2.
		assertEquals("2", fields(order(9).getAsJsonArray("cart").get(1).getAsJsonObject(), "quantity"));
		// A successful order clears the locally stored cart.
		assertEquals(0, new JsonCart(RuntimeEnvironment.getApplication()).getProductNumber());
		// The payment screen is built from the very intent the confirm screen started, so it shows
		// the order that intent carries.
		PayOrderActivity payment = Robolectric.buildActivity(PayOrderActivity.class, pay).setup().get();
		assertEquals("9 280.0元", texts(payment, R.id.order_id, R.id.order_statistics));
	}

	@Test
	public void confirmNeedsLoginAndAddress() throws Exception {
		// No signIn here, so confirming must send the user to LoginActivity first.
		fillCart(1, 1);
		OrderConfirm confirm = Robolectric.buildActivity(OrderConfirm.class).setup().get();
		click(confirm, R.id.confirm_order);
		Intent login = shadowOf(confirm).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// getIntExtra defaults to 0, so reading 1 proves that the login request was flagged as
		// coming from order confirmation.
		assertEquals(1, login.getIntExtra(LoginActivity.FROM_ORDER_CONFIRM, 0));

		signIn();
		// A fresh confirm screen is used after signing in, because the first one has already
		// redirected to login.
		OrderConfirm signedIn = Robolectric.buildActivity(OrderConfirm.class).setup().get();
		click(signedIn, R.id.confirm_order);
		waitFor(() -> "请选择收货地址".equals(ShadowToast.getTextOfLatestToast()));
		// The order count stays at the seeded 8, which shows that nothing was posted while no
		// address was chosen.
		assertEquals(8, server.data().getAsJsonArray("orders").size());
	}

	/** PayOrderActivity opened from the unpaid order's detail, as OrderDetailActivity opens it. */
	private PayOrderActivity payFrom(int id) throws Exception {
		// detail() waits until the order has loaded, so the action button already reflects the
		// unpaid status and opens PayOrderActivity.
		OrderDetailActivity detail = detail(id);
		click(detail, R.id.btn_order_all);
		return Robolectric.buildActivity(PayOrderActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
	}

	@Test
	public void creditPaymentChargesTheBalance() throws Exception {
		signIn();
		PayOrderActivity pay = payFrom(1);
		// Order 1 is the seeded unpaid order with a total of 290.
		assertEquals("1 290.0元", texts(pay, R.id.order_id, R.id.order_statistics));
		click(pay, R.id.pay);
		// The continue-shopping view exists only once the payment has succeeded, so the test polls
		// for it.
		waitFor(() -> pay.findViewById(R.id.continue_shopping) != null);
		assertEquals("已付款", fields(order(1), "status"));
		// The charged user's stored balance reads 210.0 after the payment.
		assertEquals("210.0", fields(user(1), "money"));
		// The account screen shows the same server balance, prefixed with the currency sign.
		assertEquals("￥210.0", text(Robolectric.buildActivity(MymiqiActivity.class).setup().get(), R.id.money));
		click(pay, R.id.continue_shopping);
		assertEquals(TodayActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pluginAndTooLittleMoneyLeaveTheOrderUnpaid() throws Exception {
		// The order is submitted as user 1 with the "umpay" service for product 3, and it becomes
		// order 9.
		signIn().submitOrder(fillCart(3, 1), 1, 0, 0, "umpay", "", "");
		PayOrderActivity plugin = payFrom(9);
		click(plugin, R.id.pay);
		waitFor(() -> "支付未完成，订单仍未付款".equals(ShadowToast.getTextOfLatestToast()));
		// The pay button is still there, so the screen did not switch to its paid state.
		assertNotNull(plugin.findViewById(R.id.pay));
		assertEquals("未付款", fields(order(9), "status"));

		// Logging in as the second seeded user makes the next payment use that user's balance.
		new UserManager(RuntimeEnvironment.getApplication()).login("thrift@shop.example", "secret2", false);
		click(payFrom(8), R.id.pay);
		waitFor(() -> "余额不足，请选择其他支付方式".equals(ShadowToast.getTextOfLatestToast()));
		// Order 8 stays unpaid, and the user's balance of 5.0 is left untouched.
		assertEquals("未付款 5.0", fields(order(8), "status") + " " + fields(user(2), "money"));
	}
}
