/*
 * Lists five fixed mall categories. fillData builds a MallClass for each one, with a floor label,
 * a Chinese title, an English suffix and a product URL. initGUI then binds that list to the
 * ListView through MallEfficiencyListViewAdapter, so fillData has to run first. Tapping a row
 * passes the whole MallClass to MallClassesDetailActivity. The brand button switches to
 * MallBrandsActivity.
 */
package cn.jalvilia.mobile.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.jalvilia.mobile.adapter.MallEfficiencyListViewAdapter;
import cn.jalvilia.mobile.data.MallClass;

import java.util.ArrayList;

public final class MallClassesActivity extends TemplateActivity implements
		View.OnClickListener {
	public static final String TAG = "MallClassesActivity";
	private Button btnefficiency, btnbrand;
	/**
	 * Filled once by fillData. The list positions of its entries are also the row positions the
	 * click listener indexes.
	 */
	private ArrayList<MallClass> classes;
	private ListView classList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_efficiency);
		// Must come before initGUI, which hands classes to the adapter; otherwise the adapter
		// would get a null list.
		fillData();
		initGUI();
	}

	/**
	 * Insertion order is display order: position 0 is 1F, and so on up to 5F at position 4. Each
	 * entry's url is what the detail screen later downloads.
	 */
	private void fillData() {
		classes = new ArrayList<MallClass>();

		MallClass fir = new MallClass();
		fir.lable = "1F";
		fir.title = "护肤";
		fir.suffix = "SkinCare";
		fir.url = "http://mobile.store.example/malls/hufu";
		classes.add(fir);

		MallClass sec = new MallClass();
		sec.lable = "2F";
		sec.title = "彩妆";
		sec.suffix = "MakeUp";
		sec.url = "http://mobile.store.example/malls/caizhuang";
		classes.add(sec);

		MallClass thr = new MallClass();
		thr.lable = "3F";
		thr.title = "香水";
		thr.suffix = "Perfume";
		thr.url = "http://mobile.store.example/malls/xiangshui";
		classes.add(thr);

		MallClass fou = new MallClass();
		fou.lable = "4F";
		fou.title = "套装礼盒";
		fou.suffix = "Package";
		fou.url = "http://mobile.store.example/malls/taozhuang";
		classes.add(fou);

		MallClass fif = new MallClass();
		fif.lable = "5F";
		fif.title = "男士专区";
		fif.suffix = "ManZone";
		fif.url = "http://mobile.store.example/malls/man";
		classes.add(fif);
	}

	@Override
	public void initGUI() {
		switchTab(CLASSES);
		btnefficiency = (Button) findViewById(R.id.btn_efficiency);
		btnefficiency.setOnClickListener(this);
		btnbrand = (Button) findViewById(R.id.btn_brand);
		btnbrand.setOnClickListener(this);

		btnefficiency.setBackgroundResource(R.drawable.zuo2);
		btnbrand.setBackgroundResource(R.drawable.you1);

		classList = (ListView) findViewById(R.id.efficiency_list);
		// The adapter is created here each time initGUI runs, over the same classes list.
		classList.setAdapter(new MallEfficiencyListViewAdapter(this, classes));
		classList.setOnItemClickListener(new DetailListener());
		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the brand button is handled. A click on btn_efficiency matches no case and does
		// nothing.
		case R.id.btn_brand:
			// A plain Intent is used here, not the template's tagged startActivity helper used for
			// rows.
			Intent intent = new Intent(this, MallBrandsActivity.class);
			startActivity(intent);
			break;
		}

	}

	private class DetailListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Bundle bundle = new Bundle();
			// The key equals MallClassesDetailActivity.TAG_URL, but the whole MallClass is sent,
			// not just its url. Tapping position 2, for example, sends the 3F 香水 entry with the
			// .../xiangshui URL.
			bundle.putSerializable("mall_classes_detail_url", classes.get(position));
			startActivity("MallClassesDetailActivity", SELF,
					MallClassesDetailActivity.class, bundle);
		}
	}
}
