/*
 * Feeds a list view with product rows: each row shows the bitmap at the same index in images, the
 * product name, two prices and a buyer count, all read from the shared JsonProduct. getView
 * inflates the row layout only when no recycled view is offered, caches the child views in a
 * ButtonViewHolder kept as the view's tag, then fills them. Each row's button gets a listener that
 * looks the product up by position at click time and hands it to the hosting activity's cart.
 */
package cn.jalvilia.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalvilia.mobile.data.JsonProduct;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.gui.TemplateActivity;

import java.util.ArrayList;

public class ProductListAdapter extends BaseAdapter {
	
	private JsonProduct products;  //商品列表
	private Context context;	   //上下文
	/**
	 * Indexed in step with the products: the bitmap at index i is product i's thumbnail, so it
	 * needs at least as many entries as getCount reports.
	 */
	public ArrayList<Bitmap> images;
	
	/**
	 * Refers to the row being filled; every getView call reassigns it, so it means nothing outside
	 * that call.
	 */
	private ButtonViewHolder holder;
	
	public class ButtonViewHolder {
		public ImageView thumb;			//商品缩略图
		public TextView productName;	//商品名称
		public TextView groupPrice;		//团购价
		public TextView marketPrice;	//市场价
		public TextView buyerNumber;	//已经购买人数
		public Button btnAddToBasket;	//加入购物车
	}
	
	//构造函数
	public ProductListAdapter(Context context, JsonProduct jproducts, ArrayList<Bitmap> images) {
		this.products = jproducts;
		this.context = context;
		this.images = images;
	}
	
	@Override
	public int getCount() {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row already carries its holder as its tag, so each inflated row does its
		// findViewById lookups only once.
		if (convertView != null) {
			holder = (ButtonViewHolder)convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.today_all_product, null);
			
			//填入控件
			holder = new ButtonViewHolder();
			holder.thumb = (ImageView)convertView.findViewById(R.id.thumb);
			holder.productName = (TextView)convertView.findViewById(R.id.product);
			holder.groupPrice = (TextView)convertView.findViewById(R.id.group_price);
			holder.marketPrice = (TextView)convertView.findViewById(R.id.market_price);
			holder.buyerNumber = (TextView)convertView.findViewById(R.id.buyer_number);
			holder.btnAddToBasket = (Button)convertView.findViewById(R.id.btn_addtobasket);
			convertView.setTag(holder);
		}
		
		
		Product product = products.getProduct(position);
		if (product != null) {
			// A missing or recycled bitmap is not drawn, because drawing a recycled Bitmap throws at
			// render time; a reused row's thumbnail is cleared instead.
			if (images.get(position) != null && !images.get(position).isRecycled()) {
				holder.thumb.setImageBitmap(images.get(position));
			} else {
				holder.thumb.setImageBitmap(null);
			}
			holder.productName.setText(product.product);
			// Prices are shown with two decimals, e.g. a team_price of 12.5 becomes "￥12.50".
			holder.groupPrice.setText("￥" + String.format("%.2f", product.team_price));
			holder.marketPrice.setText("￥" + String.format("%.2f", product.market_price));
			// The count adds the base figure to the live one, e.g. base_number 100 and now_number
			// 23 display 123.
			int num = product.base_number + product.now_number;
			holder.buyerNumber.setText(String.valueOf(num) + "人已经购买");
			// A fresh listener is set on every bind so that a recycled button refers to the row's
			// current position.
			holder.btnAddToBasket.setOnClickListener(new AddToBasketListener(position));
		}
		
		return convertView;
	}
	
	private final class AddToBasketListener implements View.OnClickListener {

		private int position;
		
		public AddToBasketListener(int position) {
			this.position = position;
		}
		
		/**
		 * The adapter's context must be a TemplateActivity, or the cast below throws
		 * ClassCastException.
		 */
		@Override
		public void onClick(View v) {
			//上下文即为承载列表的TemplateActivity
			TemplateActivity activity = (TemplateActivity)context;
			activity.insertToCart(products.getProduct(position));
		}
	}
}
