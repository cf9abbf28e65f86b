/*
 * Lists the user's coupons, either just to view them or to pick one for the calling screen.
 * loadData reads the mode from the extras under the key TAG, with TYPE_CHECK by default, and
 * creates the UserManager. DataAsyncTask then fetches the list: an expired login is passed to
 * loginExpired through a progress update, and anything else is parsed by parseJsonData into
 * jsonCouponList. On the main thread the task then builds the screen and attaches a
 * CouponListAdapter. In choose mode a row tap stores that coupon's key, password and money and
 * returns the key and password with RETURN_CODE, while the back button returns the values stored
 * last.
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.JsonCouponList;
import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.data.utility.ErrorManager;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class CouponActivity extends TemplateActivity implements View.OnClickListener {
	public static final String TAG = "CouponActivity";

	private UserManager userManager;
	private TextView headTitle;
	private Button back;
	private Button edit;
	private ListView couponList;
	private CouponListAdapter adapter;
	/**
	 * Screen mode, TYPE_CHECK or TYPE_CHOOSE, set once in loadData and read by the listeners and
	 * the adapter.
	 */
	private int type = TYPE_CHECK;
	public static final int TYPE_CHECK = 0;
	public static final int TYPE_CHOOSE = 1;
	public static final int RETURN_CODE = 110;
	public static final String RETURN_TAG_COUPONKEY = "couponkey";
	public static final String RETURN_TAG_COUPONMONEY = "couponmoney";
	public static final String REUTRN_TAG_COUPONPASSWORD = "couponpassword";
	/**
	 * The last tapped coupon: empty strings and 0 until a row is tapped, and sent back as they are
	 * if none was.
	 */
	private String couponkey = "";
	private String couponpassword = "";
	private float couponmoney = 0.0f;
	/**
	 * Filled off the main thread by DataAsyncTask and read by the row listener; it stays null when
	 * the fetch failed or the login expired.
	 */
	private ArrayList<JsonCouponList> jsonCouponList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon);
		// loadData must run first because the task reads userManager on its background thread.
		loadData();
		new DataAsyncTask(this).execute();
	}

	private void loadData() {
		try {
			userManager = new UserManager(this);
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				type = bundle.getInt(TAG, TYPE_CHECK);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects a top-level JSON array of objects and returns one JsonCouponList per object, in
	 * order; an empty array gives an empty list, and any other shape throws IOException. Keys not
	 * listed are skipped, so the fields they would fill keep their defaults.
	 */
	public ArrayList<JsonCouponList> parseJsonData(String jsonStr)
			throws IOException {
		ArrayList<JsonCouponList> jsonCouponList = new ArrayList<JsonCouponList>();
		JsonReader reader;
		reader = new JsonReader(new StringReader(jsonStr));
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();
			JsonCouponList coupon = new JsonCouponList();
			while (reader.hasNext()) {
				String tagName = reader.nextName();
				if (tagName.equals("id")) {
					coupon.id = reader.nextInt();
				} else if (tagName.equals("couponkey")) {
					coupon.couponkey = reader.nextString();
				} else if (tagName.equals("couponpassword")) {
					coupon.couponpassword = reader.nextString();
				} else if (tagName.equals("money")) {
					// Read as a double and narrowed: "money": 50 becomes 50.0f.
					coupon.money = (float) reader.nextDouble();
				} else if (tagName.equals("begin_time")) {
					coupon.begin_time = reader.nextString();
				} else if (tagName.equals("end_time")) {
					coupon.end_time = reader.nextString();
				} else if (tagName.equals("status")) {
					coupon.status = reader.nextString();
				} else if (tagName.equals("consumed")) {
					coupon.consumed = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			jsonCouponList.add(coupon);
			reader.endObject();
		}
		reader.endArray();
		return jsonCouponList;
	}

	@Override
	public void initGUI() {
		switchTab(MYMIQI);
		headTitle = (TextView) findViewById(R.id.head_title);
		headTitle.setText(R.string.my_coupon);
		back = (Button) findViewById(R.id.button_left);
		back.setOnClickListener(this);
		edit = (Button) findViewById(R.id.button_right);
		edit.setOnClickListener(this);
		edit.setText("确定");
		// The confirm button starts hidden.
		edit.setVisibility(View.GONE);
		couponList = (ListView) findViewById(R.id.coupon_list);
		
		// Only choose mode gets a tap listener; in check mode the list is display-only.
		if (type == TYPE_CHOOSE) {
			
			couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped row becomes the one whose radio button is checked.
					adapter.selectItem = position;
					couponkey = jsonCouponList.get(position).couponkey;
					couponpassword = jsonCouponList.get(position).couponpassword;
					couponmoney = jsonCouponList.get(position).money;
					if (type == TYPE_CHOOSE) {
						// Unlike the back button, a tap returns no money extra.
						Intent intent = new Intent();
						intent.putExtra(RETURN_TAG_COUPONKEY, couponkey);
						intent.putExtra(REUTRN_TAG_COUPONPASSWORD, couponpassword);
						setResult(RETURN_CODE, intent);
						finish();
					}
					adapter.notifyDataSetChanged();
				}
			});
		}
		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_left:
			if (type == TYPE_CHECK)
				 finish();
			else if (type == TYPE_CHOOSE) {
				Intent intent = new Intent();
				intent.putExtra(RETURN_TAG_COUPONKEY, couponkey);
				intent.putExtra(REUTRN_TAG_COUPONPASSWORD, couponpassword);
				intent.putExtra(RETURN_TAG_COUPONMONEY, couponmoney);
				setResult(RETURN_CODE, intent);
				finish();
			}
			break;
		case R.id.button_right:
			if (type == TYPE_CHECK) {

			} else if (type == TYPE_CHOOSE) {
				Intent intent = new Intent();
				// With nothing chosen, a toast is shown, but an intent without extras is still
				// returned and the screen closes.
				if (!couponkey.equals("") && !couponpassword.equals("")) {
					intent.putExtra(RETURN_TAG_COUPONKEY, couponkey);
					intent.putExtra(REUTRN_TAG_COUPONPASSWORD, couponpassword);
				} else {
					Toast.makeText(CouponActivity.this, "您还未选择", Toast.LENGTH_SHORT).show();
				}
				setResult(RETURN_CODE, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	private class CouponListAdapter extends BaseAdapter {
		private Context context;
		ArrayList<JsonCouponList> list;

		/**
		 * Position whose radio button is checked; it starts at 0, so the first row shows as
		 * checked before any tap.
		 */
		private int selectItem = 0;
		private ViewHolder holder;

		public CouponListAdapter(Context context,
				ArrayList<JsonCouponList> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
				// In choose mode, a recycled row of a non-empty list hides the activity's back
				// button; newly inflated rows do not.
				if (type == TYPE_CHOOSE) {
					if (list.size() != 0) {
						back.setVisibility(View.GONE);
					}
				}
			} else {
				LayoutInflater inflater = LayoutInflater.from(context);
				// The row layout depends on the mode, and only the choose layout's radio button is
				// looked up.
				if (type == TYPE_CHECK) {
					convertView = inflater.inflate(R.layout.coupon_item, null);
				} else if (type == TYPE_CHOOSE) {
					convertView = inflater.inflate(R.layout.choose_coupon_item,
							null);
				}
				holder = new ViewHolder();
				holder.couponId = (TextView) convertView
						.findViewById(R.id.coupon_id);
				holder.couponCode = (TextView) convertView
						.findViewById(R.id.coupon_code);
				holder.denomination = (TextView) convertView
						.findViewById(R.id.denomination);
				holder.effictiveTime = (TextView) convertView
						.findViewById(R.id.effictive_time);
				holder.useTime = (TextView) convertView
						.findViewById(R.id.use_time);
				holder.endTime = (TextView) convertView
						.findViewById(R.id.end_time);
				holder.status = (TextView) convertView
						.findViewById(R.id.status);
				if (type == TYPE_CHOOSE) {
					holder.checkbox = (RadioButton) convertView
							.findViewById(R.id.checkbox);
				}
				convertView.setTag(holder);
			}
			JsonCouponList coupon = list.get(position);
			if (coupon != null) {
				holder.couponId.setText(coupon.couponkey);
				holder.couponCode.setText(coupon.couponpassword);
				// No decimals, rounding half up: a money value of 9.5 shows as "10".
				holder.denomination.setText(String
						.format("%.0f", coupon.money));
				holder.effictiveTime.setText(coupon.begin_time);
				holder.endTime.setText(coupon.end_time);
				// A consumed value of "N" shows as unused; any other value is shown as it is.
				if (coupon.consumed.equals("N")) {
					holder.useTime.setText("未使用");
				} else {
					holder.useTime.setText(coupon.consumed);
				}
				// Only the status "invalid" shows as invalid; every other value shows as valid.
				if (coupon.status.equals("invalid")) {
					holder.status.setText("无效");
				} else {
					holder.status.setText("有效");
				}

				if (type == TYPE_CHOOSE) {
					if (selectItem == position) {
						holder.checkbox.setChecked(true);
					} else {
						holder.checkbox.setChecked(false);
					}
				}
			}
			return convertView;
		}

		private class ViewHolder {
			TextView couponId, couponCode, denomination, effictiveTime,
					useTime, endTime, status;
			RadioButton checkbox;
		}

	}

	/**
	 * Fetches and parses the coupon list in the background, then builds the screen on the main
	 * thread.
	 */
	public class DataAsyncTask extends AsyncTask<Integer, String, Object> {
		private Context context;
		private Dialog loading;
		/**
		 * Text of a network failure, toasted in onPostExecute; it stays null when the fetch
		 * succeeds.
		 */
		private String error;

		public DataAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				String jsonString = userManager.getCouponList();
				//判断字符串中是否含有json对象的特征'{'
				// An error object or no answer means the login expired. Anything else is parsed as
				// a coupon array.
				if(ErrorManager.isLoginExpired(jsonString)){
					// publishProgress hands the expired login to onProgressUpdate, so loginExpired
					// runs on the main thread.
					publishProgress(jsonString);
				}else{
					Log.i("miqi", jsonString);
					jsonCouponList = parseJsonData(jsonString);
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
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			if (error != null)
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			// initGUI runs whatever the outcome, so the screen is built even after a failure; the
			// list gets an adapter only when coupons were parsed, and otherwise stays empty.
			initGUI();
			if (jsonCouponList != null) {
				adapter = new CouponListAdapter(context, jsonCouponList);
				couponList.setAdapter(adapter);
			}
			super.onPostExecute(result);
		}
	}
}
