/*
 * Downloads each thumbnail URL in order and stores the result at the same index of the shared
 * bitmaps list. The caller must pre-fill that list with at least thumbs.length entries, or set(i)
 * throws. After each URL, progress triggers notifyDataSetChanged on the UI thread.
 */
package cn.jalvilia.mobile.data.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class ImageAsyncTask extends AsyncTask<String, Integer, Bitmap> {
	private ArrayList<Bitmap> bitmaps;
	private Context context;
	private BaseAdapter adapter;
	private int all;
	public ImageAsyncTask(ArrayList<Bitmap> _bitmaps,BaseAdapter _adapter,Context context){
		bitmaps = _bitmaps;
		adapter = _adapter;
		this.context = context;
	}
	@Override
	protected Bitmap doInBackground(String... thumbs) {
		try {
			all = thumbs.length;
			for(int i=0;i<all;i++){
				Bitmap image = ImageFile.downloadImage(context, thumbs[i]);
				// A null download keeps that slot's placeholder.
				if(image!=null)
					bitmaps.set(i, image);
				publishProgress(i);
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		adapter.notifyDataSetChanged();
		super.onProgressUpdate(values);
	}
	
	
	
}
