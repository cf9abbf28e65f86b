package cn.jalvilia.mobile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.jalvilia.mobile.data.MallClass;

import java.util.ArrayList;

public class MallEfficiencyListViewAdapter extends BaseAdapter {
	public MallEfficiencyListViewAdapter(Context context, ArrayList<MallClass> classes) {
	}
	public int getCount() { return 0; }
	public Object getItem(int position) { return null; }
	public long getItemId(int position) { return position; }
	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
