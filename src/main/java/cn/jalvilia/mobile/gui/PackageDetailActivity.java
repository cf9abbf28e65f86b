/*
 * Shows one package's orders, products and delivery address. The package passed in the intent is
 * used for its id: onCreate starts DataAsyncTask, which fetches the full package by that id,
 * replaces pack with the result of parseData and downloads every product thumbnail off the UI
 * thread. onPostExecute then calls initGUI, which builds one item view per order and one product
 * row per cart entry. The bitmaps it loads are collected in images so that onDestroy can release
 * them.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.Address;
import cn.jalvilia.mobile.data.JsonPackage;
import cn.jalvilia.mobile.data.OrderDetail;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.utility.ImageFile;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class PackageDetailActivity extends TemplateActivity 
implements View.OnClickListener{
    public static final String TAG = "PackageDetailActivity";
    /**
     * The intent extra key under which the caller passes the package; PackageActivity uses the
     * same literal.
     */
    public static final String PACKAGE_TAG = "package";
    
    private Button back;
    private TextView title;
    private TextView address;
    private LinearLayout packages;
    
    /**
     * Holds the intent's package until the background fetch replaces it with the parsed detail.
     */
    private JsonPackage pack;
    
    /**
     * Bitmaps set on the thumbnail views, kept so onDestroy can hand them to releaseBitmaps; the
     * list is created only when the package has orders.
     */
    private ArrayList<Bitmap> images;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.package_detail);
        // initGUI is not called here, because it needs the fetched package; it runs from
        // onPostExecute instead.
        initData();
        switchTab(MYMIQI);
    }
     
    private void initData(){
        pack = (JsonPackage)this.getIntent().getSerializableExtra(PACKAGE_TAG);
        new DataAsyncTask(this).execute();
        
    }
    
    @Override
    protected void onDestroy() {
        Log.i("miqi",TAG+"-destroy");
        releaseBitmaps(images);
        super.onDestroy();
    }

    @Override
    public void initGUI() {
        back = (Button)findViewById(R.id.back);
        back.setOnClickListener(this);
        title = (TextView)findViewById(R.id.order_title);
        title.setText("包裹详情");
        address = (TextView)findViewById(R.id.address);
        // The address parts are joined with a postcode label between the address and the zipcode;
        // onPostExecute checks that pack.address is non-null before it calls this method.
        address.setText(pack.address.realname+" "
                +pack.address.address+",邮编"+pack.address.zipcode+","+pack.address.mobile);
        packages = (LinearLayout)findViewById(R.id.packages);
        // Each order becomes an item view with 10-pixel margins and each cart entry becomes a
        // product row with none, all added in array order.
        if(pack.orders!=null){
            images = new ArrayList<Bitmap>();
            for(int i=0;i<pack.orders.length;i++){
                View item = loadView(R.layout.package_detail_item,10,10,10,10);
                TextView order_id = (TextView)item.findViewById(R.id.order_id);
                order_id.setText(""+pack.orders[i].id);
                LinearLayout products = (LinearLayout)item.findViewById(R.id.products);
                // Clears whatever the item layout holds under products before the rows are added.
                products.removeAllViews();
                for(int j=0;j<pack.orders[i].cart.length;j++){
                    View cart = loadView(R.layout.shopping_list_item,0,0,0,0);
                    TextView product_title = (TextView)cart.findViewById(R.id.product_title);
                    product_title.setText(pack.orders[i].cart[j].product);
                    TextView number = (TextView)cart.findViewById(R.id.number);
                    number.setText(""+pack.orders[i].cart[j].number);
                    TextView price = (TextView)cart.findViewById(R.id.price);
                    // Prices use one decimal place, and the line total is unit price times
                    // quantity: 12.5 and 3, for example, give 37.5.
                    price.setText(String.format("%.1f", pack.orders[i].cart[j].team_price));
                    TextView total_price = (TextView)cart.findViewById(R.id.total_price);
                    total_price.setText(String.format("%.1f", pack.orders[i].cart[j].team_price*pack.orders[i].cart[j].number));
                    ImageView thumb = (ImageView)cart.findViewById(R.id.thumb);
                    try {
                        // Downloads on the UI thread and keeps the returned bitmap. On an
                        // IOException the row is still added without an image, and nothing is
                        // added to images.
                        images.add(ImageFile.downloadImage(this,pack.orders[i].cart[j].thumb));
                        thumb.setImageBitmap(images.get(images.size()-1));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    products.addView(cart);
                }
                packages.addView(item);
            }
        }
        super.initGUI();
    }
    
    /**
     * The view is inflated with no parent, so width fill-parent, height wrap-content and the given
     * margins, in pixels, are set here for the LinearLayout that will hold it.
     */
    private View loadView(int id,int marginLeft,int marginTop,int marginRight,int marginBottom){
        View view = LayoutInflater.from(this).inflate(id, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        view.setLayoutParams(params);
        return view;
    }
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.back:
                backPre();
                break;
            default:
                break;
        }
    }
    
    /**
     * Parses a single package object. The package fields are read as in PackageActivity.parseData.
     * The address fields sit at the top level of the same object and fill jpack.address, which is
     * always allocated. order holds an array of orders, each with an id and a cart array of
     * products.
     */
    public JsonPackage parseData(String jsonStr) throws IOException{
        JsonReader json = new JsonReader(new StringReader(jsonStr));
        String tagName;
        JsonPackage jpack = new JsonPackage();
        jpack.address = new Address();
            json.beginObject();
            while(json.hasNext()){
                tagName = json.nextName();
                if(tagName.equals("id")){
                    jpack.id = json.nextInt();
                }else if(tagName.equals("express_status")&&json.peek()!=JsonToken.NULL){
                    jpack.express_status = json.nextInt();
                }else if(tagName.equals("express_id")&&json.peek()!=JsonToken.NULL){
                    jpack.express_id = json.nextInt();
                }else if(tagName.equals("express_no")&&json.peek()!=JsonToken.NULL){
                    jpack.express_no = json.nextString();
                }else if(tagName.equals("express_time")&&json.peek()!=JsonToken.NULL){
                    jpack.express_time = json.nextString();
                }else if(tagName.equals("order_ids")&&json.peek()!=JsonToken.NULL){
                    jpack.order_ids = json.nextString();
                }else if(tagName.equals("ex_ids")&&json.peek()!=JsonToken.NULL){
                    jpack.ex_ids = json.nextString();
                }else if(tagName.equals("delay_time")&&json.peek()!=JsonToken.NULL){
                    jpack.delay_time = json.nextString();
                }else if(tagName.equals("express_name")&&json.peek()!=JsonToken.NULL){
                    jpack.express_name = json.nextString();
                }else if(tagName.equals("order")&&json.peek()!=JsonToken.NULL){
                    //orders
                    json.beginArray();
                    ArrayList<OrderDetail> orders = new ArrayList<OrderDetail>();
                    while(json.hasNext()){
                        OrderDetail order = new OrderDetail();
                        json.beginObject();
                            while(json.hasNext()){
                                tagName = json.nextName();
                                if(tagName.equals("id")){
                                    order.id = json.nextInt();
                                }else if(tagName.equals("cart")){
                                  //cart
                                    json.beginArray();
                                    ArrayList<Product> products = new ArrayList<Product>();
                                    while(json.hasNext()){
                                        json.beginObject();
                                        Product pro = new Product();
                                    while(json.hasNext()){
                                        tagName = json.nextName();
                                        if(tagName.equals("id")){
                                            pro.id=json.nextInt();
                                        }else if(tagName.equals("team_id")){
                                            pro.team_id=json.nextInt();
                                        }else if(tagName.equals("price")){
                                            // price and money both write team_price, so whichever
                                            // comes later in the object wins: price 10 followed by
                                            // money 30 gives team_price 30.
                                            pro.team_price=(float)json.nextDouble();
                                        }else if(tagName.equals("quantity")){
                                            pro.number=json.nextInt();
                                        }else if(tagName.equals("money")){
                                            pro.team_price=(float)json.nextDouble();    
                                        }else if(tagName.equals("product")){
                                            pro.product=json.nextString();
                                        }else if(tagName.equals("thumb")){
                                            pro.thumb=json.nextString();        
                                        }else{
                                            json.skipValue();
                                        }  
                                    }
                                    json.endObject();
                                    products.add(pro);           
                                    }
                                    json.endArray();
                                    // Products, like orders below, are gathered in an ArrayList
                                    // because the count is known only at endArray, and are then
                                    // copied into a fixed array.
                                    order.cart = new Product[products.size()];
                                    for(int t=0;t<products.size();t++){
                                        order.cart[t] = products.get(t);
                                    }
                            }else{
                                json.skipValue();
                            }
                        }
                        json.endObject();
                        orders.add(order);
                    }
                    json.endArray();
                    jpack.orders = new OrderDetail[orders.size()];
                    for(int i=0;i<orders.size();i++){
                        jpack.orders[i] = orders.get(i);
                    }
                }else if(tagName.equals("realname")){
                    jpack.address.realname = json.nextString();
                }else if(tagName.equals("mobile")){
                    jpack.address.mobile = json.nextString();
                }else if(tagName.equals("tel")&&json.peek()!=JsonToken.NULL){
                    jpack.address.tel = json.nextString();
                }else if(tagName.equals("area")){
                    jpack.address.area = json.nextString();
                }else if(tagName.equals("address")){
                    jpack.address.address = json.nextString();
                }else if(tagName.equals("zipcode")){
                    jpack.address.zipcode = json.nextString();
                }else
                    json.skipValue();           
                }
            json.endObject();
        return jpack;
    }
    
    /**
     * Fetches the package detail and the thumbnails on a worker thread, then builds the screen on
     * the UI thread.
     */
    public class DataAsyncTask extends AsyncTask<Integer,Integer,Object>{
        private Context context;
        private Dialog loading;
        private String jsonStr;
        private String error;
        
        public DataAsyncTask(Context context){
            this.context = context;
        }
        
        @Override
        protected Object doInBackground(Integer... params) {
            try {
                // Uses the id from the intent's package through the inherited user field.
                jsonStr = user.getPackage(pack.id);
                
                // On an IOException from the fetch or the parse, pack keeps the intent's package
                // and error holds the message.
                pack = parseData(jsonStr);
                if(pack.orders!=null){
                    for(int i=0;i<pack.orders.length;i++){
                        for(int j=0;j<pack.orders[i].cart.length;j++){
                            // The returned bitmaps are discarded here; initGUI downloads each
                            // thumbnail again to get the bitmaps it displays.
                            ImageFile.downloadImage(context,pack.orders[i].cart[j].thumb);
                        }
                    }
                }
            } catch (IOException e) {
                error = e.toString();
            }
            return null;    
        }
        
        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the fetch and dismissed first thing in onPostExecute.
            loading = new Loading(context);
            loading.show();
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(Object result) {
            loading.dismiss();
            // Builds the screen on the UI thread once the package is fetched. The intent's package
            // has no address, so without the fetched one the error is shown and the screen closes.
            if(pack.address!=null){
                initGUI();
            }else{
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                finish();
            }
            super.onPostExecute(result);
        }
    }
    
}
