/*
 * Helpers shared by the order, checkout and comment tests. fillCart writes products taken from the
 * stub server's data into the device cart that the screens read. order and user look entries up by
 * id in the server data. text, texts and fields flatten views and JSON into space-joined strings,
 * so that one assertEquals can check several values. row and detail settle the UI before
 * returning, so callers can read views at once.
 */
package cn.jalvilia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalvilia.mobile.data.JsonCart;
import cn.jalvilia.mobile.data.JsonOrder;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.gui.OrderDetailActivity;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.stub.ShopServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the cart, coupon, checkout and order tests. */
public abstract class OrdersTestCase extends ShopTestCase {

	/** Puts products in the device's cart: team id, quantity, team id, quantity ... */
	protected JsonCart fillCart(int... teamAndQuantity) throws Exception {
		// The cart is opened on the application context, the same storage that the screens read.
		JsonCart cart = new JsonCart(RuntimeEnvironment.getApplication());
		// Arguments are read in pairs of id and quantity, so an odd count throws
		// ArrayIndexOutOfBoundsException at i + 1.
		for (int i = 0; i < teamAndQuantity.length; i += 2) {
			JsonObject json = ShopServer.byId(server.data().getAsJsonArray("products"), teamAndQuantity[i]);
			Product product = ShopServer.GSON.fromJson(json, Product.class);
			// The quantity given here replaces the product's own number field.
			product.number = teamAndQuantity[i + 1];
			cart.addProduct(product);
		}
		// The cart is saved so that screens built later find the products.
		cart.saveProductList();
		return cart;
	}

	protected JsonObject order(int id) {
		return ShopServer.byId(server.data().getAsJsonArray("orders"), id);
	}

	protected JsonObject user(int id) {
		return ShopServer.byId(server.data().getAsJsonArray("users"), id);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static void click(View view, int id) {
		view.findViewById(id).performClick();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** The texts of several views, joined by spaces. */
	protected static String texts(View view, int... ids) {
		StringBuilder texts = new StringBuilder();
		for (int id : ids) {
			// The separator goes only between values, so sum_price and sum give "280.0 3".
			texts.append(texts.length() > 0 ? " " : "").append(text(view, id));
		}
		return texts.toString();
	}

	protected static String texts(Activity activity, int... ids) {
		// The decor view is searched so that every view in the window can be found.
		return texts(activity.getWindow().getDecorView(), ids);
	}

	/** Fields of a JsonObject, joined by spaces. */
	protected static String fields(JsonObject object, String... names) {
		StringBuilder fields = new StringBuilder();
		for (String name : names) {
			JsonElement value = object.get(name);
			// Primitives give their plain string, such as "20.0", while arrays and objects print
			// as JSON, such as "[2,6]". A name that is missing gives null and throws a
			// NullPointerException.
			fields.append(fields.length() > 0 ? " " : "").append(value.isJsonPrimitive() ? value.getAsString() : value);
		}
		return fields.toString();
	}

	/** The row of a list: the laid-out one when it is on screen. */
	protected static View row(ListView list, int position) {
		// Running the pending main-looper work first lets the list lay out its children before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Children are indexed from the first visible position, so the offset maps a list position
		// to a child.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// A row that is not on screen is built fresh by the adapter and is not attached to the
		// list.
		return row != null ? row : list.getAdapter().getView(position, null, list);
	}

	/** OrderDetailActivity opened, as OrderActivity opens it, with the listed order. */
	protected OrderDetailActivity detail(int id) throws Exception {
		JsonElement json = order(id);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
		// The order is passed as JsonOrder parses it from the server JSON, the same extra that
		// OrderActivity sends.
		intent.putExtra(OrderDetailActivity.ORDER_ID_TAG, new JsonOrder().getItem(json.toString()));
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
		// Waiting for the order id to show means that the detail has loaded and the
		// status-dependent button is set.
		waitFor(() -> text(detail, R.id.order_id).equals(id + ""));
		return detail;
	}
}
