/*
 * Lets the user pick a payment method and hands it back to the calling activity. The choice is
 * kept in selected, starting as CREDIT, and is set as the result with RETURN_CODE under RETURN_TAG
 * when a radio button is checked or the left header button is pressed.
 */
package cn.jalvilia.mobile.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

public class PayMethodActivity extends TemplateActivity {

	private Button button_left;
	private TextView head_title;
	private RadioGroup pay_method_group;
	/**
	 * Pressing back before checking any option returns CREDIT.
	 */
	private int selected = CREDIT;
	public static final String RETURN_TAG = "pay_method";
	public static final int RETURN_CODE = 103;
	public static final int CREDIT = 1000; // 信用卡支付
	public static final int ALIPAY = 1001;
	public static final int UMPAY = 1002;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_method);
		initGUI();
	}
	
	@Override
	public void initGUI() {
		switchTab(SHOPPING);
		button_left = (Button)findViewById(R.id.button_left);
		button_left.setText(R.string.back);
		// Back also returns the current choice instead of cancelling.
		button_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(RETURN_TAG, selected);
				setResult(RETURN_CODE, intent);
				finish();
			}
		});
		head_title = (TextView)findViewById(R.id.head_title);
		head_title.setText("请选择支付方式");
		pay_method_group = (RadioGroup)findViewById(R.id.pay_method_group);
		pay_method_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checked id outside these three cases keeps the previous value of selected, but
				// the screen still returns it and closes.
				switch (checkedId) {
				case R.id.credit:
					selected = CREDIT;
					break;
				case R.id.alipay:
					selected = ALIPAY;
					break;
				case R.id.umpay:
					selected = UMPAY;
					break;
				}
				
				Intent intent = new Intent();
				intent.putExtra(RETURN_TAG, selected);
				setResult(RETURN_CODE, intent);
				finish();
			}
		});
	}
	
	
}
