package cn.jalvilia.mobile.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in's sign-in, registration, password reset and sign-out.
 */
final class AccountRoutes {

	static void register(ShopServer server) {
		server.route("/user/login", r -> login(server, r.param("email"), r.param("password")));
	}

	static JsonObject find(ShopServer server, String email) {
		for (JsonElement element : server.data().getAsJsonArray("users")) {
			if (element.getAsJsonObject().get("email").getAsString().equals(email)) {
				return element.getAsJsonObject();
			}
		}
		return null;
	}

	/** The user's fields with statuscode 200 and a new login_time, or the error. */
	static JsonObject login(ShopServer server, String email, String password) {
		if (email.isEmpty() || password.isEmpty()) {
			return ShopServer.status(105, "邮箱和密码不能为空");
		}
		JsonObject user = find(server, email);
		if (user == null) {
			return ShopServer.status(102, "邮箱不存在");
		}
		if (!user.get("password").getAsString().equals(password)) {
			return ShopServer.status(103, "密码错误");
		}
		JsonObject answer = user.deepCopy();
		answer.remove("password");
		answer.addProperty("statuscode", 200);
		answer.addProperty("message", "登录成功");
		answer.addProperty("login_time", server.signIn(email));
		return answer;
	}
}
