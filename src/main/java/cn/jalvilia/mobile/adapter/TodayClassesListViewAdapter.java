/*
 * Supplies a ListView with one row per JsonTodayClasses, pairing each with the Bitmap at the same
 * index of images, so images must be at least as long as classes or getView fails on the missing
 * index. Rows are inflated from today_classes_item only when no view is offered for reuse; the
 * icon and name views go into a ViewHolder kept as the view's tag and are taken back from it on
 * reuse.
 */
package cn.jalvilia.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalvilia.mobile.data.JsonTodayClasses;
import cn.jalvilia.mobile.gui.R;

import java.util.ArrayList;

/**
 * Rows of today's classes: each class's picture and name. images is indexed like classes, and
 * ImageAsyncTask replaces its placeholders.
 */
public class TodayClassesListViewAdapter extends BaseAdapter {

	private Context context;	   //上下文
	private ArrayList<JsonTodayClasses> classes;  //分类列表
	private ArrayList<Bitmap> images;

	private ViewHolder holder;

	public class ViewHolder {
		public ImageView classIcon;	//分类图片
		public TextView name;		//分类名称
	}

	//构造函数
	public TodayClassesListViewAdapter(Context context, ArrayList<JsonTodayClasses> classes, ArrayList<Bitmap> images) {
		this.context = context;
		this.classes = classes;
		this.images = images;
	}

	@Override
	public int getCount() {
		// The row count comes from classes alone; images is only read by position in getView.
		return classes.size();
	}

	@Override
	public Object getItem(int position) {
		return classes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			holder = (ViewHolder)convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.today_classes_item, null);

			holder = new ViewHolder();
			holder.classIcon = (ImageView)convertView.findViewById(R.id.class_icon);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		}

		// A recycled bitmap throws when drawn, so a reused row's icon is cleared instead.
		if (images.get(position) != null && !images.get(position).isRecycled()) {
			holder.classIcon.setImageBitmap(images.get(position));
		} else {
			holder.classIcon.setImageBitmap(null);
		}
		// The name is set on every call, for new and reused views alike, so a reused row never
		// keeps an earlier row's name.
		holder.name.setText(classes.get(position).name);

		return convertView;
	}
}
