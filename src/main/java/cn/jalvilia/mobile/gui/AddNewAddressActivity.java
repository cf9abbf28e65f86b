/*
 * Builds an address from the form and a three-level area choice, then sends it through
 * user.addAddress. The area lists load in a chain: onCreate asks for the areas under 0 for the
 * province spinner, picking a province clears city and region and loads that province's cities,
 * and picking a city clears region and loads its regions. Because of the hint row, a spinner's
 * selected position p maps to ids.get(p - 1) in its id list. SaveAsyncTask reads the form on the
 * main thread, posts it in the background, and handles the answer code back on the main thread.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.utility.ErrorManager;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * The new-address form, opened from AddressActivity's add button. Each area spinner is filled from
 * the server once the one above it is chosen; row 0 of each is its hint. Saving stores the address
 * on the server and starts AddressActivity again, which reloads its list.
 */
public final class AddNewAddressActivity extends TemplateActivity implements View.OnClickListener {
	public final static String TAG = "AddNewAddressActivity";

	private Button back;
	private Button save;
	private TextView title;
	private EditText consignee;
	private Spinner province;
	private Spinner city;
	private Spinner region;
	private EditText street;
	private EditText postalCode;
	private EditText phoneNumber;
	private EditText telNumber;
	private CheckBox addNormal;

	/** Area ids, index for index with each spinner's rows after the hint. */
	private ArrayList<Integer> provinceIds = new ArrayList<Integer>();
	private ArrayList<Integer> cityIds = new ArrayList<Integer>();
	private ArrayList<Integer> regionIds = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_new_address);
		initUI();
		// Runs after initUI, so province and provinceIds already exist; parent id 0 asks the
		// server for the top-level areas.
		new AreaAsyncTask(this, province, provinceIds, R.string.area_province_hint).execute(0);
	}

	private void initUI() {
		switchTab(MYMIQI);
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		save = (Button) findViewById(R.id.register);
		save.setOnClickListener(this);
		title = (TextView) findViewById(R.id.user_register);
		title.setText(R.string.add_new_address_title);
		consignee = (EditText) findViewById(R.id.consignee_edit);
		province = (Spinner) findViewById(R.id.area_province);
		city = (Spinner) findViewById(R.id.area_city);
		region = (Spinner) findViewById(R.id.area_region);
		street = (EditText) findViewById(R.id.street_edit);
		postalCode = (EditText) findViewById(R.id.postal_code_edit);
		phoneNumber = (EditText) findViewById(R.id.phone_number_edit);
		telNumber = (EditText) findViewById(R.id.tel_number_edit);
		addNormal = (CheckBox) findViewById(R.id.add_normal);
		// Each spinner starts with its hint alone and an empty id list, so the form cannot be
		// saved until areas have loaded and a region is chosen.
		clearAreas(province, provinceIds, R.string.area_province_hint);
		clearAreas(city, cityIds, R.string.area_city_hint);
		clearAreas(region, regionIds, R.string.area_region_hint);
		// Only province and city get a listener, because choosing a region loads nothing further;
		// the listener tells the two apart by comparing parent with province.
		province.setOnItemSelectedListener(new AreaSelectedListener());
		city.setOnItemSelectedListener(new AreaSelectedListener());
		super.initGUI();
	}

	/**
	 * Shows the hint and then the names; ids takes the names' ids.
	 */
	private void setAreas(Spinner spinner, ArrayList<Integer> ids, int hint, ArrayList<Integer> newIds,
			ArrayList<String> names) {
		// ids is refilled in place rather than reassigned, because the fields and any
		// AreaAsyncTask holding ids share the same list object.
		ids.clear();
		ids.addAll(newIds);
		ArrayList<String> rows = new ArrayList<String>();
		// The hint takes row 0, so name i shows at row i + 1 while its id stays at index i; with
		// names A and B the rows are hint, A, B, and choosing B at row 2 reads ids.get(1).
		rows.add(getString(hint));
		rows.addAll(names);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rows);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	private void clearAreas(Spinner spinner, ArrayList<Integer> ids, int hint) {
		// Empties the id list and the spinner rows together, which keeps the offset of one between
		// row and id.
		setAreas(spinner, ids, hint, new ArrayList<Integer>(), new ArrayList<String>());
	}

	/**
	 * A chosen province loads its cities, a chosen city its regions; the lists below are emptied.
	 */
	private final class AreaSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// A new province invalidates both lower levels, so both are reset before anything
			// loads; the hint row, position 0, loads nothing.
			if (parent == province) {
				clearAreas(city, cityIds, R.string.area_city_hint);
				clearAreas(region, regionIds, R.string.area_region_hint);
				if (position > 0)
					new AreaAsyncTask(AddNewAddressActivity.this, city, cityIds, R.string.area_city_hint)
							.execute(provinceIds.get(position - 1));
			} else {
				// A new city invalidates only the regions; the city list stays as it is.
				clearAreas(region, regionIds, R.string.area_region_hint);
				if (position > 0)
					new AreaAsyncTask(AddNewAddressActivity.this, region, regionIds, R.string.area_region_hint)
							.execute(cityIds.get(position - 1));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			backPre();
			break;
		case R.id.register:
			// The first empty field (tel may stay empty) or unchosen area shows its hint.
			int hint = 0;
			// Checking only the region spinner is enough for all three levels: it has rows only
			// after a city was chosen, and a new province or city resets it to its hint, so a
			// position above 0 implies every level is set.
			if (consignee.getText().toString().trim().length() == 0)
				hint = R.string.consignee_hint;
			else if (region.getSelectedItemPosition() <= 0)
				hint = R.string.area_select_err_hint;
			else if (street.getText().toString().trim().length() == 0)
				hint = R.string.street_hint;
			else if (postalCode.getText().toString().trim().length() == 0)
				hint = R.string.postal_code_hint;
			else if (phoneNumber.getText().toString().trim().length() == 0)
				hint = R.string.phone_number_hint;
			// hint holds a string resource id, and 0 means every check passed; Toast.makeText
			// takes the id directly.
			if (hint != 0)
				Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
			else
				new SaveAsyncTask(this).execute();
			break;
		}
	}

	/**
	 * Loads the areas under the id given to execute (0: the provinces) into one spinner. An error
	 * object, or a network failure, is taken as an expired login.
	 */
	public class AreaAsyncTask extends AsyncTask<Integer, String, Object> {
		private Context context;
		private Dialog loading;
		private Spinner spinner;
		private ArrayList<Integer> ids;
		private int hint;
		/**
		 * names and loadedIds fill in step while parsing and reach the spinner only in
		 * onPostExecute, on the main thread.
		 */
		private ArrayList<String> names = new ArrayList<String>();
		private ArrayList<Integer> loadedIds = new ArrayList<Integer>();

		public AreaAsyncTask(Context context, Spinner spinner, ArrayList<Integer> ids, int hint) {
			this.context = context;
			this.spinner = spinner;
			this.ids = ids;
			this.hint = hint;
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				// params[0] is the parent id: 0 for the provinces, otherwise the id of the chosen
				// province or city.
				String jsonStr = user.areas(params[0]);
				// On an expired login nothing is parsed; publishProgress hands over to
				// onProgressUpdate on the main thread, which calls loginExpired.
				if (ErrorManager.isLoginExpired(jsonStr)) {
					publishProgress(jsonStr);
					return null;
				}
				// Expects a JSON array of objects; id and name are read by key in any order and
				// other keys are skipped, so the two lists stay index-aligned only while every
				// object carries both keys.
				JsonReader reader = new JsonReader(new StringReader(jsonStr));
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("id")) {
							loadedIds.add(reader.nextInt());
						} else if (name.equals("name")) {
							names.add(reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				reader.endArray();
			} catch (IOException e) {
				// An unparsable answer also lands here, since JsonReader's parse errors are
				// IOExceptions.
				publishProgress(e.toString());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			loginExpired();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			// The dialog is created on the main thread before the background work starts and is
			// dismissed in onPostExecute, which runs whether or not parsing succeeded.
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			// An empty result leaves the spinner with only the hint that clearAreas set before
			// this task started; a city with no regions keeps only the region hint, so saving
			// stays blocked.
			if (!names.isEmpty())
				setAreas(spinner, ids, hint, loadedIds, names);
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends the form. 200 goes back to the address list; 201 is an expired login; any other code
	 * (501 when the server refuses the address) shows its error.
	 */
	public class SaveAsyncTask extends AsyncTask<Integer, String, Object> {
		private Context context;
		private Dialog loading;
		private String message;
		/**
		 * Stays 0 when the request or the parse fails, and onPostExecute then passes 0 to
		 * ErrorManager.checkNetCode.
		 */
		private int stateCode;
		/** consignee, street, postcode, mobile, tel */
		private String[] form;
		private int areacode;
		private int ismain;

		public SaveAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				// The form array's order matches addAddress's parameters: consignee as realname,
				// then street as address, postcode, mobile and tel.
				String jsonStr = user.addAddress(form[0], areacode, form[1], form[2], form[3], form[4], ismain);
				JsonReader reader = new JsonReader(new StringReader(jsonStr));
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					// Only statuscode and a non-null message are kept; a JSON null message is
					// skipped because nextString would throw on it.
					if (name.equals("statuscode")) {
						stateCode = reader.nextInt();
					} else if (name.equals("message") && reader.peek() != JsonToken.NULL) {
						message = reader.nextString();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} catch (IOException e) {
				// After a failure stateCode keeps 0 and message stays null, and onPostExecute
				// still runs with those values.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// the form is read here, on the main thread
			form = new String[] { consignee.getText().toString().trim(), street.getText().toString().trim(),
					postalCode.getText().toString().trim(), phoneNumber.getText().toString().trim(),
					telNumber.getText().toString().trim() };
			// The checks in onClick make the position at least 1 here, so position - 1 indexes
			// regionIds; the third region row, position 3, gives regionIds.get(2).
			areacode = regionIds.get(region.getSelectedItemPosition() - 1);
			ismain = addNormal.isChecked() ? 1 : 0;
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			// 201 is tested before checkNetCode, so an expired login goes to loginExpired instead
			// of an error message.
			if (stateCode == ErrorManager.ERR_INVALID_TOKEN) {
				loginExpired();
			} else if (ErrorManager.checkNetCode(context, stateCode)) {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				// AddressActivity is started again so its list reloads, and finish closes this
				// form so that back does not return to it.
				startActivity("AddressActivity", AddressActivity.class);
				finish();
			}
			super.onPostExecute(result);
		}
	}
}
