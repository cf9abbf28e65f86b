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

/**
 * The main gui of today all offers tab, display all offers of today by the list view
 */
public final class TodayAllActivity extends TemplateActivity implements View.OnClickListener {
	public static final String TAG = "TodayAllActivity";
	//today`s all offer url
	public static final String TODAY_ALL= "http://mobile.shop.example/today/all";
	
	private Button btnAll, btnClasses, btnHotest;	
	private ListView productList; // display today all yhe products
	private ProductListAdapter adapter; // list view adapter, defined in ProductListAdapter
	
	private JsonProduct products; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("mobileshop", "TodayAllActivity-start");
		
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.today_all);
		
		// initGUI must run before the task is built, because the task takes productList from it.
		initGUI();
		//use TodayAllActivity to do the loading
		DataAsyncTask task = new DataAsyncTask(this, productList, adapter);
		// Call excetue to carry out asynchronous task
		task.execute(TODAY_ALL);
	}
	
	@Override
	protected void onDestroy() {
		Log.i("mobileshop", "TodayAllActivity-destroy");
		
		// The adapter is the one DataAsyncTask set on the list; bitmaps are released only when it
		// exists.
		adapter = (ProductListAdapter) productList.getAdapter();
		if (adapter != null)
			releaseBitmaps(adapter.images);
		
		super.onDestroy();
	}
	
	@Override
	public void initGUI() {
		btnAll = (Button)findViewById(R.id.btn_all);
		btnAll.setOnClickListener(this);
		btnClasses = (Button)findViewById(R.id.btn_classes);
		btnClasses.setOnClickListener(this);
		btnHotest = (Button)findViewById(R.id.btn_hotest);
		btnHotest.setOnClickListener(this);
		
		btnHotest.setBackgroundResource(R.drawable.zuo1);
		btnAll.setBackgroundResource(R.drawable.zhong2);
		btnClasses.setBackgroundResource(R.drawable.you1);
		
		productList = (ListView)findViewById(R.id.product_list);
		
		productList.setOnItemClickListener(new GetProductInfoListener());
		
		super.initGUI();
	}
	
	//stores the asynchronously loaded products
	@Override
	public void loadAsyncData(Object result) {
		// products stays null until this is called with the loaded result, so item clicks depend
		// on the load having finished.
		products = (JsonProduct) result;
	}
	
	@Override
	public void onClick(View v) {
		final int btnId = v.getId();
		
		switch (btnId) {
		case R.id.btn_hotest:
			startActivity("TodayActivity", SELF, TodayActivity.class, null);
			break;
		case R.id.btn_classes:
			switchTab(CLASSES);
			startActivity("TodayClassesActivity", SELF, TodayClassesActivity.class, null);
			break;
		default:
			break;
		}
	}
	private final class GetProductInfoListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			Bundle bundle = new Bundle();
	        bundle.putSerializable("product", products.getProduct(pos));
			startActivity("ProductInfoActivity", SELF, ProductInfoActivity.class, bundle);
		}
	}
}
