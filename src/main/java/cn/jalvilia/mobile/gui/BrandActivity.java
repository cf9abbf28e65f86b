/*
 * Base screen for the brand listings, with four tab buttons and a product list; each tab opens its
 * own subclass screen, which calls select with its listing type in onCreate. select resets all
 * four button backgrounds and highlights the chosen one. It then starts a DataAsyncTask on that
 * listing's URL, passing the list and the adapter field. loadAsyncData stores the JsonProduct that
 * item taps read by position to open the product page. onDestroy takes the adapter back from the
 * list and releases its images.
 */
package cn.jalvilia.mobile.gui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.jalvilia.mobile.adapter.ProductListAdapter;
import cn.jalvilia.mobile.data.JsonProduct;
import cn.jalvilia.mobile.data.utility.DataAsyncTask;

public class BrandActivity extends TemplateActivity implements View.OnClickListener {
	public static final String TAG = "BrandActivity";

	/**
	 * Listing endpoints, one per tab; select maps each BRAND_* value to one of them.
	 */
	public static final String BRAND_NEW_URL = "http://mobile.shop-api.example/malls/new";
	public static final String BRAND_HOT_URL = "http://mobile.shop-api.example/malls/hot";
	public static final String BRAND_STAR_URL = "http://mobile.shop-api.example/malls/star";
	public static final String BRAND_LOW_URL = "http://mobile.shop-api.example/malls/slow";

	/**
	 * Tab values accepted by select; any other value starts no load and leaves every tab
	 * unhighlighted.
	 */
	public static final int BRAND_NEW = 0;
	public static final int BRAND_HOT = 1;
	public static final int BRAND_STAR = 2;
	public static final int BRAND_LOW= 3;

	private Button mallsHot;
	private Button mallsNew;
	private Button mallsStar;
	private Button mallsLow;
	private ListView productList;
	private ProductListAdapter productListAdapter;
	private JsonProduct products;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brand);
		// A plain BrandActivity loads nothing here; only the subclasses call select after this.
		initGUI();
	}

	@Override
	protected void onDestroy() {
		Log.i("miqi", "TodayAllActivity-destroy");
		// The adapter is the one DataAsyncTask set on the list; bitmaps are released only when one
		// holding images is present.
		productListAdapter = (ProductListAdapter) productList.getAdapter();
		if(productListAdapter!=null && productListAdapter.images!=null)
			releaseBitmaps(productListAdapter.images);
		super.onDestroy();
	}

	@Override
	public void initGUI() {
		super.initGUI();
		switchTab(BRAND);
		mallsStar = (Button) findViewById(R.id.malls_star);
		mallsStar.setOnClickListener(this);
		mallsHot = (Button) findViewById(R.id.malls_hot);
		mallsHot.setOnClickListener(this);
		mallsNew = (Button) findViewById(R.id.malls_new);
		mallsNew.setOnClickListener(this);
		mallsLow = (Button) findViewById(R.id.malls_low);
		mallsLow.setOnClickListener(this);
		productList = (ListView) findViewById(R.id.product_list);
		productList.setOnItemClickListener(new GetProductInfoListener());
	}

	@Override
	public void loadAsyncData(Object data) {
		// Keeps the listing that item taps read; until it is set, products is null.
		this.products = (JsonProduct)data;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.malls_star:
			// Each tab starts a separate subclass screen instead of reloading this list in place.
			startActivity("BrandStarActivity", SELF, BrandStarActivity.class, null);
			break;
		case R.id.malls_new:
			startActivity("BrandNewActivity", SELF, BrandNewActivity.class, null);
			break;
		case R.id.malls_hot:
			startActivity("BrandHotActivity", SELF, BrandHotActivity.class, null);
			break;
		case R.id.malls_low:
			startActivity("BrandLowActivity", SELF, BrandLowActivity.class, null);
			break;
		}
	}

	protected void select(int position) {
		// All four buttons are reset to their idle backgrounds first, so only the chosen one ends
		// up highlighted.
		mallsStar.setBackgroundResource(R.drawable.b_lbtn);
		mallsNew.setBackgroundResource(R.drawable.b_mlbtn);
		mallsHot.setBackgroundResource(R.drawable.b_mrbtn);
		mallsLow.setBackgroundResource(R.drawable.b_rbtn);
		switch (position) {
			case BRAND_NEW:
				// productListAdapter is still null here, since only onDestroy assigns it, by
				// reading back whatever adapter the list then holds.
				new DataAsyncTask(this, productList, productListAdapter).execute(BRAND_NEW_URL);
				mallsNew.setBackgroundResource(R.drawable.zhong2);
				break;
			case BRAND_HOT:
				new DataAsyncTask(this, productList, productListAdapter).execute(BRAND_HOT_URL);
				mallsHot.setBackgroundResource(R.drawable.zhong2);
				break;
			case BRAND_STAR:
				new DataAsyncTask(this, productList, productListAdapter).execute(BRAND_STAR_URL);
				mallsStar.setBackgroundResource(R.drawable.zuo2);
				break;
			case BRAND_LOW:
				new DataAsyncTask(this, productList, productListAdapter).execute(BRAND_LOW_URL);
				mallsLow.setBackgroundResource(R.drawable.you2);
				break;
		}
	}

	public final class GetProductInfoListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Bundle bundle = new Bundle();
			// The position indexes straight into products, so the list must show them in the same
			// order.
			bundle.putSerializable("product", products.getProduct(position));
			bundle.putInt("product_id", products.getProduct(position).team_id);
			startActivity("ProductInfoActivity", BRAND, ProductInfoActivity.class, bundle);
		}
	}
}
