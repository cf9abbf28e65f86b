package cn.jalvilia.mobile.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.regex.Pattern;

/**
 * The stand-in's sign-in, registration, password reset and sign-out.
 */
final class AccountRoutes {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	static void register(ShopServer server) {
		server.route("/user/login", r -> login(server, r.param("email"), r.param("password")));
		server.route("/user/register", r -> register(server, r.param("email"), r.param("password"),
				r.param("password2")));
		server.route("/user/findpassword", r -> findPassword(server, r.param("email")));
		server.account("/user/logout", (r, user) -> {
			server.signOut(user.get("email").getAsString());
			return ShopServer.status(200, "已注销");
		});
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

	/** Creates the user (named by the email's local part) and signs it in, or the error. */
	static JsonObject register(ShopServer server, String email, String password, String password2) {
		if (email.isEmpty() || password.isEmpty()) {
			return ShopServer.status(105, "邮箱和密码不能为空");
		}
		if (!EMAIL.matcher(email).matches()) {
			return ShopServer.status(106, "邮箱格式不正确");
		}
		if (!password.equals(password2)) {
			return ShopServer.status(107, "两次输入的密码不一致");
		}
		if (find(server, email) != null) {
			return ShopServer.status(108, "该邮箱已被注册");
		}
		JsonArray users = server.data().getAsJsonArray("users");
		JsonObject user = new JsonObject();
		user.addProperty("id", ShopServer.nextId(users));
		user.addProperty("email", email);
		user.addProperty("password", password);
		user.addProperty("username", email.substring(0, email.indexOf('@')));
		user.addProperty("money", 0.0);
		user.addProperty("grade", 1);
		user.addProperty("grade_description", "普通会员");
		user.addProperty("integral", 0);
		users.add(user);
		return login(server, email, password);
	}

	/**
	 * Records a reset (the mail the real server would send) for a known email only; answers 200
	 * either way, as the screen tells of a sent mail whatever the answer.
	 */
	static JsonObject findPassword(ShopServer server, String email) {
		if (find(server, email) == null) {
			return ShopServer.status(200, "邮件已发送");
		}
		JsonObject reset = new JsonObject();
		reset.addProperty("email", email);
		reset.addProperty("time", System.currentTimeMillis() / 1000);
		server.data().getAsJsonArray("password_resets").add(reset);
		return ShopServer.status(200, "邮件已发送");
	}
}
