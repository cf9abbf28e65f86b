/*
 * Base for parsers that turn JSON text into a list of items.
 */
package cn.jalvilia.mobile.data;

import java.io.IOException;
import java.util.ArrayList;

public abstract class JsonData {
	//获取json数据
	public abstract ArrayList<?> getData(String data) throws IOException;
}
