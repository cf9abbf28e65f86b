/*
 * Parses order JSON into Order objects with a streaming reader and writes an Order with Gson.
 * getItem reads one object key by key, and getData reads an array and hands each element to
 * getItem. Each recognised key is read only when its value is not null, so a null value or an
 * unknown key falls through to skipValue and the field keeps Order's default.
 */
package cn.jalvilia.mobile.data;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class JsonOrder extends JsonData {
	
	//订单
	private Order order;
	
	//构造方法
	public JsonOrder() {
		
	}
	
	/**
	 * For text that is a single order object rather than an array.
	 */
	public Order getItem(String jsonStr) throws IOException {
		JsonReader reader = new JsonReader(new StringReader(jsonStr));
		return getItem(reader);
	}

	//生成对应项
	public String setItem(Order order) {
		// Gson writes Order's fields by reflection, so the output keys follow Order's field names.
		Gson gson = new Gson();
		return gson.toJson(order);
	}
	
	//根据Json流获取订单
	public Order getItem(JsonReader reader) throws IOException {
		reader.beginObject();
		// The field is replaced on each call, so it holds only the last order parsed.
		order = new Order();
		
		while (reader.hasNext()) {
			
			String tagName = reader.nextName();
			
			if (tagName.equals("id") && reader.peek() != JsonToken.NULL) {
				order.id = reader.nextInt();
			} else if (tagName.equals("price") && reader.peek() != JsonToken.NULL) {
				// Money values are read as double and narrowed to float, so digits beyond float
				// precision are lost.
				order.price = (float)reader.nextDouble();
			} else if (tagName.equals("state") && reader.peek() != JsonToken.NULL) {
				order.state = reader.nextString();
			} else if (tagName.equals("origin") && reader.peek() != JsonToken.NULL) {
				order.origin = (float)reader.nextDouble();
			} else if (tagName.equals("create_time") && reader.peek() != JsonToken.NULL) {
				order.create_time = reader.nextString();
			} else if (tagName.equals("pay_time") && reader.peek() != JsonToken.NULL) {
				order.pay_time = reader.nextString();
			} else if (tagName.equals("express_time") && reader.peek() != JsonToken.NULL) {
				order.express_time = reader.nextString();
			} else if (tagName.equals("express_no") && reader.peek() != JsonToken.NULL) {
				order.express_no = reader.nextString();
			} else if (tagName.equals("confirm_time") && reader.peek() != JsonToken.NULL) {
				order.confirm_time = reader.nextString();
			} else if (tagName.equals("express_id") && reader.peek() != JsonToken.NULL) {
				order.express_id = reader.nextInt();
			} else if (tagName.equals("user_id") && reader.peek() != JsonToken.NULL) {
				order.user_id = reader.nextInt();
			} else if (tagName.equals("express") && reader.peek() != JsonToken.NULL) {
				order.express = reader.nextString();
			} else if (tagName.equals("service") && reader.peek() != JsonToken.NULL) {
				order.service = reader.nextString();
			} else if (tagName.equals("status") && reader.peek() != JsonToken.NULL) {
				order.status = reader.nextString();
			} else if (tagName.equals("express") && reader.peek() != JsonToken.NULL) {
				order.express = reader.nextString();
			} else if (tagName.equals("offer") && reader.peek() != JsonToken.NULL) {
				order.offer = (float)reader.nextDouble();
			} else if (tagName.equals("fare") && reader.peek() != JsonToken.NULL) {
				order.fare = (float)reader.nextDouble();
			} else if (tagName.equals("coupon_money") && reader.peek() != JsonToken.NULL) {
				order.coupon_money = (float)reader.nextDouble();
			} else  if (tagName.equals("realname") && reader.peek() != JsonToken.NULL) {
				order.realname = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		
		reader.endObject();
		return order;
	}

	//返回Json列表
	@Override
	public ArrayList<?> getData(String data) throws IOException {
		final ArrayList<Order> orders = new ArrayList<Order>();
		//读取每一个项目
		JsonReader reader = new JsonReader(new StringReader(data));
		//检测Json是否为合法数组
		reader.beginArray();
		// Orders keep their array order; an empty array yields an empty list, and text that is not
		// an array makes beginArray throw.
		while (reader.hasNext()) {
			orders.add(getItem(reader));
		}
		//停止读取列表
		reader.endArray();
		return orders;
	}
	
}
