package cn.jalvilia.mobile.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The stand-in's addresses, areas and parcels.
 */
final class AddressRoutes {

	static void register(ShopServer server) {
		server.account("/user/address", (r, user) -> server.owned(user, "addresses"));
		server.account("/user/address/setmain", (r, user) -> {
			JsonArray addresses = server.data().getAsJsonArray("addresses");
			JsonObject chosen = ShopServer.byId(addresses, r.intParam("id"));
			if (chosen == null || !ShopServer.owns(user, chosen)) {
				return ShopServer.status(502, "没有这个地址");
			}
			setMain(user, addresses, chosen);
			return ShopServer.status(200, "已设为默认地址");
		});
		server.account("/user/address/add", (r, user) -> addAddress(server, user, r));
		server.account("/user/areas", (r, user) -> {
			JsonArray list = new JsonArray();
			for (JsonElement element : server.data().getAsJsonArray("areas")) {
				JsonObject area = element.getAsJsonObject();
				if (area.get("parent_id").getAsInt() == r.intParam("parent_id")) {
					JsonObject item = new JsonObject();
					item.add("id", area.get("id"));
					item.add("name", area.get("name"));
					list.add(item);
				}
			}
			return list;
		});
		server.account("/user/packages", (r, user) -> server.owned(user, "packages"));
		server.account("/user/package", (r, user) -> {
			JsonObject pack = ShopServer.byId(server.data().getAsJsonArray("packages"), r.intParam("id"));
			if (pack == null || !ShopServer.owns(user, pack)) {
				return ShopServer.status(503, "没有这个包裹");
			}
			return detail(server, pack);
		});
		server.account("/user/packages/merge", (r, user) -> merge(server, user, r));
	}


	/** Exactly one of the user's addresses is the default afterwards. */
	private static void setMain(JsonObject user, JsonArray addresses, JsonObject chosen) {
		for (JsonElement element : addresses) {
			if (ShopServer.owns(user, element.getAsJsonObject())) {
				element.getAsJsonObject().addProperty("ismain", element == chosen ? 1 : 0);
			}
		}
	}

	/** Stores a new address: every field but tel is needed, the area must be a region. */
	private static JsonObject addAddress(ShopServer server, JsonObject user, ShopServer.Request r) {
		JsonArray areas = server.data().getAsJsonArray("areas");
		JsonObject region = ShopServer.byId(areas, r.intParam("areacode"));
		JsonObject city = region == null ? null : ShopServer.byId(areas, region.get("parent_id").getAsInt());
		JsonObject province = city == null ? null : ShopServer.byId(areas, city.get("parent_id").getAsInt());
		if (province == null || r.param("realname").trim().isEmpty() || r.param("address").trim().isEmpty()
				|| !r.param("zipcode").matches("\\d{6}") || !r.param("mobile").matches("1\\d{10}")) {
			return ShopServer.status(501, "地址信息不完整或有误");
		}
		JsonArray addresses = server.data().getAsJsonArray("addresses");
		JsonObject address = new JsonObject();
		address.addProperty("id", ShopServer.nextId(addresses));
		address.add("user_id", user.get("id"));
		address.addProperty("realname", r.param("realname").trim());
		address.addProperty("mobile", r.param("mobile"));
		address.addProperty("tel", r.param("tel").trim());
		address.addProperty("area", province.get("name").getAsString() + " " + city.get("name").getAsString()
				+ " " + region.get("name").getAsString());
		address.addProperty("address", r.param("address").trim());
		address.addProperty("zipcode", r.param("zipcode"));
		address.addProperty("ismain", 0);
		address.add("areacode", region.get("id"));
		addresses.add(address);
		if (r.intParam("ismain") == 1) {
			setMain(user, addresses, address);
		}
		JsonObject answer = ShopServer.status(200, "地址已保存");
		answer.add("id", address.get("id"));
		return answer;
	}

	/** A parcel with its orders (id and cart) and its address's fields at the top level. */
	private static JsonObject detail(ShopServer server, JsonObject pack) {
		JsonObject answer = pack.deepCopy();
		JsonArray orders = new JsonArray();
		for (JsonElement id : pack.getAsJsonArray("order")) {
			JsonObject order = ShopServer.byId(server.data().getAsJsonArray("orders"), id.getAsInt());
			if (order != null) {
				JsonObject item = new JsonObject();
				item.add("id", order.get("id"));
				item.add("cart", order.get("cart"));
				orders.add(item);
			}
		}
		answer.add("order", orders);
		JsonObject address = ShopServer.byId(server.data().getAsJsonArray("addresses"),
				pack.get("address_id").getAsInt());
		if (address != null) {
			for (String field : new String[] { "realname", "mobile", "tel", "area", "address", "zipcode" }) {
				answer.add(field, address.get(field));
			}
		}
		return answer;
	}

	/**
	 * Joins the user's waiting parcels named by ex_ids (each parcel's ex_ids wholly among them, at
	 * least two parcels) into one waiting parcel sent to the chosen address.
	 */
	private static JsonObject merge(ShopServer server, JsonObject user, ShopServer.Request r) {
		JsonObject address = ShopServer.byId(server.data().getAsJsonArray("addresses"), r.intParam("address_id"));
		if (address == null || !ShopServer.owns(user, address)) {
			return ShopServer.status(602, "请选择收货地址");
		}
		Set<String> exIds = new LinkedHashSet<String>();
		for (String id : r.param("ex_ids").split(",")) {
			if (!id.trim().isEmpty()) {
				exIds.add(id.trim());
			}
		}
		JsonArray packages = server.data().getAsJsonArray("packages");
		List<JsonObject> chosen = new ArrayList<JsonObject>();
		Set<String> covered = new LinkedHashSet<String>();
		for (JsonElement element : packages) {
			JsonObject pack = element.getAsJsonObject();
			List<String> ids = List.of(pack.get("ex_ids").getAsString().split(","));
			if (exIds.containsAll(ids)) {
				if (!ShopServer.owns(user, pack) || pack.get("express_status").getAsInt() > 1) {
					return ShopServer.status(502, "只能合并等待发货的包裹");
				}
				chosen.add(pack);
				covered.addAll(ids);
			}
		}
		if (chosen.size() < 2 || !covered.equals(exIds)) {
			return ShopServer.status(502, "至少选择两个包裹");
		}
		JsonArray orders = new JsonArray();
		List<String> orderIds = new ArrayList<String>();
		for (JsonObject pack : chosen) {
			for (JsonElement id : pack.getAsJsonArray("order")) {
				orders.add(id);
				orderIds.add(id.getAsString());
			}
		}
		JsonObject merged = new JsonObject();
		merged.addProperty("id", ShopServer.nextId(packages));
		merged.add("user_id", user.get("id"));
		merged.add("address_id", address.get("id"));
		merged.addProperty("express_status", 0);
		merged.add("express_id", chosen.get(0).get("express_id"));
		merged.add("express_name", chosen.get(0).get("express_name"));
		merged.add("express_no", null);
		merged.addProperty("express_time", "");
		merged.addProperty("delay_time", "");
		merged.addProperty("shipping", r.intParam("shipping"));
		merged.addProperty("ex_ids", String.join(",", covered));
		merged.addProperty("order_ids", String.join(",", orderIds));
		merged.add("order", orders);
		for (JsonObject pack : chosen) {
			packages.remove(pack);
		}
		packages.add(merged);
		return ShopServer.status(200, "包裹已合并");
	}
}
