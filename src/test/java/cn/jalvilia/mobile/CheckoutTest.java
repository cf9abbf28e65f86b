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
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.gui.AddressActivity;
import cn.jalvilia.mobile.gui.LoginActivity;
import cn.jalvilia.mobile.gui.OrderConfirm;
import cn.jalvilia.mobile.gui.OrderDetailActivity;
import cn.jalvilia.mobile.gui.PayMethodActivity;
import cn.jalvilia.mobile.gui.PayOrderActivity;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.gui.SetCouponActivity;
import cn.jalvilia.mobile.gui.ShippingConfigActivity;
import cn.jalvilia.mobile.gui.ShippingMethodActivity;
import cn.jalvilia.mobile.gui.TodayActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CheckoutTest extends OrdersTestCase {

	/** Taps a row, checks the screen it opens and hands the row that screen's result. */
	private static void choose(Activity screen, int row, Class<?> opens, int resultCode, Intent result) {
		screen.findViewById(row).performClick();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(opens.getName(), request.getComponent().getClassName());
		shadowOf(screen).receiveResult(request, resultCode, result);
	}

	@Test
	public void orderConfirmSendsTheCartAndOpensPayment() throws Exception {
		signIn();
		fillCart(1, 1, 2, 2);
		OrderConfirm confirm = Robolectric.buildActivity(OrderConfirm.class).setup().get();
		assertEquals(2, ((LinearLayout) confirm.findViewById(R.id.shopping_list)).getChildCount());
		assertEquals("280.0", text(confirm, R.id.sum_price));
		assertEquals("3", text(confirm, R.id.sum));

		Address address = new Address();
		address.id = 2;
		address.realname = "李四";
		address.address = "南京东路2号";
		address.zipcode = "200001";
		address.mobile = "13800000002";
		choose(confirm, R.id.choose_shipping_address, AddressActivity.class, AddressActivity.RESULT_CODE,
				new Intent().putExtra(AddressActivity.RETURN_TAG, address));
		assertEquals("李四 南京东路2号,邮编200001,13800000002", text(confirm, R.id.shipping_address));
		choose(confirm, R.id.shipping_method, ShippingMethodActivity.class, ShippingMethodActivity.RETURN_CODE,
				new Intent().putExtra(ShippingMethodActivity.RETURN_TAG, ShippingMethodActivity.EMS));
		assertEquals("EMS", text(confirm, R.id.shipping_method_text));
		choose(confirm, R.id.shipping_config, ShippingConfigActivity.class, ShippingConfigActivity.RETURN_CODE,
				new Intent().putExtra(ShippingConfigActivity.RETURN_TAG, ShippingConfigActivity.SHIPPING_DELAY)
						.putExtra(ShippingConfigActivity.DELAY_VALUE, 3));
		assertEquals("延迟3天发货", text(confirm, R.id.shipping_config_text));
		choose(confirm, R.id.pay_method, PayMethodActivity.class, PayMethodActivity.RETURN_CODE,
				new Intent().putExtra(PayMethodActivity.RETURN_TAG, PayMethodActivity.ALIPAY));
		assertEquals("支付宝", text(confirm, R.id.pay_method_text));
		choose(confirm, R.id.coupons, SetCouponActivity.class, SetCouponActivity.RETURN_CODE,
				new Intent().putExtra(SetCouponActivity.RETURN_TAG_COUPONKEY, "C1001")
						.putExtra(SetCouponActivity.REUTRN_TAG_COUPONPASSWORD, "p1001")
						.putExtra(SetCouponActivity.RETURN_TAG_COUPONMONEY, 20f));
		assertEquals("C1001 抵20.0元", text(confirm, R.id.input_coupon));

		confirm.findViewById(R.id.confirm_order).performClick();
		waitFor(() -> confirm.isFinishing());
		Intent pay = shadowOf(confirm).getNextStartedActivity();
		assertEquals(PayOrderActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(9, ((OrderDetail) pay.getSerializableExtra("order")).id);
		JsonObject order = order(9);
		assertEquals("未付款", order.get("status").getAsString());
		assertEquals("alipay", order.get("service").getAsString());
		assertEquals("李四", order.get("realname").getAsString());
		assertEquals(3, order.get("delay").getAsInt());
		assertEquals(2, order.getAsJsonArray("cart").get(1).getAsJsonObject().get("quantity").getAsInt());
		assertEquals(280 + 20 - 20, order.get("price").getAsDouble(), 0);
		assertEquals(0, new JsonCart(RuntimeEnvironment.getApplication()).getProductNumber());
		PayOrderActivity payment = Robolectric.buildActivity(PayOrderActivity.class, pay).setup().get();
		assertEquals("9", text(payment, R.id.order_id));
		assertEquals("280.0元", text(payment, R.id.order_statistics));
	}

	@Test
	public void confirmNeedsLoginAndAddress() throws Exception {
		fillCart(1, 1);
		OrderConfirm confirm = Robolectric.buildActivity(OrderConfirm.class).setup().get();
		confirm.findViewById(R.id.confirm_order).performClick();
		Intent login = shadowOf(confirm).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(1, login.getIntExtra(LoginActivity.FROM_ORDER_CONFIRM, 0));

		signIn();
		OrderConfirm signedIn = Robolectric.buildActivity(OrderConfirm.class).setup().get();
		signedIn.findViewById(R.id.confirm_order).performClick();
		waitFor(() -> "请选择收货地址".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(8, server.data().getAsJsonArray("orders").size());
	}

	@Test
	public void serverPricesTheCartFromItsCatalogueAndRefusesBadOrders() throws Exception {
		UserManager users = signIn();
		JsonCart cart = fillCart(2, 3, 4, 1);
		for (Product product : cart.getProductList()) {
			product.team_price = 1;
		}
		JsonObject order = JsonParser.parseString(users.submitOrder(cart, 1, ShippingMethodActivity.EXPRESS, 0,
				"credit", "C1005", "p1005")).getAsJsonObject();
		assertEquals(200, order.get("statuscode").getAsInt());
		assertEquals(3 * 90 + 320, order.get("origin").getAsDouble(), 0);
		assertEquals(10, order.get("fare").getAsDouble(), 0);
		assertEquals(5, order.get("coupon_money").getAsDouble(), 0);
		assertEquals(590 + 10 - 5, order.get("price").getAsDouble(), 0);
		assertEquals(608, code(users.submitOrder(cart, 1, 0, 0, "credit", "C1005", "p1005")));
		assertEquals(602, code(users.submitOrder(cart, 3, 0, 0, "credit", "", "")));
		cart.setProductNumber(0, 11);
		assertEquals(604, code(users.submitOrder(cart, 1, 0, 0, "credit", "", "")));
		cart.getProductList().clear();
		assertEquals(601, code(users.submitOrder(cart, 1, 0, 0, "credit", "", "")));
		assertEquals(9, server.data().getAsJsonArray("orders").size());
	}

	@Test
	public void creditPaymentChargesTheBalance() throws Exception {
		signIn();
		PayOrderActivity pay = payFrom(1);
		assertEquals("1", text(pay, R.id.order_id));
		assertEquals("290.0元", text(pay, R.id.order_statistics));
		pay.findViewById(R.id.pay).performClick();
		waitFor(() -> pay.findViewById(R.id.continue_shopping) != null);
		assertEquals("已付款", order(1).get("status").getAsString());
		assertEquals(500 - 290, user(1).get("money").getAsDouble(), 0);
		pay.findViewById(R.id.continue_shopping).performClick();
		assertEquals(TodayActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pluginAndTooLittleMoneyLeaveTheOrderUnpaid() throws Exception {
		UserManager buyer = signIn();
		buyer.submitOrder(fillCart(3, 1), 1, 0, 0, "umpay", "", "");
		PayOrderActivity plugin = payFrom(9);
		plugin.findViewById(R.id.pay).performClick();
		waitFor(() -> "支付未完成，订单仍未付款".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(plugin.findViewById(R.id.pay));
		assertEquals("未付款", order(9).get("status").getAsString());

		new UserManager(RuntimeEnvironment.getApplication()).login("thrift@shop.example", "secret2", false);
		PayOrderActivity credit = payFrom(8);
		credit.findViewById(R.id.pay).performClick();
		waitFor(() -> "余额不足，请选择其他支付方式".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("未付款", order(8).get("status").getAsString());
		assertEquals(5, user(2).get("money").getAsDouble(), 0);
	}

	/** PayOrderActivity opened from the unpaid order's detail, as OrderDetailActivity opens it. */
	private PayOrderActivity payFrom(int id) throws Exception {
		OrderDetailActivity detail = detail(id);
		detail.findViewById(R.id.btn_order_all).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(PayOrderActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PayOrderActivity.class, intent).setup().get();
	}
}
