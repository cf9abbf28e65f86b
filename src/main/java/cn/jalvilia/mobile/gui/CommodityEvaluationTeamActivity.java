/*
 * Lists each product of an order so that one can be picked for review. onCreate reads the order
 * from the extras under "cart", and initGUI binds the order's cart array to a ProductAdapter, then
 * starts an ImageAsyncTask with the products' thumb URLs, the adapter and the adapter's images
 * list. Each row's button opens CommodityEvaluationActivity with that product and the whole order.
 * onDestroy hands the images to releaseBitmaps and drops the adapter.
 */
package cn.jalvilia.mobile.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalvilia.mobile.data.OrderDetail;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.utility.ImageAsyncTask;

import java.util.ArrayList;
import java.util.Collections;

/**
 * (team数据请参考:bundle.cart)
 */
public class CommodityEvaluationTeamActivity extends TemplateActivity implements
		View.OnClickListener {
	public static final String TAG = "CommodityEvaluationTeamActivity";
	public static final String PRODUCT_LIST = "cart";
	private Button back;
	private TextView title;
	private ListView products;
	private ProductAdapter adapter;
	/**
	 * The order whose cart fills the list; it is also passed on to the review screen.
	 */
	private OrderDetail order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commodity_evaluation_team);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			order = (OrderDetail) bundle.getSerializable(PRODUCT_LIST);
		}
		initGUI();
	}

	@Override
	protected void onDestroy() {
		Log.i("miqi", "CommodityEvaluationTeamActivity-destroy");
		if (adapter != null) {
			// The adapter holds the downloaded thumbnails; those not already recycled are released.
			releaseBitmaps(adapter.images);
			// Dropping the adapter keeps its released bitmaps from being used again.
			adapter = null;
		}
		super.onDestroy();
	}

	@Override
	public void initGUI() {
		switchTab(MYMIQI);
		back = (Button) findViewById(R.id.button_left);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.head_title);
		title.setText("商品评价");
		products = (ListView) findViewById(R.id.products);
		adapter = new ProductAdapter(order.cart);
		products.setAdapter(adapter);
		// The thumbnails download off the main thread into the adapter's images, each shown as it
		// arrives.
		String[] thumbs = new String[order.cart.length];
		for (int i = 0; i < thumbs.length; i++) {
			thumbs[i] = order.cart[i].thumb;
		}
		new ImageAsyncTask(adapter.images, adapter, this).execute(thumbs);
		super.initGUI();
	}

	private View loadView(int layout) {
		// Inflated with no parent, so the layout is not attached to any group here.
		return LayoutInflater.from(this).inflate(layout, null);
	}

	private class ProductAdapter extends BaseAdapter {
		private Product[] cart;
		/**
		 * Shared by every getView call; it refers to the row being bound only during that call.
		 */
		private ViewHolder holder;
		/**
		 * Same length and order as cart, so images.get(position) is in range for each position
		 * getView receives.
		 */
		public ArrayList<Bitmap> images;

		public ProductAdapter(Product[] cart) {
			this.cart = cart;
			// One entry per product, empty until its thumbnail has been downloaded.
			images = new ArrayList<Bitmap>(Collections.nCopies(cart.length, (Bitmap) null));
		}

		@Override
		public int getCount() {
			return cart.length;
		}

		@Override
		public Object getItem(int position) {
			return cart[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries its ViewHolder as its tag, so its child views are not
			// looked up again.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = loadView(R.layout.commodity_evaluation_item);
				holder = new ViewHolder();
				holder.product_title = (TextView) convertView
						.findViewById(R.id.product_title);
				holder.number = (TextView) convertView
						.findViewById(R.id.number);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.total_price = (TextView) convertView
						.findViewById(R.id.total_price);
				holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
				holder.to_comment = (Button) convertView
						.findViewById(R.id.to_comment);
				convertView.setTag(holder);
			}
			final Product product = cart[position];
			if (product != null) {
				holder.product_title.setText(product.product);
				holder.number.setText(product.number + "");
				holder.price.setText(String.format("%.1f", product.team_price));
				holder.total_price.setText(String.format("%.1f",
						product.team_price * product.number));
				// The thumbnail downloaded so far for this position, or none, so a recycled row
				// never keeps another product's.
				holder.thumb.setImageBitmap(images.get(position));
				// A new listener on each bind makes a recycled row's button open the product now
				// shown in it.
				holder.to_comment.setOnClickListener(new ToCommentListener(
						product));
			}
			return convertView;
		}

		private class ToCommentListener implements View.OnClickListener {
			private Product product;

			public ToCommentListener(Product product) {
				this.product = product;
			}

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putSerializable(CommodityEvaluationActivity.PRODUCT,
						product);
				// The order goes under the TEAM key, so the review screen can post the same
				// comment for every product in it.
				bundle.putSerializable(CommodityEvaluationActivity.TEAM, order);
				Intent intent = new Intent(CommodityEvaluationTeamActivity.this,
						CommodityEvaluationActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		}

		class ViewHolder {
			TextView product_title, number, price, total_price;
			ImageView thumb;
			Button to_comment;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_left:
			backPre();
			break;
		default:
			break;
		}
	}

}
