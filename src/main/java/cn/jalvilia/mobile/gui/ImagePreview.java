/*
 * A dialog that shows the bitmap given to its constructor in the image_switch view; touching the
 * close button, or any touch the dialog itself receives, dismisses it.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * 图片浏览。
 */
public class ImagePreview extends Dialog{

	 private ImageView image_switch;
	 
	 private Button close;
	 
	 private Bitmap image;
	 
	public  ImagePreview(Context context, int theme,Bitmap image) {
		super(context, theme);
		// Only the reference is kept here; the bitmap is put on the view later, in onCreate.
		this.image = image;
	}

	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);  
		 setContentView(R.layout.image_preview);
		 
		 findViews();
	 }
	
	private void findViews() {
		image_switch = (ImageView)findViewById(R.id.image_switch);
		image_switch.setImageBitmap(image);
		
		close = (Button)findViewById(R.id.close);
		close.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				// Returning false leaves the touch unconsumed, so the button still handles it; the
				// dismiss happens on the first touch event, usually the press.
				return false;
			}
		});
		
	}

	/** 
     * When Touch, Close The Dialog 
     */  
    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
        dismiss();  
        return super.onTouchEvent(event);  
    }  

}
