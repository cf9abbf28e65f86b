/*
 * Brand grid for the mall. onCreate records the screen width and starts LoadingTask, which hides
 * the grid behind a loading dialog and fetches and parses the brand list off the UI thread into
 * brands. Its onPostExecute calls initGUI, which fills images with one placeholder bitmap per
 * brand and binds them to the grid through BrandImageAdapter. It then starts ImageAsyncTask with
 * the logo URLs in brand order, passing it the same images list and adapter. Tapping a cell opens
 * the brand detail with its Chinese name and id, the efficiency button switches to the class list,
 * and onDestroy releases the bitmaps in images.
 */
package cn.jalvilia.mobile.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.JsonMallBrand;
import cn.jalvilia.mobile.data.utility.ImageAsyncTask;
import cn.jalvilia.mobile.data.utility.ImageFile;
import cn.jalvilia.mobile.data.utility.Json;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 商城品牌。
 */
public final class MallBrandsActivity extends TemplateActivity implements
		View.OnClickListener {
	public static final String TAG = "MallBrandsActivity";
	private ArrayList<JsonMallBrand> brands;
	private ArrayList<Bitmap> images;
	private GridView gridView;
	private BrandImageAdapter brandImageAdapter;
	private Button efficiency;
	private Button brand;
	/**
	 * Used to size grid cells: a width of 720 gives cells of (int)(720 / 3.5) = 205 pixels square.
	 */
	private int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_brands);

		WindowManager wm = getWindowManager();
		Display d = wm.getDefaultDisplay();
		screenWidth = d.getWidth();

		new LoadingTask().execute("http://mobile.shop.example/malls");
	}

	/**
	 * When activity destroyed, release all the bitmaps.
	 */
	@Override
	protected void onDestroy() {
		Log.i("shopapp", "MallBrandsActivity-destroy");
		releaseBitmaps(images);
		super.onDestroy();
	}

	/**
	 * Update GUI
	 */
	public void initGUI() {
		switchTab(CLASSES);
		efficiency = (Button) findViewById(R.id.btn_efficiency);
		efficiency.setOnClickListener(this);

		brand = (Button) findViewById(R.id.btn_brand);
		brand.setOnClickListener(this);

		efficiency.setBackgroundResource(R.drawable.zuo1);
		brand.setBackgroundResource(R.drawable.you2);

		// brands is still null when the fetch or parse failed, so the grid gets no adapter and
		// stays empty.
		if (brands != null) {
			final int size = brands.size();
			images = new ArrayList<Bitmap>();
			for (int i = 0; i < size; i++) {
				// One placeholder per brand keeps images position i paired with brands position i,
				// which the click listener and the logo download rely on.
				images.add(ImageFile.getTempBitmap(this, ImageFile.TYPE_SMALL));
			}

			gridView = (GridView) findViewById(R.id.gridview);
			brandImageAdapter = new BrandImageAdapter(this, images);
			gridView.setAdapter(brandImageAdapter);

			gridView.setOnItemClickListener(new ChooseBrandListener());
		}

		super.initGUI();
	}

	/**
	 * Only the efficiency button has a case; a click on the brand button does nothing.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_efficiency:
			startActivity(MallClassesActivity.class.getSimpleName(), -1,
					MallClassesActivity.class, null);
			break;
		}
	}

	public final class BrandImageAdapter extends BaseAdapter {
		private ArrayList<Bitmap> logos;

		public BrandImageAdapter(Context context, ArrayList<Bitmap> logos) {
			this.logos = logos;
		}

		public int getCount() {
			return logos.size();
		}

		public Object getItem(int position) {
			// Returns the position rather than the bitmap.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Makes a new view on every call and never reuses convertView.
			ImageView imageView = new ImageView(MallBrandsActivity.this);

			// A null or recycled bitmap, for example after releaseBitmaps, leaves the cell blank
			// instead of being drawn.
			if (logos.get(position) != null && ! logos.get(position).isRecycled()) {
				imageView.setImageBitmap(logos.get(position));
			}
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					(int) (screenWidth / 3.5), (int) (screenWidth / 3.5)));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			return imageView;
		}
	}

	private final class ChooseBrandListener implements AdapterView.OnItemClickListener{

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
		
			Bundle bundle = new Bundle();
			bundle.putString(
					"title",brands.get(position).brandname_cn);
			bundle.putInt("id", brands.get(position).id);
			startActivity(MallBrandsDetailActivity.class.getSimpleName(), -1, MallBrandsDetailActivity.class, bundle);
		}
	}
	
	private final class LoadingTask extends AsyncTask<String, String, Object> {
		private Loading loading;

		@Override
		protected Object doInBackground(String... params) {
			// brands is set here on the background thread and read on the UI thread in
			// onPostExecute, after this method has returned.
			tryToLoading(params[0]);
			return null;
		}

		private void tryToLoading(String url) {
			try {
				String jsonStr = Json.getJsonString(url);
				brands = JsonMallBrand.getData(jsonStr);
			} catch (IOException e) {
				publishProgress(e.toString());
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			Toast.makeText(MallBrandsActivity.this, values[0],
					Toast.LENGTH_SHORT).show();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			// The grid is looked up here so it can be hidden during loading; initGUI looks it up
			// again later.
			gridView = (GridView) findViewById(R.id.gridview);
			gridView.setVisibility(View.GONE);

			loading = new Loading(MallBrandsActivity.this);
			loading.show();

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			// initGUI has to run first because it creates images and brandImageAdapter, which the
			// visibility change and ImageAsyncTask below use.
			initGUI();

			gridView.setVisibility(View.VISIBLE);

			loading.dismiss();
			if (brands != null) {
				final int total = brands.size();
				// URLs are collected in brand order, so logo i belongs to the placeholder at
				// images position i.
				String[] imageStr = new String[total];
				for (int i = 0; i < total; i++) {
					imageStr[i] = brands.get(i).logo;
				}
				new ImageAsyncTask(images, brandImageAdapter,MallBrandsActivity.this).execute(imageStr);
			}
			super.onPostExecute(result);
		}
	}
}
