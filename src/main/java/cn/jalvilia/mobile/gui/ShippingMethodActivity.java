/*
 * Shows a radio group of delivery methods and returns the choice as soon as it changes. The group
 * listener puts EXPRESS or EMS under RETURN_TAG, sets result RETURN_CODE and finishes. The back
 * button, handled by onClick, always returns EXPRESS.
 */
package cn.jalvilia.mobile.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

public class ShippingMethodActivity extends TemplateActivity implements
		View.OnClickListener {

	public static final String RETURN_TAG = "shipping_method";
	public static final int EXPRESS = 0;
	public static final int EMS = 1;
	public static final int RETURN_CODE = 101;
	
	private RadioGroup shipping_method_group;
	private Button back;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shipping_method);
		initGUI();
	}

	public void initGUI(){
		switchTab(SHOPPING);
		back = (Button) findViewById(R.id.button_left);
		back.setOnClickListener(this);
		back.setText(R.string.back);
		title = (TextView) findViewById(R.id.head_title);
		title.setText("选择配送方式");
		shipping_method_group = (RadioGroup) findViewById(R.id.shipping_method_group);
		// Any change of selection ends the screen, so the user makes one choice at most per visit.
		shipping_method_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Intent intent = new Intent();
				// A checked id that matches neither button still sets a result and finishes, but
				// the intent has no RETURN_TAG.
				if(checkedId == R.id.express)
					intent.putExtra(RETURN_TAG, EXPRESS);
				else if(checkedId == R.id.ems)
					intent.putExtra(RETURN_TAG, EMS);
				ShippingMethodActivity.this.setResult(RETURN_CODE, intent);
				ShippingMethodActivity.this.finish();
			}
		});
		super.initGUI();
	}

	/**
	 * This activity is itself the back button's listener, so the onClick here takes the place of
	 * the base class's.
	 */
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch(id){
		case R.id.button_left:
			// Leaving by the back button reports EXPRESS, because a choice in the group would
			// already have closed the screen.
			intent.putExtra(RETURN_TAG, EXPRESS);
			setResult(RETURN_CODE, intent);
			ShippingMethodActivity.this.finish();
			break;
		}
	}

}
