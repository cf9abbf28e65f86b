/*
 * Shows the passed order's id and price, then pays it along one of two paths that both end in
 * paid(). The "credit" path runs PayAsyncTask, which calls the server off the UI thread and reads
 * a JSON reply. Any other service hands a key="value" order string to MobileSecurePayer, and the
 * result string later reaches the handler. paid() swaps in the pay_success layout and wires its
 * button, so the continue_shopping case in onClick can fire only after a payment succeeded.
 * onCreate must read the order before initGUI, because every later step reads order.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.OrderDetail;
import cn.jalvilia.mobile.data.utility.AlixId;
import cn.jalvilia.mobile.data.utility.ErrorManager;
import cn.jalvilia.mobile.data.utility.PartnerConfig;

import com.alipay.android.MobileSecurePayer;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

/**
 * 订单支付：shows the order passed under ORDER (an OrderDetail) and pays it by its service. "credit"
 * is paid on the shop server from the user's balance; "alipay" and "umpay" go to the payment
 * plug-in, whose answer comes back to the handler as a message with what = AlixId.RQF_PAY. Once
 * paid, the pay_success screen's button goes back to today.
 */
public class PayOrderActivity extends TemplateActivity implements View.OnClickListener {
	public static final String TAG = "PayOrderActivity";
	public static final String ORDER = "order";

	/**
	 * Set once in onCreate from the intent extra; if the extra is absent this stays null and
	 * initGUI throws a NullPointerException on order.id.
	 */
	private OrderDetail order;
	private Button back;
	private TextView title;
	private TextView orderId;
	private TextView orderStatistics;
	private Button pay;
	private Button continueShopping;

	/** 支付插件的回调 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages with any other what value are ignored, so the plug-in's answer is
			// recognised only by the RQF_PAY code passed to pay().
			if (msg.what == AlixId.RQF_PAY) {
				String result = (String) msg.obj;
				Log.i("miqi", "pay result " + result);
				// resultStatus 9000 is the plug-in's "paid"; any other answer leaves the order unpaid
				if (result != null && result.contains("resultStatus={9000}")) {
					paid();
				} else {
					Toast.makeText(PayOrderActivity.this, "支付未完成，订单仍未付款", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_order);
		// Has to run before initGUI, which reads order.id and order.price straight away.
		order = (OrderDetail) getIntent().getSerializableExtra(ORDER);
		initGUI();
	}

	@Override
	public void initGUI() {
		switchTab(SHOPPING);
		title = (TextView) findViewById(R.id.head_title);
		title.setText(R.string.pay_order_title);
		back = (Button) findViewById(R.id.button_left);
		back.setOnClickListener(this);
		orderId = (TextView) findViewById(R.id.order_id);
		// Appending "" turns the id into a String, so the CharSequence overload of setText is
		// used.
		orderId.setText(order.id + "");
		orderStatistics = (TextView) findViewById(R.id.order_statistics);
		// One decimal place with the yuan sign, for example a price of 20 shows as "20.0元" and
		// 12.5 as "12.5元".
		orderStatistics.setText(String.format("%.1f", order.price) + "元");
		pay = (Button) findViewById(R.id.pay);
		pay.setOnClickListener(this);
		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_left:
			backPre();
			break;
		case R.id.pay:
			// Calling equals on the literal keeps a null service from throwing; null and every
			// service other than "credit" go to the plug-in.
			if ("credit".equals(order.service)) {
				new PayAsyncTask(this).execute();
			} else {
				// Returns before payment ends; the outcome arrives later as a message with what =
				// RQF_PAY, which is the only kind handleMessage acts on.
				new MobileSecurePayer().pay(orderInfo(), handler, AlixId.RQF_PAY, this);
			}
			break;
		case R.id.continue_shopping:
			// Only reachable once paid() has registered this listener on the pay_success button.
			startActivity("TodayActivity", TodayActivity.class);
			// Finishing removes the paid order's screen, so going back from today cannot return to
			// it.
			finish();
			break;
		}
	}

	/**
	 * The order as the plug-in takes it; it is sent unsigned.
	 */
	private String orderInfo() {
		// Builds quoted key="value" pairs joined by &; the fee has two decimals, so a price of
		// 12.5 is sent as total_fee="12.50".
		return "partner=\"" + PartnerConfig.PARTNER + "\"&seller=\"" + PartnerConfig.SELLER
				+ "\"&out_trade_no=\"" + order.id + "\"&subject=\"订单" + order.id
				+ "\"&total_fee=\"" + String.format("%.2f", order.price) + "\"";
	}

	/**
	 * 支付成功页面
	 */
	private void paid() {
		// Replaces the whole layout, so the earlier back and pay buttons no longer exist;
		// switchTab and super.initGUI are then repeated for the new views.
		setContentView(R.layout.pay_success);
		continueShopping = (Button) findViewById(R.id.continue_shopping);
		continueShopping.setOnClickListener(this);
		switchTab(SHOPPING);
		super.initGUI();
	}

	/**
	 * 余额支付线程：the server charges the user's money; too little money is its error message.
	 */
	public class PayAsyncTask extends AsyncTask<Integer, Integer, Object> {
		private Context context;
		private Dialog loading;
		/**
		 * Starts as "" rather than null, so the log call and reader still get a string if pay()
		 * throws before assigning.
		 */
		private String jsonStr = "";
		/**
		 * Stays 0 unless the reply carries a "statuscode" field.
		 */
		private int statusCode;
		/**
		 * Starts as "", which onPostExecute reads as "no server message" and uses to fall back to
		 * the status code's text.
		 */
		private String message = "";

		public PayAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before doInBackground starts, and dismissed first thing in
			// onPostExecute.
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				// Network call on the background thread; user comes from TemplateActivity.
				jsonStr = user.pay(order.id);
				Log.i("miqi", jsonStr);
				JsonReader reader = new JsonReader(new StringReader(jsonStr));
				reader.beginObject();
				while (reader.hasNext()) {
					String tagName = reader.nextName();
					// Only two fields are read; every other field is skipped whole by skipValue,
					// so nested objects do not break the loop.
					if (tagName.equals("statuscode")) {
						statusCode = reader.nextInt();
					} else if (tagName.equals("message") && reader.peek() != JsonToken.NULL) {
						message = reader.nextString();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			// Success goes to the paid screen; a failure with no message shows ErrorManager's text
			// for the code; otherwise the server's own message is toasted.
			if (statusCode == ErrorManager.SUCESS) {
				paid();
			} else if (message.equals("")) {
				ErrorManager.showErrorMessage(context, statusCode);
			} else {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
