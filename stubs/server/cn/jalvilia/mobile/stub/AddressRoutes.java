package cn.jalvilia.mobile.stub;

/**
 * The stand-in's addresses, areas and parcels.
 */
final class AddressRoutes {

	static void register(ShopServer server) {
	}
}
