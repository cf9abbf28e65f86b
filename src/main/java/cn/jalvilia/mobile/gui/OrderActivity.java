/*
 * Lists the user's orders. onCreate builds the views and starts DataAsyncTask, which fetches the
 * list in the background into orders, and its onPostExecute attaches a new OrderAdapter only when
 * orders was set. The adapter reads the activity's orders field directly, and a row click passes
 * the Order at that position to OrderDetailActivity. An expired login reaches loginExpired through
 * a progress update, while a network error shows as a toast and leaves the list without rows.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.JsonOrder;
import cn.jalvilia.mobile.data.Order;
import cn.jalvilia.mobile.data.utility.ErrorManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 我的订单：the user's orders, newest first; a row opens OrderDetailActivity with its Order under
 * ORDER_ID_TAG. An error object instead of the list means the login expired, as in
 * AddressActivity.
 */
public class OrderActivity extends TemplateActivity implements View.OnClickListener {
	public static final String TAG = "OrderActivity";

	private Button back;
	private TextView title;
	private ListView orderList;
	private OrderAdapter adapter;
	/**
	 * Null until a fetch succeeds; the adapter and the click listener both read it, and the
	 * adapter is attached only once it is set, so no row can be clicked before then.
	 */
	private ArrayList<Order> orders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);
		initGUI();
		new DataAsyncTask(this).execute();
	}

	@Override
	public void initGUI() {
		switchTab(MYMIQI);
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.order_title);
		title.setText(R.string.order);
		orderList = (ListView) findViewById(R.id.order_list);
		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(OrderActivity.this, OrderDetailActivity.class);
				// The Order object itself goes into the intent, so Order has to be a type putExtra
				// accepts, such as Serializable or Parcelable.
				intent.putExtra(OrderDetailActivity.ORDER_ID_TAG, orders.get(position));
				startActivity(intent);
			}
		});
		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			backPre();
			break;
		}
	}

	private class OrderAdapter extends BaseAdapter {
		/**
		 * Reassigned on each getView call before use; it carries nothing between rows.
		 */
		private ViewHolder holder;

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(OrderActivity.this).inflate(R.layout.order_item, null);
				holder = new ViewHolder();
				holder.id = (TextView) convertView.findViewById(R.id.order_id);
				holder.consignee = (TextView) convertView.findViewById(R.id.order_consignee);
				holder.time = (TextView) convertView.findViewById(R.id.order_time);
				holder.status = (TextView) convertView.findViewById(R.id.order_status);
				holder.total = (TextView) convertView.findViewById(R.id.total_price);
				convertView.setTag(holder);
			}
			Order order = orders.get(position);
			// Appending "" turns the numeric id into text; an int passed to setText would be taken
			// as a string resource id.
			holder.id.setText(order.id + "");
			holder.consignee.setText(order.realname);
			holder.time.setText(order.create_time);
			holder.status.setText(order.status);
			// The price shows with one decimal, so 8 shows as 8.0.
			holder.total.setText(String.format("%.1f", order.price));
			return convertView;
		}

		private class ViewHolder {
			TextView id, consignee, time, status, total;
		}
	}

	/**
	 * 获取订单列表线程
	 */
	public class DataAsyncTask extends AsyncTask<Integer, String, Object> {
		private Context context;
		private Dialog loading;
		private String error;

		public DataAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				String jsonStr = user.getOrderList();
				// An error object in place of a list is not parsed; publishProgress moves the
				// expired-login handling onto the main thread.
				if (ErrorManager.isLoginExpired(jsonStr)) {
					publishProgress(jsonStr);
				} else {
					// Assigned on the background thread; the adapter created in onPostExecute
					// reads it afterwards on the main thread.
					orders = (ArrayList<Order>) new JsonOrder().getData(jsonStr);
				}
			} catch (IOException e) {
				// a network failure is only shown: the login may still be good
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
			// orders stays null after an expired login or a failed request, which leaves the list
			// without an adapter; a later run replaces the adapter with a new one.
			if (orders != null) {
				adapter = new OrderAdapter();
				orderList.setAdapter(adapter);
			}
			super.onPostExecute(result);
		}
	}
}
