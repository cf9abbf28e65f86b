/*
 * Parses address JSON into Address objects with a streaming reader and writes an Address back to
 * JSON with Gson. Objects are read key by key: recognised keys fill the matching field and other
 * keys are skipped. Only tel and areacode may be null, because their null value falls through to
 * skipValue and leaves the field at its default. getData reads an array of objects, the instance
 * getItem reads one bare object, and the static getAddress reads an array holding one object.
 */
package cn.jalvilia.mobile.data;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class JsonAddress extends JsonData {

	/**
	 * Replaced by each call to the instance getItem(JsonReader), so it holds only the last address
	 * parsed.
	 */
	private Address address;
	
	//构造函数
	public JsonAddress() {
		
	}
	
	//解析单个地址
	public Address getItem(String jsonStr) throws IOException {
		JsonReader reader = new JsonReader(new StringReader(jsonStr));
		return getItem(reader);
	}
	
	public String setItem(String name, Address address) {
		Gson gson = new Gson();
		return gson.toJson(address);
	}
	
	/**
	 * The reader must be at the start of an object; a null on any mapped key other than tel or
	 * areacode makes nextString or nextInt throw IllegalStateException.
	 */
	public Address getItem(JsonReader reader) throws IOException {
		reader.beginObject();
		address = new Address();
		
		while (reader.hasNext()) {

			String tagName = reader.nextName();

			if (tagName.equals("id")) {
				address.id = reader.nextInt();
			} else if (tagName.equals("realname")) {
				address.realname = reader.nextString();
			} else if (tagName.equals("mobile")) {
				address.mobile = reader.nextString();
			} else if (tagName.equals("tel") && reader.peek() != JsonToken.NULL) {
				address.tel = reader.nextString();
			} else if (tagName.equals("area")) {
				address.area = reader.nextString();
			} else if (tagName.equals("address")) {
				address.address = reader.nextString();
			} else if (tagName.equals("zipcode")) {
				address.zipcode = reader.nextString();
			} else if (tagName.equals("ismain")) {
				address.ismain = reader.nextInt();
			} else if (tagName.equals("areacode") && reader.peek() != JsonToken.NULL) {
				address.areacode = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		
		reader.endObject();	
		
		return address;
	}
	
	//获取某一项地址
	public static Address getAddress(JsonReader reader) throws IOException {
		reader.beginObject();
		
		// Unlike getItem, this builds a local Address, so the instance field is left untouched.
		Address address = new Address();
		while (reader.hasNext()) {
			String tagName = reader.nextName();
			if (tagName.equals("id")) {
				address.id = reader.nextInt();
			} else if (tagName.equals("realname")) {
				address.realname = reader.nextString();
			} else if (tagName.equals("mobile")) {
				address.mobile = reader.nextString();
			} else if (tagName.equals("tel") && reader.peek() != JsonToken.NULL) {
				address.tel = reader.nextString();
			} else if (tagName.equals("area")) {
				address.area = reader.nextString();
			} else if (tagName.equals("address")) {
				address.address = reader.nextString();
			} else if (tagName.equals("zipcode")) {
				address.zipcode = reader.nextString();
			} else if (tagName.equals("ismain")) {
				address.ismain = reader.nextInt();
			} else if (tagName.equals("areacode") && reader.peek() != JsonToken.NULL) {
				address.areacode = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return address;
	}
 	
	public static Address getAddress(String addressStr) throws IOException {
		JsonReader reader = new JsonReader(new StringReader(addressStr));
		// The text must be an array holding exactly one object, because endArray throws if a
		// second element follows.
		reader.beginArray();
		Address address = getAddress(reader);
		reader.endArray();
		return address;
	}
	
	//获取所有的地址
	@Override
	public ArrayList<?> getData(String data) throws IOException {
		final ArrayList<Address> addresses = new ArrayList<Address>();
		//读取
		JsonReader reader = new JsonReader(new StringReader(data));
		// Elements are parsed by getItem one at a time and added in array order; an empty array
		// yields an empty list.
		reader.beginArray();
		
		//存储
		while (reader.hasNext()) {
			addresses.add(getItem(reader));
		}
		
		reader.endArray();
		return addresses;
		
	}

}
