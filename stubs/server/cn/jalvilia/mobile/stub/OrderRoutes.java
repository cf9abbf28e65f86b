package cn.jalvilia.mobile.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The stand-in's coupons, orders, payment and comments. Orders are made from the cart the app
 * sends (team_id, quantity) and priced from the server's own products; credit payment charges the
 * user's money; coupons are checked against their dates, use, owner and the cart total.
 */
final class OrderRoutes {

	static final double FARE_EXPRESS = 10;
	static final double FARE_EMS = 20;
	/** ShippingMethodActivity.EMS */
	static final int EMS = 1;

	static void register(ShopServer server) {
		server.account("/user/order", (r, user) -> {
			JsonObject order = own(server, user, r.intParam("id"));
			if (order == null) {
				return ShopServer.status(503, "没有这个订单");
			}
			return order;
		});
		server.account("/user/orders", (r, user) -> {
			// newest first
			JsonArray list = server.owned(user, "orders");
			JsonArray reversed = new JsonArray();
			for (int i = list.size() - 1; i >= 0; i--) {
				reversed.add(list.get(i));
			}
			return reversed;
		});
		server.account("/user/order/submit", (r, user) -> submit(server, user, r));
		server.account("/user/order/pay", (r, user) -> pay(server, user, r.intParam("id")));
		server.account("/user/order/receive", (r, user) -> {
			JsonObject order = own(server, user, r.intParam("id"));
			if (order == null) {
				return ShopServer.status(503, "没有这个订单");
			}
			if (!order.get("status").getAsString().equals("已发货")) {
				return ShopServer.status(502, "该订单不能确认收货");
			}
			order.addProperty("status", "交易成功");
			order.addProperty("confirm_time", now());
			return ShopServer.status(200, "确认收货成功");
		});
		server.account("/user/coupons", (r, user) -> {
			JsonArray list = new JsonArray();
			for (JsonElement element : server.owned(user, "coupons")) {
				JsonObject coupon = element.getAsJsonObject();
				JsonObject shown = coupon.deepCopy();
				boolean valid = dateError(coupon) == 0 && coupon.get("consumed").getAsString().equals("N");
				shown.addProperty("status", valid ? "valid" : "invalid");
				list.add(shown);
			}
			return list;
		});
		server.account("/user/coupon/check", (r, user) -> {
			JsonArray cart = JsonParser.parseString(r.param("cart").isEmpty() ? "[]" : r.param("cart")).getAsJsonArray();
			JsonObject answer = checkCoupon(server, user, r.param("id"), r.param("password"), total(server, cart));
			if (answer.get("statuscode").getAsInt() == 200) {
				answer.addProperty("avail", coupon(server, r.param("id")).get("money").getAsDouble());
			}
			return answer;
		});
		server.account("/user/comment", (r, user) -> comment(server, user, r.intParam("id"), r.param("content")));
		server.account("/user/comments", (r, user) -> {
			JsonObject comment = findComment(server, user, r.intParam("id"));
			JsonObject answer = ShopServer.status(200, "");
			answer.addProperty("comment", comment == null ? "" : comment.get("comment").getAsString());
			return answer;
		});
	}


	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** The user's own order with that id, or null. */
	static JsonObject own(ShopServer server, JsonObject user, int id) {
		JsonObject order = ShopServer.byId(server.data().getAsJsonArray("orders"), id);
		if (order == null || !ShopServer.owns(user, order)) {
			return null;
		}
		return order;
	}

	static JsonObject product(ShopServer server, int teamId) {
		for (JsonElement element : server.data().getAsJsonArray("products")) {
			if (element.getAsJsonObject().get("team_id").getAsInt() == teamId) {
				return element.getAsJsonObject();
			}
		}
		return null;
	}

	/** The cart's total at the server's own team prices; unknown products count nothing. */
	static double total(ShopServer server, JsonArray cart) {
		double total = 0;
		for (JsonElement element : cart) {
			JsonObject item = element.getAsJsonObject();
			JsonObject product = product(server, item.get("team_id").getAsInt());
			if (product != null) {
				total += product.get("team_price").getAsDouble() * item.get("quantity").getAsInt();
			}
		}
		return total;
	}

	static JsonObject coupon(ShopServer server, String key) {
		for (JsonElement element : server.data().getAsJsonArray("coupons")) {
			if (element.getAsJsonObject().get("couponkey").getAsString().equals(key)) {
				return element.getAsJsonObject();
			}
		}
		return null;
	}

	/** 606 out of date, 612 not yet started, else 0. */
	static int dateError(JsonObject coupon) {
		LocalDate today = LocalDate.now();
		if (today.isAfter(LocalDate.parse(coupon.get("end_time").getAsString()))) {
			return 606;
		}
		if (today.isBefore(LocalDate.parse(coupon.get("begin_time").getAsString()))) {
			return 612;
		}
		return 0;
	}

	/** Whether the user may use the coupon on a cart of this total: 200 or the error. */
	static JsonObject checkCoupon(ShopServer server, JsonObject user, String key, String password, double total) {
		JsonObject coupon = coupon(server, key);
		if (coupon == null) {
			return ShopServer.status(607, "优惠券不存在");
		}
		if (!coupon.get("couponpassword").getAsString().equals(password)) {
			return ShopServer.status(611, "优惠券密码错误");
		}
		int dates = dateError(coupon);
		if (dates == 606) {
			return ShopServer.status(606, "优惠券已过期");
		}
		if (dates == 612) {
			return ShopServer.status(612, "优惠券还未到使用时间");
		}
		if (!coupon.get("consumed").getAsString().equals("N")) {
			return ShopServer.status(608, "优惠券已被使用");
		}
		int owner = coupon.get("user_id").getAsInt();
		if (owner != 0 && owner != user.get("id").getAsInt()) {
			return ShopServer.status(608, "优惠券已被其他用户绑定");
		}
		double limit = coupon.get("limit").getAsDouble();
		if (total < limit) {
			return ShopServer.status(limit == 50 ? 609 : 610, "订单满" + (int) limit + "元才能使用该优惠券");
		}
		return ShopServer.status(200, "优惠券可以使用");
	}

	/** Makes an unpaid order from the cart, the user's address and the coupon. */
	static JsonObject submit(ShopServer server, JsonObject user, ShopServer.Request r) {
		JsonArray sent = JsonParser.parseString(r.param("cart").isEmpty() ? "[]" : r.param("cart")).getAsJsonArray();
		if (sent.size() == 0) {
			return ShopServer.status(601, "购物车是空的");
		}
		JsonObject address = ShopServer.byId(server.data().getAsJsonArray("addresses"), r.intParam("address_id"));
		if (address == null || !ShopServer.owns(user, address)) {
			return ShopServer.status(602, "请选择收货地址");
		}
		JsonArray cart = new JsonArray();
		// order lines are numbered across all orders: a comment is found by its line's id alone
		int lastLine = 0;
		for (JsonElement o : server.data().getAsJsonArray("orders")) {
			lastLine = Math.max(lastLine, ShopServer.nextId(o.getAsJsonObject().getAsJsonArray("cart")) - 1);
		}
		double origin = 0;
		for (JsonElement element : sent) {
			JsonObject item = element.getAsJsonObject();
			JsonObject product = product(server, item.get("team_id").getAsInt());
			int quantity = item.get("quantity").getAsInt();
			if (product == null || quantity < 1) {
				return ShopServer.status(605, "商品不可购买");
			}
			if (quantity > product.get("max_number").getAsInt()) {
				return ShopServer.status(604, product.get("product").getAsString() + "每单限购"
						+ product.get("max_number").getAsInt() + "件");
			}
			double price = product.get("team_price").getAsDouble();
			JsonObject line = new JsonObject();
			line.addProperty("id", lastLine + cart.size() + 1);
			line.addProperty("team_id", product.get("team_id").getAsInt());
			line.addProperty("product", product.get("product").getAsString());
			line.addProperty("thumb", product.get("thumb").getAsString());
			line.addProperty("price", price);
			line.addProperty("team_price", price);
			line.addProperty("quantity", quantity);
			// the unit money: the app reads "money" as the unit price
			line.addProperty("money", price);
			cart.add(line);
			origin += price * quantity;
		}
		double couponMoney = 0;
		String key = r.param("couponkey");
		if (!key.isEmpty()) {
			JsonObject check = checkCoupon(server, user, key, r.param("couponpassword"), origin);
			if (check.get("statuscode").getAsInt() != 200) {
				return check;
			}
			JsonObject coupon = coupon(server, key);
			couponMoney = coupon.get("money").getAsDouble();
			coupon.addProperty("consumed", now());
			coupon.addProperty("user_id", user.get("id").getAsInt());
		}
		double fare = r.intParam("shipping") == EMS ? FARE_EMS : FARE_EXPRESS;
		JsonArray orders = server.data().getAsJsonArray("orders");
		JsonObject order = new JsonObject();
		order.addProperty("id", ShopServer.nextId(orders));
		order.addProperty("user_id", user.get("id").getAsInt());
		order.addProperty("address_id", address.get("id").getAsInt());
		order.addProperty("status", "未付款");
		order.addProperty("state", "unpay");
		order.addProperty("service", r.param("service").isEmpty() ? "credit" : r.param("service"));
		order.addProperty("origin", origin);
		order.addProperty("fare", fare);
		order.addProperty("coupon_money", couponMoney);
		order.addProperty("offer", 0.0);
		order.addProperty("price", Math.max(0, origin + fare - couponMoney));
		order.addProperty("create_time", now());
		order.addProperty("pay_time", "");
		order.addProperty("express_time", "");
		order.addProperty("confirm_time", "");
		order.addProperty("express_id", 0);
		order.add("express", null);
		order.add("express_no", null);
		order.add("cart", cart);
		for (String field : new String[] {"realname", "mobile", "tel", "area", "address", "zipcode"}) {
			order.add(field, address.get(field));
		}
		order.addProperty("shipping", r.intParam("shipping"));
		order.addProperty("delay", r.intParam("delay"));
		order.addProperty("couponkey", key);
		orders.add(order);
		JsonObject answer = order.deepCopy();
		answer.addProperty("statuscode", 200);
		answer.addProperty("message", "订单已提交");
		return answer;
	}

	/** Balance ("credit") payment: charges the user's money for an unpaid order. */
	static JsonObject pay(ShopServer server, JsonObject user, int id) {
		JsonObject order = own(server, user, id);
		if (order == null) {
			return ShopServer.status(503, "没有这个订单");
		}
		if (!order.get("status").getAsString().equals("未付款")) {
			return ShopServer.status(502, "该订单不是未付款订单");
		}
		double price = order.get("price").getAsDouble();
		double money = user.get("money").getAsDouble();
		if (money < price) {
			return ShopServer.status(504, "余额不足，请选择其他支付方式");
		}
		user.addProperty("money", money - price);
		order.addProperty("status", "已付款");
		order.addProperty("state", "pay");
		order.addProperty("service", "credit");
		order.addProperty("pay_time", now());
		JsonObject answer = ShopServer.status(200, "支付成功");
		answer.addProperty("money", money - price);
		return answer;
	}

	/**
	 * The app sends the order cart entry's "id": the item is looked up in the user's completed
	 * orders, newest first, and the user's comment on it is stored (or replaced).
	 */
	static JsonObject comment(ShopServer server, JsonObject user, int id, String content) {
		if (content.trim().isEmpty()) {
			return ShopServer.status(503, "评论内容不能为空");
		}
		JsonArray orders = server.data().getAsJsonArray("orders");
		JsonObject order = null;
		JsonObject item = null;
		for (int i = orders.size() - 1; i >= 0 && item == null; i--) {
			JsonObject o = orders.get(i).getAsJsonObject();
			if (ShopServer.owns(user, o) && o.get("status").getAsString().equals("交易成功")) {
				for (JsonElement line : o.getAsJsonArray("cart")) {
					if (line.getAsJsonObject().get("id").getAsInt() == id) {
						order = o;
						item = line.getAsJsonObject();
					}
				}
			}
		}
		if (item == null) {
			return ShopServer.status(503, "没有可评价的商品");
		}
		JsonObject comment = findComment(server, user, id);
		if (comment == null) {
			JsonArray comments = server.data().getAsJsonArray("comments");
			comment = new JsonObject();
			comment.addProperty("id", ShopServer.nextId(comments));
			comment.addProperty("user_id", user.get("id").getAsInt());
			comments.add(comment);
		}
		comment.addProperty("order_id", order.get("id").getAsInt());
		comment.addProperty("item_id", id);
		comment.addProperty("team_id", item.get("team_id").getAsInt());
		comment.addProperty("comment", content);
		comment.addProperty("create_time", now());
		return ShopServer.status(200, "评论成功");
	}

	static JsonObject findComment(ShopServer server, JsonObject user, int itemId) {
		for (JsonElement element : server.data().getAsJsonArray("comments")) {
			JsonObject comment = element.getAsJsonObject();
			if (ShopServer.owns(user, comment) && comment.get("item_id").getAsInt() == itemId) {
				return comment;
			}
		}
		return null;
	}
}
