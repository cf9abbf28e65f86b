/*
 * Base activity for the screens that share a five-button bottom tab bar and a cart-count badge.
 * onCreate checks the network, then loads the user manager and the saved cart. A subclass calls
 * setContentView and then initGUI, which attaches a TabOnClickListener to each tab and shows the
 * cart count. switchTab repaints the tab backgrounds so that one tab looks selected. The other
 * methods are helpers for subclasses: recycling bitmaps, adding to and removing from the saved
 * cart (which also refreshes the badge), a quit dialog on the back key, sign-out on an expired
 * login, and a dialog when no network is up.
 */
package cn.jalvilia.mobile.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.JsonCart;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.login.UserManager;

import java.io.IOException;
import java.util.ArrayList;

public class TemplateActivity extends Activity {
	
	/** 底部Tab按钮 */
	private Button btnToday;
	private Button btnBrand;
	private Button btnClasses;
	private Button btnMymiqi;
	private Button btnShopping;
	/**
	 * Cart loaded in onCreate; initGUI reads its product count, so it must have loaded without
	 * error.
	 */
	private JsonCart cart;
    private TextView shoppingnumber;
    
    /**
     * Login state, used to send the "mine" tab either to its own screen or to the login screen.
     */
    protected UserManager user;
	
	/*** belong标签 *****/
	static public final int TODAY = 0;
	static public final int BRAND= 1;
	static public final int CLASSES = 2;
	static public final int SHOPPING = 3;
	static public final int MYMIQI = 4;
	static public final int SELF = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only shows a dialog when no network is up; choosing "No" in it finishes this activity.
		checkNetwork();
		try {
			// If either constructor throws, the exception is only printed and the field it would
			// have set stays null.
			user = new UserManager(this);
			cart = new JsonCart(TemplateActivity.this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);
	}
	/**
	 * 回收图片
	 * 
	 * @param images
	 */
	public void releaseBitmaps(ArrayList<Bitmap> images) {
		// Recycles each bitmap that is not yet recycled and nulls its slot, so the list keeps its
		// size. A null list still leads to the System.gc request.
		if (images != null) {
			for (int i = 0; i < images.size(); i++) {
				if (images.get(i) != null && !images.get(i).isRecycled()) {
					images.get(i).recycle();
					images.set(i, null);
				}
			}
		}
		System.gc();
	}

	/**
	 * Same as the list version, but for an array.
	 */
	public void releaseBitmaps(Bitmap[] images) {
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				if (images[i] != null && !images[i].isRecycled()) {
					images[i].recycle();
					images[i] = null;
				}
			}
		}
		System.gc();
	}

	public void releaseBitmap(Bitmap image) {
		// Only recycles; the caller's reference is left as it is.
		if (image != null && !image.isRecycled()) {
			image.recycle();
		}
	}
	/**
	 * Copies the bundle's extras into the intent when the bundle is not null.
	 */
	protected void startActivity(String tag, int belong,Class<?> activity,Bundle bundle) {
		Intent intent = new Intent(this, activity);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	protected void startActivity(String tag, Class<?> activity) {
		Intent intent = new Intent(this, activity);
		 // With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task, the
		 // activities above it are closed instead of a new copy being stacked.
		 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	/** The server no longer knows the login: sign out here and go to the login screen. */
	protected void loginExpired() {
		Toast.makeText(this, "您的登录已经过期，请重新登录", Toast.LENGTH_SHORT).show();
		try {
			// A failed sign-out is only printed, and the move to the login screen still happens.
			user.loginOut();
		} catch (IOException e) {
			e.printStackTrace();
		}
		startActivity("LoginActivity", LoginActivity.class);
		finish();
	}

	protected void backPre() {
		finish();
	}
	/**
	 * On any subclass screen, the back key asks whether to quit the app instead of going back.
	 * Returning true stops the default back handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	AlertDialog.Builder build = new AlertDialog.Builder(this).setTitle("提示");
			build.setMessage("是否要退出应用程序");
			build.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					exit();				
				}
			}).setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).create().show();   	          
            return true;  
        }else   
            return super.onKeyDown(keyCode, event);  
    }      
    /**
     * Brings the home screen forward and then kills this process, so no further lifecycle
     * callbacks run.
     */
    public void exit(){
    	Intent over = new Intent(Intent.ACTION_MAIN);
		over.addCategory(Intent.CATEGORY_HOME);
		over.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(over);
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
	/**
	 * The number is appended after "tel:". ACTION_CALL places the call directly, which Android
	 * only allows with the CALL_PHONE permission.
	 */
	protected void call(String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri
				.parse("tel:" + number));
		startActivity(intent);
	}
	/** 没网络的情况 */
	public void checkNetwork() {
		if (!isNetworkAvailable()) {
			AlertDialog.Builder build = new AlertDialog.Builder(this).setTitle("没有可用的网络");
			build.setMessage("是否对网络进行设置？");
			build.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// "Yes" opens the system wireless settings through an explicit component name.
					Intent mIntent = new Intent("/");
					ComponentName comp = new ComponentName(
							"com.android.settings",
							"com.android.settings.WirelessSettings");
					mIntent.setComponent(comp);
					mIntent.setAction("android.intent.action.VIEW");
					startActivityForResult(mIntent, 0);
				}
			}).setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					finish();
				}
			}).create().show();
		}
	}

	/**
	 * 检测当前网络是否可用
	 * 
	 * @return boolean
	 */
	protected boolean isNetworkAvailable() {
		// Returns false when there is no active network, and otherwise the active network's
		// availability.
		boolean netStatus = false;
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
			netStatus = info.isAvailable();
		}

		return netStatus;
	}

	/**
	 * Opens the screen for the clicked tab with a zoom transition. For the "mine" tab, a user who
	 * is not logged in is sent to the login screen instead.
	 */
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		super.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		switch (id) {

		case R.id.btn_brand:
			switchTab(BRAND);
			intent.setClass(TemplateActivity.this, BrandStarActivity.class);
			this.startActivity(intent);
			break;
		case R.id.btn_today:
			switchTab(TODAY);
			intent.setClass(TemplateActivity.this, TodayActivity.class);
			this.startActivity(intent);
			break;
		case R.id.btn_classes2:
			switchTab(CLASSES);
			intent.setClass(TemplateActivity.this, MallClassesActivity.class);
			this.startActivity(intent);
			break;
		case R.id.btn_shopping:
			switchTab(SHOPPING);
			intent.setClass(TemplateActivity.this, CartActivity.class);
			this.startActivity(intent);
			break;
		case R.id.btn_mymiqi:
			switchTab(MYMIQI);
			if (user.isLogin())
			{
				intent.setClass(TemplateActivity.this, MymiqiActivity.class);
				this.startActivity(intent);
			}else{
				intent.setClass(TemplateActivity.this, LoginActivity.class);
				this.startActivity(intent);
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Each case gives the chosen tab its "_2" drawable and the other four their "_1" drawable; for
	 * example, SHOPPING gives btn_shopping tabbtn4_2. The buttons are looked up each time rather
	 * than taken from the fields, so this works before initGUI but needs the layout to be set.
	 */
	protected void switchTab(int belong) {
		switch (belong) {
		case TODAY:
			//0表示选中今日，1表示选中品牌，2表示选中分类，3表示选中购物车，4表示选中我的米奇
			((Button) (findViewById(R.id.btn_today)))
					.setBackgroundResource(R.drawable.tabbtn1_2);

			((Button) (findViewById(R.id.btn_brand2)))
							.setBackgroundResource(R.drawable.tabbtn2_1);
			((Button) (findViewById(R.id.btn_classes2)))
							.setBackgroundResource(R.drawable.tabbtn3_1);
			((Button) (findViewById(R.id.btn_shopping)))
							.setBackgroundResource(R.drawable.tabbtn4_1);
			((Button) (findViewById(R.id.btn_mymiqi)))
							.setBackgroundResource(R.drawable.tabbtn5_1);
			break;
		case BRAND:
			((Button) (findViewById(R.id.btn_today)))
				.setBackgroundResource(R.drawable.tabbtn1_1);

			((Button) (findViewById(R.id.btn_brand2)))
					.setBackgroundResource(R.drawable.tabbtn2_2);
			((Button) (findViewById(R.id.btn_classes2)))
					.setBackgroundResource(R.drawable.tabbtn3_1);
			((Button) (findViewById(R.id.btn_shopping)))
					.setBackgroundResource(R.drawable.tabbtn4_1);
			((Button) (findViewById(R.id.btn_mymiqi)))
					.setBackgroundResource(R.drawable.tabbtn5_1);
			break;
		case CLASSES:
			((Button) (findViewById(R.id.btn_today)))
					.setBackgroundResource(R.drawable.tabbtn1_1);

			((Button) (findViewById(R.id.btn_brand2)))
						.setBackgroundResource(R.drawable.tabbtn2_1);
			((Button) (findViewById(R.id.btn_classes2)))
						.setBackgroundResource(R.drawable.tabbtn3_2);
			((Button) (findViewById(R.id.btn_shopping)))
						.setBackgroundResource(R.drawable.tabbtn4_1);
			((Button) (findViewById(R.id.btn_mymiqi)))
						.setBackgroundResource(R.drawable.tabbtn5_1);
			break;
		case SHOPPING:
			((Button) (findViewById(R.id.btn_today)))
					.setBackgroundResource(R.drawable.tabbtn1_1);

			((Button) (findViewById(R.id.btn_brand2)))
						.setBackgroundResource(R.drawable.tabbtn2_1);
			((Button) (findViewById(R.id.btn_classes2)))
						.setBackgroundResource(R.drawable.tabbtn3_1);
			((Button) (findViewById(R.id.btn_shopping)))
						.setBackgroundResource(R.drawable.tabbtn4_2);
			((Button) (findViewById(R.id.btn_mymiqi)))
						.setBackgroundResource(R.drawable.tabbtn5_1);
			break;
		case MYMIQI:
			((Button) (findViewById(R.id.btn_today)))
					.setBackgroundResource(R.drawable.tabbtn1_1);

			((Button) (findViewById(R.id.btn_brand2)))
						.setBackgroundResource(R.drawable.tabbtn2_1);
			((Button) (findViewById(R.id.btn_classes2)))
						.setBackgroundResource(R.drawable.tabbtn3_1);
			((Button) (findViewById(R.id.btn_shopping)))
						.setBackgroundResource(R.drawable.tabbtn4_1);
			((Button) (findViewById(R.id.btn_mymiqi)))
						.setBackgroundResource(R.drawable.tabbtn5_2);
			break;
		default:
			break;
		}
	}

	// Tab点击事件
	private class TabOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btn_today:
				switchTab(TODAY);
				startActivity("TodayActivity", TodayActivity.class);
				break;
			case R.id.btn_brand2:
				switchTab(BRAND);
				startActivity("BrandStarActivity", BrandStarActivity.class);
				break;
			case R.id.btn_classes2:
				switchTab(CLASSES);
				startActivity("MallClassesActivity",
						MallClassesActivity.class);
				break;
			case R.id.btn_shopping:
				switchTab(SHOPPING);
				startActivity("CartActivity", CartActivity.class);
				break;
			case R.id.btn_mymiqi:
				switchTab(MYMIQI);
				if (user.isLogin())
				{
					startActivity("MymiqiActivity", MymiqiActivity.class);
				}else{
					startActivity("LoginActivity",LoginActivity.class);
				}
				
				break;
			}
		}
	}

	/**
	 * The layout must contain all five tab buttons and shopping_number, or findViewById returns
	 * null and the next call throws.
	 */
	public void initGUI() {
		
		btnBrand = (Button) findViewById(R.id.btn_brand2);
		btnBrand.setOnClickListener(new TabOnClickListener());

		btnClasses = (Button) findViewById(R.id.btn_classes2);
		btnClasses.setOnClickListener(new TabOnClickListener());

		btnMymiqi = (Button) findViewById(R.id.btn_mymiqi);
		btnMymiqi.setOnClickListener(new TabOnClickListener());

		btnShopping = (Button) findViewById(R.id.btn_shopping);
		btnShopping.setOnClickListener(new TabOnClickListener());

		btnToday = (Button) findViewById(R.id.btn_today);
		btnToday.setOnClickListener(new TabOnClickListener());
		
		shoppingnumber = (TextView) findViewById(R.id.shopping_number);
		shoppingnumber.setText(cart.getProductNumber()+"");
		// The badge is hidden when the cart is empty; for example, a count of 0 hides it and a
		// count of 3 shows "3".
		if(cart.getProductNumber() == 0){
			shoppingnumber.setVisibility(View.GONE);
		}else{
			shoppingnumber.setVisibility(View.VISIBLE);
		}

	}

	public void insertToCart(Product item){
		try {
			// The cart as it is saved: another screen may have changed it since onCreate.
			cart = new JsonCart(this);
			// The product is always added with a quantity of 1, whatever number it arrived with.
			item.number=1;
			cart.addProduct(item);
			// Saved before the badge is updated, so the badge shows what is stored.
			cart.saveProductList();
			shoppingnumber = (TextView) findViewById(R.id.shopping_number);
			shoppingnumber.setText(cart.getProductNumber()+"");
			if(cart.getProductNumber() == 0){
				shoppingnumber.setVisibility(View.GONE);
			}else{
				shoppingnumber.setVisibility(View.VISIBLE);
			}
		} catch (IOException e) {
			// Any read or write failure is shown as a toast carrying the exception text, and the
			// badge is left unchanged.
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void deleteFromCart(int pos){
		try {
			// pos is an index into the cart's product list, as it is saved (see insertToCart).
			cart = new JsonCart(this);
			// Saved right after the removal, and the badge then shows the new count.
			cart.deleteProduct(pos);
			cart.saveProductList();
			shoppingnumber = (TextView) findViewById(R.id.shopping_number);
			shoppingnumber.setText(cart.getProductNumber()+"");
			if(cart.getProductNumber() == 0){
				shoppingnumber.setVisibility(View.GONE);
			}else{
				shoppingnumber.setVisibility(View.VISIBLE);
			}
		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void loadAsyncData(Object data){
		
	}
}
