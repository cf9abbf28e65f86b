/*
 * Lets the user pick quick or delayed shipping and hands the pick back to the calling screen as an
 * activity result. The two radio buttons keep each other unchecked through their listeners, and
 * those listeners also show or hide the day-count field and its two labels. The back button reads
 * which button is checked and builds the result intent, with RETURN_TAG and, for a delay, the
 * DELAY_VALUE day count. It then finishes the screen. Every setResult call here uses RETURN_CODE.
 * initGUI must run after setContentView, because it finds each widget by id.
 */
package cn.jalvilia.mobile.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class ShippingConfigActivity extends TemplateActivity {
	
	public static final String RETURN_TAG = "shipping_config";
	public static final int SHIPPING_QUICK = 0;
	public static final int SHIPPING_DELAY = 1;
	public static final String DELAY_VALUE = "days";
	public static final int RETURN_CODE = 102;
	private RadioButton shipping_quick;
	private RadioButton shipping_delay;
	private TextView delay_days_front;
	private TextView delay_days_back;
	private TextView head_title;
	private EditText delay_days;
	private Button button_left;
	/**
	 * Holds the delay last parsed by the back button; it is only written when a valid day count is
	 * accepted.
	 */
	int days = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shipping_config);
        initGUI();
    }
    
   
    public void initGUI(){
    	// Marks the cart tab as selected in the bottom bar.
    	switchTab(SHOPPING);
    	button_left = (Button)findViewById(R.id.button_left);
    	button_left.setText(R.string.back);
    	// This listener reads shipping_delay and delay_days, which are assigned further down in
    	// initGUI; it works because it only runs on a click, after initGUI has returned.
    	button_left.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			Intent intent = new Intent();   			
    	    	// Quick shipping is returned whenever the delay button is not checked, including
    	    	// when neither button is checked.
    	    	if(shipping_delay.isChecked()){
    	    		intent.putExtra(RETURN_TAG, SHIPPING_DELAY);
        			String daysText = delay_days.getText().toString();
        			// With an empty day count, or one of more digits than an int surely holds, the
        			// screen shows a prompt and stays open.
        			if(daysText.equals("") || daysText.length() > 9)
        				Toast.makeText(ShippingConfigActivity.this, "请输入延迟的时间", Toast.LENGTH_SHORT).show();
        			else{
        				// The nine-digit limit above keeps the text within int range, e.g.
        				// "999999999" parses to 999999999, while the int maximum is 2147483647.
        				days = Integer.parseInt(daysText);
        				intent.putExtra(DELAY_VALUE, days);
        				// The result is set only after the day count is accepted, so a rejected
        				// entry leaves the earlier result in place.
        				setResult(RETURN_CODE, intent);        						
        				ShippingConfigActivity.this.finish(); 
        			}
    	    	}
    			else {
    				intent.putExtra(RETURN_TAG, SHIPPING_QUICK);
    				setResult(RETURN_CODE, intent);
    				ShippingConfigActivity.this.finish();
    			}    		    		
    		}
    	});
    	head_title = (TextView)findViewById(R.id.head_title);
    	head_title.setText("请选择发货设置");
    	delay_days_front = (TextView)findViewById(R.id.delay_days_front);
    	delay_days_back = (TextView)findViewById(R.id.delay_days_back);
    	delay_days = (EditText)findViewById(R.id.delay_days);
    	shipping_quick = (RadioButton)findViewById(R.id.shipping_quick);
    	// Checking quick unchecks delay, hides the day field and its labels, and sets a result at
    	// once. When this button becomes unchecked, the intent that is set carries no RETURN_TAG.
    	shipping_quick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Intent intent = new Intent();
				if(isChecked){
					// Unchecking the other button fires its listener with isChecked false, and
					// that listener then changes nothing.
					shipping_delay.setChecked(false);
					delay_days_front.setVisibility(View.GONE);
					delay_days_back.setVisibility(View.GONE);
					delay_days.setVisibility(View.GONE);
					intent.putExtra(RETURN_TAG, SHIPPING_QUICK);					
				}
				ShippingConfigActivity.this.setResult(RETURN_CODE, intent);
			}
    	});
    	shipping_delay = (RadioButton)findViewById(R.id.shipping_delay);
    	// Checking delay unchecks quick, whose listener then sets a result with no RETURN_TAG, and
    	// it shows the day field so a count can be typed before pressing back.
    	shipping_delay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Intent intent = new Intent();
				if(isChecked){
					shipping_quick.setChecked(false);
					delay_days_front.setVisibility(View.VISIBLE);
					delay_days_back.setVisibility(View.VISIBLE);
					delay_days.setVisibility(View.VISIBLE);
					intent.putExtra(RETURN_TAG, SHIPPING_DELAY);
				}				
			}
    	});
    	// The base initGUI wires the tab buttons and the cart badge, and it needs the cart loaded
    	// in TemplateActivity.onCreate.
    	super.initGUI();
    }
 
}
