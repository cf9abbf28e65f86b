/*
 * Robolectric tests for signing in, registering, finding a password and the my-account screen, run
 * against the test server and helpers inherited from ShopTestCase. Each test builds real
 * activities, types into their fields and clicks buttons. It then checks three things: which
 * screen the activity started, the JSON the server now holds, and what a fresh UserManager reads
 * back from the device. Work started by a click finishes in the background, so checks that depend
 * on it first wait through waitFor on a started intent, a toast or a closed dialog. A started
 * intent taken from an activity is consumed, so each one is read once.
 */
package cn.jalvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.gui.AddressActivity;
import cn.jalvilia.mobile.gui.CouponActivity;
import cn.jalvilia.mobile.gui.FindPasswordActivity;
import cn.jalvilia.mobile.gui.LoginActivity;
import cn.jalvilia.mobile.gui.MoreActivity;
import cn.jalvilia.mobile.gui.MymiqiActivity;
import cn.jalvilia.mobile.gui.OrderActivity;
import cn.jalvilia.mobile.gui.OrderConfirm;
import cn.jalvilia.mobile.gui.PackageActivity;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.gui.RegisterActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ShopTestCase {

	/**
	 * A fresh UserManager on each call, so asserts read what the app stored rather than state held
	 * by an earlier object.
	 */
	private static UserManager device() throws Exception {
		return new UserManager(RuntimeEnvironment.getApplication());
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** The screen the activity opened: waits for it, then takes it. */
	private static Intent opened(Activity activity) throws InterruptedException {
		// peek leaves the intent queued while waiting; get then takes it, so a later
		// getNextStartedActivity no longer sees it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertOpens(Class<?> screen, Intent intent) {
		// Compares the target by class name, because the intent names the component rather than
		// holding a Class.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** Clicks and waits for the next toast; returns its text. */
	private static String toastAfterClick(Activity activity, int id) throws InterruptedException {
		// The count is taken before the click, so the wait ends on a toast raised by this click
		// and not on an older one.
		int shown = ShadowToast.shownToastCount();
		activity.findViewById(id).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private static LoginActivity login(Intent intent, String email, String password, boolean remember) {
		// A null intent gives the activity its default intent; setup takes it through create,
		// start and resume, so its views exist for typing.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		type(login, R.id.email, email);
		type(login, R.id.password, password);
		((CheckBox) login.findViewById(R.id.remember_login)).setChecked(remember);
		return login;
	}

	/**
	 * Linear search of the server's users array by email; returns null when no user matches.
	 */
	private JsonObject serverUser(String email) {
		for (JsonElement user : server.data().getAsJsonArray("users")) {
			if (user.getAsJsonObject().get("email").getAsString().equals(email)) {
				return user.getAsJsonObject();
			}
		}
		return null;
	}

	@Test
	public void seededUserSignsInAndMyAccountOpens() throws Exception {
		LoginActivity login = login(null, "buyer@shop.example", "secret1", false);
		login.findViewById(R.id.login).performClick();
		assertOpens(MymiqiActivity.class, opened(login));
		assertTrue(login.isFinishing());
		assertTrue(device().isLogin());
		assertEquals("小米", device().getUser().username);
	}

	@Test
	public void failedSignInShowsTheCodesTextAndKeepsNoUser() throws Exception {
		// Each row holds email, password and the expected toast: a wrong password, an unknown
		// email, and both fields empty.
		String[][] cases = { { "buyer@shop.example", "wrong", string(R.string.err_pass) },
				{ "nobody@shop.example", "secret1", string(R.string.err_email) },
				{ "", "", string(R.string.err_empty_email_password) } };
		for (String[] c : cases) {
			signIn();
			LoginActivity login = login(null, c[0], c[1], true);
			assertEquals(c[2], toastAfterClick(login, R.id.login));
			// Null means the failed attempt started no screen.
			assertNull(shadowOf(login).getNextStartedActivity());
			assertFalse(device().isLogin());
			assertNull(device().getUser().email);
		}
	}

	@Test
	public void rememberLoginFillsTheFormNextTimeAndUntickedLeavesItEmpty() throws Exception {
		LoginActivity login = login(null, "buyer@shop.example", "secret1", true);
		login.findViewById(R.id.login).performClick();
		opened(login);
		// A new LoginActivity built with no extras must fill the form from what the ticked box
		// remembered.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("buyer@shop.example", text(next, R.id.email));
		assertEquals("secret1", text(next, R.id.password));
		assertTrue(((CheckBox) next.findViewById(R.id.remember_login)).isChecked());

		// The same sign-in with the box unticked must leave the next form empty.
		login = login(null, "buyer@shop.example", "secret1", false);
		login.findViewById(R.id.login).performClick();
		opened(login);
		next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("", text(next, R.id.email));
		assertEquals("", text(next, R.id.password));
	}

	@Test
	public void fromOrderConfirmReturnsThereAndRowsOpenTheirScreens() throws Exception {
		// With this extra present the sign-in goes back to OrderConfirm instead of my account.
		LoginActivity login = login(new Intent().putExtra(LoginActivity.FROM_ORDER_CONFIRM, 1),
				"buyer@shop.example", "secret1", false);
		login.findViewById(R.id.login).performClick();
		assertOpens(OrderConfirm.class, opened(login));

		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Parallel arrays: the row at index i must open the screen at the same index.
		int[] rows = { R.id.find_password, R.id.register_new, R.id.more };
		Class<?>[] screens = { FindPasswordActivity.class, RegisterActivity.class, MoreActivity.class };
		for (int i = 0; i < rows.length; i++) {
			login.findViewById(rows[i]).performClick();
			// No wait here: these rows start their screen within the click.
			assertOpens(screens[i], shadowOf(login).getNextStartedActivity());
		}
	}

	@Test
	public void registerCreatesTheUserSignsItInAndOpensMyAccount() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register_new).performClick();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		type(register, R.id.email, "new@shop.example");
		type(register, R.id.password, "pw123");
		type(register, R.id.password2, "pw123");
		register.findViewById(R.id.register).performClick();
		Intent intent = opened(register);
		assertOpens(MymiqiActivity.class, intent);
		// The server stores the password exactly as typed.
		assertEquals("pw123", serverUser("new@shop.example").get("password").getAsString());
		assertTrue(device().isLogin());

		MymiqiActivity account = Robolectric.buildActivity(MymiqiActivity.class, intent).setup().get();
		// For this registration the shown name is expected to be "new", the part of the email
		// before the @, with the ordinary member grade.
		assertEquals("new", text(account, R.id.username));
		assertEquals("普通会员", text(account, R.id.grade));
		Bitmap avatar = ((BitmapDrawable) ((ImageView) account.findViewById(R.id.avatar)).getDrawable()).getBitmap();
		// A new user's avatar is the bundled head drawable.
		assertEquals(R.drawable.head, shadowOf(avatar).getCreatedFromResId());
	}

	@Test
	public void registerErrorsFromTheServerShowTheirTextAndKeepNoUser() throws Exception {
		// An email already registered and a malformed email, each expected to show its error
		// string.
		String[][] cases = { { "buyer@shop.example", string(R.string.err_email_exit) },
				{ "not-an-email", string(R.string.err_illegal_email) } };
		for (String[] c : cases) {
			RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
			type(register, R.id.email, c[0]);
			type(register, R.id.password, "pw");
			type(register, R.id.password2, "pw");
			assertEquals(c[1], toastAfterClick(register, R.id.register));
			assertNull(shadowOf(register).getNextStartedActivity());
			assertFalse(device().isLogin());
		}
		// The user count shows no case added a user, and the existing user's password is
		// unchanged.
		assertEquals(2, server.data().getAsJsonArray("users").size());
		assertEquals("secret1", serverUser("buyer@shop.example").get("password").getAsString());
	}

	@Test
	public void localChecksToastAndSendNothing() throws Exception {
		// Each row holds email, password, repeat and expected toast; each case checks one local
		// rule: empty email, empty password, empty repeat, mismatch.
		String[][] cases = { { "", "a", "a", "邮箱地址不能为空" }, { "x@shop.example", "", "a", "密码不能为空" },
				{ "x@shop.example", "a", "", "密码需要重新输入一遍" }, { "x@shop.example", "a", "b", "两次输入的密码不一致" } };
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		for (String[] c : cases) {
			type(register, R.id.email, c[0]);
			type(register, R.id.password, c[1]);
			type(register, R.id.password2, c[2]);
			assertEquals(c[3], toastAfterClick(register, R.id.register));
		}
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		assertEquals("邮箱不能为空", toastAfterClick(find, R.id.button_right));
		waitFor(() -> true);
		assertNull(shadowOf(register).getNextStartedActivity());
		assertNull(shadowOf(find).getNextStartedActivity());
		assertEquals(2, server.data().getAsJsonArray("users").size());
		// No reset record means the find-password click sent nothing either.
		assertEquals(0, server.data().getAsJsonArray("password_resets").size());
	}

	@Test
	public void findPasswordRecordsTheResetAndOpensLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.find_password).performClick();
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		type(find, R.id.email, "buyer@shop.example");
		find.findViewById(R.id.button_right).performClick();
		assertOpens(LoginActivity.class, opened(find));
		// The toast is read after opened() has waited, so it comes from the finished request.
		assertEquals("系统已发送邮件到指定邮箱， 请登录邮箱修改密码。", ShadowToast.getTextOfLatestToast());
		JsonArray resets = server.data().getAsJsonArray("password_resets");
		assertEquals(1, resets.size());
		assertEquals("buyer@shop.example", resets.get(0).getAsJsonObject().get("email").getAsString());
	}

	@Test
	public void aNetworkFailureIsShownAndTheFormStays() throws Exception {
		signIn();
		LoginActivity login = login(null, "buyer@shop.example", "secret1", true);
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.email, "new@shop.example");
		type(register, R.id.password, "pw123");
		type(register, R.id.password2, "pw123");
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		type(find, R.id.email, "buyer@shop.example");
		// With the server stopped every request is refused, and the forms toast the exception's
		// string.
		server.stop();
		Activity[] forms = { login, register, find };
		int[] buttons = { R.id.login, R.id.register, R.id.button_right };
		for (int i = 0; i < forms.length; i++) {
			ShadowToast.reset();
			forms[i].findViewById(buttons[i]).performClick();
			// Taken right after the click, this is the loading dialog that click showed; once it
			// closes the request is over.
			Dialog loading = ShadowDialog.getLatestDialog();
			waitFor(() -> !loading.isShowing());
			assertTrue(ShadowToast.showedToast("java.net.ConnectException: Connection refused"));
			assertNull(shadowOf(forms[i]).getNextStartedActivity());
			assertFalse(forms[i].isFinishing());
		}
		assertFalse(device().isLogin());
	}

	@Test
	public void myAccountShowsTheUserItsRowsOpenAndLogoutSignsOut() throws Exception {
		signIn();
		MymiqiActivity account = Robolectric.buildActivity(MymiqiActivity.class).setup().get();
		assertEquals("小米", text(account, R.id.username));
		// Money is shown with ￥ and one decimal place, so 500 reads "￥500.0".
		assertEquals("￥500.0", text(account, R.id.money));
		assertEquals("vip", text(account, R.id.grade));
		assertEquals("320", text(account, R.id.integral));
		Bitmap avatar = ((BitmapDrawable) ((ImageView) account.findViewById(R.id.avatar)).getDrawable()).getBitmap();
		// A user with a picture shows the downloaded bitmap, not the default head drawable.
		assertNotEquals(R.drawable.head, shadowOf(avatar).getCreatedFromResId());
		assertEquals(40, avatar.getWidth()); // the stand-in's picture

		int[] rows = { R.id.order, R.id.my_package, R.id.coupon, R.id.address };
		Class<?>[] screens = { OrderActivity.class, PackageActivity.class, CouponActivity.class, AddressActivity.class };
		for (int i = 0; i < rows.length; i++) {
			account.findViewById(rows[i]).performClick();
			assertOpens(screens[i], shadowOf(account).getNextStartedActivity());
		}

		// Logging out both opens LoginActivity and clears the sign-in on the device.
		account.findViewById(R.id.logout).performClick();
		assertOpens(LoginActivity.class, shadowOf(account).getNextStartedActivity());
		assertFalse(device().isLogin());
		// the stand-in has forgotten the sign-in: signing out again is refused
		assertFalse(device().loginOut());
	}

	@Test
	public void expiredLoginTakesAddressToLogin() throws Exception {
		signIn();
		MymiqiActivity account = Robolectric.buildActivity(MymiqiActivity.class).setup().get();
		account.findViewById(R.id.address).performClick();
		// Expiring sessions after the click but before AddressActivity is built means the address
		// screen's first request meets an expired session.
		server.expireSessions();
		AddressActivity address = Robolectric.buildActivity(AddressActivity.class,
				shadowOf(account).getNextStartedActivity()).setup().get();
		assertOpens(LoginActivity.class, opened(address));
		assertEquals("您的登录已经过期，请重新登录", ShadowToast.getTextOfLatestToast());
		// The address screen closes itself after sending the user to sign in.
		assertTrue(address.isFinishing());
		assertFalse(device().isLogin());
	}
}
