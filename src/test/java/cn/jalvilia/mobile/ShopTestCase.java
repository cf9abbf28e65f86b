package cn.jalvilia.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.stub.ShopServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in shop server on a free loopback port for each test, with the JVM's HTTP proxy
 * pointed at it, as a device's proxy setting would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {
	protected ShopServer server;

	@Before
	public void startServer() throws Exception {
		server = startShop();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	public static ShopServer startShop() throws Exception {
		ShopServer server = new ShopServer(0, new File("stubs/shop.json")).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/** Signs the seeded buyer in on the device, as LoginActivity does. */
	public static UserManager signIn() throws Exception {
		UserManager users = new UserManager(RuntimeEnvironment.getApplication());
		users.login("buyer@shop.example", "secret1", false);
		return users;
	}

	/** Runs the main looper until the condition holds; background tasks run on real threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out waiting", condition.getAsBoolean());
	}
}
