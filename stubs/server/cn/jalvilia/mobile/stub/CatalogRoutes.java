package cn.jalvilia.mobile.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * The stand-in's catalogue: today's offers, classes, brand feeds, mall floors and brands, product
 * pages and help pages.
 */
final class CatalogRoutes {

	static void register(ShopServer server) {
		server.route("/today", r -> products(server, server.data().getAsJsonArray("today")));
	}

	/** The products whose ids a feed lists, in its order. */
	static JsonArray products(ShopServer server, JsonArray ids) {
		JsonArray list = new JsonArray();
		for (JsonElement id : ids) {
			list.add(ShopServer.byId(server.data().getAsJsonArray("products"), id.getAsInt()));
		}
		return list;
	}
}
