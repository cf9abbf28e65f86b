package cn.jalvilia.mobile.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in's catalogue: today's offers, classes, brand feeds, mall floors and brands, product
 * pages and help pages.
 */
final class CatalogRoutes {

	static void register(ShopServer server) {
		server.route("/today", r -> products(server, server.data().getAsJsonArray("today")));
		server.route("/today/all", r -> products(server, server.data().getAsJsonArray("today")));
		server.route("/today/class", r -> withoutProducts(server.data().getAsJsonArray("today_classes")));
		server.route("/today/class/(\\d+)", r -> {
			JsonObject todayClass = ShopServer.byId(server.data().getAsJsonArray("today_classes"), r.group(1));
			return todayClass == null ? new JsonArray() : products(server, todayClass.getAsJsonArray("products"));
		});
		server.route("/malls", r -> server.data().getAsJsonArray("brands"));
		server.route("/malls/(star|new|hot|slow)", r -> brandFeed(server, r.match.group(1)));
		server.route("/malls/(\\d+)", r -> {
			// A brand's products are those that name it.
			JsonArray list = new JsonArray();
			for (JsonElement product : server.data().getAsJsonArray("products")) {
				if (product.getAsJsonObject().get("brand_id").getAsInt() == r.group(1)) {
					list.add(product);
				}
			}
			return list;
		});
		server.route("/malls/(\\w+)", r -> {
			JsonArray floor = server.data().getAsJsonObject("floors").getAsJsonArray(r.match.group(1));
			return floor == null ? new JsonArray() : products(server, floor);
		});
		server.route("/product/(\\d+)", r -> productPage(server, r.group(1)));
		server.route("/helps/(faq|feedback|privacy)",
				r -> server.data().getAsJsonObject("helps").get(r.match.group(1)).getAsString());
	}

	/** The products whose ids a feed lists, in its order. */
	static JsonArray products(ShopServer server, JsonArray ids) {
		JsonArray list = new JsonArray();
		for (JsonElement id : ids) {
			list.add(ShopServer.byId(server.data().getAsJsonArray("products"), id.getAsInt()));
		}
		return list;
	}

	/** The classes as the app lists them, without their product ids. */
	private static JsonArray withoutProducts(JsonArray classes) {
		JsonArray list = new JsonArray();
		for (JsonElement element : classes) {
			JsonObject todayClass = element.getAsJsonObject().deepCopy();
			todayClass.remove("products");
			list.add(todayClass);
		}
		return list;
	}

	/** A brand feed's entries: each its own id, with the fields of the offer (team_id) it sells. */
	private static JsonArray brandFeed(ShopServer server, String feed) {
		JsonArray list = new JsonArray();
		for (JsonElement element : server.data().getAsJsonObject("brand_feeds").getAsJsonArray(feed)) {
			JsonObject entry = element.getAsJsonObject();
			JsonObject product = ShopServer.byId(server.data().getAsJsonArray("products"),
					entry.get("team_id").getAsInt()).deepCopy();
			product.add("id", entry.get("id"));
			list.add(product);
		}
		return list;
	}

	/** {team: the offer with its property, detail and usage, imagelist: its pictures}. */
	private static JsonObject productPage(ShopServer server, int id) {
		JsonObject product = ShopServer.byId(server.data().getAsJsonArray("products"), id);
		JsonObject page = ShopServer.byId(server.data().getAsJsonArray("product_pages"), id);
		if (product == null || page == null) {
			return ShopServer.status(605, "商品已下架");
		}
		JsonObject team = product.deepCopy();
		team.add("property", page.get("property"));
		team.add("detail", page.get("detail"));
		team.add("usage", page.get("usage"));
		JsonObject answer = new JsonObject();
		answer.add("team", team);
		answer.add("imagelist", page.get("imagelist"));
		return answer;
	}
}
