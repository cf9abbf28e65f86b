/*
 * Supplies a ListView with one row per MallClass in the list given to the constructor, so the
 * list's size and order are the rows'. getView inflates mall_item only when no view is offered for
 * reuse, keeps its three text views in a ViewHolder stored as the view's tag, and takes them back
 * from the tag on reuse, so every row is filled by the same three setText calls.
 */
package cn.jalvilia.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.jalvilia.mobile.data.MallClass;
import cn.jalvilia.mobile.gui.R;

import java.util.ArrayList;

/**
 * Rows of the mall floors: the floor label ("1F"), its Chinese title and its English suffix.
 */
public class MallEfficiencyListViewAdapter extends BaseAdapter {

	private Context context;	   //上下文
	private ArrayList<MallClass> classes;  //楼层列表

	/**
	 * Holds only the holder of the row being filled; getView reassigns it on each call before
	 * using it, so nothing carries over between rows.
	 */
	private ViewHolder holder;

	public class ViewHolder {
		public TextView floor;	//楼层
		public TextView cname;	//中文名称
		public TextView ename;	//英文名称
	}

	//构造函数
	public MallEfficiencyListViewAdapter(Context context, ArrayList<MallClass> classes) {
		this.context = context;
		this.classes = classes;
	}

	@Override
	public int getCount() {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.mall_item, null);

			holder = new ViewHolder();
			holder.floor = (TextView)convertView.findViewById(R.id.floor);
			holder.cname = (TextView)convertView.findViewById(R.id.cname);
			holder.ename = (TextView)convertView.findViewById(R.id.ename);
			convertView.setTag(holder);
		}

		MallClass mallClass = classes.get(position);
		holder.floor.setText(mallClass.lable);
		holder.cname.setText(mallClass.title);
		holder.ename.setText(mallClass.suffix);

		return convertView;
	}
}
