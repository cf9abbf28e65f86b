package cn.jalvilia.mobile.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the shop's HTTP JSON server, which can't be had. It listens on loopback and routes
 * on the request path alone: the app reaches it through the JVM's HTTP proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=its port), whatever host the app's URL names. It serves
 * from the seed data file (stubs/shop.json), held in memory and changed by the calls, so that
 * sign-ins, orders, payments, coupons, addresses, comments and parcels do the real work. Pictures
 * are solid-colour PNGs made on request under /pic/NAME.png.
 *
 * Run on its own from the project root: java ShopServer [port] [seed file].
 */
public class ShopServer {

	/** Answers a matched route: a JsonElement, a String (HTML) or byte[] (PNG). */
	public interface Handler {
		Object handle(Request request) throws IOException;
	}

	/** Answers an account call for the signed-in user it names. */
	public interface AccountHandler {
		Object handle(Request request, JsonObject user) throws IOException;
	}

	public static final class Request {
		public final String path;
		public final Matcher match;
		public final Map<String, String> params;

		Request(String path, Matcher match, Map<String, String> params) {
			this.path = path;
			this.match = match;
			this.params = params;
		}

		public String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		public int intParam(String name) {
			try {
				return Integer.parseInt(param(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** The path's regex group i as a number. */
		public int group(int i) {
			return Integer.parseInt(match.group(i));
		}
	}

	private static final class Route {
		final Pattern pattern;
		final Handler handler;

		Route(String regex, Handler handler) {
			this.pattern = Pattern.compile(regex);
			this.handler = handler;
		}
	}

	/**
	 * Answers are pretty-printed: the screens take a reply whose first or second character is '{'
	 * for an error object, so a list must not begin "[{".
	 */
	public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final List<Route> routes = new ArrayList<Route>();
	private final JsonObject data;
	private final HttpServer server;
	/** email -> login_time of the user's current sign-in */
	private final Map<String, Long> sessions = new HashMap<String, Long>();

	public ShopServer(int port, File seed) throws IOException {
		try (Reader reader = Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		route("/pic/(\\w+)\\.png", r -> picture(r.match.group(1)));
		CatalogRoutes.register(this);
		AccountRoutes.register(this);
		OrderRoutes.register(this);
		AddressRoutes.register(this);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	public ShopServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The live data: what the server now holds. */
	public JsonObject data() {
		return data;
	}

	public void route(String regex, Handler handler) {
		routes.add(new Route(regex, handler));
	}

	/** An account call's route: 201 when the call names no signed-in user. */
	public void account(String regex, AccountHandler handler) {
		route(regex, r -> {
			JsonObject user = user(r);
			return user == null ? status(201, "登录已过期") : handler.handle(r, user);
		});
	}

	/** {statuscode, message}: the app's error answer, and 200's too. */
	public static JsonObject status(int code, String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("statuscode", code);
		answer.addProperty("message", message);
		return answer;
	}

	/** The objects of a data section whose "id" is the given one. */
	public static JsonObject byId(JsonArray list, int id) {
		for (JsonElement element : list) {
			JsonObject object = element.getAsJsonObject();
			if (object.get("id").getAsInt() == id) {
				return object;
			}
		}
		return null;
	}

	public static boolean owns(JsonObject user, JsonObject item) {
		return item.get("user_id").getAsInt() == user.get("id").getAsInt();
	}

	/** The user's own entries of a data section, in its order. */
	public JsonArray owned(JsonObject user, String section) {
		JsonArray list = new JsonArray();
		for (JsonElement element : data.getAsJsonArray(section)) {
			if (owns(user, element.getAsJsonObject())) {
				list.add(element);
			}
		}
		return list;
	}

	/** A new id for a data section: one above its largest. */
	public static int nextId(JsonArray list) {
		int max = 0;
		for (JsonElement element : list) {
			max = Math.max(max, element.getAsJsonObject().get("id").getAsInt());
		}
		return max + 1;
	}

	public synchronized long signIn(String email) {
		long loginTime = System.currentTimeMillis();
		sessions.put(email, loginTime);
		return loginTime;
	}

	public synchronized void signOut(String email) {
		sessions.remove(email);
	}

	/** Forgets every sign-in, as a server restart would: later account calls answer 201. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	/** The signed-in user an account call names by email and login_time, or null. */
	public synchronized JsonObject user(Request request) {
		String email = request.param("email");
		Long loginTime = sessions.get(email);
		if (loginTime == null || !request.param("login_time").equals(loginTime.toString())) {
			return null;
		}
		return AccountRoutes.find(this, email);
	}

	/** A solid-colour PNG, its colour taken from the name. */
	static byte[] picture(String name) throws IOException {
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics graphics = image.getGraphics();
		graphics.setColor(new Color(name.hashCode() & 0xffffff));
		graphics.fillRect(0, 0, 40, 40);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		try (InputStream in = exchange.getRequestBody()) {
			parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
		}
		Object answer = null;
		try {
			for (Route route : routes) {
				Matcher match = route.pattern.matcher(path);
				if (match.matches()) {
					synchronized (this) {
						answer = route.handler.handle(new Request(path, match, params));
					}
					break;
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer = null;
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (answer == null) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else if (answer instanceof byte[]) {
			send(exchange, 200, "image/png", (byte[]) answer);
		} else if (answer instanceof String) {
			send(exchange, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, "application/json; charset=utf-8",
					GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void parse(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File seed = new File(args.length > 1 ? args[1] : "stubs/shop.json");
		ShopServer server = new ShopServer(port, seed).start();
		System.out.println("shop stand-in on 127.0.0.1:" + server.port());
	}
}
