/*
 * Shows the details of one order and lets the user act on it. onCreate reads an Order from the
 * Intent into listOrder. DataAsyncTask then fetches that order's JSON by id off the main thread,
 * and parseData turns it into the OrderDetail kept in order. Its onPostExecute calls initGUI,
 * which fills every view, the item list and the action button from order. The button's action
 * depends on the current status: it opens payment, confirms receipt through
 * ReceiveConfirmAsyncTask (which then fetches again), or opens evaluation. The adapter's
 * downloaded thumbnails are released in onDestroy.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.Address;
import cn.jalvilia.mobile.data.Order;
import cn.jalvilia.mobile.data.OrderDetail;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.utility.ErrorManager;
import cn.jalvilia.mobile.data.utility.ImageAsyncTask;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

public class OrderDetailActivity extends TemplateActivity implements
		View.OnClickListener {
	/**
	 * The extra under this key holds a whole serialized Order, not just an id; initData casts it
	 * back to Order.
	 */
	public static final String ORDER_ID_TAG = "order_id";
	public static final String TAG = "OrderDetailActivity";

	/**
	 * Order from the Intent. Its id drives both the fetch and the receipt confirmation, and its
	 * express text fills the two transport fields.
	 */
	private Order listOrder;
	private TextView title;
	private Button button_left;
	private Button btn_order_all;
	private TextView order_id;
	private TextView create_time;
	private TextView pay_method;
	private TextView address;
	private TextView order_transportate_method2;
	private TextView order_logistics2;
	private TextView express_id;
	private TextView total_price;
	private TextView fare;
	private TextView coupon_money;
	private TextView total;
	private ListView shopping_list;
	/**
	 * Assigned on the background thread by DataAsyncTask and null until the first fetch succeeds.
	 * initGUI, the adapter and onClick all read it, so none of them may run before then.
	 */
	private OrderDetail order;
	/**
	 * Replaced with a new adapter each time initGUI runs, including after a refetch.
	 */
	private ShoppingListAdapter adapter;
	private ImageView daifukuan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.order_common);
		// 初始化数据
		this.initData();

		// The views are not filled here; initGUI runs later, from the task's onPostExecute, once
		// order has been set.
		new DataAsyncTask(OrderDetailActivity.this).execute();

	}

	@Override
	protected void onDestroy() {
		Log.i("miqi", "OrderDetailActivity-destroy");
		// adapter is still null if the activity is destroyed before the first fetch finishes, so
		// there are no bitmaps to release.
		if (adapter != null) {
			this.releaseBitmaps(adapter.images);
			this.adapter = null;
		}
		super.onDestroy();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// 获取启动该页面的Intent
		Intent intent = this.getIntent();
		if (intent != null) {
			this.listOrder = (Order) intent
					.getSerializableExtra(OrderDetailActivity.ORDER_ID_TAG);

		}
	}

	@Override
	public void initGUI() {
		this.switchTab(MYMIQI);
		title = (TextView) this.findViewById(R.id.head_title);
		title.setText("订单详情");
		button_left = (Button) this.findViewById(R.id.button_left);
		button_left.setText(R.string.back);
		button_left.setOnClickListener(this);

		order_id = (TextView) this.findViewById(R.id.order_id);
		// The empty-string concatenation turns the int id into text; setText with an int would
		// look it up as a resource id instead.
		order_id.setText(this.order.id + "");

		create_time = (TextView) this.findViewById(R.id.create_time);
		create_time.setText(this.order.create_time);

		pay_method = (TextView) this.findViewById(R.id.pay_method);
		// A service other than these three values leaves pay_method with whatever text the layout
		// gives it.
		if (order.service.equals("alipay"))
			pay_method.setText("支付宝");
		else if (order.service.equals("credit"))
			pay_method.setText("余额支付");
		else if (order.service.equals("umpay"))
			pay_method.setText("银联");

		address = (TextView) this.findViewById(R.id.address);
		address.setText(this.order.address.realname + " "
				+ this.order.address.address + ",邮编" + this.order.address.zipcode
				+ "," + this.order.address.mobile);

		order_transportate_method2 = (TextView) this
				.findViewById(R.id.order_transportate_method2);
		// The express text comes from the Order passed in the Intent; the status below comes from
		// the fetched OrderDetail, so a reload shows the order as it now is.
		if (listOrder.express != null && !listOrder.express.equals("")) {
			order_transportate_method2.setText(listOrder.express);
		} else {
			order_transportate_method2.setText("------");
		}

		order_logistics2 = (TextView) this.findViewById(R.id.order_logistics2);
		if (listOrder.express != null && !listOrder.express.equals(""))
			order_logistics2.setText(listOrder.express);
		else
			order_logistics2.setText("------");

		daifukuan = (ImageView) this.findViewById(R.id.daifukuan);
		btn_order_all = (Button) this.findViewById(R.id.btn_order_all);
		// Each known status picks a banner and button: unpaid goes to pay, paid-awaiting-shipment
		// goes to a disabled button, shipped goes to confirm receipt, completed goes to comment,
		// and closed hides the button. Any other status keeps the layout defaults.
		if (order.status.equals("未付款")) {
			daifukuan.setImageResource(R.drawable.daifukuan);
			btn_order_all.setBackgroundResource(R.drawable.to_pay_bg);
		} else if (order.status.equals("已付款")) {
			daifukuan.setImageResource(R.drawable.daifahuo);
			btn_order_all.setBackgroundResource(R.drawable.to_ack_bg);
			// A paid order that has not shipped offers no action yet, so the button is shown but
			// cannot be pressed.
			btn_order_all.setEnabled(false);
		} else if (order.status.equals("已发货")) {
			daifukuan.setImageResource(R.drawable.to_delivered);
			btn_order_all.setBackgroundResource(R.drawable.to_ack_bg);
		} else if (order.status.equals("交易成功")) {
			daifukuan.setImageResource(R.drawable.yiwancheng);
			btn_order_all.setBackgroundResource(R.drawable.to_comment_bg);
		} else if (order.status.equals("交易关闭")) {
			daifukuan.setImageResource(R.drawable.yijieshu);
			btn_order_all.setVisibility(View.GONE);
		}
		btn_order_all.setOnClickListener(this);

		express_id = (TextView) this.findViewById(R.id.express_id);
		if (order.express_no != null && !order.express_no.equals(""))
			express_id.setText(order.express_no);
		else
			express_id.setText("------");

		total_price = (TextView) this.findViewById(R.id.total_price);
		// The goods subtotal is summed here from the cart rather than read from the reply. For
		// example, 12.5×2 plus 3.0×1 gives 28.0, shown as "28.0".
		float total_f = 0;
		if (order.cart != null) {
			for (int i = 0; i < order.cart.length; i++) {
				total_f += order.cart[i].team_price * order.cart[i].number;
			}
		}
		total_price.setText(String.format("%.1f", total_f));

		fare = (TextView) this.findViewById(R.id.fare);
		fare.setText(String.format("%.1f", order.fare));

		coupon_money = (TextView) this.findViewById(R.id.coupon_money);

		coupon_money.setText(String.format("%.1f", order.coupon_money));

		total = (TextView) this.findViewById(R.id.total);
		// Grand total is subtotal plus fare minus coupon. For example, 28.0 + 5.0 − 3.0 shows
		// "30.0".
		total.setText(String.format("%.1f", total_f + order.fare
				- order.coupon_money));

		shopping_list = (ListView) this.findViewById(R.id.shopping_list_detail);
		// 每个ListView Item中存放多个数据项
		adapter = new ShoppingListAdapter();
		shopping_list.setAdapter(adapter);
		// Must follow setAdapter, because the height is computed by reading the list's adapter.
		setListViewHeightBasedOnChildren(shopping_list);
		// The thumbnails download off the main thread into the adapter's images, each shown as it
		// arrives.
		String[] thumbs = new String[order.cart.length];
		for (int i = 0; i < thumbs.length; i++) {
			thumbs[i] = order.cart[i].thumb;
		}
		new ImageAsyncTask(adapter.images, adapter, this).execute(thumbs);

		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_left:
			// 返回前一个
			this.backPre();
			break;
		case R.id.btn_order_all:
			// The action is chosen from order.status at click time. After a refetch replaces
			// order, a click therefore follows the order's current status.
			if (order.status.equals("未付款")) {
				Intent intent = new Intent(this, PayOrderActivity.class);
				// The full OrderDetail is passed as the "order" extra.
				intent.putExtra("order", order);
				this.startActivity(intent);
			} else if (order.status.equals("已发货")) {
				// On success or failure, this task ends by starting a new DataAsyncTask so the
				// screen reloads.
				new ReceiveConfirmAsyncTask(OrderDetailActivity.this).execute();
			} else if (order.status.equals("交易成功")) {
				Intent intent = new Intent(this,
						CommodityEvaluationTeamActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("cart", order);
				intent.putExtras(bundle);
				this.startActivity(intent);
			} else if (order.status.equals("交易关闭")) {

			}
			break;

		default:
			;
		}
	}

	private class ShoppingListAdapter extends BaseAdapter {
		/**
		 * One slot per cart item, filled with nulls at first. setImageBitmap(null) shows no
		 * picture until a download fills the slot. The size is fixed here so slots can be set by
		 * index.
		 */
		public ArrayList<Bitmap> images;

		public ShoppingListAdapter() {
			images = new ArrayList<Bitmap>(Collections.nCopies(order.cart.length, (Bitmap) null));
		}

		@Override
		public int getCount() {
			return order.cart.length;
		}

		@Override
		public Object getItem(int position) {
			return order.cart[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A fresh row is inflated for every call; it shows the thumbnail downloaded so far for its
		 * position, kept in images for onDestroy.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(OrderDetailActivity.this).inflate(
					R.layout.shopping_list_item, null);
			final Product pro = (Product) this.getItem(position);

			ImageView img = (ImageView) view.findViewById(R.id.thumb);
			img.setImageBitmap(this.images.get(position));

			TextView title = (TextView) view.findViewById(R.id.product_title);
			title.setText(pro.product);
			TextView number = (TextView) view.findViewById(R.id.number);
			number.setText(pro.number + "");

			TextView price = (TextView) view.findViewById(R.id.price);
			// Rows use two decimals while the totals use one. For example, a price of 12.5 with
			// quantity 2 shows "12.50" and "25.00".
			price.setText(String.format("%.2f", pro.team_price));
			TextView total_price = (TextView) view
					.findViewById(R.id.total_price);
			total_price
					.setText(String.format("%.2f", pro.team_price * pro.number));
			return view;

		}
	}

	/**
	 * 数据解析
	 * 
	 * @param jsonStr
	 * @return
	 */
	public OrderDetail parseData(String jsonStr) {
		// The address object is created up front because the reply carries realname, mobile,
		// zipcode and the other address fields flat at the top level, not as a nested object.
		OrderDetail detail = new OrderDetail();
		detail.address = new Address();
		// An IOException stops parsing. Fields read so far are kept, and the partly filled detail
		// is still returned.
		try {
			JsonReader reader = new JsonReader(new StringReader(jsonStr));
			reader.beginObject();
			while (reader.hasNext()) {
				String tagName = reader.nextName();
				if (tagName.equals("id")) {
					detail.id = reader.nextInt();
				} else if (tagName.equals("price")) {
					detail.price = (float) reader.nextDouble();
				} else if (tagName.equals("state")) {
					detail.state = reader.nextString();
				} else if (tagName.equals("origin")) {
					detail.origin = (float) reader.nextDouble();
				} else if (tagName.equals("create_time")) {
					detail.create_time = reader.nextString();
				} else if (tagName.equals("pay_time")) {
					detail.pay_time = reader.nextString();
				} else if (tagName.equals("express_time")) {
					detail.express_time = reader.nextString();
				} else if (tagName.equals("express_no")
						&& reader.peek() != JsonToken.NULL) {
					detail.express_no = reader.nextString();
				} else if (tagName.equals("confirm_time")) {
					detail.confirm_time = reader.nextString();
				} else if (tagName.equals("express_id")) {
					detail.express_id = reader.nextInt();
				} else if (tagName.equals("user_id")) {
					detail.user_id = reader.nextInt();
				} else if (tagName.equals("express")
						&& reader.peek() != JsonToken.NULL) {
					detail.express = reader.nextString();
				} else if (tagName.equals("service")) {
					detail.service = reader.nextString();
				} else if (tagName.equals("status")) {
					detail.status = reader.nextString();
				} else if (tagName.equals("offer")) {
					detail.offer = (float) reader.nextDouble();
				} else if (tagName.equals("fare")) {
					detail.fare = (float) reader.nextDouble();
				} else if (tagName.equals("coupon_money")) {
					detail.coupon_money = (float) reader.nextDouble();
				} else if (tagName.equals("cart")) {
					// Items are collected in a list first because their count is not known until
					// the array ends. Each item's unknown keys are skipped, and "quantity" is
					// stored as number.
					ArrayList<Product> carts = new ArrayList<Product>();
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						Product cart = new Product();
						while (reader.hasNext()) {
							String cartTagName = reader.nextName();
							if (cartTagName.equals("id")) {
								cart.id = reader.nextInt();
							} else if (cartTagName.equals("team_id")) {
								cart.team_id = reader.nextInt();
							} else if (cartTagName.equals("team_price")) {
								cart.team_price = (float) reader.nextDouble();
							} else if (cartTagName.equals("quantity")) {
								cart.number = reader.nextInt();
							} else if (cartTagName.equals("money")) {
								cart.team_price = (float) reader.nextDouble();
							} else if (cartTagName.equals("product")) {
								cart.product = reader.nextString();
							} else if (cartTagName.equals("thumb")) {
								cart.thumb = reader.nextString();
							} else {
								reader.skipValue();
							}
						}

						reader.endObject();
						carts.add(cart);
					}
					reader.endArray();
					// An empty array yields a zero-length cart, which shows no rows and a subtotal
					// of 0.
					detail.cart = new Product[carts.size()];
					for (int i = 0; i < carts.size(); i++) {
						detail.cart[i] = carts.get(i);
					}
				} else if (tagName.equals("realname")) {
					detail.address.realname = reader.nextString();
				} else if (tagName.equals("mobile")) {
					detail.address.mobile = reader.nextString();
				} else if (tagName.equals("tel")
						&& reader.peek() != JsonToken.NULL) {
					detail.address.tel = reader.nextString();
				} else if (tagName.equals("area")) {
					detail.address.area = reader.nextString();
				} else if (tagName.equals("address")) {
					detail.address.address = reader.nextString();
				} else if (tagName.equals("zipcode")) {
					detail.address.zipcode = reader.nextString();
				} else if (tagName.equals("ismain")) {
					detail.address.ismain = reader.nextInt();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return detail;
	}

	/**
	 * listview动态获取高度
	 * 
	 * @param listView
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		// measure(0, 0) passes an unspecified size for both dimensions, so each row reports its
		// natural height.
		int totalHeight = 0;
		// Calls getView for every item.
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			// getView inflates a new row on every call, so these measured rows are separate from
			// the ones the list displays.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Row heights plus one divider between each pair of rows. For example, 3 rows of 100px
		// with 2px dividers give 300 + 2×2 = 304.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		// 将计算的高度设置给ListView
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
		marginParams.setMargins(10, 10, 10, 10);
		listView.setLayoutParams(params);
	}

	/**
	 * 获取订单信息线程
	 * 
	 */
	public class DataAsyncTask extends AsyncTask<Integer, Integer, Object> {
		private String jsonStr;
		private Context context;
		private Dialog loading;

		/**
		 * The order is fetched and parsed in doInBackground, off the main thread; onPostExecute
		 * builds the screen from it, or shows the error of a failed fetch.
		 */
		public DataAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				// The blocking request runs here, off the main thread. Only an IOException is
				// caught.
				this.jsonStr = OrderDetailActivity.this.user
						.getOrder(OrderDetailActivity.this.listOrder.id);
				// order is written on the worker thread and read on the main thread in
				// onPostExecute, which runs after this method returns.
				order = parseData(this.jsonStr);
				Log.i("miqi", this.jsonStr);
			} catch (IOException e) {
				e.printStackTrace();
				// The error text becomes the task's result and is shown as a toast. A null result
				// means the fetch succeeded.
				return e.toString();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The loading dialog appears on the main thread before the background work starts, and
			// onPostExecute dismisses it.
			this.loading = new Loading(this.context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			// A failed fetch is shown and leaves order unchanged; with no order fetched yet there
			// is nothing to show, so the screen ends.
			if (result != null) {
				Toast.makeText(context, (String) result, Toast.LENGTH_SHORT).show();
			}
			if (order == null) {
				finish();
				return;
			}
			// On a refetch after confirming receipt, this runs again and rebuilds every view and a
			// new adapter from the new order.
			initGUI();
			super.onPostExecute(result);
		}
	}

	/**
	 * 确认收货线程
	 * 
	 * 
	 */
	public class ReceiveConfirmAsyncTask extends
			AsyncTask<Integer, Integer, Object> {
		private String jsonStr;
		private Context context;
		private Dialog loading;

		public ReceiveConfirmAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				this.jsonStr = OrderDetailActivity.this.user
						.receiveConfirm(OrderDetailActivity.this.listOrder.id);
				// The raw reply is kept in jsonStr for onPostExecute, which parses it on the main
				// thread.
				Log.i("miqi", this.jsonStr);
			} catch (IOException e) {
				e.printStackTrace();
				return e.toString();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			this.loading = new Loading(this.context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			// A failed request has no answer: its error is shown and the order is left as it was.
			if (result != null) {
				loading.dismiss();
				Toast.makeText(context, (String) result, Toast.LENGTH_SHORT).show();
				return;
			}
			// If the reply lacks statuscode, the default 0 is what is compared with
			// ErrorManager.SUCESS. A missing message shows an empty toast.
			int statusCode = 0;
			String message = "";
			JsonReader reader = new JsonReader(new StringReader(jsonStr));
			try {
				reader.beginObject();

				while (reader.hasNext()) {
					String tagName = reader.nextName();
					if (tagName.equals("statuscode")) {
						statusCode = reader.nextInt();
					} else if (tagName.equals("message")) {
						message = reader.nextString();
					} else {
						reader.skipValue();
					}
				}

				reader.endObject();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (statusCode == ErrorManager.SUCESS) {
				Toast.makeText(context, "确认订单成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
			// The dialog is dismissed before the refetch, which shows its own dialog. The reload
			// runs whether or not the confirmation succeeded, so the screen shows the order's
			// state as the server now returns it.
			loading.dismiss();
			(new DataAsyncTask(this.context)).execute();
			super.onPostExecute(result);
		}
	}
}
