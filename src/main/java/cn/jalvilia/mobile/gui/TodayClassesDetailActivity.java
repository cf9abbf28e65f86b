package cn.jalvilia.mobile.gui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalvilia.mobile.adapter.ProductListAdapter;
import cn.jalvilia.mobile.data.JsonProduct;
import cn.jalvilia.mobile.data.utility.DataAsyncTask;

/**
 * The main gui of today`s classes offers detail tab, display today`s classes offer detail 
 * by the list view
 */
public final class TodayClassesDetailActivity extends TemplateActivity implements View.OnClickListener {
	public static final String TAG = "TodayClassesDetailActivity";
	
	//the url
	public static final String TodayClassesDetail = "http://mobile.shop.example/today/class/";
	
	private JsonProduct products;
	private ListView classes_list;
	private Button back;
	private TextView classType;
	
	private ProductListAdapter adapter; // list view adapter, defined in ProductListAdapter
	private int typeId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.today_classes_detail);
		// initGUI must run first, because it sets typeId, which the request URL uses.
		initGUI();
		
		// An empty product set until loadAsyncData replaces it with the loaded one.
		products = new JsonProduct();
		
		//use TodayClassesDetailActivity to do the loading
		DataAsyncTask task = new DataAsyncTask(this, classes_list, adapter);
		// Call excetue to carry out asynchronous task
		task.execute(TodayClassesDetail + typeId);
	}
	
	@Override
	public void initGUI() {
		classType = (TextView) findViewById(R.id.type);
		 // The extras must carry "id" and "name", as put by TodayClassesActivity. A missing "id"
		 // reads as 0.
		 Bundle bundle = this.getIntent().getExtras();
		 typeId = bundle.getInt("id");
		 String typeName = bundle.getString("name");
		 classType.setText(typeName);
		
		back = (Button)findViewById(R.id.back);
		back.setOnClickListener(this);
		
		classes_list = (ListView)findViewById(R.id.today_class_detail_list);
		classes_list.setOnItemClickListener(new GetProductInfoListener());
		
		super.initGUI();
	}
	
	@Override
	protected void onDestroy() {
		Log.i("mobileshop", "TodayClassesDetailActivity-pause");
		
		// The adapter is the one DataAsyncTask set on the list.
		adapter = (ProductListAdapter) classes_list.getAdapter();
		if (adapter != null)
			releaseBitmaps(adapter.images);
		
		super.onDestroy();
	}
	
	//stores the asynchronously loaded products
	@Override
	public void loadAsyncData(Object result) {
		products = (JsonProduct) result;
	}

	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		switch (btnId) {
		case R.id.back:
			backPre();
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
