/*
 * Builds a product from a JSON object string in one streaming pass: the constructor walks the
 * top-level keys. It copies fields of the "team" object onto this instance and turns each element
 * of the "imagelist" array into an ImageList. Unknown keys at any level are skipped. A null in a
 * recognised field other than comment or image7 makes the reader throw.
 */
package cn.jalvilia.mobile.data;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * parse product store json retrived from server
 */
public class JsonProductInfo {
    public static String PRODUCT = "http://mobile.shop.example/product/";
    public int id;
    public String product;
    public String image7;
    public String useage;
    public String detail;
    public String property;
    /**
     * Stays null when the JSON has no "imagelist" key. An empty array gives an empty list, and a
     * repeated key replaces the list.
     */
    public ArrayList<ImageList> imageList;

    /**
     * One image record from the array; as a non-static inner class, each instance is tied to the
     * JsonProductInfo that built it.
     */
    public class ImageList {
        public int id;
        public int pid;
        public int teamId;
        public int type;
        public String image;
        public String comment;
        public long create_time;
        public int displayorder;
    }

    /**
     * Expects rawData to hold a JSON object, and malformed input raises IOException. For example,
     * {"team":{"id":5,"image7":null},"imagelist":[{"id":1,"comment":null}]} leaves id 5, image7
     * null and one image entry with id 1 and comment null.
     */
    public JsonProductInfo(String rawData) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(rawData));
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("imagelist")) {
                reader.beginArray();
                imageList = new ArrayList<JsonProductInfo.ImageList>();
                while (reader.hasNext()) {
                    ImageList imageListInstance = new ImageList();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String imageListName = reader.nextName();
                        if (imageListName.equals("id")) {
                            imageListInstance.id = reader.nextInt();
                        } else if (imageListName.equals("pid")) {
                            imageListInstance.pid = reader.nextInt();
                        } else if (imageListName.equals("team_id")) {
                            imageListInstance.teamId = reader.nextInt();
                        } else if (imageListName.equals("type")) {
                            imageListInstance.type = reader.nextInt();
                        } else if (imageListName.equals("image")) {
                            imageListInstance.image = reader.nextString();
                        } else if (imageListName.equals("comment") && reader.peek() != JsonToken.NULL) {
                            imageListInstance.comment = reader.nextString();
                        } else if (imageListName.equals("create_time")) {
                            imageListInstance.create_time = reader.nextLong();
                        } else if (imageListName.equals("displayorder")) {
                            imageListInstance.displayorder = reader.nextInt();
                        } else {
                            reader.skipValue();
                        }

                    }
                    reader.endObject();
                    imageList.add(imageListInstance);
                }
                reader.endArray();
            } else if (name.equals("team")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String jsonValueName = reader.nextName();
                    if (jsonValueName.equals("id")) {
                        this.id = reader.nextInt();
                    } else if (jsonValueName.equals("image7") && reader.peek() != JsonToken.NULL) {
                        this.image7 = reader.nextString();
                    } else if (jsonValueName.equals("product")) {
                        this.product = reader.nextString();
                    } else if (jsonValueName.equals("usage")) {
                        this.useage = reader.nextString();
                    } else if (jsonValueName.equals("detail")) {
                        this.detail = reader.nextString();
                    } else if (jsonValueName.equals("property")) {
                        this.property = reader.nextString();
                    } else {
                        Log.i("JsonProductInfo", "skip one value");
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }
}
