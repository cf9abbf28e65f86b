/*
 * Robolectric tests for the address list and the add-address form, run against the "addresses"
 * data held by the test server. The list and the form's province, city and region spinners load in
 * the background. The helpers therefore wait for an exact row or item count before a test reads or
 * clicks anything. Tests tap rows, pick spinner positions and fill fields. They then check the
 * default flag both on screen and in the server's stored ismain values. The activities that follow
 * are built from the intents the earlier ones started, so each step sees what a user would be
 * handed.
 */
package cn.jalvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.gui.AddNewAddressActivity;
import cn.jalvilia.mobile.gui.AddressActivity;
import cn.jalvilia.mobile.gui.LoginActivity;
import cn.jalvilia.mobile.gui.PackageActivity;
import cn.jalvilia.mobile.gui.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AddressTest extends ShopTestCase {

	/**
	 * Searches from the decor view so this shares the same lookup as the row-view overload below.
	 */
	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Linear search by id; returns null when no entry has it.
	 */
	static JsonObject stored(JsonArray list, int id) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getAsJsonObject().get("id").getAsInt() == id) {
				return list.get(i).getAsJsonObject();
			}
		}
		return null;
	}

	/** AddressActivity as MymiqiActivity opens it, once its rows are drawn. */
	static ListView openAddresses(Activity[] screen, Intent intent, int rows) throws Exception {
		// The one-element array carries the activity back to the caller while the method returns
		// the list.
		screen[0] = Robolectric.buildActivity(AddressActivity.class, intent).setup().get();
		ListView list = screen[0].findViewById(R.id.address_list);
		// Rows arrive in the background; the wait ends only on the exact expected count, so zero
		// works for an empty list.
		waitFor(() -> list.getChildCount() == rows);
		return list;
	}

	/**
	 * A row counts as default only if its check box is ticked and its default label is visible;
	 * either alone fails.
	 */
	static boolean isDefault(ListView list, int row) {
		View view = list.getChildAt(row);
		return ((CheckBox) view.findViewById(R.id.check_address)).isChecked()
				&& view.findViewById(R.id.default_address).getVisibility() == View.VISIBLE;
	}

	@Test
	public void addressesMarkTheDefaultAndSetAnother() throws Exception {
		signIn();
		Activity[] screen = new Activity[1];
		ListView list = openAddresses(screen, new Intent(), 2);
		// Row text is consignee, a space, street, then ",邮编" plus postcode and "," plus mobile.
		assertEquals("张三 东直门内大街1号,邮编100007,13800000001", text(list.getChildAt(0), R.id.myaddress));
		assertEquals("李四 南京东路2号,邮编200001,13800000002", text(list.getChildAt(1), R.id.myaddress));
		assertTrue(isDefault(list, 0));
		assertFalse(isDefault(list, 1));
		assertEquals("设为默认", text(screen[0], R.id.register));

		// Selecting row 1 before the button makes it the address to set as default.
		list.performItemClick(list.getChildAt(1), 1, 1);
		screen[0].findViewById(R.id.register).performClick();
		JsonArray addresses = server.data().getAsJsonArray("addresses");
		waitFor(() -> isDefault(list, 1));
		assertFalse(isDefault(list, 0));
		assertEquals(1, stored(addresses, 2).get("ismain").getAsInt());
		assertEquals(0, stored(addresses, 1).get("ismain").getAsInt());
		// Only ids 1 and 2 change; id 3 keeps its flag of 1.
		assertEquals(1, stored(addresses, 3).get("ismain").getAsInt());
	}

	@Test
	public void withNoRowTappedTheDefaultStaysAndAnEmptyListCloses() throws Exception {
		signIn();
		Activity[] screen = new Activity[1];
		ListView list = openAddresses(screen, new Intent(), 2);
		// With no row tapped the button leaves the first row as default on screen and on the
		// server.
		screen[0].findViewById(R.id.register).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		assertTrue(isDefault(list, 0));
		assertEquals(1, stored(server.data().getAsJsonArray("addresses"), 1).get("ismain").getAsInt());

		// a new user has no address yet
		UserManager users = new UserManager(RuntimeEnvironment.getApplication());
		// Signs in a newly registered user, whose list is empty.
		users.loadUser(RuntimeEnvironment.getApplication(), UserManager.register("new@shop.example", "pw", "pw"));
		openAddresses(screen, new Intent(), 0);
		Dialog empty = ShadowDialog.getLatestDialog();
		waitFor(() -> !empty.isShowing());
		// The button must do nothing harmful on an empty list, and back still closes the screen.
		screen[0].findViewById(R.id.register).performClick();
		screen[0].findViewById(R.id.back).performClick();
		assertTrue(screen[0].isFinishing());
	}

	/** AddNewAddressActivity as AddressActivity's add button opens it, its provinces loaded. */
	static AddNewAddressActivity openForm(Activity addresses) throws Exception {
		addresses.findViewById(R.id.add_new).performClick();
		Intent intent = shadowOf(addresses).getNextStartedActivity();
		// Type 0 is the add-new mode that the add button requests.
		assertEquals(0, intent.getIntExtra("type", -1));
		AddNewAddressActivity form = Robolectric.buildActivity(AddNewAddressActivity.class, intent).setup().get();
		Spinner province = form.findViewById(R.id.area_province);
		// The form is ready once the province spinner holds its 4 entries.
		waitFor(() -> province.getCount() == 4);
		return form;
	}

	/**
	 * Selects a position, then waits for the dependent spinner to load nextCount items; nextId 0
	 * marks the last level, with nothing to wait for.
	 */
	static void choose(Activity form, int spinnerId, int position, int nextId, int nextCount) throws Exception {
		((Spinner) form.findViewById(spinnerId)).setSelection(position);
		if (nextId != 0) {
			Spinner next = form.findViewById(nextId);
			waitFor(() -> next.getCount() == nextCount);
		}
	}

	static void fill(Activity form, String consignee, String street, String postcode, String mobile) {
		((EditText) form.findViewById(R.id.consignee_edit)).setText(consignee);
		((EditText) form.findViewById(R.id.street_edit)).setText(street);
		((EditText) form.findViewById(R.id.postal_code_edit)).setText(postcode);
		((EditText) form.findViewById(R.id.phone_number_edit)).setText(mobile);
	}

	@Test
	public void newAddressIsStoredAndListed() throws Exception {
		signIn();
		Activity[] screen = new Activity[1];
		openAddresses(screen, new Intent(), 2);
		AddNewAddressActivity form = openForm(screen[0]);
		assertEquals("广东省", ((Spinner) form.findViewById(R.id.area_province)).getItemAtPosition(3));
		// Province 3 loads 3 cities, city 1 loads 3 regions, and region 2 is 天河区.
		choose(form, R.id.area_province, 3, R.id.area_city, 3);
		choose(form, R.id.area_city, 1, R.id.area_region, 3);
		assertEquals("天河区", ((Spinner) form.findViewById(R.id.area_region)).getItemAtPosition(2));
		choose(form, R.id.area_region, 2, 0, 0);
		fill(form, "王小明", "天河路100号", "510000", "13900000009");
		form.findViewById(R.id.register).performClick();
		waitFor(() -> form.isFinishing());

		// The new address is stored under id 4, with the three area names joined by spaces and the
		// signed-in user's id.
		JsonObject added = stored(server.data().getAsJsonArray("addresses"), 4);
		assertEquals("广东省 广州市 天河区", added.get("area").getAsString());
		assertEquals(1, added.get("user_id").getAsInt());
		// Saving reopens the list through this intent, which is reused to build the next
		// AddressActivity.
		Intent back = shadowOf(form).getNextStartedActivity();
		assertEquals(AddressActivity.class.getName(), back.getComponent().getClassName());
		ListView list = openAddresses(screen, back, 3);
		assertEquals("王小明 天河路100号,邮编510000,13900000009", text(list.getChildAt(2), R.id.myaddress));
		// add_normal was left unticked, so the old default stays.
		assertTrue(isDefault(list, 0));
	}

	@Test
	public void formWithAFieldMissingShowsItsHintAndARefusalShows501() throws Exception {
		signIn();
		Activity[] screen = new Activity[1];
		openAddresses(screen, new Intent(), 2);
		AddNewAddressActivity form = openForm(screen[0]);
		// Local checks run in order: consignee, then a complete province/city/region, then mobile;
		// each click shows only the first failing hint.
		View save = form.findViewById(R.id.register);
		save.performClick();
		assertEquals("请填写收货人姓名", ShadowToast.getTextOfLatestToast());
		fill(form, "王小明", "天河路100号", "510000", "13900000009");
		choose(form, R.id.area_province, 3, R.id.area_city, 3);
		save.performClick();
		assertEquals("请选择完整的省、市、区县", ShadowToast.getTextOfLatestToast());
		choose(form, R.id.area_city, 1, R.id.area_region, 3);
		choose(form, R.id.area_region, 2, 0, 0);
		((EditText) form.findViewById(R.id.phone_number_edit)).setText("");
		save.performClick();
		assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
		// Three toasts, one per local check, and none from the server.
		assertEquals(3, ShadowToast.shownToastCount());

		// A four-digit postcode passes the local checks, but the server refuses it and no address
		// is added.
		fill(form, "王小明", "天河路100号", "5100", "13900000009");
		save.performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 4);
		assertEquals("新增地址失败", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertEquals(3, server.data().getAsJsonArray("addresses").size());
	}

	@Test
	public void theDefaultAddressIsPickedUnlessAnotherIsAndStaysUnique() throws Exception {
		signIn();
		// select mode with nothing tapped hands back the default address
		Activity[] screen = new Activity[1];
		// In select mode the button reads 确定 and returns an address instead of changing the
		// default.
		openAddresses(screen, new Intent().putExtra(AddressActivity.TYPE, AddressActivity.SELECT_ADDRESS), 2);
		assertEquals("确定", text(screen[0], R.id.register));
		screen[0].findViewById(R.id.register).performClick();
		assertTrue(screen[0].isFinishing());
		// With nothing tapped the result carries the default address, id 1, under RETURN_TAG.
		assertEquals(AddressActivity.RESULT_CODE, shadowOf(screen[0]).getResultCode());
		cn.jalvilia.mobile.data.Address picked = (cn.jalvilia.mobile.data.Address) shadowOf(screen[0])
				.getResultIntent().getSerializableExtra(AddressActivity.RETURN_TAG);
		assertEquals(1, picked.id);

		// a new address made the default is the only default
		openAddresses(screen, new Intent(), 2);
		AddNewAddressActivity form = openForm(screen[0]);
		choose(form, R.id.area_province, 1, R.id.area_city, 2);
		choose(form, R.id.area_city, 1, R.id.area_region, 3);
		choose(form, R.id.area_region, 1, 0, 0);
		fill(form, "赵六", "王府井大街6号", "100006", "13900000006");
		((CheckBox) form.findViewById(R.id.add_normal)).setChecked(true);
		form.findViewById(R.id.register).performClick();
		waitFor(() -> form.isFinishing());
		ListView list = openAddresses(screen, shadowOf(form).getNextStartedActivity(), 3);
		assertTrue(isDefault(list, 2));
		assertFalse(isDefault(list, 0));
		// The earlier default is cleared on the server, so only one default remains.
		assertEquals(0, stored(server.data().getAsJsonArray("addresses"), 1).get("ismain").getAsInt());
	}

	@Test
	public void anExpiredLoginGoesToLogin() throws Exception {
		signIn();
		// Sessions expire before the screens are built, so each screen's first request is refused.
		server.expireSessions();
		Activity form = Robolectric.buildActivity(AddNewAddressActivity.class).setup().get();
		Activity addresses = Robolectric.buildActivity(AddressActivity.class).setup().get();
		Activity parcels = Robolectric.buildActivity(PackageActivity.class).setup().get();
		for (Activity expired : new Activity[] { form, addresses, parcels }) {
			// Each screen closes itself and starts LoginActivity.
			waitFor(() -> expired.isFinishing());
			assertEquals(LoginActivity.class.getName(),
					shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals("您的登录已经过期，请重新登录", ShadowToast.getTextOfLatestToast());
		assertFalse(new UserManager(RuntimeEnvironment.getApplication()).isLogin());
	}
}
