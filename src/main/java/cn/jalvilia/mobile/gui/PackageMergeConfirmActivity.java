/*
 * Shows the orders behind a set of packages the user wants to merge, lets the user pick a shipping
 * address, and sends the merge request. onCreate reads the package list from the launching intent.
 * DataAsyncTask then fetches and parses each order of each package off the UI thread into the
 * shared orders list, and only after that does initGUI build the screen from it. Picking an
 * address goes through AddressActivity and comes back in onActivityResult, which sets
 * selectedAddress. The merge button needs that address before MergeAsyncTask joins the packages'
 * ex_ids and posts them with it.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.Address;
import cn.jalvilia.mobile.data.JsonPackage;
import cn.jalvilia.mobile.data.OrderDetail;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.login.User;
import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.data.utility.ErrorManager;
import cn.jalvilia.mobile.data.utility.ImageFile;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class PackageMergeConfirmActivity extends TemplateActivity implements View.OnClickListener {
	public static final String TAG = "PackageMergeConfirmActivity"; 
	/**
	 * Intent extra key under which the caller passes the ArrayList of JsonPackage to merge.
	 */
	public static final String BUNDLE_TAG = "packages";
	private Button buttonLeft;
	private TextView title;
	private LinearLayout ordersList;
	private Button merge;
	/**
	 * Filled by DataAsyncTask on a background thread and read by initGUI; null until that task has
	 * run.
	 */
	private ArrayList<OrderDetail> orders;
	private UserManager userManager;
	private ArrayList<JsonPackage> mergeItem;
	private RelativeLayout shipping_config;
	private RelativeLayout address_config;
	private TextView shipping_address;
	/**
	 * Null until an address comes back from AddressActivity; the merge button refuses to run while
	 * it is null.
	 */
	private Address selectedAddress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.package_merge_confirm);
		
		// loadData must run first because it sets userManager and mergeItem, which both tasks
		// read.
		loadData();
		// initGUI is not called here; DataAsyncTask calls it once the orders are loaded, because
		// the views are built from orders.
		if (userManager != null)
			new DataAsyncTask(this).execute();
	}
	
	private void loadData() {
		try {
			userManager = new UserManager(this);
			// If the UserManager constructor throws, this line is skipped and mergeItem stays
			// null, so the screen shows the error and closes.
			mergeItem = (ArrayList<JsonPackage>) getIntent().getExtras().getSerializable(BUNDLE_TAG);
		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}
		
	}
	
	@Override
	public void initGUI() {
		switchTab(MYMIQI);
		title = (TextView) findViewById(R.id.head_title);
		title.setText(R.string.merge_packages);
		buttonLeft = (Button) findViewById(R.id.button_left);
		buttonLeft.setText(R.string.back);
		buttonLeft.setOnClickListener(this);
		ordersList = (LinearLayout) findViewById(R.id.orders_list);
		Log.i("miqi", mergeItem.size() + "");
		// One merge_item view is added per fetched order. Packages without an order array add
		// nothing.
		for (int i = 0; i < orders.size(); i++) {
			// Order cards get a 10-pixel margin on every side, while the product rows inside them
			// get none.
			View view = loadView(R.layout.merge_item, 10, 10, 10, 10);
			OrderDetail order = orders.get(i);
			TextView merge_order_id = (TextView)view.findViewById(R.id.merge_order_id);
			merge_order_id.setText(order.id+"");
			TextView orderAddress = (TextView)view.findViewById(R.id.shipping_address);
			// Formats the order's address as name, street, postcode and mobile number on one line,
			// the same format onActivityResult uses for the chosen address.
			orderAddress.setText(order.address.realname+ " "+order.address.address + ",邮编" + order.address.zipcode + ","+order.address.mobile);
			LinearLayout pros = (LinearLayout) view.findViewById(R.id.products);
			
			// Clears the products container so that it holds only the rows added below.
			pros.removeAllViews();
			for (int j = 0; j < order.cart.length; j++) {

				View item = loadView(R.layout.shopping_list_item, 0, 0, 0, 0);
				
				ImageView thumb = (ImageView) item.findViewById(R.id.thumb);
				try {
					// A failed image download leaves the thumbnail empty and the row is still
					// built, instead of the whole screen failing.
					thumb.setImageBitmap(ImageFile.downloadImage(this, order.cart[j].thumb));
				} catch (IOException e) {
					e.printStackTrace();
				}
				TextView product_title = (TextView) item.findViewById(R.id.product_title);
				product_title.setText(order.cart[j].product);
				TextView number = (TextView) item.findViewById(R.id.number);
				number.setText(order.cart[j].number + "");
				TextView price = (TextView) item.findViewById(R.id.price);
				// Prices are rounded to whole units with half up, e.g. team_price 12.5 and number
				// 3 show as 13 and 38 (37.5 rounded).
				price.setText(String.format("%.0f", order.cart[j].team_price));
				TextView total_price = (TextView) item.findViewById(R.id.total_price);
				total_price.setText(String.format("%.0f", order.cart[j].team_price * order.cart[j].number));
				pros.addView(item);
				
			}
			ordersList.addView(view);
			super.initGUI();
		}
		// These views outside the order cards are wired only after all cards are added;
		// shipping_address is filled later by onActivityResult.
		merge = (Button) findViewById(R.id.merge);
		merge.setOnClickListener(this);
		shipping_config = (RelativeLayout)findViewById(R.id.shipping_config);
		shipping_config.setOnClickListener(this);
		address_config = (RelativeLayout)findViewById(R.id.address_config);
		address_config.setOnClickListener(this);
		shipping_address = (TextView)findViewById(R.id.shipping_address);
		
		super.initGUI();
	}
	
	/**
	 * Inflates without a parent, so the layout's own root params are not applied; the params set
	 * here give full width, content height and the given margins in pixels, ready for a
	 * LinearLayout.
	 */
	private View loadView(int id, int marginLeft, int marginTop, int marginRight, int marginBottom) {
		View view = LayoutInflater.from(this).inflate(id, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		view.setLayoutParams(params);
		return view;
	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_left:
				backPre();
				break;
			case R.id.address_config:
				Intent intent = new Intent(this, AddressActivity.class);
				
				intent.putExtra("address_type", AddressActivity.SELECT_ADDRESS);
				// Must match the request code checked in onActivityResult, or the chosen address
				// is ignored.
				int requestCode = 1;
				
				this.startActivityForResult(intent, requestCode );
				break;
			case R.id.merge:
				// MergeAsyncTask reads selectedAddress.id, so the merge is refused until an
				// address has been chosen.
				if (selectedAddress == null) {
					Toast.makeText(this, "请选择地址", Toast.LENGTH_SHORT).show();
					return;
				}
				new MergeAsyncTask(this).execute();
				break;
		}
	}
	
	 /**
	  * Only a result for request 1 with AddressActivity.RESULT_CODE is used; any other result, or
	  * one without extras, leaves the previous address in place.
	  */
	 protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// result code 100 means an address was picked in AddressActivity
			if (requestCode == 1 && resultCode == AddressActivity.RESULT_CODE) {
				Bundle bundle = data.getExtras();
				
				if (bundle != null) {
					// The value stored under "selected_address" replaces any earlier choice and is
					// shown in the address line below.
					selectedAddress = (Address)bundle.get("selected_address");
					shipping_address.setText(selectedAddress.realname + " "
					+ selectedAddress.address + ",邮编" + selectedAddress.zipcode + ","
					+ selectedAddress.mobile
					
					);
				}
			}
	 }
	/**
	 * Loads each order referenced by mergeItem in the background, then builds the screen; error
	 * stays null on success and holds the exception text otherwise.
	 */
	public class DataAsyncTask extends AsyncTask<Integer, Integer, Object> {
		private Context context;
		private Dialog loading;
		private String error;

		public DataAsyncTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected Object doInBackground(Integer... args) {
			tryToLoadData();
			return null;
		}

		private void tryToLoadData() {
			try {
				// A fresh list on each run, so orders never carries entries from an earlier load.
				orders = new ArrayList<OrderDetail>();
				for (int i = 0; i < mergeItem.size(); i++) {
					JsonPackage pack = mergeItem.get(i);
					
					if (pack.order == null) {
						continue;
					}
					for (int j = 0; j < pack.order.length; j++) {
						// One getOrder call per order id, in package order and then array order;
						// e.g. packages with orders [11, 12] and [20] give three calls and orders
						// 11, 12, 20 in that order.
						String jsonStr = userManager.getOrder(pack.order[j]);
						JsonReader reader = new JsonReader(new StringReader(jsonStr));
						OrderDetail detail = new OrderDetail();
						// Address fields arrive flat in the same object as the order fields, so an
						// empty Address is created first and then filled by the realname, mobile,
						// tel, area, address, zipcode and ismain keys.
						detail.address = new Address();
						reader.beginObject();
						while (reader.hasNext() == true) {
							String tagName = reader.nextName();
							if (tagName.equals("id")) {
								detail.id = reader.nextInt();
							} else if (tagName.equals("price")) {
								detail.price = (float)reader.nextDouble();
							} else if (tagName.equals("state")) {
								detail.state = reader.nextString();
							} else if (tagName.equals("origin")) {
								detail.origin = (float)reader.nextDouble();
							} else if (tagName.equals("create_time")) {
								detail.create_time = reader.nextString();
							} else if (tagName.equals("pay_time")) {
								detail.pay_time = reader.nextString();
							} else if (tagName.equals("express_time")) {
								detail.express_time = reader.nextString();
							} else if (tagName.equals("express_no")) {
								// express_no, express and tel may be JSON null; peeking first
								// skips the null instead of reading it as a string.
								if (reader.peek() != JsonToken.NULL) {
									detail.express_no = reader.nextString();
								} else {
									reader.skipValue();
								}
							} else if (tagName.equals("confirm_time")) {
								detail.confirm_time = reader.nextString();
							} else if (tagName.equals("express_id")) {
								detail.express_id = reader.nextInt();
							} else if (tagName.equals("user_id")) {
								detail.user_id = reader.nextInt();
							} else if (tagName.equals("express")) { 
								if (reader.peek() != JsonToken.NULL) {
									detail.express = reader.nextString();
								} else {
									reader.skipValue();
								}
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
								// The cart's length is not known ahead, so products are gathered
								// in a list and copied into detail.cart once the array ends; an
								// empty array gives a zero-length cart.
								reader.beginArray();
								ArrayList<Product> products = new ArrayList<Product>();
								
								while (reader.hasNext() == true) {
									reader.beginObject();
									Product pro = new Product();
									while (reader.hasNext() == true) {
										String productTagName = reader.nextName();
										
										if (productTagName.equals("id")) {
											pro.id = reader.nextInt();
											 
										} else if (productTagName.equals("team_id")) {
											pro.team_id = reader.nextInt();
											
										} else if (productTagName.equals("team_price")) {
											pro.team_price = (float)reader.nextDouble();
											
										} else if (productTagName.equals("quantity")) {
											pro.number = reader.nextInt();
											
										} else if (productTagName.equals("money")) {
											
											// money is also read into team_price, so whichever of
											// team_price and money comes later in the product
											// object decides the shown price.
											pro.team_price = (float)reader.nextDouble();
										} else if  (productTagName.equals("product")) {
											pro.product = reader.nextString();
										} else if (productTagName.equals("thumb")) {
											pro.thumb = reader.nextString();
										} else {
											// Unknown product keys are skipped with their whole
											// value, so the reader stays on the next name.
											reader.skipValue();
										}
									}
									
									reader.endObject();
									products.add(pro);
								}
								reader.endArray();
								detail.cart = new Product[products.size()];
								for (int t = 0; t < products.size(); t++) {
									detail.cart[t] = products.get(t);
								}
							} else if (tagName.equals("realname")) {
								detail.address.realname = reader.nextString();
								
							} else if (tagName.equals("mobile")) {
								detail.address.mobile = reader.nextString();
							} else if (tagName.equals("tel")) {
								if (reader.peek() != JsonToken.NULL) {
									detail.address.tel = reader.nextString();
								} else {
									reader.skipValue();
								}
							} else if (tagName.equals("area")) {
								detail.address.area = reader.nextString();
							} else if (tagName.equals("address")) {
								detail.address.address = reader.nextString();
							} else if (tagName.equals("zipcode")) {
								detail.address.zipcode = reader.nextString();
							} else if (tagName.equals("ismain")) {
								detail.address.ismain = reader.nextInt();
							} else {
								// Unknown order keys are skipped with their whole value, nested
								// arrays or objects included.
								reader.skipValue();
							}
						}
						reader.endObject();
						orders.add(detail);
					}
						
				} 
				
			} catch (IOException e) {
				// An IOException stops the remaining fetches; orders keeps what was parsed before
				// it, but onPostExecute closes the screen because error is set.
				error = e.toString();
			}
			
		}

		@Override
		protected void onPreExecute() {
			// The loading dialog is shown on the UI thread before doInBackground starts and is
			// dismissed in onPostExecute.
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			// initGUI runs here, on the UI thread, only after orders has been filled. When an order
			// could not be fetched, the error is shown and the screen closes rather than offer to
			// merge packages whose orders are not all shown.
			if (error == null) {
				initGUI();
			} else {
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
				PackageMergeConfirmActivity.this.finish();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends the merge request for all packages in mergeItem to the chosen address, then closes the
	 * screen once the server has merged them; otherwise the error is shown and the screen stays.
	 */
	public class MergeAsyncTask extends AsyncTask<Integer, Integer, Object> {

		private Context context;
		private Dialog loading;
		private String jsonStr;
		/**
		 * Stays 0 when the request throws or the answer parses to null, and that 0 is what
		 * checkNetCode then receives.
		 */
		private int stateCode;
		private String message;
		public MergeAsyncTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Integer... args) {
			// Joins the packages' ex_ids with commas, e.g. "3" and "5,6" become "3,5,6".
			StringBuilder ids = new StringBuilder();
			ids.append(mergeItem.get(0).ex_ids);
			for (int i = 1; i < mergeItem.size(); i++) {
				ids.append(",");
				ids.append(mergeItem.get(i).ex_ids);
			}
			
			try {
			// Sent with the EXPRESS shipping method and the id of the address chosen in
			// onActivityResult.
			jsonStr = userManager.mergePackages(ids.toString(),ShippingMethodActivity.EXPRESS,selectedAddress.id);
			Log.i("miqi", jsonStr);
			// the answer is {statuscode, message}
			User answer = new Gson().fromJson(jsonStr, User.class);
			if (answer != null) {
				stateCode = answer.statuscode;
				message = answer.message;
			}
			} catch (IOException e) {
				// On failure, message carries the exception text, which is shown in a toast when
				// checkNetCode returns false.
				message = e.toString();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			// checkNetCode judges stateCode; true closes this screen, false keeps it open and
			// shows message.
			if (ErrorManager.checkNetCode(context, stateCode))
				PackageMergeConfirmActivity.this.finish();
			else
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}
}
