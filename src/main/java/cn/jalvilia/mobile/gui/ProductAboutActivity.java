package cn.jalvilia.mobile.gui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.JsonProductInfo;
import cn.jalvilia.mobile.data.utility.Json;

import java.io.IOException;

/**
 * One part of a product page: the int extra "type" picks the property (0), the ordering detail
 * (1) or the usage (2) from the product JSON that ProductInfoActivity saved under
 * "ProductInfoActivity" plus the extra "product_id".
 */
public class ProductAboutActivity extends TemplateActivity implements
		View.OnClickListener {
	public static final int PRODUCT_PROPERTY = 0;
	public static final int ORDER_DETAIL = 1;
	public static final int USE_METHOD = 2;
	private WebView content;
	private TextView title;
	private Button back;
	private JsonProductInfo product;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_about);
		Bundle bundle = getIntent().getExtras();
		type = bundle.getInt("type");
		// The saved file is read back as it is; a missing one reads as "" and fails to parse.
		try {
			String data = Json.readJsonString(this, ProductInfoActivity.TAG + bundle.getInt("product_id"));
			product = new JsonProductInfo(data);
		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}
		initGUI();
	}

	@Override
	public void initGUI() {
		title = (TextView) findViewById(R.id.title);
		content = (WebView) findViewById(R.id.content);
		WebSettings webSetting = content.getSettings();
		webSetting.setTextSize(WebSettings.TextSize.SMALLEST);
		String data = null;
		switch (type) {
		case PRODUCT_PROPERTY:
			title.setText(R.string.product_property);
			if (product != null)
				data = product.property;
			break;
		case ORDER_DETAIL:
			title.setText(R.string.product_info);
			if (product != null)
				data = product.detail;
			break;
		case USE_METHOD:
			title.setText(R.string.use_method);
			if (product != null)
				data = product.useage;
			break;
		}
		content.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		back = (Button) findViewById(R.id.back_to_product_info);
		back.setOnClickListener(this);
		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_to_product_info:
			backPre();
			break;
		}
	}
}
