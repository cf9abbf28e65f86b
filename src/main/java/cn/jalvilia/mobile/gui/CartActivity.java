/*
 * Shows the shopping cart held by JsonCart, with one thumbnail per product downloaded into the
 * images list in the same order. initGUI rebuilds the cart and switches between the list and an
 * empty-cart panel. The edit button reloads the cart and toggles the adapter between normal and
 * delete mode; settle opens order confirmation only when the cart is not empty. Deleting a row
 * removes the product and its bitmap at the same index, and quantity taps open a Keypad working on
 * the same cart and price view. Bitmaps are released in onDestroy.
 */
package cn.jalvilia.mobile.gui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.JsonCart;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.utility.ImageFile;

import java.io.IOException;
import java.util.ArrayList;

public final class CartActivity extends TemplateActivity implements View.OnClickListener {
	public final static String TAG = "CartActivity";

	private ListView cartList;
	private Button choose;
	private Button edit;
	private Button settle;
	private RelativeLayout relativeLayout;

	private JsonCart products;
	private CartAdapter adapter;

	/**
	 * Thumbnails by product position, filled in initJsonCart; getView shows one only for positions
	 * inside this list.
	 */
	private ArrayList<Bitmap> images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cart);
		initGUI();
	}

	@Override
	protected void onDestroy() {
		Log.i("miqi", "CartActivity-destroy");
		releaseBitmaps(images);
		super.onDestroy();
	}

	@Override
	public void initGUI() {
		switchTab(SHOPPING);
		// The cart is re-read on every initGUI call, so the buttons and panels reflect the current
		// cart.
		initJsonCart();
		edit = (Button) findViewById(R.id.edit);
		edit.setOnClickListener(this);
		if (products.isEmpty())
			edit.setVisibility(View.GONE);
		else
			edit.setVisibility(View.VISIBLE);

		settle = (Button) findViewById(R.id.settle);
		settle.setOnClickListener(this);

		choose = (Button) findViewById(R.id.choose);
		choose.setOnClickListener(this);

		relativeLayout = (RelativeLayout) findViewById(R.id.cart_empty);

		cartList = (ListView) findViewById(R.id.cart_list);

		if (products.isEmpty()) {
			cartList.setVisibility(View.GONE);
			relativeLayout.setVisibility(View.VISIBLE);
		} else {
			cartList.setVisibility(View.VISIBLE);
			cartList.setOnItemClickListener(new GetProductInfoListener());
			relativeLayout.setVisibility(View.GONE);
			// The adapter is created once and then reused; it reads the products field directly,
			// so it sees a reloaded cart on its next redraw.
			if (adapter == null) {
				adapter = new CartAdapter();
				cartList.setAdapter(adapter);
			}
		}
		super.initGUI();
	}

	/**
	 * Builds a new JsonCart and downloads each product's thumb into a new images list, in product
	 * order. If JsonCart or a download throws IOException, the trace is printed and the fields
	 * keep what was assigned before the failure.
	 */
	private void initJsonCart() {
		try {
			products = new JsonCart(this);
			int num = products.getProductNumber();
			images = new ArrayList<Bitmap>();
			for (int i = 0; i < num; i++) {
				String key = products.getProduct(i).thumb;
				images.add(i, ImageFile.downloadImage(this, key));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose:
			startActivity("TodayActivity", TODAY, TodayActivity.class, null);
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			break;
		case R.id.edit:

			// The cart is reloaded first, so the emptiness check and the redraw both use the
			// current cart.
			initJsonCart();
			if (products.isEmpty()){
				Toast.makeText(CartActivity.this, "没有商品， 去挑一些吧", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// initGUI runs before the mode toggle so the adapter exists even if the cart was empty
			// when the screen opened.
			initGUI();
			if (adapter != null)
				if (!adapter.editMode) {
					adapter.editMode = true;
					settle.setVisibility(View.GONE);
					edit.setText("确定");
					adapter.notifyDataSetChanged();
				} else {
					adapter.editMode = false;
					edit.setText("编辑");
					settle.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				}
			break;
		case R.id.settle:
			initJsonCart();
			if (products.isEmpty()) {
				Toast.makeText(CartActivity.this, "没有商品， 去挑一些吧", Toast.LENGTH_SHORT).show();
				break;
			}
			startActivity("OrderConfirm", SELF, OrderConfirm.class, null);
			break;
		}
	}

	private final class GetProductInfoListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Bundle bundle = new Bundle();
			bundle.putSerializable("product", products.getProduct(position));
			startActivity("ProductInfoActivity", SELF, ProductInfoActivity.class, bundle);
		}
	}

	private class CartAdapter extends BaseAdapter {
		private ViewHolder holder;
		public boolean editMode = false;

		@Override
		public int getCount() {
			// Count and items come straight from products, so a deletion shows after
			// notifyDataSetChanged.
			return products.getProductNumber();
		}

		@Override
		public Object getItem(int position) {
			return products.getProduct(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(CartActivity.this).inflate(R.layout.cart_item, null);
				holder = new ViewHolder();
				holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
				holder.title = (TextView) convertView.findViewById(R.id.product_title);
				holder.number = (EditText) convertView.findViewById(R.id.number);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.delete = (Button) convertView.findViewById(R.id.delete);
				convertView.setTag(holder);
			}
			Product pro = products.getProduct(position);

			if (pro != null) {
				// Rows beyond the images list keep whatever image the recycled view had.
				if (position < images.size())
					holder.thumb.setImageBitmap(images.get(position));
				holder.title.setText(pro.product);

				// Each redraw attaches new listeners bound to this row's position, so recycled
				// views act on the product they now show.
				holder.number.setText(pro.number + "");
				holder.number.setOnClickListener(new NumberClickListener(pro.team_price, holder.price, position));
				// Shows team_price to one decimal, e.g. 9.25 becomes 9.3; the Keypad receives the
				// same value as the single price.
				holder.price.setText(String.format("%.1f", pro.team_price));
				if (editMode)
					holder.delete.setVisibility(View.VISIBLE);
				else
					holder.delete.setVisibility(View.GONE);

				holder.delete.setOnClickListener(new DeleteClickListener(position));
			}

			return convertView;
		}

		private class ViewHolder {
			ImageView thumb;
			TextView title;
			EditText number;
			TextView price;
			Button delete;
		}

	}

	/**
	 * Bound to a row position at draw time; after a delete the adapter redraws and rebinds every
	 * row to its new position.
	 */
	private class DeleteClickListener implements View.OnClickListener {

		private int pos;

		public DeleteClickListener(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			deleteFromCart(pos);
			// The cart entry and its thumbnail are removed at the same index to keep the two lists
			// aligned; a row past the end of a short images list has no thumbnail to remove.
			products.deleteProduct(pos);
			if (pos < images.size()) {
				releaseBitmap(images.get(pos));
				images.remove(pos);
			}
			adapter.notifyDataSetChanged();
			// With the last product gone, initGUI reloads the cart and swaps the list for the
			// empty-cart panel.
			if (products.isEmpty())
				initGUI();
		}
	}

	/**
	 * Opens a Keypad for the tapped quantity field, handing it the unit price, the row's price
	 * view, the cart and the position.
	 */
	private class NumberClickListener implements View.OnClickListener
	{
		private float singlePrice;
		private TextView price;
		private int position;

		public NumberClickListener(float singlePrice, TextView price, int position) {
			this.singlePrice = singlePrice;
			this.price = price;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			new Keypad(CartActivity.this, (EditText) v, price, singlePrice, products, position).show();
		}
	}
}
