/*
 * Shows a coverflow of today's products, built from the stored "today" JSON, with the selected
 * product's prices, discount and name beneath it, plus buttons that open the other today tabs,
 * show the product's details or add it to the basket. onCreate parses the data first. initGUI then
 * fills the image list with one shared placeholder per product and binds an adapter over that
 * list. Only after that is an ImageAsyncTask started with the image URLs and that same list and
 * adapter. The selection listener records pos, which the detail and basket buttons read.
 */
package cn.jalvilia.mobile.gui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.adapter.ImageAdapter;
import cn.jalvilia.mobile.data.JsonProduct;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.utility.ImageAsyncTask;
import cn.jalvilia.mobile.data.utility.ImageFile;
import cn.jalvilia.mobile.data.utility.Json;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The main gui of the today tab, display today`s offer by the coverflow gallery
 */
public final class TodayActivity extends TemplateActivity implements View.OnClickListener{
	public static final String TAG = "TodayActivity";
	//today`s offer url
	public static final String TODAY = "http://mobile.shop.example/today";

	private Button btnAll, btnClasses, btnHotest,
		addtobasket, detail;
	private CoverFlow coverflow;
	
	private TextView marketPrice, teamPrice, discount, product;
	/**
	 * Raw JSON text, which stays null if reading it fails.
	 */
	private String data; //today data json string
	/**
	 * Null when reading the JSON threw IOException; the image list then stays empty and the detail
	 * and basket buttons do nothing.
	 */
	private JsonProduct products; // display today`s new products

	private BaseAdapter adapter; 
	/**
	 * Entry i holds the image for product i; it starts as placeholders and is shared with the
	 * adapter and the ImageAsyncTask.
	 */
	private ArrayList<Bitmap> images; //all products images
	
	private int width, height;
	/**
	 * Index of the selected coverflow item, set by CoverFlowItemSelectedListener and read by
	 * onClick; it is 0 until a selection arrives.
	 */
	private int pos; // current coverflow position
	
	private Bitmap placeholder;  //placeholder bitmap
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("mobileshop", "TodayActivity-create");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.today); 
	
		// Screen size in pixels, used for the coverflow height and passed to ImageAdapter.
		Display display = getWindowManager().getDefaultDisplay(); 
		width = display.getWidth();
		height = display.getHeight();
		images = new ArrayList<Bitmap>();
		
		try {
			data = Json.readJsonString(this, "today");
			products = new JsonProduct(data);
		} catch (IOException e) {
			// On failure the message only appears as a toast and products stays null, so the
			// screen still builds, with an empty gallery.
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show(); 
		}
				
		// initGUI must run before the image task, because it creates the adapter and fills images
		// with one placeholder per product, and the task is given both.
		initGUI();
		
		//load the product images asynchronously
		if(null != products) {
			// URLs are collected in product order, so URL i lines up with images entry i.
			String[] pics = new String[products.getProductNumber()];
			for(int i = 0; i< products.getProductNumber(); i++) {
				Product product = products.getProduct(i);
				pics[i] = product.image;
			}
			
			ImageAsyncTask task = new ImageAsyncTask(images, adapter, this);
			// Call excetue to carry out asynchronous task
			task.execute(pics);
		} 
	}
	
	@Override
	protected void onDestroy() {
		Log.i("mobileshop", "TodayActivity-destroy");
		
		releaseBitmaps(images);
		releaseBitmap(placeholder);
		
		super.onDestroy();
	}
	
	//inits all GUI component
	@Override
	public void initGUI() {
		marketPrice = (TextView)findViewById(R.id.market_price);
		teamPrice = (TextView)findViewById(R.id.team_price);
		discount = (TextView)findViewById(R.id.discount);
		product = (TextView)findViewById(R.id.product);
		
		detail = (Button)findViewById(R.id.detail);
		detail.setOnClickListener(this);
		addtobasket = (Button)findViewById(R.id.addtobasket);
		addtobasket.setOnClickListener(this);
		
		btnAll = (Button)findViewById(R.id.btn_all);
		btnAll.setOnClickListener(this);
		btnClasses = (Button)findViewById(R.id.btn_classes);
		btnClasses.setOnClickListener(this);
		btnHotest = (Button)findViewById(R.id.btn_hotest);
		btnHotest.setOnClickListener(this);
		
		btnAll.setBackgroundResource(R.drawable.zhong1);
		btnHotest.setBackgroundResource(R.drawable.zuo2);
		btnClasses.setBackgroundResource(R.drawable.you1);
		
		// The same placeholder bitmap is added once per product, so the gallery has its full item
		// count before any real image arrives.
		if(null != products) {
			placeholder = ImageFile.getTempBitmap(this, ImageFile.TYPE_BIG);
			for(int i=0; i<products.getProductNumber(); i++) {
				images.add(placeholder);
			}
		}
		
		coverflow = (CoverFlow) findViewById(R.id.coverflow);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coverflow.getLayoutParams();
		
		// The coverflow gets height/1.8 of the screen; for example, 800 px gives 444 px after
		// truncation.
		params.height = (int) (height/1.8f);
		coverflow.setLayoutParams(params); 
		//set the coverflow adapter, define in cn.jalvilia.mobile.adapter.ImageAdapter
		adapter = new ImageAdapter(this, images, width, height);
		coverflow.setAdapter(adapter);
		// sets the animation duration
		coverflow.setAnimationDuration(2000);
		// Each selection updates pos and the price, discount and name views.
		coverflow.setOnItemSelectedListener(new CoverFlowItemSelectedListener());
		
		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		
		// The hotest button falls to default and does nothing, since the other today tabs use it
		// to open this screen.
		switch(btnId) {
			case R.id.btn_all:
				startActivity("TodayAllActivity", SELF, TodayAllActivity.class, null);
				break;
			case R.id.btn_classes:
				startActivity("TodayClassesActivity", SELF, TodayClassesActivity.class, null);
				break;
			case R.id.detail:
				if(null != products) {
					Bundle bundle = new Bundle();
			        bundle.putSerializable("product", products.getProduct(pos));
					//passes the current product to ProductInfoActivity
					startActivity("ProductInfoActivity", SELF, ProductInfoActivity.class, bundle);
				}
				break;
			case R.id.addtobasket:
				if(null != products) {
					// Adds the product at the last selected position, or product 0 if nothing has
					// been selected yet.
					insertToCart(products.getProduct(pos));
				}
				break;
			default:
				break;
		}
	}

	private class CoverFlowItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			Product pro = products.getProduct(position);
			pos = position;
			
			Float marketPrice = pro.market_price;
			// %.0f rounds half up to a whole yuan; for example, 99.5 shows as ￥100.
			TodayActivity.this.marketPrice.setText(String.format("￥%.0f", marketPrice));
			Float teamPrice = pro.team_price;
			TodayActivity.this.teamPrice.setText("￥"+String.format("%.0f", teamPrice));
		    // The displayed discount is team/market in tenths, e.g. 50 / 100 gives "5.0". A
		    // market price of 0 formats as "Infinity", or "NaN" when both prices are 0.
		    Float discount =  teamPrice/marketPrice * 10; 
		    String strDis = String.format("%.1f",discount);
					
			TodayActivity.this.discount.setText(strDis+"折");
			TodayActivity.this.product.setText(pro.product);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// With no selection the first product is shown and pos is left unchanged; its prices
			// use Float.toString, so 99 shows as 99.0 with no ￥ sign.
			Product pro = products.getProduct(0);
			
			Float marketPrice = pro.market_price;
			Float teamPrice = pro.team_price;
		    Float discount = teamPrice/marketPrice * 10; 
		    String strDis = String.format("%.1f",discount);
		    
        	TodayActivity.this.marketPrice.setText(marketPrice.toString());
        	TodayActivity.this.teamPrice.setText(teamPrice.toString());
        	TodayActivity.this.discount.setText(strDis+"折");
        	TodayActivity.this.product.setText(pro.product);
		}
   }
}
