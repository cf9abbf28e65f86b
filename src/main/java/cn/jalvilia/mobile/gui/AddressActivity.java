/*
 * Shows the signed-in user's addresses, either to manage them (pick one and make it the default on
 * the server) or to pick one and hand it back to the calling screen. onCreate reads the mode from
 * the intent and builds the UI. Only if a UserManager could be created does it start
 * DataAsyncTask, which loads the addresses off the main thread and installs AddressListAdapter.
 * Row taps store the position in the adapter's checkedId, and the confirm and back buttons act on
 * that choice. checkedId starts at the sentinel 100000, meaning nothing picked, and is then
 * replaced by defaultAddressId, which getView records while drawing rows.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.Address;
import cn.jalvilia.mobile.data.JsonAddress;
import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.data.utility.ErrorManager;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public final class AddressActivity extends TemplateActivity implements View.OnClickListener {
	public final static String TAG = "AddressActivity";
	/**
	 * Extra key under which the chosen Address is put into the result intent; RESULT_CODE is the
	 * result code sent with it.
	 */
	public final static String RETURN_TAG = "selected_address";
	/**
	 * Intent extra read in onCreate to choose the mode; a missing extra means MANAGE_ADDRESS.
	 */
	public final static String TYPE = "address_type";
	public final static int RESULT_CODE = 100;
	public final static int MANAGE_ADDRESS = 0;
	public final static int SELECT_ADDRESS = 1;
	public AddressListAdapter adapter;

	private UserManager userManager;
	/**
	 * Last raw server response, overwritten by both the load task and the set-default task.
	 */
	private String jsonStr;
	private Button addnew;
	private Button edit;
	private Button back;
	private ListView addresslist;
	private TextView tv;
	
	/**
	 * Row position, not address id, of the last drawn row whose ismain is 1; it is set only in
	 * AddressListAdapter.getView, so it is 0 until such a row is drawn.
	 */
	private int defaultAddressId;
	/**
	 * Filled on the worker thread by DataAsyncTask; it stays null if the load throws or the login
	 * has expired, and then the list gets no adapter.
	 */
	private ArrayList<Address> addresses;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address);
		type = this.getIntent().getIntExtra(TYPE, MANAGE_ADDRESS);
		// If UserManager construction throws, the error is shown and userManager stays null, so no
		// load is started below.
		try {
			userManager = new UserManager(this);
		} catch (IOException e) {
			Toast.makeText(AddressActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
		}
		initUI();
		if (userManager != null)
			new DataAsyncTask(AddressActivity.this, addresslist).execute();
	}

	private void initUI() {
		switchTab(MYMIQI);
		addresslist = (ListView) findViewById(R.id.address_list);
		addresslist.setOnItemClickListener(new mOnItemClickListener());
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		edit = (Button) findViewById(R.id.register);
		// The same button sets the default when managing and confirms the choice when selecting;
		// onClick branches on type the same way.
		if (type == MANAGE_ADDRESS)
			edit.setText("设为默认");
		else
			edit.setText(R.string.sure);
		edit.setOnClickListener(this);
		tv = (TextView) findViewById(R.id.user_register);
		tv.setText("地址管理");
		addnew = (Button) findViewById(R.id.add_new);
		addnew.setOnClickListener(this);
		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_new:
			Bundle bundle = new Bundle();
			bundle.putInt("type", 0);
			// Opens the add form without asking for a result; the list here is loaded only in
			// onCreate, so it is not reloaded on return.
			startActivity("AddNewAddressActivity", SELF, AddNewAddressActivity.class, bundle);
			break;
		case R.id.register:
			if (type == MANAGE_ADDRESS) {
				// Does nothing while the addresses are null or empty.
				if (this.addresses != null && !this.addresses.isEmpty()) {
					// nothing picked yet: the default address, which the list shows checked
					if (adapter.checkedId == 100000)
						adapter.checkedId = defaultAddressId;
					new SetmainAsyncTask(AddressActivity.this).execute();
				}
			} else
				setResultBackPre();
			break;
		case R.id.back:
			// Back also returns a choice. With addresses loaded, the picked row, or the default
			// row when none was picked, is sent as the result before finishing; otherwise back
			// just finishes. Example: rows 0..2, row 1 has ismain 1 and nothing was tapped, so
			// checkedId becomes 1 and addresses.get(1) is returned.
			if (this.addresses != null && !this.addresses.isEmpty()) {
				if (adapter.checkedId == 100000)
					adapter.checkedId = defaultAddressId;
				Address address = addresses.get(adapter.checkedId);
				Intent intent = new Intent();
				intent.putExtra(RETURN_TAG, address);
				setResult(RESULT_CODE, intent);
			}
			finish();
			break;
		}
	}

	/**
	 * Select-mode confirm uses the same checkedId resolution as back, but the activity stays open
	 * when there is nothing to return.
	 */
	private void setResultBackPre() {
		if (this.addresses != null && !this.addresses.isEmpty()) {
			// nothing picked yet: fall back to the default address
			if (adapter.checkedId == 100000)
				adapter.checkedId = defaultAddressId;
			Address address = addresses.get(adapter.checkedId);
			Intent intent = new Intent();
			intent.putExtra(RETURN_TAG, address);
			setResult(RESULT_CODE, intent);
			finish();
		}
	}

	/**
	 * Stores the tapped row as the checked one and redraws; the check boxes are disabled in
	 * getView, so their state comes only from checkedId.
	 */
	private final class mOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (adapter != null) {
				adapter.checkedId = position;
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Fetches the address list. An error object or an empty response sends the user to log in.
	 * Anything else is parsed as the list. A network failure is shown and the list stays empty.
	 */
	public class DataAsyncTask extends AsyncTask<Integer, String, Object> {
		private Dialog loading;
		private Context context;
		private View view;
		/**
		 * Message of a network failure, shown later in onPostExecute on the UI thread.
		 */
		private String error;

		public DataAsyncTask(Context context, View view) {
			this.context = context;
			this.view = view;
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				// Runs on the worker thread; results go into the activity's fields, and the task's
				// return value is always null.
				AddressActivity.this.jsonStr = userManager.address();
				if (ErrorManager.isLoginExpired(AddressActivity.this.jsonStr)) {
					// publishProgress moves to the UI thread, where onProgressUpdate calls
					// loginExpired; the value passed is not read there.
					publishProgress(AddressActivity.this.jsonStr);
				} else {
					JsonAddress jsonAddress = new JsonAddress();
					AddressActivity.this.addresses = (ArrayList<Address>) jsonAddress.getData(AddressActivity.this.jsonStr);
				}

			} catch (IOException e) {
				// A network failure is only shown: the login may still be good.
				error = e.toString();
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
			// The loading dialog shown here is dismissed in onPostExecute, which also runs after
			// an IOException has been caught.
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			if (error != null)
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			// A new adapter starts with checkedId at the sentinel, so the default address is shown
			// checked.
			if (AddressActivity.this.addresses != null) {
				AddressActivity.this.adapter = new AddressListAdapter(AddressActivity.this.addresses);
				((ListView) view).setAdapter(AddressActivity.this.adapter);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Asks the server to make the checked address the default. It reads the response as a JSON
	 * object, keeping statuscode and a non-null message and skipping every other field. When
	 * ErrorManager.checkNetCode accepts the code, it marks that address as the only main one
	 * locally.
	 */
	public class SetmainAsyncTask extends AsyncTask<Integer, String, Object> {
		private Context context;
		private Dialog loading;
		private String message;
		/**
		 * Stays 0 if the request throws or the response has no statuscode; checkNetCode then
		 * judges that 0.
		 */
		private int stateCode;

		public SetmainAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				// onClick has already put the default address in place of "nothing picked".
				AddressActivity.this.jsonStr = userManager.setmain(AddressActivity.this.addresses
						.get(adapter.checkedId).id);
				Log.i("miqi", "setmain" + AddressActivity.this.jsonStr);
				JsonReader reader = new JsonReader(new StringReader(jsonStr));
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("statuscode")) {
						stateCode = reader.nextInt();
					} else {
						// A null message is skipped rather than read with nextString, so message
						// stays null.
						if (name.equals("message") && reader.peek() != JsonToken.NULL) {
							message = reader.nextString();
						} else {
							reader.skipValue();
						}
					}
				}
				reader.endObject();
			} catch (IOException e) {
				// After a failure the stack trace is only printed; onPostExecute still runs with
				// whatever stateCode and message hold.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			if (ErrorManager.checkNetCode(context, stateCode) && AddressActivity.this.addresses != null) {
				// Exactly one row ends with ismain 1, so after the redraw the default marker
				// follows the new choice. Example: with 3 rows and checkedId 2, ismain becomes 0,
				// 0, 1.
				for (int index = 0; index < AddressActivity.this.addresses.size(); index++) {
					if (index == adapter.checkedId) {
						AddressActivity.this.addresses.get(index).ismain = 1;
					} else {
						AddressActivity.this.addresses.get(index).ismain = 0;
					}
				}
				adapter.notifyDataSetChanged();
			} else
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

			super.onPostExecute(result);
		}
	}

	/**
	 * Holds the address list and the checked position; checkedId is public so the activity and the
	 * item listener set it directly.
	 */
	public final class AddressListAdapter extends BaseAdapter {
		private ArrayList<Address> addresses;
		public int checkedId;
		private ViewHolder holder;

		public AddressListAdapter(ArrayList<Address> addresses) {
			this.addresses = addresses;
			// 100000 is the nothing-picked sentinel tested throughout the activity.
			this.checkedId = 100000;
		}

		@Override
		public int getCount() {
			return this.addresses.size();
		}

		@Override
		public Object getItem(int position) {
			return this.addresses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Rows are recycled through a ViewHolder kept in the view's tag; holder is a field, so
			// it only refers to the row being drawn.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(AddressActivity.this).inflate(R.layout.address_item, null);
				holder = new ViewHolder();
				holder.check_address = (CheckBox) convertView.findViewById(R.id.check_address);
				holder.check_address.setEnabled(false);
				holder.default_address = (ImageView) convertView.findViewById(R.id.default_address);
				holder.myaddress = (TextView) convertView.findViewById(R.id.myaddress);
				convertView.setTag(holder);
			}
			// While drawing, each row with ismain 1 sets defaultAddressId. With nothing picked the
			// main row shows checked; otherwise only the row at checkedId does. Example: checkedId
			// 100000 and row 2 main gives row 2 checked; after tapping row 0, checkedId is 0 and
			// only row 0 is checked.
			Address address = addresses.get(position);
			if (address != null) {
				holder.myaddress.setText(address.realname + " " + address.address + ",邮编" + address.zipcode + "," + address.mobile);

				// set default address
				if (address.ismain == 1)
					defaultAddressId = position;
				// set checked address
				if ((checkedId == position && checkedId != 100000)
						|| (checkedId == 100000 && address.ismain == 1))
					holder.check_address.setChecked(true);
				else
					holder.check_address.setChecked(false);

				// The default marker follows ismain, not the checked row, so it moves only after a
				// successful set-default.
				if (address.ismain == 1)
					holder.default_address.setVisibility(View.VISIBLE);
				else
					holder.default_address.setVisibility(View.GONE);

			}

			return convertView;
		}

		private class ViewHolder {
			public TextView myaddress;
			public CheckBox check_address;
			public ImageView default_address;
		}

	}
}
