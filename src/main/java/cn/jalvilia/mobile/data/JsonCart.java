/*
 * Keeps the shopping cart as an in-memory product list that is loaded from, and saved to, JSON
 * text stored through Json under the TAG key. The constructor parses that text only when it is
 * non-empty. Later changes stay in memory until saveProductList is called; clearCart is the
 * exception and writes at once. Lookups and updates match on product id, and adding a product that
 * is already present raises its number instead of adding a second entry.
 */
package cn.jalvilia.mobile.data;

import android.content.Context;

import cn.jalvilia.mobile.data.utility.Json;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class JsonCart {
	
	public static String TAG = "JsonCart";
	private Context context;
	
	private ArrayList<Product> products;
	
	public JsonCart(Context _context) throws IOException {
		context = _context;
		products = new ArrayList<Product>();
		
		String jsonStr = Json.readJsonString(context, TAG);
		if (!jsonStr.equals("")) {
			setProductList(jsonStr);
		}
	}
	
	//清空购物车
	public void clearCart() throws IOException {
		products.clear();
		// Saving an empty string lets the constructor's empty check skip parsing when this text is
		// read back.
		Json.saveJsonString(context, TAG, "");
	}
	
	public String setCartToJson() {
		Gson gson = new Gson();
		return gson.toJson(products);
	}
	
	//保存JSON文件
	public void saveProductList() throws IOException {
		Json.saveJsonString(context, TAG, setCartToJson());
	}
	
	
	
	//解析并加入商品列表
	public ArrayList<Product> setProductList(String jsonStr) throws IOException {
		// Parsed products are appended to the current list rather than replacing it.
		JsonReader reader = new JsonReader(new StringReader(jsonStr));
		JsonProduct pro = new JsonProduct();
		
		//检测是否为合法数组
		reader.beginArray();
		while (reader.hasNext()) {
			products.add(pro.getProduct(reader));
		}
		reader.endArray();
		return products;
	}
	
	//获取购物车列表
	public ArrayList<Product> getProductList() {
		return products;
	}
	
	//获取某一项商品
	public Product getProduct(int _pos) {
		return products.get(_pos);
	}
	
	//根据ID号获取购物车对应项
	public Product getProductById(int _id) {
		// If no product has the id, a new empty Product is returned instead of null.
		Product pro = new Product();
		
		int num = products.size();
		for (int i = 0; i < num; i += 1) {
			if (_id == products.get(i).id) {
				pro = products.get(i);
				break;
			}
		}
		
		return pro;
	}
	
	//设置成对应项
	public void setProduct(int index, Product _product) {
		products.set(index, _product);
	}
	
	//根据ID号设置购物车商品内容
	public void setProductById(int id, Product _product) {
		int num = products.size();
		for (int i = 0; i < num; i += 1) {
			if (id == products.get(i).id) {
				products.set(i, _product);
			}
		}
	}
	
	//增加商品
	public void addProduct(Product _product) {
		// E.g. if the cart holds id 3 with number 1, adding another id 3 sets that entry's number
		// to 2, and the argument itself is not stored.
		int id = checkSame(_product);
		if (id == -1) {
			products.add(_product);
		} else {
			Product pro = getProductById(id);
			pro.number += 1;
			setProductById(id, pro);
		}
	}
	
	//检测新添加的商品是否与购物车相同商品
	private int checkSame(Product _product) {
		int id = -1;
		int num = products.size();
		int proId = _product.id;
		
		for (int i = 0; i < num; i += 1) {
			if (proId == products.get(i).id) {
				id = proId;
				break;
			}
		}
		
		return id;
	}
	
	//从列表删除有关ID号的项
	public Product deleteProductById(int id) {
		Product pro = new Product();
		
		int num = products.size();
		
		for (int i = 0; i < num; i += 1) {
			if (id == products.get(i).id) {
				pro = products.get(i);
				products.remove(i);
				// Stepping i and num back re-checks the index the next product shifted into, so
				// every match is removed; e.g. ids [5,5,7] with id 5 leave [7] and return the
				// second 5.
				i--;
				num--;
			}
		}
		
		return pro;
	}
	
	public Product deleteProduct(int position) {
		Product pro = new Product();
		
		int num = products.size();
		
		for (int i = 0; i < num; i += 1) {
			// An out-of-range position removes nothing and returns a new empty Product.
			if (position == i) {
				pro = products.get(i);
				products.remove(i);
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
	
	//获取购物车商品
	public Product[] toProducts() {	
		Product[] products = new Product[this.products.size()];
		for (int i = 0; i < this.products.size(); ++i ) {
			products[i] = this.products.get(i);
		}
		return products;
	}
	
	//设置某一项商品的数量
	public void setProductNumber(int position, int number) {
		products.get(position).number = number;
	}
	
}
