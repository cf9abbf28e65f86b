/*
 * Shows the cart for checkout and collects the order choices before sending. initGUI reads the
 * cart once, adding a row per product with its thumbnail and summing quantities and line totals.
 * Each option row starts a screen for a result, and onActivityResult dispatches on resultCode to
 * store the choice in a field and update the row's text. confirm_order goes to LoginActivity when
 * not signed in; otherwise SubmitAsyncTask posts the cart with the stored choices, and on
 * statuscode 200 it clears the cart and opens PayOrderActivity with the parsed order.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.Address;
import cn.jalvilia.mobile.data.JsonCart;
import cn.jalvilia.mobile.data.OrderDetail;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.utility.ErrorManager;
import cn.jalvilia.mobile.data.utility.ImageFile;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * 确认订单：the cart with its sums, and rows for address, shipping method, shipping config, pay
 * method and coupon, each filled from the screen it opens. confirm_order sends the order; the
 * server prices it and answers the new unpaid order, which PayOrderActivity then pays.
 */
public class OrderConfirm extends TemplateActivity implements View.OnClickListener {
	public static final String TAG = "OrderConfirm";

	private Button back;
	private TextView title;
	private RelativeLayout chooseAddress;
	private RelativeLayout shippingMethod;
	private RelativeLayout shippingConfig;
	private RelativeLayout payMethod;
	private RelativeLayout coupons;
	private TextView shippingAddress;
	private TextView shippingMethodText;
	private TextView shippingConfigText;
	private TextView payMethodText;
	private TextView inputCoupon;
	private LinearLayout shoppingList;
	private TextView sumPrice;
	private TextView sum;
	private Button confirmOrder;

	/**
	 * Loaded from the device in onCreate before initGUI reads its product list; SubmitAsyncTask
	 * sends this same object and clears it on success.
	 */
	private JsonCart cart;
	/**
	 * Holds each downloaded thumbnail so onDestroy can release them; a failed download adds
	 * nothing.
	 */
	private ArrayList<Bitmap> images = new ArrayList<Bitmap>();

	/** 所选的收货地址，未选为null */
	private Address address;
	/**
	 * These defaults stand until a chooser returns: express shipping, quick shipping, payment from
	 * the balance and no coupon, and they are sent as they are if the user never opens those
	 * screens.
	 */
	private int shipping = ShippingMethodActivity.EXPRESS;
	/** 延迟发货天数，0为尽快发货 */
	private int delay = 0;
	/** 支付方式，即订单的service */
	private String service = "credit";
	/**
	 * Empty strings, not null, mean no coupon; onActivityResult turns a null or empty key back
	 * into two empty strings.
	 */
	private String couponKey = "";
	private String couponPassword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_confirm);
		try {
			cart = new JsonCart(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		initGUI();
	}

	@Override
	protected void onDestroy() {
		// The thumbnails are released together with the screen whose rows show them.
		releaseBitmaps(images);
		super.onDestroy();
	}

	@Override
	public void initGUI() {
		switchTab(SHOPPING);
		title = (TextView) findViewById(R.id.head_title);
		title.setText(R.string.check_order_title);
		back = (Button) findViewById(R.id.button_left);
		back.setOnClickListener(this);

		chooseAddress = (RelativeLayout) findViewById(R.id.choose_shipping_address);
		chooseAddress.setOnClickListener(this);
		shippingAddress = (TextView) findViewById(R.id.shipping_address);
		shippingMethod = (RelativeLayout) findViewById(R.id.shipping_method);
		shippingMethod.setOnClickListener(this);
		shippingMethodText = (TextView) findViewById(R.id.shipping_method_text);
		shippingConfig = (RelativeLayout) findViewById(R.id.shipping_config);
		shippingConfig.setOnClickListener(this);
		shippingConfigText = (TextView) findViewById(R.id.shipping_config_text);
		payMethod = (RelativeLayout) findViewById(R.id.pay_method);
		payMethod.setOnClickListener(this);
		payMethodText = (TextView) findViewById(R.id.pay_method_text);
		coupons = (RelativeLayout) findViewById(R.id.coupons);
		coupons.setOnClickListener(this);
		inputCoupon = (TextView) findViewById(R.id.input_coupon);
		confirmOrder = (Button) findViewById(R.id.confirm_order);
		confirmOrder.setOnClickListener(this);

		// 商品清单及合计：件数与商品金额
		shoppingList = (LinearLayout) findViewById(R.id.shopping_list);
		shoppingList.removeAllViews();
		// Two of a product at 12.5 and one at 3 give a total of 28.0 and a count of 3; count adds
		// quantities, not rows.
		float total = 0;
		int count = 0;
		for (Product pro : cart.getProductList()) {
			View item = LayoutInflater.from(this).inflate(R.layout.shopping_list_item, null);
			try {
				// Each thumbnail is fetched while the screen is built; a failure leaves that row
				// without a picture, but the rest of the row is still filled.
				Bitmap image = ImageFile.downloadImage(this, pro.thumb);
				images.add(image);
				((ImageView) item.findViewById(R.id.thumb)).setImageBitmap(image);
			} catch (IOException e) {
				e.printStackTrace();
			}
			((TextView) item.findViewById(R.id.product_title)).setText(pro.product);
			((TextView) item.findViewById(R.id.number)).setText(pro.number + "");
			((TextView) item.findViewById(R.id.price)).setText(String.format("%.1f", pro.team_price));
			((TextView) item.findViewById(R.id.total_price)).setText(String.format("%.1f", pro.team_price * pro.number));
			shoppingList.addView(item);
			// The line total is the same float product as the row's total_price, so the sum
			// matches the rows before rounding to one decimal.
			total += pro.team_price * pro.number;
			count += pro.number;
		}
		sumPrice = (TextView) findViewById(R.id.sum_price);
		sumPrice.setText(String.format("%.1f", total));
		sum = (TextView) findViewById(R.id.sum);
		sum.setText(count + "");
		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.button_left:
			backPre();
			break;
		case R.id.choose_shipping_address:
			intent = new Intent(this, AddressActivity.class);
			intent.putExtra(AddressActivity.TYPE, AddressActivity.SELECT_ADDRESS);
			// AddressActivity opens in select mode; its reply is matched on resultCode, not
			// requestCode, in onActivityResult.
			startActivityForResult(intent, AddressActivity.RESULT_CODE);
			break;
		case R.id.shipping_method:
			startActivityForResult(new Intent(this, ShippingMethodActivity.class), ShippingMethodActivity.RETURN_CODE);
			break;
		case R.id.shipping_config:
			startActivityForResult(new Intent(this, ShippingConfigActivity.class), ShippingConfigActivity.RETURN_CODE);
			break;
		case R.id.pay_method:
			startActivityForResult(new Intent(this, PayMethodActivity.class), PayMethodActivity.RETURN_CODE);
			break;
		case R.id.coupons:
			startActivityForResult(new Intent(this, SetCouponActivity.class), SetCouponActivity.RETURN_CODE);
			break;
		case R.id.confirm_order:
			// 未登录先登录，LoginActivity登录后再打开本页面
			if (!user.isLogin()) {
				Bundle bundle = new Bundle();
				bundle.putInt(LoginActivity.FROM_ORDER_CONFIRM, 1);
				// finish drops the choices made here; the screen opened after login starts again
				// from the field defaults.
				startActivity("LoginActivity", SELF, LoginActivity.class, bundle);
				finish();
			} else {
				new SubmitAsyncTask(this).execute();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A chooser closed without a reply gives null data, which leaves every choice as it was.
		if (data == null) {
			return;
		}
		// Dispatch is on resultCode, so each chooser must set its own distinct code as its result;
		// requestCode is never looked at.
		switch (resultCode) {
		case AddressActivity.RESULT_CODE:
			address = (Address) data.getSerializableExtra(AddressActivity.RETURN_TAG);
			if (address != null) {
				shippingAddress.setText(address.realname + " " + address.address + ",邮编" + address.zipcode
						+ "," + address.mobile);
			}
			break;
		case ShippingMethodActivity.RETURN_CODE:
			// A missing extra falls back to express, and only EMS gets a label of its own.
			shipping = data.getIntExtra(ShippingMethodActivity.RETURN_TAG, ShippingMethodActivity.EXPRESS);
			shippingMethodText.setText(shipping == ShippingMethodActivity.EMS ? "EMS" : getString(R.string.express));
			break;
		case ShippingConfigActivity.RETURN_CODE:
			// Any answer other than SHIPPING_DELAY, or none, means quick shipping and resets delay
			// to 0; a delay reply of 3 shows a 3-day delay and sends delay 3.
			if (data.getIntExtra(ShippingConfigActivity.RETURN_TAG, ShippingConfigActivity.SHIPPING_QUICK)
					== ShippingConfigActivity.SHIPPING_DELAY) {
				delay = data.getIntExtra(ShippingConfigActivity.DELAY_VALUE, 0);
				shippingConfigText.setText("延迟" + delay + "天发货");
			} else {
				delay = 0;
				shippingConfigText.setText(R.string.deliver_quiker);
			}
			break;
		case PayMethodActivity.RETURN_CODE:
			// Unknown or missing codes fall to default, so service is always one of the three
			// strings submitOrder is documented to take.
			switch (data.getIntExtra(PayMethodActivity.RETURN_TAG, PayMethodActivity.CREDIT)) {
			case PayMethodActivity.ALIPAY:
				service = "alipay";
				payMethodText.setText("支付宝");
				break;
			case PayMethodActivity.UMPAY:
				service = "umpay";
				payMethodText.setText("银联");
				break;
			default:
				service = "credit";
				payMethodText.setText(R.string.pay_balance);
				break;
			}
			break;
		case SetCouponActivity.RETURN_CODE:
			couponKey = data.getStringExtra(SetCouponActivity.RETURN_TAG_COUPONKEY);
			couponPassword = data.getStringExtra(SetCouponActivity.REUTRN_TAG_COUPONPASSWORD);
			// A cleared coupon resets both key and password, so a password from an earlier coupon
			// is never sent with an empty key.
			if (couponKey == null || couponKey.equals("")) {
				couponKey = "";
				couponPassword = "";
				inputCoupon.setText(R.string.input_coupon);
			} else {
				// Shows the key with its discount at one decimal; the amount is only shown here,
				// since the server prices the order.
				inputCoupon.setText(couponKey + " 抵" + String.format("%.1f",
						data.getFloatExtra(SetCouponActivity.RETURN_TAG_COUPONMONEY, 0)) + "元");
			}
			break;
		}
	}

	/**
	 * 提交订单线程：on success the cart is emptied and PayOrderActivity opens with the new order.
	 */
	public class SubmitAsyncTask extends AsyncTask<Integer, Integer, Object> {
		private Context context;
		private Dialog loading;
		/**
		 * Starts as "" so parseOrder always has a string; when the request failed, JsonReader
		 * throws on the empty input and onPostExecute shows that as a toast.
		 */
		private String jsonStr = "";
		/**
		 * Set only by parseOrder on the main thread, before the success check that reads it.
		 */
		private int statusCode;

		public SubmitAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				// 0 is sent as the address id when no address was chosen.
				jsonStr = user.submitOrder(cart, address == null ? 0 : address.id, shipping, delay, service,
						couponKey, couponPassword);
				Log.i("miqi", jsonStr);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			try {
				// parseOrder has to run before the statusCode check, because it is what sets
				// statusCode.
				OrderDetail order = parseOrder();
				if (statusCode == ErrorManager.SUCESS) {
					// The cart is emptied only after a successful submit, so a failed one leaves
					// it for another try.
					cart.clearCart();
					Intent intent = new Intent(context, PayOrderActivity.class);
					intent.putExtra(PayOrderActivity.ORDER, order);
					startActivity(intent);
					finish();
				} else {
					// Any other code, 201 included, goes to showErrorMessage with the raw answer.
					ErrorManager.showErrorMessage(context, jsonStr);
				}
			} catch (IOException e) {
				Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

		/**
		 * The answer to a sent order: the new order on 200, else only statuscode and message count.
		 */
		private OrderDetail parseOrder() throws IOException {
			// Keys are read in any order and unlisted ones are skipped, so extra fields in the
			// answer do not break parsing; numbers are read as double and narrowed to float.
			OrderDetail order = new OrderDetail();
			JsonReader reader = new JsonReader(new StringReader(jsonStr));
			reader.beginObject();
			while (reader.hasNext()) {
				String tagName = reader.nextName();
				if (tagName.equals("statuscode")) {
					statusCode = reader.nextInt();
				} else if (tagName.equals("id")) {
					order.id = reader.nextInt();
				} else if (tagName.equals("price")) {
					order.price = (float) reader.nextDouble();
				} else if (tagName.equals("origin")) {
					order.origin = (float) reader.nextDouble();
				} else if (tagName.equals("fare")) {
					order.fare = (float) reader.nextDouble();
				} else if (tagName.equals("coupon_money")) {
					order.coupon_money = (float) reader.nextDouble();
				} else if (tagName.equals("service")) {
					order.service = reader.nextString();
				} else if (tagName.equals("status")) {
					order.status = reader.nextString();
				} else if (tagName.equals("create_time")) {
					order.create_time = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			return order;
		}
	}
}
