package cn.jalvilia.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.jalvilia.mobile.data.JsonTodayClasses;

import java.util.ArrayList;

public class TodayClassesListViewAdapter extends BaseAdapter {
	public TodayClassesListViewAdapter(Context context, ArrayList<JsonTodayClasses> classes, ArrayList<Bitmap> images) {
	}
	public int getCount() { return 0; }
	public Object getItem(int position) { return null; }
	public long getItemId(int position) { return position; }
	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
