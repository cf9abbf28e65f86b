/*
 * Turns a JSON array of class objects into a list, one JsonTodayClasses per element, through a
 * single static streaming parser. Each known key is copied onto the matching public field, and any
 * other key is skipped. Only czone, keywords and areacode tolerate a JSON null; a null in another
 * recognised field makes the reader throw.
 */
package cn.jalvilia.mobile.data;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * class data structure for Today Collection classes data
 */
public final class JsonTodayClasses {

    public static final String TODAY_CLASSES = "http://mobile.shop.example/today/class";
    public int id;
    /** 一级分类ID:100路迹 */
    public String zone;
    public int zone_pid;
    /** 一级目的地名称:德国 */
    public Object czone;
    /** 目的地名称:柏林 */
    public String name;
    /** 目的地名称拼音:berlin */
    public String ename;
    /** 地区首字母选择分类增加 */
    public String letter;
    /**
     * Read as a double and narrowed to float, so a value such as 12.345678901 is stored as about
     * 12.345679.
     */
    public float fare;
    public String siteurl;
    public int status;
    public int displayorder;
    public String highlight;
    /** 关键词SEO使用 */
    public String keywords;
    /** 高清图地址 */
    public String image;
    /**
     * Holds a boxed Integer from nextInt when present and otherwise stays null.
     */
    public Object areacode;
    /** 目的地描述SEO使用 */
    public String description;

    /**
     * Expects classData to be a JSON array of objects, and malformed input raises IOException. An
     * empty array returns an empty list, and objects are added in the order they appear.
     */
    public static ArrayList<JsonTodayClasses> getData(String classData) throws IOException {

        ArrayList<JsonTodayClasses> arrayList = new ArrayList<JsonTodayClasses>();
        JsonReader reader = new JsonReader(new StringReader(classData));
        reader.beginArray();
        while (reader.hasNext()) {
            JsonTodayClasses todayClasses = new JsonTodayClasses();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    todayClasses.id = reader.nextInt();
                } else if (name.equals("zone")) {
                    todayClasses.zone = reader.nextString();
                } else if (name.equals("zone_pid")) {
                    todayClasses.zone_pid = reader.nextInt();
                } else if (name.equals("czone") && reader.peek() != JsonToken.NULL) {
                    todayClasses.czone = reader.nextString();
                } else if (name.equals("name")) {
                    todayClasses.name = reader.nextString();
                } else if (name.equals("ename")) {
                    todayClasses.ename = reader.nextString();
                } else if (name.equals("letter")) {
                    todayClasses.letter = reader.nextString();
                } else if (name.equals("fare")) {
                    todayClasses.fare = (float) reader.nextDouble();
                } else if (name.equals("siteurl")) {
                    todayClasses.siteurl = reader.nextString();
                } else if (name.equals("status")) {
                    todayClasses.status = reader.nextInt();
                } else if (name.equals("displayorder")) {
                    todayClasses.displayorder = reader.nextInt();
                } else if (name.equals("highlight")) {
                    todayClasses.highlight = reader.nextString();
                } else if (name.equals("keywords") && reader.peek() != JsonToken.NULL) {
                    todayClasses.keywords = reader.nextString();
                } else if (name.equals("image")) {
                    todayClasses.image = reader.nextString();
                } else if (name.equals("areacode") && reader.peek() != JsonToken.NULL) {
                    todayClasses.areacode = reader.nextInt();
                } else if (name.equals("description")) {
                    todayClasses.description = reader.nextString();
                } else {
                    // Skipping consumes the whole value, nested objects included, so an unknown
                    // key never leaves the reader out of step.
                    reader.skipValue();
                }
            }
            reader.endObject();
            arrayList.add(todayClasses);

        }
        reader.endArray();
        return arrayList;
    }

}
