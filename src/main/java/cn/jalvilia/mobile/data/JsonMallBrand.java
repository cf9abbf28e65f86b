/*
 * Holds one brand mall entry and parses a JSON array of brand objects into a list of them, one per
 * object and in array order. Known keys fill the matching field and any other key is skipped.
 */
package cn.jalvilia.mobile.data;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class JsonMallBrand {

	public static final String MALL_BRAND = "http://mobile.shopsite.example/malls";
	/** 品牌商城ID */
	public int id;
	/** 图片地址 */
	public String logo;
	/** 中文名称 */
	public String brandname_cn;
	/** 英文名称 */
	public String brandname_en;
	
	public static ArrayList<JsonMallBrand> getData(String data) throws IOException {
		
		final ArrayList<JsonMallBrand> brands = new ArrayList<JsonMallBrand>();
		JsonReader reader = new JsonReader(new StringReader(data));
		
		reader.beginArray();
		while (reader.hasNext()) {
			final JsonMallBrand brand = new JsonMallBrand();
			
			reader.beginObject();
			while (reader.hasNext()) {
				String tagName = reader.nextName();
				if (tagName.equals("id")) {
					brand.id = reader.nextInt();
				} else if (tagName.equals("logo") && reader.peek() != JsonToken.NULL) {
					brand.logo = reader.nextString();
				} else if (tagName.equals("brandname_cn")) {
					brand.brandname_cn = reader.nextString();
				} else if (tagName.equals("brandname_en")) {
					brand.brandname_en = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			brands.add(brand);
		}
		reader.endArray();
		return brands;
	}
	
}
