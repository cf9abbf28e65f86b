/*
 * Lists the signed-in user's packages and lets two or more of them be picked for merging. onCreate
 * builds a UserManager, sets up the header buttons and the list, and then starts DataAsyncTask.
 * That task fetches the package list off the UI thread and parses it with parseData into the
 * packages field. Back on the UI thread, it wraps that same list in a PackageAdapter. The adapter
 * keeps one checkedItem flag per row, index-aligned with packages; its checkbox listeners update
 * the flags, and merge reads them to collect the chosen packages for PackageMergeConfirmActivity,
 * while tapping a row opens PackageDetailActivity with that single package.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.JsonPackage;
import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.data.utility.ErrorManager;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class PackageActivity extends TemplateActivity
implements View.OnClickListener{
    
    public static String TAG = "PackageActivity";
    
    private Button buttonLeft;
    private Button buttonRight;
    private TextView title;
    
    private ListView packageList;
    
    /**
     * Created only in onPostExecute after a successful parse, so it is null before then.
     */
    private PackageAdapter adapter;
    
    private UserManager userManager;
    
    /**
     * Filled on the background thread by DataAsyncTask and read on the UI thread in onPostExecute.
     * The adapter holds this same list, so a row position is also an index into it.
     */
    private ArrayList<JsonPackage> packages;
    
    /**
     * Rebuilt on each merge call that has enough checked rows, and holds the checked packages in
     * list order.
     */
    private ArrayList<JsonPackage> mergeItem;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.packages);
        loadData();
        // initGUI must run before the task starts so that packageList is bound when onPostExecute
        // attaches the adapter.
        initGUI();
        // userManager is null only when its constructor threw in loadData; that error has already
        // been toasted, and no fetch is started.
        if(userManager!=null)
            new DataAsyncTask(this).execute();
    }
    
    private void loadData(){
        try {
            userManager = new UserManager(this);
        } catch (IOException e) {
            // On failure userManager stays null, which onCreate checks before it fetches.
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void initGUI() {
        switchTab(MYMIQI);
        buttonLeft = (Button)findViewById(R.id.button_left);
        buttonLeft.setText(R.string.back);
        buttonLeft.setOnClickListener(this);
        buttonRight = (Button)findViewById(R.id.button_right);
        buttonRight.setText(R.string.merge);
        buttonRight.setOnClickListener(this);
        // The merge button starts disabled with black text; the checkbox listener enables it and
        // turns it white once two rows are checked.
        buttonRight.setEnabled(false);
        buttonRight.setTextColor(getResources().getColor(R.color.black));
        title = (TextView)findViewById(R.id.head_title);
        title.setText(R.string.my_package);
        packageList = (ListView) findViewById(R.id.package_list);
        packageList.setOnItemClickListener(new SelectPackageListener());
        super.initGUI();
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.button_left:
                backPre();
                break;
            case R.id.button_right:
                merge();
                break;
            default:
                break;
        }
        
    }
    
    /**
     * Counts the checked flags first and builds the list only when there are at least two. For
     * example, flags [true, false, true] give a count of 2, and mergeItem then holds packages 0
     * and 2. Below two, a toast is shown and nothing opens.
     */
    private void merge(){
        int checkedCount = 0;
        for(int i=0;i<adapter.checkedItem.size();i++){
            if(adapter.checkedItem.get(i)){
                checkedCount++;
            }
        }
        if(checkedCount>=2){
            mergeItem = new ArrayList<JsonPackage>();
            for(int i=0;i<adapter.checkedItem.size();i++){
                if(adapter.checkedItem.get(i)){
                    // Index i is valid in packages because the adapter's checkedItem was sized
                    // from that same list.
                    mergeItem.add(packages.get(i));
                }
            }
            Bundle data = new Bundle();
            // The list goes in under the key packages; JsonPackage is accepted by putSerializable
            // elsewhere in this class, so it is Serializable.
            data.putSerializable("packages", mergeItem);
            // Passed to the inherited startActivity overload together with SELF and the bundle.
            startActivity("PackageMergeConfirmActivity",SELF,PackageMergeConfirmActivity.class,data);
            
        }else{
            Toast.makeText(this, "所选包裹小于两个", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Opens the detail screen for the tapped row; position indexes packages directly because the
     * adapter shows that list in order. The key package matches PackageDetailActivity.PACKAGE_TAG,
     * which that screen reads back.
     */
    private class SelectPackageListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Intent intent = new Intent(PackageActivity.this,PackageDetailActivity.class);
            Bundle data = new Bundle();
            JsonPackage pack = packages.get(position);
            data.putSerializable("package",pack);
            intent.putExtras(data);
            startActivity(intent);
        }
    }
    
    /**
     * Binds packages to rows and tracks the merge checkboxes. checkedItem holds the check state,
     * one Boolean per item and all false at construction, because recycled row views cannot keep
     * it.
     */
    private class PackageAdapter extends BaseAdapter{
        private Context context;
        private ArrayList<JsonPackage> list;

        /**
         * Public so that merge can read it; its size matches list because neither list is resized
         * here.
         */
        public ArrayList<Boolean> checkedItem;
        
        /**
         * Reused across getView calls as a reference to the holder of the row being bound.
         */
        private ViewHolder holder;
      
        public PackageAdapter(Context context,ArrayList<JsonPackage> list){
            this.context = context;
            this.list = list;
            this.checkedItem = new ArrayList<Boolean>();
            for(int i=0;i<list.size();i++)
                this.checkedItem.add(false);
        }
        
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Each instance is bound to one row position in getView, so a flip writes to that
         * position's flag.
         */
        private class mOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
        {
            private int pos;
            public mOnCheckedChangeListener(int pos)
            {
                this.pos = pos;
            }
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Records the new state, recounts all flags, and at two or more checked enables
                // the merge button with white text. Checking rows 1 and 3, for example, gives a
                // count of 2 and enables it.
                checkedItem.set(pos, isChecked);
                int checkedCount = 0;
                for(int i=0;i<checkedItem.size();i++){
                    if(checkedItem.get(i)){
                        checkedCount++;
                    }
                }
                if(checkedCount>=2){
                    buttonRight.setEnabled(true);
                    buttonRight.setTextColor(getResources().getColor(R.color.white));
                }
            }
            
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View view;
            // A recycled row brings its ViewHolder in the tag; only a freshly inflated row looks
            // up its child views.
            if(convertView!=null){
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }else{
                // Inflated without a parent, so the root layout params of the layout are not
                // applied.
                view = LayoutInflater.from(context).inflate(R.layout.package_item, null);
                holder = new ViewHolder();
                holder.packageId = (TextView)view.findViewById(R.id.package_id);
                holder.packageStatus = (TextView)view.findViewById(R.id.package_status);
                holder.logistics = (TextView)view.findViewById(R.id.logistics);
                holder.shippingTime = (TextView)view.findViewById(R.id.shipping_time);
                holder.orderId = (TextView)view.findViewById(R.id.order_id);
                holder.mergePackage = (CheckBox)view.findViewById(R.id.merge_package);
                view.setTag(holder);
            }
            JsonPackage pack = list.get(position);
            if(pack!=null){
                // a recycled view still carries the listener of its previous position
                holder.mergePackage.setOnCheckedChangeListener(null);
                holder.packageId.setText(""+(pack.id));
                holder.logistics.setText(pack.express_name);
                holder.shippingTime.setText(pack.express_time);
                holder.orderId.setText(pack.express_no);
                // Status codes 0 and 1 show the checkbox; 2 and any other value hide it, and each
                // case sets a fixed status label.
                if(pack.express_status==0){
                    holder.packageStatus.setText("等待发货");
                    holder.mergePackage.setVisibility(View.VISIBLE);
                }else if(pack.express_status==1){
                    holder.packageStatus.setText("正在配货");
                    holder.mergePackage.setVisibility(View.VISIBLE);
                }else if(pack.express_status==2){
                    holder.packageStatus.setText("已发货");
                    holder.mergePackage.setChecked(false);
                    holder.mergePackage.setVisibility(View.INVISIBLE);
                }else{
                    holder.mergePackage.setChecked(false);
                    holder.mergePackage.setVisibility(View.INVISIBLE);
                    holder.packageStatus.setText("未知状态");
                }
                // Restores this position's stored flag while no listener is attached, so the call
                // cannot write back into checkedItem; the listener for this position is attached
                // only afterwards.
                holder.mergePackage.setChecked(checkedItem.get(position));
                holder.mergePackage.setOnCheckedChangeListener(new mOnCheckedChangeListener(position));
            }
            return view;
        }
        
        private class ViewHolder{
            TextView packageId;
            TextView packageStatus;
            TextView logistics;
            TextView shippingTime;
            TextView orderId;
            CheckBox mergePackage;
        }
    }
    
    /**
     * Fetches and parses the list off the UI thread. Results travel through activity fields rather
     * than the return value: packages on success, error on an IOException.
     */
    public class DataAsyncTask extends AsyncTask<Integer,String,Object>{
        private Context context;
        private Dialog loading;
        private String error;
        
        public DataAsyncTask(Context context){
            this.context = context;
        }
        
        @Override
        protected Object doInBackground(Integer... params) {
            try {
                // This blocking network call runs in doInBackground, which is on a worker thread.
                String jsonStr = userManager.getPackageList();
                
                // The check trims its own copy; the untrimmed string is parsed.
                if(ErrorManager.isLoginExpired(jsonStr)){
                    // loginExpired has to run on the UI thread, so the expired case is routed
                    // through publishProgress to onProgressUpdate.
                    publishProgress(jsonStr);
                }else{
                    Log.i("miqi",jsonStr);
                    // If parseData throws an IOException, packages keeps its previous value and
                    // the message is stored in error.
                    packages = parseData(jsonStr);
                }
            } catch (IOException e) {
                // A network failure is only shown: the login may still be good.
                error = e.toString();
            }
            return null;
        }
        
        @Override
        protected void onProgressUpdate(String... values) {
            loginExpired();
            super.onProgressUpdate(values);
        }
        
        @Override
        protected void onPreExecute() {
            // The loading dialog is shown on the UI thread before the fetch and is dismissed in
            // onPostExecute whatever the outcome.
            loading = new Loading(context);
            loading.show();
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(Object result) {
            loading.dismiss();
            if(error!=null)
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            // packages stays null when the login expired or the fetch failed, and in that case no
            // adapter is set.
            if(packages!=null){
                adapter = new PackageAdapter(context,packages);
                packageList.setAdapter(adapter);
            }
            super.onPostExecute(result);
        }
    }
    
    /**
     * Reads a top-level JSON array of package objects into one JsonPackage per object, in array
     * order. Each field except id is set only when its value is non-null; a null value falls
     * through to skipValue and leaves the field at its default. Unknown keys are skipped too.
     * Example: {"id":5,"express_no":null,"order":[3,4]} gives id 5, express_no unset and order
     * {3,4}.
     */
    public ArrayList<JsonPackage> parseData(String jsonStr) throws IOException{
        ArrayList<JsonPackage> list = new ArrayList<JsonPackage>();
        JsonReader json = new JsonReader(new StringReader(jsonStr));
        String tagName;
            json.beginArray();
            while(json.hasNext()){
                json.beginObject();
                JsonPackage pack = new JsonPackage();
                while(json.hasNext()){
                    tagName = json.nextName();
                    if(tagName.equals("id")){
                        pack.id = json.nextInt();
                    }else if(tagName.equals("express_status")&&json.peek()!=JsonToken.NULL){
                        pack.express_status = json.nextInt();
                    }else if(tagName.equals("express_id")&&json.peek()!=JsonToken.NULL){
                        pack.express_id = json.nextInt();
                    }else if(tagName.equals("express_no")&&json.peek()!=JsonToken.NULL){
                        pack.express_no = json.nextString();
                    }else if(tagName.equals("express_time")&&json.peek()!=JsonToken.NULL){
                        pack.express_time = json.nextString();
                    }else if(tagName.equals("order_ids")&&json.peek()!=JsonToken.NULL){
                        pack.order_ids = json.nextString();
                    }else if(tagName.equals("ex_ids")&&json.peek()!=JsonToken.NULL){
                        pack.ex_ids = json.nextString();
                    }else if(tagName.equals("delay_time")&&json.peek()!=JsonToken.NULL){
                        pack.delay_time = json.nextString();
                    }else if(tagName.equals("express_name")&&json.peek()!=JsonToken.NULL){
                        pack.express_name = json.nextString();
                    }else if(tagName.equals("order")&&json.peek()!=JsonToken.NULL){
                        // order is an array of integers, collected and then copied into an int
                        // array of the same length.
                        json.beginArray();
                        ArrayList<Integer> orders = new ArrayList<Integer>();
                        while(json.hasNext()){
                            orders.add(json.nextInt());
                        }
                        json.endArray();
                        pack.order = new int[orders.size()];
                        for(int i=0;i<orders.size();i++){
                            pack.order[i] = orders.get(i);
                        }
                    }else{
                        json.skipValue();
                    }
                   
                }
                list.add(pack);
                json.endObject();
            }
            json.endArray();
        return list;
    }
    
}
