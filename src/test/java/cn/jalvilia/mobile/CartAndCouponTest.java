/*
 * Exercises the shopping cart and coupon screens end to end under Robolectric, building each
 * screen from the intent the previous one started and driving it with clicks, dialog buttons and
 * key events. The cart tests cover the quantity keypad, edit-mode deletes, the badge and settling.
 * They read a fresh JsonCart afterwards to see what was stored. The coupon tests sign in first,
 * list the coupons and pick one for SetCouponActivity. They then validate codes on the server and
 * pass each result back to the calling screen through receiveResult.
 */
package cn.jalvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.jalvilia.mobile.data.JsonCart;
import cn.jalvilia.mobile.gui.CartActivity;
import cn.jalvilia.mobile.gui.CouponActivity;
import cn.jalvilia.mobile.gui.CouponHelpDialog;
import cn.jalvilia.mobile.gui.CoverFlow;
import cn.jalvilia.mobile.gui.IndexActivity;
import cn.jalvilia.mobile.gui.OrderConfirm;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.gui.SetCouponActivity;
import cn.jalvilia.mobile.gui.TodayActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CartAndCouponTest extends OrdersTestCase {

	@Test
	public void cartFromTodayWithKeypadDeleteAndSettle() throws Exception {
		// The launcher intent makes IndexActivity run its start-up load. TodayActivity is only
		// built after Index finishes, and it is built directly rather than from Index's started
		// intent.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		waitFor(() -> index.isFinishing());
		TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();
		// An empty product name means the offers are not bound yet, so waiting for a non-empty one
		// keeps the clicks from landing on an unloaded screen.
		waitFor(() -> text(today, R.id.product).length() > 0);
		click(today, R.id.addtobasket);
		((CoverFlow) today.findViewById(R.id.coverflow)).setSelection(1);
		// Selecting cover-flow item 1 changes the shown product asynchronously, so the test waits
		// for the second offer's name before adding it. Two different products give a badge of 2.
		waitFor(() -> text(today, R.id.product).equals("青柠清爽洁面乳"));
		click(today, R.id.addtobasket);
		assertEquals("2", text(today, R.id.shopping_number));

		click(today, R.id.btn_shopping);
		// The cart is built from the intent the basket button started, so it runs with whatever
		// extras TodayActivity put in it.
		CartActivity cart = Robolectric.buildActivity(CartActivity.class, shadowOf(today).getNextStartedActivity())
				.setup().get();
		ListView list = (ListView) cart.findViewById(R.id.cart_list);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the first product added, at quantity 1 and unit price 100.0.
		View first = row(list, 0);
		int[] row = {R.id.product_title, R.id.number, R.id.price};
		assertEquals("玫瑰保湿精华露 1 100.0", texts(first, row));
		assertNotNull(((ImageView) first.findViewById(R.id.thumb)).getDrawable());

		// the keypad: digits append, backspace drops one, clear empties, save stores
		click(first, R.id.number);
		// The keypad is a dialog, so its buttons are looked up in the latest dialog's decor view,
		// not in the activity.
		View keypad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		click(keypad, R.id.keypad_2);
		// The 2 is appended to the existing 1, giving 12, and the price column follows as 12 ×
		// 100.0 = 1200.0.
		assertEquals("玫瑰保湿精华露 12 1200.0", texts(first, row));
		click(keypad, R.id.keypad_backspace);
		assertEquals("玫瑰保湿精华露 1 100.0", texts(first, row));
		// Clear empties the field and 3 then gives 3 × 100.0 = 300.0.
		click(keypad, R.id.keypad_clear);
		click(keypad, R.id.keypad_3);
		assertEquals("玫瑰保湿精华露 3 300.0", texts(first, row));
		click(keypad, R.id.keypad_cancel);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A new JsonCart reads the stored cart, so the 3 must already be written even though the
		// keypad was closed with cancel.
		assertEquals(3, new JsonCart(RuntimeEnvironment.getApplication()).getProduct(0).number);
		// Back, a key that is no digit, closes the keypad and leaves the quantity
		click(first, R.id.number);
		// Running the main looper's pending tasks lets the reopened keypad show before the key
		// events are sent to it.
		shadowOf(Looper.getMainLooper()).idle();
		// Both the down and the up half of Back are sent, as a real key press delivers them.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("玫瑰保湿精华露 3 300.0", texts(first, row));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		click(cart, R.id.settle);
		// With products in the cart, settle starts OrderConfirm; only the target class is checked.
		assertEquals(OrderConfirm.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());

		// edit mode: delete buttons remove products, the badge follows, then the empty view
		click(cart, R.id.edit);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.delete).getVisibility());
		// Deleting row 0 moves the second product up to row 0 and drops the badge to 1.
		click(row(list, 0), R.id.delete);
		assertEquals("青柠清爽洁面乳 1", text(row(list, 0), R.id.product_title) + " " + text(cart, R.id.shopping_number));
		click(row(list, 0), R.id.delete);
		// After the last delete the empty view takes the list's place and the badge is hidden.
		assertEquals(View.VISIBLE, cart.findViewById(R.id.cart_empty).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.GONE, cart.findViewById(R.id.shopping_number).getVisibility());
		// Settling an empty cart answers with a toast.
		click(cart, R.id.settle);
		assertEquals("没有商品， 去挑一些吧", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletingARowKeepsTheKeypadsQuantity() throws Exception {
		// The cart starts with three products, so rows 0 to 2 exist.
		fillCart(1, 2, 2, 1, 3, 1);
		// no thumbnail can be fetched: each reload stops at the first that fails
		server.stop();
		CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
		ListView list = (ListView) cart.findViewById(R.id.cart_list);
		click(row(list, 0), R.id.number);
		View keypad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		click(keypad, R.id.keypad_clear);
		click(keypad, R.id.keypad_3);
		// Row 0's quantity is now 3.
		click(keypad, R.id.keypad_cancel);
		click(cart, R.id.edit);
		// Row 2 is deleted before row 1 so that each index still names a row when it is clicked.
		click(row(list, 2), R.id.delete);
		click(row(list, 1), R.id.delete);
		JsonCart saved = new JsonCart(RuntimeEnvironment.getApplication());
		// One product remains, row 0, and it keeps the keypad's 3, so the deletes did not write
		// back an older quantity.
		assertEquals("1 3", saved.getProductNumber() + " " + saved.getProduct(0).number);
	}

	@Test
	public void couponListAndChoosingForSetCoupon() throws Exception {
		signIn();
		CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
		ListView list = (ListView) coupons.findViewById(R.id.coupon_list);
		// The adapter is only set once the coupons have arrived, so its presence marks the end of
		// the load.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(6, list.getAdapter().getCount());
		int[] ids = {R.id.coupon_id, R.id.coupon_code, R.id.denomination, R.id.effictive_time, R.id.end_time,
				R.id.use_time, R.id.status};
		// The columns are id, code, denomination, start, end, use time and status. An unused
		// coupon shows 未使用 in the use-time column and is valid.
		assertEquals("C1001 p1001 20 2020-01-01 2099-12-31 未使用 有效", texts(row(list, 0), ids));
		// A coupon that has a use time is shown as invalid.
		assertEquals("C1002 p1002 30 2020-01-01 2099-12-31 2026-11-20 10:00:00 无效", texts(row(list, 1), ids));
		assertEquals("无效 无效", texts(row(list, 2), R.id.status) + " " + texts(row(list, 3), R.id.status));

		SetCouponActivity setCoupon = Robolectric.buildActivity(SetCouponActivity.class).setup().get();
		click(setCoupon, R.id.select_coupon);
		// The select button starts CouponActivity for a result. Building the chooser from that
		// same intent gives it what SetCouponActivity sent, and a tap on a row then finishes it
		// with a result.
		Intent choose = shadowOf(setCoupon).getNextStartedActivityForResult().intent;
		CouponActivity chooser = Robolectric.buildActivity(CouponActivity.class, choose).setup().get();
		ListView choices = (ListView) chooser.findViewById(R.id.coupon_list);
		waitFor(() -> choices.getAdapter() != null);
		// Row 4 is the fifth coupon, C1005.
		choices.performItemClick(row(choices, 4), 4, 4);
		assertTrue(chooser.isFinishing());
		// receiveResult hands the chooser's result code and intent to SetCouponActivity as a
		// returning activity would, which fills in the id and password fields.
		shadowOf(setCoupon).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("C1005 p1005", texts(setCoupon, R.id.coupon_id, R.id.coupon_password));

		// a server error answers nothing: taken as an expired login, as the order list takes it
		server.data().remove("coupons");
		CouponActivity failed = Robolectric.buildActivity(CouponActivity.class).setup().get();
		// The screen closes by itself after showing the toast.
		waitFor(failed::isFinishing);
		assertEquals("您的登录已经过期，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setCouponChecksOnTheServerAndReturnsToOrderConfirm() throws Exception {
		signIn();
		// The cart holds one product before OrderConfirm is opened.
		fillCart(1, 1);
		OrderConfirm confirm = Robolectric.buildActivity(OrderConfirm.class).setup().get();
		click(confirm, R.id.coupons);
		// SetCouponActivity is built from OrderConfirm's for-result intent so that its result can
		// be handed back at the end.
		Intent open = shadowOf(confirm).getNextStartedActivityForResult().intent;
		SetCouponActivity setCoupon = Robolectric.buildActivity(SetCouponActivity.class, open).setup().get();

		// Checking with both fields empty only toasts a request for the code and password.
		click(setCoupon, R.id.check_coupon);
		assertEquals("请输入优惠券号和密码", ShadowToast.getTextOfLatestToast());
		click(setCoupon, R.id.help);
		// The help button opens a CouponHelpDialog whose rule text mentions the validity period;
		// close dismisses it.
		CouponHelpDialog help = (CouponHelpDialog) ShadowDialog.getLatestDialog();
		assertTrue(text(help.getWindow().getDecorView(), R.id.rule).contains("有效期"));
		click(help.getWindow().getDecorView(), R.id.close);
		assertFalse(help.isShowing());

		EditText key = (EditText) setCoupon.findViewById(R.id.coupon_id);
		EditText password = (EditText) setCoupon.findViewById(R.id.coupon_password);
		key.setText("C1003");
		password.setText("p1003");
		click(setCoupon, R.id.check_coupon);
		// The hint is set once the server has answered, so the test waits for it; C1003 is an
		// expired coupon.
		waitFor(() -> text(setCoupon, R.id.coupon_hint).equals("优惠券已过期"));
		// a rejected coupon is not returned: back asks first
		click(setCoupon, R.id.back);
		assertFalse(setCoupon.isFinishing());
		// The negative button is pressed to stay on the screen and try another code.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		key.setText("C1001");
		password.setText("p1001");
		click(setCoupon, R.id.check_coupon);
		// C1001 is accepted, and its denomination of 20 is shown as 20.0.
		waitFor(() -> text(setCoupon, R.id.coupon_hint).equals("优惠券验证成功, 可抵价20.0元"));

		click(setCoupon, R.id.back);
		shadowOf(confirm).receiveResult(open, shadowOf(setCoupon).getResultCode(), shadowOf(setCoupon).getResultIntent());
		// OrderConfirm shows the returned coupon's id with its 20.0 amount.
		assertEquals("C1001 抵20.0元", text(confirm, R.id.input_coupon));
	}

	@Test
	public void aClearedCartHoldsNothingWhenSavedAgain() throws Exception {
		// fillCart returns the JsonCart it filled, so clearing and saving that object overwrites
		// the stored cart.
		JsonCart cart = fillCart(1, 2);
		cart.clearCart();
		cart.saveProductList();
		// A fresh read of the stored cart finds 0 products.
		assertEquals(0, new JsonCart(RuntimeEnvironment.getApplication()).getProductNumber());
	}
}
