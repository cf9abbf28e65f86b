package cn.jalvilia.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The cover flow's pictures, one per product, sized from the screen. ImageAsyncTask replaces the
 * bitmaps in images and calls notifyDataSetChanged.
 */
public class ImageAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Bitmap> images;
	private int width, height;

	public ImageAdapter(Context context, ArrayList<Bitmap> images, int width, int height) {
		this.context = context;
		this.images = images;
		// Each picture takes about half the screen's width, square, within the cover flow's height.
		this.width = Math.min(width / 2, (int) (height / 2.2f));
		this.height = this.width;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = convertView == null ? new ImageView(context) : (ImageView) convertView;
		Bitmap bitmap = images.get(position);
		// A recycled bitmap throws when drawn, so a reused view is cleared instead.
		if (bitmap != null && !bitmap.isRecycled()) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageBitmap(null);
		}
		image.setLayoutParams(new Gallery.LayoutParams(width, height));
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return image;
	}
}
