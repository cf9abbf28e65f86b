/*
 * Loads a product list in the background and shows it with images filled in later. onPreExecute
 * shows a Loading dialog. doInBackground downloads JSON from the first URL and parses it into a
 * JsonProduct. onPostExecute hands the result to the activity and fills the ListView with one
 * placeholder bitmap per product. It then starts an ImageAsyncTask that writes the real thumbnails
 * into the same images list the adapter reads.
 */
package cn.jalvilia.mobile.data.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.jalvilia.mobile.adapter.ProductListAdapter;
import cn.jalvilia.mobile.data.JsonProduct;
import cn.jalvilia.mobile.gui.Loading;
import cn.jalvilia.mobile.gui.TemplateActivity;

import java.io.IOException;
import java.util.ArrayList;

public class DataAsyncTask extends AsyncTask<String, String, Object> {
	public ArrayList<Bitmap> images;
	private Context context;
	private TemplateActivity activity;
	private BaseAdapter adapter;
	private JsonProduct products;
	private ListView view;
	private Dialog loading;
	private String data;
	public DataAsyncTask(Context context,ListView view,BaseAdapter _adapter){
		this.context = context;
		// The context must be a TemplateActivity, or this cast throws ClassCastException.
		this.activity = (TemplateActivity)context;
		this.view = view;
		this.adapter = _adapter;
	}
	
	@Override
	protected Object doInBackground(String... urls) {
		String httpUrl = urls[0];
		try {
			data = Json.getJsonString(httpUrl);
			products = new JsonProduct(data);
		} catch (IOException e) {
			// publishProgress sends the error text to onProgressUpdate on the UI thread for a
			// toast. products stays null, so onPostExecute skips the list setup.
			publishProgress(e.toString());
		}
		
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		Toast.makeText(context, values[0],Toast.LENGTH_SHORT).show();
		super.onProgressUpdate(values);
	}



	@Override
	protected void onPreExecute() {
		loading = new Loading(context);
		loading.show();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Object result) {
		// This runs even when the download failed, so loadAsyncData must accept a null products.
		activity.loadAsyncData(products);
		activity.initGUI();
		view.setVisibility(View.VISIBLE);
		loading.dismiss();
		int length;
		if(products!=null){
			length = products.getProductNumber();
			images = new ArrayList<Bitmap>();
			String[] imageStr;
			int i=0;
			for(;i<length;i++){
				// One placeholder per product keeps images index i matched to product i.
				// ImageAsyncTask relies on this when it calls set(i) on the list.
				Bitmap image = ImageFile.getTempBitmap(context,ImageFile.TYPE_SMALL);
				images.add(image);
			}
			adapter = new ProductListAdapter(context, products,images);
			view.setAdapter(adapter);
			
			imageStr = new String[length];
			for(i=0;i<length;i++){
				imageStr[i]=products.getProduct(i).thumb;
			}
			new ImageAsyncTask(images,adapter,context).execute(imageStr);
		}
		super.onPostExecute(result);
	}
}
