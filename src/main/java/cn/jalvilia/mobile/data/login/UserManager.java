package cn.jalvilia.mobile.data.login;

import android.content.Context;

import cn.jalvilia.mobile.data.JsonCart;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.utility.ErrorManager;
import cn.jalvilia.mobile.data.utility.Json;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Keeps the signed-in user on the device (saved under "UserManager") and makes the account calls
 * to the shop server. Account calls send the saved email and login_time, which the server issued
 * at sign-in; a server that no longer accepts them answers statuscode 201.
 */
public class UserManager {
	public static final String TAG = "UserManager";
	public static final String USER = "http://mobile.shop.example/user/";

	private Context context;
	private User user;

	public UserManager(Context context) throws IOException {
		this.context = context;
		String jsonStr = Json.readJsonString(context, TAG);
		user = jsonStr.equals("") ? new User() : new Gson().fromJson(jsonStr, User.class);
	}

	public User getUser() {
		return user;
	}

	public boolean isLogin() {
		return user.is_login;
	}

	//清除本地用户
	public void clear() {
		Json.deleteJsonFile(context, TAG);
		user = new User();
	}

	private void save() throws IOException {
		Json.saveJsonString(context, TAG, new Gson().toJson(user));
	}

	/**
	 * POSTs the name/value pairs form-encoded and returns the answer; "" when it is not 200.
	 */
	private static String post(String path, Object... params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(params[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
		}
		HttpURLConnection http = (HttpURLConnection) new URL(USER + path).openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = http.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return "";
		}
		return Json.getJsonString(http.getInputStream());
	}

	/**
	 * An account call: the saved email and login_time go first.
	 */
	private String call(String path, Object... params) throws IOException {
		Object[] all = new Object[params.length + 4];
		all[0] = "email";
		all[1] = user.email;
		all[2] = "login_time";
		all[3] = user.login_time;
		System.arraycopy(params, 0, all, 4, params.length);
		return post(path, all);
	}

	public void login(String email, String password, boolean autoLogin) throws IOException {
		loadUser(context, post("login", "email", email, "password", password));
		user.email = email;
		user.password = password;
		user.auto_login = autoLogin;
		save();
	}

	public static String register(String email, String password1, String password2) throws IOException {
		return post("register", "email", email, "password", password1, "password2", password2);
	}

	/**
	 * Takes the server's answer to a sign-in or registration; signed in only on 200.
	 */
	public void loadUser(Context context, String json) throws IOException {
		this.context = context;
		user = new Gson().fromJson(json, User.class);
		if (user == null) {
			user = new User();
		}
		user.is_login = user.statuscode == ErrorManager.SUCESS;
		save();
	}

	public static String findPassword(String email) throws IOException {
		return post("findpassword", "email", email);
	}

	/**
	 * Signs out on the server and here; a remembered user keeps email and password for the form.
	 */
	public boolean loginOut() throws IOException {
		String jsonStr = call("logout");
		user.is_login = false;
		if (!user.auto_login) {
			user.password = "";
		}
		save();
		User answer = new Gson().fromJson(jsonStr, User.class);
		return answer != null && answer.statuscode == ErrorManager.SUCESS;
	}

	public String address() throws IOException {
		return call("address");
	}

	public String setmain(int addressId) throws IOException {
		return call("address/setmain", "id", addressId);
	}

	/**
	 * areacode is the region's id; the server names the area from it. ismain 1 makes it the default.
	 */
	public String addAddress(String realname, int areacode, String address, String zipcode, String mobile,
			String tel, int ismain) throws IOException {
		return call("address/add", "realname", realname, "areacode", areacode, "address", address,
				"zipcode", zipcode, "mobile", mobile, "tel", tel, "ismain", ismain);
	}

	/**
	 * The areas under parentId (0: the provinces) as a list of id and name.
	 */
	public String areas(int parentId) throws IOException {
		return call("areas", "parent_id", parentId);
	}

	public String getCouponList() throws IOException {
		return call("coupons");
	}

	public String checkCoupon(String key, String password, JsonCart cart) throws IOException {
		return call("coupon/check", "id", key, "password", password, "cart", toCart(cart));
	}

	public String getPackageList() throws IOException {
		return call("packages");
	}

	public String getPackage(int id) throws IOException {
		return call("package", "id", id);
	}

	public String getOrder(int id) throws IOException {
		return call("order", "id", id);
	}

	public String mergePackages(String exIds, int shipping, int addressId) throws IOException {
		return call("packages/merge", "ex_ids", exIds, "shipping", shipping, "address_id", addressId);
	}

	public String receiveConfirm(int orderId) throws IOException {
		return call("order/receive", "id", orderId);
	}

	public String comment(int productId, String content) throws IOException {
		return call("comment", "id", productId, "content", content);
	}

	public String getComment(int productId) throws IOException {
		return call("comments", "id", productId);
	}

	public String getOrderList() throws IOException {
		return call("orders");
	}

	/**
	 * Sends the cart as an order; delay is the days to hold shipping (0 = quick), service the pay
	 * method ("credit", "alipay", "umpay"). The answer is the new unpaid order.
	 */
	public String submitOrder(JsonCart cart, int addressId, int shipping, int delay, String service,
			String couponKey, String couponPassword) throws IOException {
		return call("order/submit", "cart", toCart(cart), "address_id", addressId, "shipping", shipping,
				"delay", delay, "service", service, "couponkey", couponKey, "couponpassword", couponPassword);
	}

	/** Pays the order from the user's balance ("credit"); the saved user takes the balance left. */
	public String pay(int orderId) throws IOException {
		String jsonStr = call("order/pay", "id", orderId);
		User answer = new Gson().fromJson(jsonStr, User.class);
		if (answer != null && answer.statuscode == ErrorManager.SUCESS) {
			user.money = answer.money;
			save();
		}
		return jsonStr;
	}

	/**
	 * The cart as the server takes it: a JSON list of team_id and quantity.
	 */
	private static String toCart(JsonCart cart) {
		ArrayList<Cart> items = new ArrayList<Cart>();
		for (Product product : cart.getProductList()) {
			Cart item = new Cart();
			item.team_id = product.team_id;
			item.quantity = product.number;
			items.add(item);
		}
		return new Gson().toJson(items);
	}
}
