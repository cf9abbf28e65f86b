/*
 * Lists today's product classes fetched from the class URL, each with an image, and opens the
 * detail screen for a tapped class. A LoadingTask fetches and parses the list in the background
 * while a Loading dialog is shown and the list is hidden. When it finishes, initGUI builds
 * placeholder images and the adapter, and only then is an ImageAsyncTask started with the image
 * URLs and those same images and adapter. initGUI runs from onPostExecute rather than onCreate
 * because it needs the parsed classes.
 */
package cn.jalvilia.mobile.gui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.jalvilia.mobile.adapter.TodayClassesListViewAdapter;
import cn.jalvilia.mobile.data.JsonTodayClasses;
import cn.jalvilia.mobile.data.utility.ImageAsyncTask;
import cn.jalvilia.mobile.data.utility.ImageFile;
import cn.jalvilia.mobile.data.utility.Json;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The main gui of today`s classes tab, display today`s offers in classes by the list view
 */
public final class TodayClassesActivity extends TemplateActivity implements View.OnClickListener {
	public static final String TAG = "TodayClassesActivity";

	private BaseAdapter adapter; // list view adapter, defined in TodayClassesListViewAdapter
	
	/**
	 * Parsed classes, written by the background task; null if the fetch threw IOException.
	 */
	private ArrayList<JsonTodayClasses> classes;
	private ListView classList; // display today new products in classes
	/**
	 * Entry i is the image for class i and starts as a tiny placeholder.
	 */
	private ArrayList<Bitmap> images;  // all product images
	private Button btnAll, btnClasses, btnHotest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.today_classes);
		new LoadingTask().execute("http://mobile.shop.example/today/class");	
		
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
		btnAll.setBackgroundResource(R.drawable.zhong1);
		btnClasses.setBackgroundResource(R.drawable.you2);
		
		// Without classes only the tab buttons are wired; the list gets no adapter and no click
		// listener.
		if(null != classes) {
			int length = classes.size();
			images = new ArrayList<Bitmap>();
			for(int i=0; i<length; i++) {
				// One placeholder per class keeps images the same length as classes, so row i and
				// image i match.
				Bitmap image = ImageFile.getTempBitmap(this, ImageFile.TYPE_TINY);
				images.add(image);
			}
			
			adapter = new TodayClassesListViewAdapter(this, classes, images);
			classList.setAdapter(adapter);

			classList.setOnItemClickListener(new DetailListener());
		}
		
		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		final int btnId = v.getId();
		
		switch (btnId) {
		case R.id.btn_hotest:
			startActivity("TodayActivity", SELF, TodayActivity.class, null);
			break;
		case R.id.btn_all:
			startActivity("TodayAllActivity", SELF, TodayAllActivity.class, null);
			break;
		default:
			break;
		}
	}
	
	private class DetailListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The class id and name go under "id" and "name", the keys TodayClassesDetailActivity
			// reads to build its URL and title.
			int classId = classes.get(pos).id;
			Bundle bundle = new Bundle();
			bundle.putInt("id", classId);
			bundle.putString("name", classes.get(pos).name);
			startActivity("TodayClassesDetailActivity", SELF, TodayClassesDetailActivity.class, bundle);
		}
	}

	private final class LoadingTask extends AsyncTask<String, String, Object> {
		private Loading loading;
		
		@Override
		protected Object doInBackground(String... params) {			
			try {
				// Runs off the UI thread; the parsed list is written straight into the activity
				// field that onPostExecute reads.
				String jsonStr = Json.getJsonString(params[0]);
				classes = JsonTodayClasses.getData(jsonStr);
			} catch (IOException e) {
				String msg = e.toString();
				// A toast must be shown on the UI thread, so the error message is routed through
				// publishProgress to onProgressUpdate.
				publishProgress(new String[]{msg});
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			Toast.makeText(TodayClassesActivity.this, values[0], Toast.LENGTH_SHORT).show();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			// The list is looked up here, before initGUI runs, so initGUI can set its adapter.
			classList = (ListView)findViewById(R.id.classes_list);
			classList.setVisibility(View.GONE);
			loading = new Loading(TodayClassesActivity.this);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			// initGUI comes first so that images and adapter exist before the image task is
			// created with them.
			initGUI();
			classList.setVisibility(View.VISIBLE);
			loading.dismiss();
			
			if(null != classes) {
				int length = classes.size();
				
				String[] imageUrls = new String[length];
				
				// URLs follow the class order, so URL i fills images entry i.
				for(int i=0; i<length; i++) {
					JsonTodayClasses todayClass = classes.get(i);
					imageUrls[i] = todayClass.image;
				}
				
				ImageAsyncTask task = new ImageAsyncTask(images, adapter, TodayClassesActivity.this);
				// Call excetue to carry out asynchronous task
				task.execute(imageUrls);
			}
			
			super.onPostExecute(result);
		}
	}
}
