/*
 * Shows the products of a mall category picked in MallClassesActivity. onCreate calls loadData,
 * which reads the serialized MallClass from the extras and starts a DataAsyncTask on its url with
 * the product list view. initGUI is not called from onCreate. It reads mallClass and productList,
 * so it depends on loadData having run first. loadAsyncData keeps the parsed products for the row
 * click listener, and onDestroy releases the bitmaps of the adapter found on the list.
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
import cn.jalvilia.mobile.data.MallClass;
import cn.jalvilia.mobile.data.utility.DataAsyncTask;

public class MallClassesDetailActivity extends TemplateActivity {
	public static final String TAG = "MallClassesDetailActivity";
	public static final String TAG_URL = "mall_classes_detail_url";
	private Button back;
	private TextView title;
	private ListView productList;
	private JsonProduct products;
	private MallClass mallClass;
	private ProductListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_classes_detail);
		loadData();
	}

	@Override
	protected void onDestroy() {
		Log.i("store", "MallClassesDetailActivity-destroy");
		// The adapter is the one DataAsyncTask set on the list.
		adapter = (ProductListAdapter) productList.getAdapter();
		if (adapter!=null)
			releaseBitmaps(adapter.images);
		super.onDestroy();
	}

	private void loadData() {
		// The list view is looked up here, not in initGUI, because the task below needs it right
		// away.
		productList = (ListView) findViewById(R.id.product_list);
		// The key is the same string as TAG_URL. The extra holds a MallClass object, and its url
		// field is what gets fetched.
		mallClass = (MallClass) getIntent().getExtras().getSerializable("mall_classes_detail_url");
		DataAsyncTask task = new DataAsyncTask(this, productList, adapter);
		task.execute(mallClass.url);
	}

	@Override
	public void loadAsyncData(Object data) {
		products = (JsonProduct) data;		
	}

	@Override
	public void initGUI() {
		switchTab(CLASSES);
		// Row clicks depend on products, which is set only once loadAsyncData has run.
		productList.setOnItemClickListener(new GetProductInfoListener());
		title = (TextView) findViewById(R.id.type);
		// The header shows the category title, for example 彩妆 for the 2F entry.
		title.setText(mallClass.title);

		back = (Button) findViewById(R.id.back);
		// An anonymous listener is used because this activity does not implement
		// View.OnClickListener.
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backPre();
			}
		});
		super.initGUI();
	}
	
	private final class GetProductInfoListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Bundle bundle = new Bundle();
			// The clicked position indexes the fetched products, so rows and JsonProduct entries
			// must stay in the same order.
			bundle.putSerializable("product", products.getProduct(position));
			startActivity("ProductInfoActivity",  SELF, ProductInfoActivity.class, bundle);
		}		
	}
}
