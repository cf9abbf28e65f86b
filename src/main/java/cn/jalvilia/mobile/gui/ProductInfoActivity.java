/*
 * Shows one product's detail screen. onCreate takes a Product from the intent extras, picks the id
 * to fetch, and starts NetTask. The background task parses the product JSON, fills bitmaps with
 * one placeholder per image, then publishes progress 0 so the UI thread builds the views and
 * reveals the scroll view. Each downloaded image replaces its placeholder, and a further progress
 * update rebuilds the gallery while keeping its selection. product, bitmaps and placeholder are
 * written on the worker thread and read on the UI thread, and onDestroy passes the bitmaps to the
 * release helpers.
 */
package cn.jalvilia.mobile.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.JsonProductInfo;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.utility.ImageFile;
import cn.jalvilia.mobile.data.utility.Json;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * <p>
 * 产品详细信息
 * </p>
 */
public final class ProductInfoActivity extends TemplateActivity implements
		View.OnClickListener {

	public static final String TAG = "ProductInfoActivity";

	/**
	 * Intent控制参数名称
	 */
	public static final String INTENT_KEY = "product";

	/*
	 * 界面
	 */
	private ScrollView scrollView;

	/**
	 * 后退按钮
	 */
	private Button back;

	/**
	 * 加入购物篮按钮
	 */
	private Button addToBasket;

	/**
	 * 电话按钮
	 */
	private Button tel;

	/**
	 * 立即购买按钮
	 */
	private Button buy;

	/**
	 * 产品标题
	 */
	private TextView productName;

	/**
	 * 产品项目相册列表
	 */
	private Gallery gallery;

	/**
	 * 市场价格标注
	 */
	private TextView marketPrice;

	/**
	 * 集团价格标注
	 */
	private TextView teamPrice;

	/**
	 * 折扣信息
	 */
	private TextView discount;

	/**
	 * 购买人数
	 */
	private TextView buyerNumber;

	/**
	 * 使用方法
	 */
	private RelativeLayout use_method;

	/**
	 * 产品属性
	 */
	private RelativeLayout product_property;

	/**
	 * 订购流程
	 */
	private RelativeLayout order_detail;

	/*
	 * 数据
	 */
	/**
	 * 产品信息
	 */
	private JsonProductInfo product;

	/**
	 * 图型数据
	 */
	private ArrayList<Bitmap> bitmaps;

	/**
	 * 产品
	 */
	private Product pro;

	/**
	 * Id used for the download, the saved JSON key and the ProductAboutActivity extras; taken from
	 * "product_id" or, failing that, from pro.
	 */
	private int productId;

	/**
	 * 窗口尺寸
	 */
	private int width, height;

	private Bitmap placeholder;

	/*
	 * 初始化函数
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.product_info);
		Bundle bundle = getIntent().getExtras();
		// The Product under INTENT_KEY supplies every price and count that initGUI shows, so it
		// must be present. It must also be present when "product_id" is absent or 0, because its
		// id is then used.
		pro = (Product) bundle.getSerializable(INTENT_KEY);
		productId = bundle.getInt("product_id",0);
		if (productId == 0){		
			productId = pro.id;
		}
		// Window size is read once. height sets the gallery's height, and width sets each gallery
		// image's width.
		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		NetTask task = new NetTask();
		// The request path is the id appended to JsonProductInfo.PRODUCT.
		task.execute(JsonProductInfo.PRODUCT + productId);
	}

	/**
	 * 释放内存
	 */
	@Override
	protected void onDestroy() {
		Log.i("miqi", "ProductInfoActivity-destroy");
		// placeholder holds only the last one created in doInBackground. It is released here
		// along with the list that also holds it.
		this.releaseBitmaps(bitmaps);
		this.releaseBitmap(placeholder);
		super.onDestroy();
	}

	/**
	 * 初始化图型界面
	 */
	private void initGUI(ArrayList<Bitmap> images) {
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		addToBasket = (Button) findViewById(R.id.addtobasket);
		addToBasket.setOnClickListener(this);
		buy = (Button) findViewById(R.id.buy);
		buy.setOnClickListener(this);
		productName = (TextView) findViewById(R.id.product);
		productName.setText(product.product);
		gallery = (Gallery) findViewById(R.id.image_list);
		GalleryAdapter adapter = new GalleryAdapter(this, images);
		gallery.setAdapter(adapter);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gallery
				.getLayoutParams();
		// The gallery takes 40% of the window height; for example, 800 gives 320 pixels.
		params.height = (int) (height / 2.5);
		gallery.setLayoutParams(params);
		mOnItemClickListener listener = new mOnItemClickListener();
		gallery.setOnItemClickListener(listener);
		gallery.setSelection(2);

		marketPrice = (TextView) findViewById(R.id.market_price);
		// "%.0f" rounds to whole yuan, so 59.5 shows as "￥60".
		marketPrice.setText(String.format("￥%.0f", pro.market_price));
		teamPrice = (TextView) findViewById(R.id.team_price);
		teamPrice.setText("￥" + String.format("%.0f", pro.team_price));
		discount = (TextView) findViewById(R.id.discount);
		// The ratio in tenths, e.g. 60 / 100 gives 6.0 and shows as "6.0折". A market_price of 0
		// yields Infinity, or NaN when both prices are 0, and never an exception.
		Float mdiscount = pro.team_price / pro.market_price * 10;
		String strDis = String.format("%.1f", mdiscount);
		discount.setText(strDis + "折");
		buyerNumber = (TextView) findViewById(R.id.buyer_number);
		// The shown buyer count is the sum of both counters, for example 100 + 23 shows "123".
		buyerNumber.setText("" + (pro.base_number + pro.now_number));
		tel = (Button) findViewById(R.id.tel);
		tel.setOnClickListener(this);
		product_property = (RelativeLayout) findViewById(R.id.product_property);
		product_property.setOnClickListener(this);
		use_method = (RelativeLayout) findViewById(R.id.use_method);
		use_method.setOnClickListener(this);	
		order_detail = (RelativeLayout) findViewById(R.id.order_detail);
		order_detail.setOnClickListener(this);
		// The template's own setup runs only after this screen's views and listeners exist.
		super.initGUI();
	}

	/**
	 * 点击事件
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// 后退按钮
		case R.id.back:
			this.backPre();
			break;
		// 电话按钮
		case R.id.tel:
			call("4000-000-000");
			break;

		case R.id.order_detail:
			this.watchProductAbout(ProductAboutActivity.ORDER_DETAIL);
			break;
			
		// 加入购物篮按钮
		case R.id.addtobasket:
			this.insertToCart(pro);
			break;

		// 立即购买按钮
		case R.id.buy:
			// Buying adds the product exactly as the basket button does, then opens the cart.
			this.insertToCart(pro);
			Intent intent = new Intent(this, CartActivity.class);
			startActivity(intent);
			break;
			
		case R.id.product_property:
			this.watchProductAbout(ProductAboutActivity.PRODUCT_PROPERTY);
			break;
			
		case R.id.use_method:
			this.watchProductAbout(ProductAboutActivity.USE_METHOD);
			break;
		}
	}
	
	/**
	 * 查看产品属性、使用方法、订购流程
	 * @param type ”0“查看产品属性;     ”1“查看订购流程;   ”2“查看使用方法
	 */
	private void watchProductAbout(int type){
		// ProductAboutActivity receives the product id and one of its own type constants, so all
		// three rows share this one path.
		Bundle bundle = new Bundle();
		bundle.putInt("product_id", productId);
		bundle.putInt("type", type);
		startActivity(ProductAboutActivity.class.getSimpleName(),
				SELF, ProductAboutActivity.class, bundle);
	}
	

	/**
	 * The result is null on success or the exception text on an IOException, and onPostExecute
	 * reads it.
	 */
	private class NetTask extends AsyncTask<String, Integer, Object> {
		private Loading loading;

		private ArrayList<JsonProductInfo.ImageList> images;
		private int size;

		@Override
		protected Object doInBackground(String... params) {
			try {
				String data = Json.getJsonString(params[0]);
				// The raw JSON is stored under "ProductInfoActivity" plus the id, one entry per
				// product.
				Json.saveJsonString(ProductInfoActivity.this,"ProductInfoActivity" + productId, data);
				product = new JsonProductInfo(data);
				bitmaps = new ArrayList<Bitmap>();
				// 文件列表初始化
				if (product.imageList != null) {
					images = product.imageList;
				} else {
					images = new ArrayList<JsonProductInfo.ImageList>();
				}
				// size is fixed from the parsed list, so the placeholder loop and the download
				// loop cover the same slots.
				size = images.size();
				// 初始化下载占位图片
				for (int i = 0; i < size; i++) {
					// A separate placeholder is created for each image, so each slot can be
					// replaced on its own.
					placeholder = ImageFile.getTempBitmap(
							ProductInfoActivity.this, ImageFile.TYPE_BIG);
					bitmaps.add(placeholder);
				}
				// Progress 0 is published only after product is parsed, since initGUI reads it, and
				// after every placeholder is in bitmaps, since the gallery it builds reads that list.
				// If an IOException comes before this point, initGUI never runs and onPostExecute
				// closes the screen.
				publishProgress(0);
				// 下载图片
				for (int i = 0; i < size; i++) {
					String image = images.get(i).image;
					Bitmap downloaded = ImageFile.downloadImage(
							ProductInfoActivity.this, image);
					// A null download leaves the slot's placeholder in place, but progress is
					// still published.
					if (downloaded != null) {
						bitmaps.set(i,downloaded);
					}
					// Publishes 1 to size, one value per image, each rebuilding the gallery. An
					// IOException here ends the loop, and the remaining slots keep their
					// placeholders.
					publishProgress(i + 1);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return e.toString();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// A failure before the product was parsed leaves nothing to show: it is toasted and the
			// screen closed. A failed image download keeps its placeholder.
			if (result != null && product == null) {
				loading.dismiss();
				Toast.makeText(ProductInfoActivity.this, (String) result, Toast.LENGTH_SHORT).show();
				finish();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// The content stays hidden behind the loading dialog until progress 0 arrives.
			scrollView = (ScrollView) findViewById(R.id.scroll_view);
			scrollView.setVisibility(View.GONE);
			loading = new Loading(ProductInfoActivity.this);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// 0 means the product and placeholders are ready, and the views are built once. Later
			// values rebuild the adapter over the same list and restore the position, so the
			// visible image does not jump.
			if (values[0] == 0) {
				initGUI(bitmaps);
				loading.dismiss();
				scrollView.setVisibility(View.VISIBLE);
			} else {
				int position = gallery.getSelectedItemPosition();
				gallery.setAdapter(new GalleryAdapter(
						ProductInfoActivity.this, bitmaps));
				gallery.setSelection(position);
			}
			super.onProgressUpdate(values);
		}
	}

	/**
	 * 
	 * <p>
	 * 图片显示
	 * </p>
	 */
	public class GalleryAdapter extends BaseAdapter {
		/**
		 * Remember our context so we can use it when constructing views.
		 */
		private Context context;

		/**
		 * The activity's bitmaps list itself, so later replacements are visible once the adapter
		 * is rebuilt.
		 */
		private ArrayList<Bitmap> images;

		public GalleryAdapter(Context context, ArrayList<Bitmap> images) {
			this.images = images;
			this.context = context;
		}

		public int getCount() {
			return images.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is made for every position, and convertView is not reused.
			ImageView imageView = new ImageView(context);
			imageView.setPadding(20, 20, 20, 20);
			// A null or recycled entry yields an empty padded view instead of an image.
			if (position < images.size() && images.get(position) != null){
				if(!images.get(position).isRecycled()) {
					Bitmap bitmap = images.get(position);
					// Each image is half the window wide, with height kept in proportion. For
					// example, width 480 and a 300×200 bitmap give a 240×160 view.
					float scale = (float) bitmap.getHeight() / (float) bitmap.getWidth();
					imageView.setImageBitmap(bitmap);
					imageView.setLayoutParams(new Gallery.LayoutParams(width / 2,(int) (width / 2 * scale)));
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
			return imageView;
		}
	}

	/**
	 * 
	 * <p>
	 * 内部类，单击列表的点击事件
	 * </p>
	 */
	private final class mOnItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			 // Previews whatever bitmap is in the slot at that moment: the placeholder or the
			 // downloaded image.
			 new ImagePreview(ProductInfoActivity.this, R.style.coupon_help_dialog,bitmaps.get(position)).show();
		}
	}

}
