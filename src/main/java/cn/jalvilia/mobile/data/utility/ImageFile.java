/*
 * Helpers for storing and fetching Bitmaps. They save and load PNGs under DATA_ROOT on external
 * storage or in app-private files. They download images and cache each one in a private file named
 * after the URL's file name. They also provide placeholder resources. The static fields lastLoaded
 * and lastDownloaded track the newest bitmaps from loadImage and load, so bitmaprecycle can free
 * them.
 */
package cn.jalvilia.mobile.data.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import cn.jalvilia.mobile.gui.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageFile {
	private final static String PNG_FILE_EXTENSION = ".png";
	/**
	 * Evaluated once, when the class loads.
	 */
	public final static String DATA_ROOT = Environment.getExternalStorageDirectory() + "/miqi/";
	public static final int TYPE_BIG = 0;
	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_SMALL = 2;
	public static final int TYPE_TINY = 3;
	public static Bitmap lastLoaded;
	public static Bitmap lastDownloaded;

	public static void saveImageToSD(Bitmap bitmap, String fileName)
			throws IOException {
		// Create the data directory if necessary.
		File dir;
		dir = new File(DATA_ROOT);
		if (!dir.exists()) {
			// mkdir creates only the last directory level, and its result is not checked.
			dir.mkdir();
		}

		// Saving appends .png, but loadImageFromSD appends nothing, so its caller must pass the
		// full file name.
		File file = new File(DATA_ROOT + fileName + PNG_FILE_EXTENSION);
		saveImageToSD(bitmap, file);
	}

	public static Bitmap loadImageFromSD(String fileName) {
		String path = DATA_ROOT + fileName;
		return BitmapFactory.decodeFile(path);
	}

	public static void saveImage(Context context, Bitmap bitmap, String fileName)
			throws IOException {
		FileOutputStream out;
		out = context.openFileOutput(fileName + PNG_FILE_EXTENSION,
				Context.MODE_PRIVATE);

		// PNG is lossless, so Android ignores the quality value 80.
		bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
		out.flush();
		out.close();
	}

	public static Bitmap loadImage(Context context, String _fileName)
			throws IOException {
		Bitmap bitmap;
		String fileName = _fileName + PNG_FILE_EXTENSION;
		File file = context.getFileStreamPath(fileName);
		// Creating an empty file keeps openFileInput from throwing. Decoding that empty file gives
		// null, so a missing image comes back as null.
		if (!file.exists()) {
			file.createNewFile();
		}
		FileInputStream in = context.openFileInput(fileName);
		bitmap = BitmapFactory.decodeStream(in);
		in.close();
		lastLoaded = bitmap;
		return bitmap;
	}

	public static Bitmap downloadImage(Context context, String imageKey)
			throws IOException {
		Bitmap bitmap = null;
		if (imageKey != null) {
			String[] urlParts = parse(imageKey);
			if (urlParts[0] != "" && urlParts[1] != "" && urlParts[2] != "") {
				File file = context.getFileStreamPath(urlParts[1]
						+ PNG_FILE_EXTENSION);
				if (!file.exists()) {
					// The file is created before downloading and deleted if the download fails or
					// nothing decoded, so a later call tries the download again.
					file.createNewFile();
					try {
						bitmap = ImageFile.load(imageKey);
					} catch (IOException e) {
						file.delete();
						throw e;
					}
					if (bitmap != null) {
						BufferedOutputStream bs = new BufferedOutputStream(
								new FileOutputStream(file));
						bitmap.compress(Bitmap.CompressFormat.PNG, 80, bs);
						bs.flush();
						bs.close();
					} else {
						file.delete();
					}
				} else
					bitmap = ImageFile.loadImage(context, urlParts[1]);
			}
		}
		return bitmap;
	}

	public static String[] parse(String url) {
		String[] result = { "", "", "" };
		int start = url.indexOf("://") + 3;
		int end = url.lastIndexOf("/");
		int extension = url.lastIndexOf(".");
		if (start == -1 || end == -1 || extension == -1
				|| end > url.length() || start > url.length()
				|| extension > url.length() || end <= start || end >= extension)
			return result;
		result[0] = url.substring(start, end + 1);
		result[1] = url.substring(end + 1, extension);
		result[2] = url.substring(extension + 1);
		return result;
	}

	/**
	 * Returns null for any response other than 200. lastDownloaded keeps the last result.
	 */
	public static Bitmap load(String imageUrl) throws IOException {
		Bitmap bitmap=null;
		URL url = new URL(imageUrl); 
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setDoInput(true);
	    if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
	    	con.connect();  
			InputStream is = con.getInputStream();
			// decodeStream also returns null when a 200 body is not a decodable image.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			con.disconnect();
	    } else {
	    	con.disconnect();
	    }
	    lastDownloaded = bitmap;
		return bitmap;
	}
	
	/**
	 * Recycles only the two tracked bitmaps. Do not call it while either bitmap is still being
	 * drawn, because a recycled bitmap can no longer be used.
	 */
	public static void bitmaprecycle(){
		if(lastLoaded!=null&&!lastLoaded.isRecycled()){
			 lastLoaded.recycle(); 
			 lastLoaded=null;
		}
		if(lastDownloaded!=null&&!lastDownloaded.isRecycled()){
			lastDownloaded.recycle(); 
			lastDownloaded=null;
		}
		 System.gc(); 
	}

	public static void saveImageToSD(Bitmap image, File file)
			throws IOException {
		BufferedOutputStream bs = new BufferedOutputStream(
				new FileOutputStream(file));
		image.compress(Bitmap.CompressFormat.PNG, 80, bs);
		bs.flush();
		bs.close();
	}
	
	/**
	 * An unknown type returns null.
	 */
	public static Bitmap getTempBitmap(Context context,int type){
		Bitmap placeholder = null;
		switch(type){
		case TYPE_BIG:
			placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.temp1);
			break;
		case TYPE_NORMAL:
			placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.temp3);
			break;
		case TYPE_SMALL:
			placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.temp4);
			break;
		case TYPE_TINY:
			placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.temp2);
			break;
		}
		return placeholder;
	}
}
