/*
 * Holds a product list and converts between it and JSON: a streaming reader parses product objects
 * key by key, and Gson writes the whole list or a single element back out. The string constructor
 * fills the list from a JSON array at once. The no-arg constructor starts empty, so the parser can
 * be used on its own, as the cart does, or items can be added later. Positional getters and
 * setters index straight into the list, while the id-based methods scan it.
 */
package cn.jalvilia.mobile.data;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

//处理商品
public class JsonProduct {
	
	/**
	 * Returned directly by getProductList, so a caller that modifies the returned list changes
	 * this one too.
	 */
	private ArrayList<Product> products;
	
	//构造函数
	public JsonProduct(String jsonStr) throws IOException {
		products = new ArrayList<Product>();
		getProductList(jsonStr);
	}
	
	public JsonProduct() {
		products = new ArrayList<Product>(); 
	}
	
	/**
	 * For text holding one product object; the list is left unchanged.
	 */
	public Product getProduct(String jsonStr) throws IOException {
		JsonReader reader = new JsonReader(new StringReader(jsonStr));
		return getProduct(reader);
	}
	
	//获取某一项商品
	public Product getProduct(int _pos) {
		return products.get(_pos);
	}

	//获取某一项商品
	public Product getProduct(JsonReader reader) throws IOException {
		// No key is checked for null, so a null on any recognised key throws
		// IllegalStateException; unknown keys are skipped, fields left unset keep Product's
		// defaults, and prices are narrowed from double to float.
		Product product = new Product();
			
		reader.beginObject();
		
		while (reader.hasNext()) {

			String tagName = reader.nextName();

			if (tagName.equals("id")) {
				product.id = reader.nextInt();
			} else if (tagName.equals("brand_id")) {
				product.brand_id = reader.nextInt();
			} else if (tagName.equals("base_number")) {
				product.base_number = reader.nextInt();
			} else if (tagName.equals("begin_time")) {
				product.begin_time = reader.nextLong();
			} else if (tagName.equals("end_time")) {
				product.end_time = reader.nextLong();
			} else if (tagName.equals("image")) {
				product.image = reader.nextString();
			} else if (tagName.equals("market_price")) {
				product.market_price = (float)reader.nextDouble();
			} else if (tagName.equals("max_number")) {
				product.max_number = reader.nextInt();
			} else if (tagName.equals("name")) {
				product.name = reader.nextString();
			} else if (tagName.equals("now_number")) {
				product.now_number = reader.nextInt();
			} else if (tagName.equals("team_price")) {
				product.team_price = (float)reader.nextDouble();
			} else if (tagName.equals("thumb")) {
				product.thumb = reader.nextString();
			} else if (tagName.equals("thumb2")) {
				product.thumb2 = reader.nextString();
			} else if (tagName.equals("title")) {
				product.title = reader.nextString();
			} else if (tagName.equals("web_id")) {
				product.web_id = reader.nextInt();
			} else if (tagName.equals("product")) {
				product.product = reader.nextString();
			} else if (tagName.equals("number")) {
				product.number = reader.nextInt();
			} else if (tagName.equals("team_id")) {
				product.team_id = reader.nextInt();
			} else {
				reader.skipValue();
			}

		}
		
		reader.endObject();

		return product;
	}
	
	//获取商品列表
	public ArrayList<Product> getProductList(String data) throws IOException {
		// Appends to the existing list, e.g. a two-element array read twice on a fresh instance
		// gives a size of 4.
		JsonReader reader = new JsonReader(new StringReader(data));
		//测试是否为合法数组
		reader.beginArray();
		
		while (reader.hasNext()) {
			products.add(getProduct(reader));
		}
		
		//结束列表
		reader.endArray();
		return products;
	}
	
	//生成Json列表
	public String setProductListToJson() {
		Gson gson = new Gson();
		return gson.toJson(products);
	}

	//生成Json列表
	public String setProductListToJson(ArrayList<Product> _products) {
		Gson gson = new Gson();
		return gson.toJson(_products);
	}

	//讲对应项变成Json
	public String setProductToJson(int _position) {
		Gson gson = new Gson();
		return gson.toJson(products.get(_position));
	}

	//将对应项变成Json
	public static String setProductToJson(ArrayList<Product> _products,int _position) {
		Gson gson = new Gson();
		return gson.toJson(_products.get(_position));
	}
	
	public void addProduct(Product _product) {
		products.add(_product);
	}
	
	public Product deleteProductById(int id) {
		Product pro = new Product();
		
		int num = products.size();
		
		for (int i = 0; i < num; i += 1) {
			if (id == products.get(i).id) {
				pro = products.get(i);
				products.remove(i);
				// Stepping back after a removal re-checks the index the next product moved into,
				// so all products with the id are removed; the last one removed is returned, or a
				// new empty Product if none matched.
				i--;
				num--;
			}
		}
		
		return pro;
	}
	
	//检测列表是否为空
	public boolean isEmpty() {
		boolean empty = true;
		if (products.size() != 0) {
			empty = false;
		}
		
		return empty;
	}
	
	//取得列表中商品数量
	public int getProductNumber() {
		return products.size();
	}
	
	//取得商品列表
	public ArrayList<Product> getProductList() {
		return products;
	}
	
	//设置成对应项
	public void setProduct(int index, Product _product) {
		products.set(index, _product);
	}

	//根据ID号设置商品内容
	public void setProductById(int id, Product _product) {
		int num = products.size();
		for (int i = 0; i < num; i += 1) {
			// Every product with the id is replaced, not only the first.
			if (id == products.get(i).id) {
				products.set(i, _product);
			}
		}
	}
	
}
