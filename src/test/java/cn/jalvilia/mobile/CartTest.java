package cn.jalvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalvilia.mobile.data.JsonCart;
import cn.jalvilia.mobile.gui.CartActivity;
import cn.jalvilia.mobile.gui.CoverFlow;
import cn.jalvilia.mobile.gui.IndexActivity;
import cn.jalvilia.mobile.gui.Keypad;
import cn.jalvilia.mobile.gui.OrderConfirm;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.gui.TodayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CartTest extends OrdersTestCase {

	@Test
	public void cartFromTodayWithKeypadDeleteAndSettle() throws Exception {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		waitFor(() -> index.isFinishing());
		TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();
		waitFor(() -> text(today, R.id.product).length() > 0);
		today.findViewById(R.id.addtobasket).performClick();
		((CoverFlow) today.findViewById(R.id.coverflow)).setSelection(1);
		waitFor(() -> text(today, R.id.product).equals("青柠清爽洁面乳"));
		today.findViewById(R.id.addtobasket).performClick();
		assertEquals("2", text(today, R.id.shopping_number));

		today.findViewById(R.id.btn_shopping).performClick();
		Intent opened = shadowOf(today).getNextStartedActivity();
		assertEquals(CartActivity.class.getName(), opened.getComponent().getClassName());
		CartActivity cart = Robolectric.buildActivity(CartActivity.class, opened).setup().get();
		ListView list = (ListView) cart.findViewById(R.id.cart_list);
		assertEquals(2, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("玫瑰保湿精华露", text(first, R.id.product_title));
		assertEquals("1", text(first, R.id.number));
		assertEquals("100.0", text(first, R.id.price));
		assertNotNull(((ImageView) first.findViewById(R.id.thumb)).getDrawable());

		// the keypad: digits append, backspace drops one, clear empties, save stores
		first.findViewById(R.id.number).performClick();
		Keypad keypad = (Keypad) ShadowDialog.getLatestDialog();
		keypad.findViewById(R.id.keypad_2).performClick();
		assertEquals("12", text(first, R.id.number));
		assertEquals("1200.0", text(first, R.id.price));
		keypad.findViewById(R.id.keypad_backspace).performClick();
		assertEquals("100.0", text(first, R.id.price));
		keypad.findViewById(R.id.keypad_clear).performClick();
		assertEquals("0", text(first, R.id.number));
		keypad.findViewById(R.id.keypad_3).performClick();
		assertEquals("300.0", text(first, R.id.price));
		keypad.findViewById(R.id.keypad_cancel).performClick();
		assertFalse(keypad.isShowing());
		assertEquals(3, new JsonCart(RuntimeEnvironment.getApplication()).getProduct(0).number);

		cart.findViewById(R.id.settle).performClick();
		assertEquals(OrderConfirm.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());

		// edit mode: delete buttons remove products, the badge follows, then the empty view
		cart.findViewById(R.id.edit).performClick();
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.delete).getVisibility());
		row(list, 0).findViewById(R.id.delete).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("青柠清爽洁面乳", text(row(list, 0), R.id.product_title));
		assertEquals("1", text(cart, R.id.shopping_number));
		row(list, 0).findViewById(R.id.delete).performClick();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.cart_empty).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.GONE, cart.findViewById(R.id.shopping_number).getVisibility());
		assertEquals(0, new JsonCart(RuntimeEnvironment.getApplication()).getProductNumber());
		cart.findViewById(R.id.settle).performClick();
		assertEquals("没有商品， 去挑一些吧", ShadowToast.getTextOfLatestToast());
	}
}
