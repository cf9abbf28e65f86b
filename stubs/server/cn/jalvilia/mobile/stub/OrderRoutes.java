package cn.jalvilia.mobile.stub;

/**
 * The stand-in's coupons, orders, payment and comments.
 */
final class OrderRoutes {

	static void register(ShopServer server) {
	}
}
