/*
 * A dialog keypad for editing one product quantity in a cart. On-screen and hardware digit keys
 * append a digit to the number in the caller's EditText. Each change also writes the number into
 * the dialog's local_price label and the product of quantity and singlePrice, to one decimal, into
 * the caller's price label. The clear key resets all three, backspace drops the last digit, and
 * the keypad_cancel key raises a quantity below 1 to 1, stores it in the cart at position, saves
 * the cart and closes the dialog.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.jalvilia.mobile.data.JsonCart;

import java.io.IOException;

/**
 * 自定义数字键盘。
 * 分别放置数字0-9， 到达删除做多包时清空已经填入的数字， 到达删除时删除最后填写的数字， 保存时将信息依次保存至相应的Cart地方
 */
public class Keypad extends Dialog {

    /**
     * Slots 0-8 hold the keys for digits 1-9, slot 9 clear, slot 10 backspace and slot 11 the
     * save-and-close key. No slot enters 0, so a 0 comes only from the hardware 0 or space key.
     */
    private final View keys[] = new View[12];

    private EditText text=null;

	private TextView price=null;
	
	/**
	 * The unit price: every displayed total is the quantity times this value.
	 */
	private float singlePrice=0;
	
	private TextView localPrice=null;
	
	private JsonCart cart;
	
	//保存该产品对于的数字位置
	private int position;

    public Keypad(Context context, EditText text, TextView price, float singlePrice,JsonCart cart,int position) {
        super(context);
        this.text = text;
        this.price = price;
        this.singlePrice = singlePrice;
        this.cart   = cart;
        this.position = position;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.keypad);
        findViews();
        setListeners();
    }

    private void setListeners() {
        // i is incremented inside the body, so key i-1 enters digit i. This also gives keys
        // 9-11 digit handlers, which the later calls replace, so those calls must stay after the
        // loop.
        for (int i = 0; i < keys.length;) {
        	// Trace: on the first pass i goes from 0 to 1, so digit is 1 and keys[0] gets the
        	// handler that enters 1.
        	final int digit=++i;
            keys[i-1].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    returnResult(digit);
                }
            });
        }
        
        keys[9 ].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            		// The clear key only resets the display to zero; the cart is not touched until
            		// the save key is pressed.
            		text.setText("0");
            		localPrice.setText("0");
            		price.setText("0.0");
            }
        });
        
        keys[10].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String numberStr = text.getText().toString();
                if(numberStr.equals("")){
                	numberStr = "0";
                }
                int number = new Integer(numberStr);
                
            	// Integer division drops the last digit: 123 becomes 12, and a single digit such
            	// as 5 becomes 0.
            	number = number/10;
            	text.setText(""+number);
            	localPrice.setText(""+number);
            	
            	// Example: quantity 12 with singlePrice 2.5 shows 30.0.
            	float total = number*singlePrice;
            	price.setText(String.format("%.1f", total));
            }
        });
        
        keys[11].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	String numberStr = text.getText().toString();
                if(numberStr.equals("")){
                	numberStr = "0";
                }
                int number = new Integer(numberStr);
                
            	// A quantity of 0, or an empty field, is saved as 1, and the labels are rewritten
            	// to match: singlePrice 2.5 shows 2.5.
            	if (number < 1) {
					number = 1;
					text.setText("1");
					localPrice.setText("1");
					price.setText(String.format("%.1f", 1 * singlePrice));
				}
            	cart.setProductNumber(position, number);
            
            	//保存Cart
            	try {
					// A failed save only prints the stack trace; the new number is already set in
					// the cart and the dialog still closes.
					cart.saveProductList();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	dismiss();
            }
        });
    }

    protected void returnResult(int digit){
    	String numberStr = text.getText().toString();
        if(numberStr.equals("")){
        	// An empty field counts as 0, so the first digit becomes the whole number.
        	numberStr = "0";
        }
        int number = new Integer(numberStr);
    	// Appending a digit shifts the number one place left: "12" followed by 3 gives 123.
    	number = number*10 + digit;
    	
    	text.setText(""+number);
    	localPrice.setText(""+number);
    	
    	float total = number*singlePrice;
    	price.setText(String.format("%.1f", total));
    }
    
    private void findViews() {
    	
    	localPrice = (TextView)findViewById(R.id.local_price);
    	// The dialog's label starts out with the quantity that the caller's field already shows.
    	localPrice.setText(text.getText());
    	
    	keys[0] = findViewById(R.id.keypad_1);
    	keys[1] = findViewById(R.id.keypad_2);
    	keys[2] = findViewById(R.id.keypad_3);
    	keys[3] = findViewById(R.id.keypad_4);
    	keys[4] = findViewById(R.id.keypad_5);
    	keys[5] = findViewById(R.id.keypad_6);
    	keys[6] = findViewById(R.id.keypad_7);
    	keys[7] = findViewById(R.id.keypad_8);
    	keys[8] = findViewById(R.id.keypad_9);
    	keys[9] = findViewById(R.id.keypad_clear);
    	keys[10] = findViewById(R.id.keypad_backspace);
    	keys[11] = findViewById(R.id.keypad_cancel);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	int digit = 0;
        switch(keyCode) {
        
        // The space key also enters 0.
        case KeyEvent.KEYCODE_0: case KeyEvent.KEYCODE_SPACE:
        	digit = 0;
            break;
        case KeyEvent.KEYCODE_1:
        	digit = 1;
            break;
        case KeyEvent.KEYCODE_2:
        	digit = 2;
            break;
        case KeyEvent.KEYCODE_3:
        	digit = 3;
            break;
        case KeyEvent.KEYCODE_4:
        	digit = 4;
            break;
        case KeyEvent.KEYCODE_5:
        	digit = 5;
            break;
        case KeyEvent.KEYCODE_6:
        	digit = 6;
            break;
        case KeyEvent.KEYCODE_7:
        	digit = 7;
            break;
        case KeyEvent.KEYCODE_8:
        	digit = 8;
            break;
        case KeyEvent.KEYCODE_9:
        	digit = 9;
            break;
        default:
            // Any other key goes to the normal dialog handling, for example back to close it.
            return super.onKeyDown(keyCode, event);
        }
        
        returnResult(digit);
        // Returning true marks the digit key as handled.
        return true;
    }
}
