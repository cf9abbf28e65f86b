package cn.jalvilia.mobile.stub;

import com.google.gson.JsonObject;

/**
 * The stand-in's coupons, orders, payment and comments.
 */
final class OrderRoutes {

	static void register(ShopServer server) {
		server.route("/user/order", r -> {
			JsonObject user = server.user(r);
			if (user == null) {
				return ShopServer.status(201, "登录已过期");
			}
			JsonObject order = ShopServer.byId(server.data().getAsJsonArray("orders"), r.intParam("id"));
			if (order == null || order.get("user_id").getAsInt() != user.get("id").getAsInt()) {
				return ShopServer.status(503, "没有这个订单");
			}
			return order;
		});
	}
}
