/*
 * Reads JSON text from a URL or a stream as one string with the lines joined. It also saves, reads
 * and deletes JSON text in app-private files, adding the .json suffix to every name.
 */
package cn.jalvilia.mobile.data.utility;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.EncodingUtils;

public class Json {

	public static final String JSON_FILE_EXTENSION = ".json";
	
	/*
	 * download json text from the given url; empty if the response is not 200.
	 */
	public static String getJsonString(String urlStr) throws IOException{
		URL url = new URL(urlStr);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		int rc = http.getResponseCode();
		StringBuilder builder = new StringBuilder();
		String line;
		if(rc==HttpURLConnection.HTTP_OK) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream()));
			// Line breaks are dropped. This leaves JSON intact, since newlines outside strings are
			// only whitespace.
			line = reader.readLine();
			while(line!=null){
				builder.append(line);
				line = reader.readLine();
			}
			reader.close();
        }
		http.disconnect();
		return builder.toString();
	}
	
	public static String getJsonString(InputStream in) throws IOException{
		StringBuilder builder = new StringBuilder();
		String line;
		// The caller owns the stream; it is not closed here. Bytes are decoded with the platform
		// default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		line = reader.readLine();
		while(line!=null){
			builder.append(line);
			line = reader.readLine();
		}
		return builder.toString();
	}
	
	public static void saveJsonString(Context context, String fileName,
			String content) throws IOException {
		FileOutputStream out;
		out = context.openFileOutput(fileName + JSON_FILE_EXTENSION,
				Context.MODE_PRIVATE);		
		// On Android the default charset is UTF-8, which matches the decoding in readJsonString.
		byte[] bytes = content.getBytes();
		out.write(bytes);
		out.close();
	}
	
	/**
	 * Returns false when the file did not exist or could not be deleted.
	 */
	public static boolean deleteJsonFile(Context context, String _fileName) {
		boolean succ = false;
		String fileName = _fileName + JSON_FILE_EXTENSION;
		File file = context.getFileStreamPath(fileName);
		if (file.exists()) {
			succ = file.delete();
		}
		return succ;
	}
	
	public static String readJsonString(Context context, String _fileName) throws IOException {
		String fileName = _fileName + JSON_FILE_EXTENSION;
		File file = context.getFileStreamPath(fileName);
		// A missing file is created empty, so reading it returns "" instead of throwing.
		if (!file.exists()) {
			file.createNewFile();
		}
		FileInputStream in = context.openFileInput(fileName);
		// available() is taken as the file length, and a single read fills the buffer.
		int length = in.available();
		byte[] buffer = new byte[length];
		in.read(buffer);
		in.close();
		return EncodingUtils.getString(buffer, "utf-8");
	}
	
	
}
