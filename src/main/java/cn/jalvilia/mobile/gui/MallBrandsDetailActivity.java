/*
 * Shows the products of one mall brand. onCreate inflates the layout, wires the views in initGUI,
 * then starts a DataAsyncTask on MALL_PRODUCT followed by the int extra "id". The task gets the
 * product list view and the adapter field. loadAsyncData receives the parsed JsonProduct and keeps
 * it in products. The item listener reads products by row position to open ProductInfoActivity,
 * and onDestroy reads the adapter back from the list view to release its bitmaps.
 */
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

public final class MallBrandsDetailActivity extends TemplateActivity
		implements View.OnClickListener{
	public static final String TAG = "MallBrandsDetailActivity";
	public static final String MALL_PRODUCT = "http://mobile.store.example/malls/";
	private Button back;
	private TextView title;
	private ListView productsList;
	private JsonProduct products;
	private ProductListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_brands_detail);
		
		// initGUI has to run before the task is built, because the task is handed productsList and
		// that field is only assigned there.
		initGUI();
		DataAsyncTask task = new DataAsyncTask(this,
				productsList, adapter);
		// The brand id is added straight onto the URL: an "id" of 12 requests MALL_PRODUCT + "12".
		// Bundle.getInt returns 0 when the key is absent.
		task.execute(MALL_PRODUCT + getIntent().getExtras().getInt("id"));
	}
	
	@Override
	protected void onDestroy() {
		Log.i("store", "MallBrandsDetailActivity-destroy");
		// The adapter is the one DataAsyncTask set on the list; bitmaps are released only when it
		// exists and holds an images collection.
		adapter = (ProductListAdapter) productsList.getAdapter();
		if (adapter!=null && adapter.images!=null)
			releaseBitmaps(adapter.images);
		super.onDestroy();
	}

	@Override
	public void initGUI() {
		switchTab(CLASSES);
		title = (TextView) findViewById(R.id.type);
		title.setText(getIntent().getExtras().getString("title"));
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);

		productsList = (ListView) findViewById(R.id.mall_brands_list);
		// Rows open product details only after loadAsyncData has stored products, which the
		// listener reads.
		productsList.setOnItemClickListener(new ChooseProductListener());
		super.initGUI();
	}

	@Override
	public void loadAsyncData(Object data) {
		products = (JsonProduct) data;		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back:
				// This is the only button handled here. Other ids fall through the switch and do
				// nothing.
				backPre();
				break;
		}
	}

	private final class ChooseProductListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Bundle bundle = new Bundle();
			// The clicked row's position is used as the index into the fetched products, so list
			// order must match the JsonProduct order.
			bundle.putSerializable("product", products.getProduct(position));
			startActivity("ProductInfoActivity",  SELF, ProductInfoActivity.class, bundle);
		}

	}

}
