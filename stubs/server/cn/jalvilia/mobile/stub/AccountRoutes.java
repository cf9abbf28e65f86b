package cn.jalvilia.mobile.stub;

/**
 * The stand-in's sign-in, registration, password reset, sign-out.
 */
final class AccountRoutes {

	static void register(ShopServer server) {
	}
}
