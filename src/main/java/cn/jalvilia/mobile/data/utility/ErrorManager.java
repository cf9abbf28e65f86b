/*
 * Turns server status codes into localized toast messages. showErrorMessage(Context,String) reads
 * a JSON error object and shows the server's message. It then passes the code to
 * showErrorMessage(Context,int), which maps known codes to string resources. checkNetCode treats
 * 200 as success and shows the mapped message for anything else. isLoginExpired decides from the
 * shape of a raw answer whether it is an error object instead of a list.
 */
package cn.jalvilia.mobile.data.utility;

import android.content.Context;
import android.widget.Toast;

import cn.jalvilia.mobile.gui.R;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;

public class ErrorManager {
	//NetCode
	public static final int SUCESS = 200;
	public static final int ERR_EMPTY_ID_KEY = 100;
	public static final int ERR_EMAIL = 102;
	public static final int ERR_EMPTY_APP = 101;
	public static final int ERR_PASS = 103;
	public static final int ERR_FORBID=104;
	public static final int ERR_EMPTY_EMAIL_PASSWORD = 105;
	public static final int ERR_ILLEGAL_EMAIL = 106;
	public static final int ERR_PASSWORD_DIFFERENT = 107;
	public static final int ERR_EMAIL_EXIST = 108;
	public static final int ERR_USERNAME_EXIST = 109;
	public static final int ERR_INVALID_TOKEN = 201;
	/**
	 * No case in showErrorMessage(Context,int) handles this code, so it shows the unknown-error
	 * text.
	 */
	public static final int ERR_TOKEN_NULL = 202;
	public static final int ERR_ADD_NEW_ADDRESS_FAILED = 501;
	public static final int ERR_INVALID_MODIFY=502;
	public static final int ERR_SUBMITTED_DATA_NULL=503;
	public static final int ERR_MODIFY_FAILED = 504;
	public static final int ERR_EMPTY_CART=601;
	public static final int ERR_EMPTY_ADDRESS=602;
	public static final int ERR_PRODUCT_SOLD_OUT=603;
	public static final int ERR_PRODUCT_LIMIT=604;
	public static final int ERR_PRODUCT_UNUSEABLE=605;
	public static final int ERR_COUPON_OUT_OF_DATE=606;
	public static final int ERR_COUPON_INVALID=607;
	public static final int ERR_COUPON_BINDING=608;
	public static final int ERR_FILL_50=609;
	public static final int ERR_FILL_X=610;
	public static final int ERR_COUPON_ERROR=611;
	public static final int ERR_COUPON_NOT_START_TO_USE=612;
	
	/**
	 * The message must be a single JSON object, or JsonReader throws IOException. Only the fields
	 * statuscode and message are read; all other fields are skipped. If statuscode is absent,
	 * errNo stays 0 and the unknown-error text follows. If message is absent, an empty toast is
	 * shown.
	 */
	public static void showErrorMessage(Context context,String message) throws IOException{
		String tagName;
		String netMessage = "";
		int errNo = 0;
		JsonReader reader = new JsonReader(new StringReader(message));
		reader.beginObject();
		while(reader.hasNext()){
			tagName = reader.nextName();
			if(tagName.equals("statuscode")){
				errNo = reader.nextInt();
			} else if(tagName.equals("message")) {
				netMessage = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		Toast.makeText(context, netMessage, Toast.LENGTH_SHORT).show();
		// This queues a second toast with the local text for the code, right after the server's
		// own message.
		showErrorMessage(context, errNo);
	}
	
	/**
	 * A list answer starts with '['. An error object ('{' first, or second after a stray
	 * character) or no answer at all means the login expired.
	 */
	public static boolean isLoginExpired(String answer) {
		// Worked cases: " {..." trims to "{..." and gives true, and "x{..." gives true. "[]" gives
		// false, "" gives true through the length check, and "ok" gives false because neither '['
		// nor a second-place '{' appears. A null answer throws NullPointerException.
		String trim = answer.trim();
		return trim.length() < 2 || trim.charAt(0) == '{' || (trim.charAt(0) != '[' && trim.charAt(1) == '{');
	}
	
	/**
	 * The default branch covers 0, 200 and any code not listed, such as 202, and shows err_unknow.
	 */
	public static void showErrorMessage(Context context,int errNo){
		String err = "";
		switch(errNo){
		case ERR_EMPTY_ID_KEY:
			err = context.getResources().getString(R.string.err_empty_id_key);
			break;
		case ERR_EMAIL:
			err = context.getResources().getString(R.string.err_email);
			break;
		case ERR_EMPTY_APP:
			err = context.getResources().getString(R.string.err_empty_app);
			break;
		case ERR_PASS:
			err = context.getResources().getString(R.string.err_pass);
			break;
		case ERR_FORBID:
			err = context.getResources().getString(R.string.err_forbid);
			break;
		case ERR_EMPTY_EMAIL_PASSWORD:
			err = context.getResources().getString(R.string.err_empty_email_password);
			break;
		case ERR_ILLEGAL_EMAIL:
			err = context.getResources().getString(R.string.err_illegal_email);
			break;
		case ERR_PASSWORD_DIFFERENT:
			err = context.getResources().getString(R.string.err_password_different);
			break;
		case ERR_EMAIL_EXIST:
			err = context.getResources().getString(R.string.err_email_exit);
			break;
		case ERR_USERNAME_EXIST:
			err = context.getResources().getString(R.string.err_username_exist);
			break;
		case ERR_INVALID_TOKEN:
			err = context.getResources().getString(R.string.err_invalid_token);
			break;
		case ERR_ADD_NEW_ADDRESS_FAILED:
			err = context.getResources().getString(R.string.err_add_new_address_failed);
			break;
		case ERR_INVALID_MODIFY:
			err = context.getResources().getString(R.string.err_invalid_modify);
			break;
		case ERR_SUBMITTED_DATA_NULL:
			err = context.getResources().getString(R.string.err_submitted_data_null);
			break;
		case ERR_MODIFY_FAILED:
			err = context.getResources().getString(R.string.err_modify_failed);
			break;
		case ERR_EMPTY_CART:
			err = context.getResources().getString(R.string.err_empty_cart);
			break;
		case ERR_EMPTY_ADDRESS:
			err = context.getResources().getString(R.string.err_empty_address);
			break;
		case ERR_PRODUCT_SOLD_OUT:
			err = context.getResources().getString(R.string.err_product_sold_out);
			break;
		case ERR_PRODUCT_LIMIT:
			err = context.getResources().getString(R.string.err_product_limit);
			break;
		case ERR_PRODUCT_UNUSEABLE:
			err = context.getResources().getString(R.string.err_product_unuseable);
			break;
		case ERR_COUPON_OUT_OF_DATE:
			err = context.getResources().getString(R.string.err_coupon_out_of_date);
			break;
		case ERR_COUPON_INVALID:
			err = context.getResources().getString(R.string.err_coupon_invalid);
			break;
		case ERR_COUPON_BINDING:
			err = context.getResources().getString(R.string.err_coupon_binding);
			break;
		case ERR_FILL_50:
			err = context.getResources().getString(R.string.err_fill_50);
			break;
		case ERR_FILL_X:
			err = context.getResources().getString(R.string.err_fill_x);
			break;
		case ERR_COUPON_ERROR:
			err = context.getResources().getString(R.string.err_coupon_error);
			break;
		case ERR_COUPON_NOT_START_TO_USE:
			err = context.getResources().getString(R.string.err_coupon_not_start_to_use);
			break;
		default:
			err = context.getResources().getString(R.string.err_unknow);
			break;
		}
		Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns true only for 200. Any other code shows a toast and returns false, so callers can
	 * branch on the result.
	 */
	public static boolean checkNetCode(Context context,int code){
		boolean isSucess = false;
		if(code==SUCESS)
			isSucess = true;
		else
			showErrorMessage(context, code);
		
		return isSucess;
	}
}
