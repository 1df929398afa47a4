/*
 * Lets the user pick devices and pay a yearly fee for them, either the traffic fee or the space
 * service fee, through WeChat Pay or Alipay. The "payType" intent extra sets the title, the yearly
 * fee, orderType and which backend endpoint supplies the device list. That list is loaded
 * asynchronously into PayDeviceListAdapter. Row taps and the select-all box keep positions and
 * deviceIdMap in step with the adapter, and et_spacepay shows selected count × yearlyFee × years.
 * Each pay button rebuilds deviceIdMap from the adapter, posts an order to the backend and hands
 * the returned parameters to the payment SDK.
 */
package com.wy.soundcardapp.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.adapter.PayDeviceListAdapter;
import com.wy.soundcardapp.beans.DeviceBean;
import com.wy.soundcardapp.beans.MoneyBean;
import com.wy.soundcardapp.pay.Alipay;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    private SwipeRecyclerView swipeRecyclerView;
    private PayDeviceListAdapter payDeviceListAdapter;
    private CheckBox cb_allpaydevice;
    /**
     * Set to "1" or "2" in onCreate from payType and sent as orderType with every payment request;
     * it stays empty if payType is neither value.
     */
    private String orderType="";
    /**
     * Tapped adapter positions, each stored as both key and value; its size is compared with
     * deviceBeanList to decide the select-all label, and it is passed to the adapter's
     * multiplesel.
     */
    private Map<Integer,Integer> positions = new LinkedHashMap<>();

    /**
     * Selected device ids, each stored as both key and value; its size drives the amount, and its
     * keys become the devIds sent to the backend.
     */
    private Map<String,String> deviceIdMap = new HashMap<>();
    private Map<Integer,Integer> selPositions = new LinkedHashMap<>();

    /**
     * Replaced wholesale when a device load finishes; its size is the total the select-all logic
     * compares against.
     */
    private List<DeviceBean> deviceBeanList = new ArrayList<>();
    /**
     * Fee per device per year in yuan; both pay types set it to 100.
     */
    private int yearlyFee = 0;

    private TextView et_spacepay;
    private Spinner spinner_yearcounts;
    /**
     * Number of years as the spinner's item text; it is written only by the spinner listener and
     * sent as timeLength.
     */
    private String timeLen="";


    /**
     * Amount text read from et_spacepay when a pay button is pressed; it is in yuan.
     */
    private String moneyValue = "";

    /**
     * WeChat API handle, created and registered in onCreate and used only to send the PayReq in
     * parseWechatJson.
     */
    private IWXAPI api;

    private ArrayList<MoneyBean> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both layouts must define the same view ids, because every lookup below is shared by the
        // two orientations.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_pay_device_horizontal);
        }
        else {
            setContentView(R.layout.activity_pay_device);
        }
        //设置状态栏着色
        StatusBarUtil.initSystemBar(false,this);
        // The left title button closes the screen; title and right clicks do nothing.
        TitleBar titleBar = findViewById(R.id.paydevice_titlebar);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v)
            {
                finish();
            }

            @Override
            public void onTitleClick(View v)
            {

            }

            @Override
            public void onRightClick(View v)
            {

            }
        });

        cb_allpaydevice = findViewById(R.id.cb_allpaydevice);
        cb_allpaydevice.setOnClickListener(this);
        TextView tv_payinfo = findViewById(R.id.tv_payinfo);

        // Order matters: initAdapter calls setAdapter on swipeRecyclerView, which is only assigned
        // in initSwipeRecyclerView.
        initSwipeRecyclerView();
        initAdapter();

        Intent intent = getIntent();
        String payType = intent.getStringExtra("payType");
        // The launching intent must carry payType, because equals is called on it directly. "1"
        // loads from selectClientDevice4G and "2" from selectClientDeviceNetwork; any other value
        // loads nothing and leaves the fee at 0.
        if (payType.equals("1")){
            titleBar.setTitle("流量费缴费");
            orderType = "1";
            yearlyFee = 100;
            tv_payinfo.setText("说明：流量费每台设备每年100元。");
            loadPayFourGDevice();
        }else if(payType.equals("2")){
            titleBar.setTitle("空间服务费缴费");
            orderType = "2";
            yearlyFee = 100;
            tv_payinfo.setText("说明：空间服务费每台设备每年100元。");
            loadPayNetworkDevice();
        }


        //下拉框设置
        et_spacepay = findViewById(R.id.et_spacepay);
        spinner_yearcounts = findViewById(R.id.spinner_yearcounts);

        spinner_yearcounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner items are year counts parsed as integers. Example: 3 devices selected,
                // fee 100, item "2" gives 3×100×2 = 600. With nothing selected the amount text is
                // left unchanged.
                String value = (String) spinner_yearcounts.getItemAtPosition(position);
                timeLen = value;
                if (deviceIdMap.size()>0){
                    et_spacepay.setText(String.valueOf(deviceIdMap.size()*yearlyFee* Integer.parseInt(value)));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //微信支付设置
        api = WXAPIFactory.createWXAPI(PayDeviceActivity.this, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
        Button btn_weixinpay = findViewById(R.id.btn_weixinpay);
        btn_weixinpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The selection is rebuilt from the adapter's own state, so the payment covers
                // what the adapter marks as selected rather than this class's tap bookkeeping.
                updateDeviceIdMap();

                if (deviceIdMap.size()==0){
                    MessageUtil.tipFunc(getApplicationContext(),"请选择要充值的设备");
                }else{
                    // Ids are joined with a trailing comma, e.g. "a,b,"; their order follows
                    // HashMap iteration, not list order.
                    String devIds = "";
                    for (String key: deviceIdMap.keySet()) {
                        devIds += key+",";
                    }

                    // Only an empty amount is rejected here; non-numeric text reaches
                    // wechatParams, where Double.valueOf would throw.
                    moneyValue = et_spacepay.getText().toString();
                    if ("".equals(moneyValue)){
                        Toast.makeText(getApplicationContext(),"请输入缴费金额！",Toast.LENGTH_SHORT).show();
                    }else{
                        wechatParams(devIds);
                    }
                }


            }
        });

        //支付宝设置
        Button btn_alipay = findViewById(R.id.btn_alipay);
        btn_alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same flow as the WeChat button, except that the amount is sent in yuan,
                // unconverted.
                updateDeviceIdMap();

                if (deviceIdMap.size()==0){
                    MessageUtil.tipFunc(getApplicationContext(),"请选择要充值的设备");
                }else{
                    String devIds = "";
                    for (String key: deviceIdMap.keySet()) {
                        devIds += key+",";
                    }

                    moneyValue = et_spacepay.getText().toString();
                    if ("".equals(moneyValue)){
                        Toast.makeText(getApplicationContext(),"请输入缴费金额！",Toast.LENGTH_SHORT).show();
                    }else{
                        aliPayParams(devIds);
                    }
                }


            }
        });

    }

    /**
     * Row taps toggle a position in or out of the selection. The select-all label is reset first
     * because any tap may deselect a row, and it is set again below once the count matches.
     */
    private OnItemClickListener mItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int adapterPosition) {

            if (cb_allpaydevice.getText().toString().trim().equals("取消全选")){
                cb_allpaydevice.setText("全选");
                cb_allpaydevice.setChecked(false);
                cb_allpaydevice.setTextColor(getResources().getColor(R.color.colorBlack));
            }

            // A position already present is removed and any other is added; the outer size check
            // only skips the lookup on an empty map, since both add branches do the same thing.
            if (positions.size()>0){
                if (positions.get(adapterPosition)!=null&&positions.get(adapterPosition)==adapterPosition){
                    positions.remove(adapterPosition);
                }else{
                    positions.put(adapterPosition,adapterPosition);
                }
            }else{
                positions.put(adapterPosition,adapterPosition);
            }
            // The adapter turns the tapped positions into a device id map, which replaces
            // deviceIdMap outright.
            deviceIdMap = payDeviceListAdapter.multiplesel(positions);

            // Example: with 3 loaded devices, a third tap makes positions.size() 3 and the box
            // switches to "取消全选"; with 2 tapped it shows "全选".
            if (positions.size()==deviceBeanList.size()){
                cb_allpaydevice.setChecked(true);
                cb_allpaydevice.setText("取消全选");
                cb_allpaydevice.setTextColor(getResources().getColor(R.color.colorBlue));
            }
            if (positions.size()<deviceBeanList.size()){
                cb_allpaydevice.setChecked(false);
                cb_allpaydevice.setText("全选");
                cb_allpaydevice.setTextColor(getResources().getColor(R.color.colorBlack));
            }

            // The amount is recomputed from the current spinner item; with no devices selected it
            // becomes "0".
            String value = (String) spinner_yearcounts.getSelectedItem();
            et_spacepay.setText(String.valueOf(deviceIdMap.size()*yearlyFee* Integer.parseInt(value)));
        }
    };

    private void initAdapter()
    {
        // The adapter starts empty and is filled when a device load completes.
        payDeviceListAdapter = new PayDeviceListAdapter(getApplicationContext());
        swipeRecyclerView.setAdapter(payDeviceListAdapter);
    }

    private void initSwipeRecyclerView()
    {
        // Item clicks go through the library's listener on the SwipeRecyclerView rather than
        // through the adapter's views.
        swipeRecyclerView = findViewById(R.id.srv_paydevicelist);
        // 设置布局管理器。
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        swipeRecyclerView.setLayoutManager(linearLayoutManager);
        swipeRecyclerView.loadMoreFinish(false, true);
        // 设置Item点击。
        swipeRecyclerView.setOnItemClickListener(mItemClickListener);
    }

    /**
     * Clears the selected ids, then posts the stored userid and tenantCode to the 4G device
     * endpoint. On success the parsed list becomes deviceBeanList and the adapter data; on error
     * the list stays as it was.
     */
    private void loadPayFourGDevice()
    {
        if (this.deviceIdMap != null)
        {
            deviceIdMap.clear();
        }

        String urlPath = getResources().getString(R.string.basepath) + "selectClientDevice4G";
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(this));
        map.put("tenantCode", SharedPreferencesUtil.getSharedPreferencesTenantCode(this));
        try
        {
            new DataAsyncTask(map, new HttpCallbackListener()
            {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException
                {
                    // This runs when DataAsyncTask delivers the response; parseDeviceData returns
                    // null if the JSON cannot be read, and that value is stored and passed on as
                    // is.
                    deviceBeanList = parseDeviceData(response);
                    payDeviceListAdapter.setData(deviceBeanList);
                }
                @Override
                public void onError(Exception e)
                {

                }
            }
            ).execute(urlPath);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    /**
     * Copies every key of the adapter's getDeviceSelect map into deviceIdMap, with the key as its
     * value. The Boolean values are not read, so each key present counts as selected.
     */
    private void updateDeviceIdMap()
    {
        Map<String,Boolean> deviceSelect = payDeviceListAdapter.getDeviceSelect();
        if (deviceIdMap.size()>0){
            deviceIdMap.clear();
        }
        Iterator<String> iter = deviceSelect.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            deviceIdMap.put(key,key);
        }
    }

    /**
     * 解析流量费缴费设备JSON数据并封装到集合中
     */
    private List<DeviceBean> parseDeviceData(String strDevice)
    {
        try
        {
            //定义一个集合存放解析后的JSON数据
            List<DeviceBean> list = new ArrayList<DeviceBean>();
            JSONObject jsonObject = new JSONObject(strDevice);
            // org.json returns JSON null as the text "null", which is why that string is checked;
            // a missing "data" key throws and the method returns null.
            String strData = jsonObject.getString("data");

            // When data is "null" an empty list is returned, so the screen shows no devices.
            if(!strData.equals("null")){
                JSONArray array = new JSONArray(strData);
                // 循环遍历,获取集合对象的每一个信息
                for (int i = 0; i < array.length(); i++)
                {
                    // 获取集合对象中每一个信息的对象
                    DeviceBean deviceBean = new DeviceBean();
                    JSONObject jsonItem = array.getJSONObject(i);
                    //在deviceBean中封装数据
                    deviceBean.setDevice_id(jsonItem.getString("device_uid"));
                    deviceBean.setDevice_name(jsonItem.getString("device_name"));
                    deviceBean.setDevice_type(jsonItem.getString("device_type"));
                    deviceBean.setSim_ccid(jsonItem.getString("sim_ccid"));

                    // 把对象放到集合中
                    list.add(deviceBean);
                }
            }
            return list;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same flow as loadPayFourGDevice, but against selectClientDeviceNetwork and parsed by
     * parseDeviceNetworkData.
     */
    private void loadPayNetworkDevice()
    {
        if (this.deviceIdMap != null)
        {
            deviceIdMap.clear();
        }

        String urlPath = getResources().getString(R.string.basepath) + "selectClientDeviceNetwork";
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(this));
        map.put("tenantCode", SharedPreferencesUtil.getSharedPreferencesTenantCode(this));
        try
        {
            new DataAsyncTask(map, new HttpCallbackListener()
            {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException
                {
                    deviceBeanList = parseDeviceNetworkData(response);
                    payDeviceListAdapter.setData(deviceBeanList);
                }
                @Override
                public void onError(Exception e)
                {

                }
            }
            ).execute(urlPath);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 解析空间服务费缴费设备JSON数据并封装到集合中
     */
    private List<DeviceBean> parseDeviceNetworkData(String strDevice)
    {
        try
        {
            //定义一个集合存放解析后的JSON数据
            List<DeviceBean> list = new ArrayList<DeviceBean>();
            JSONObject jsonObject = new JSONObject(strDevice);
            // As in parseDeviceData, the text "null" means no devices and yields an empty list.
            String strData = jsonObject.getString("data");

            if(!strData.equals("null")){
                JSONArray array = new JSONArray(strData);
                // 循环遍历,获取集合对象的每一个信息
                for (int i = 0; i < array.length(); i++)
                {
                    // 获取集合对象中每一个信息的对象
                    DeviceBean deviceBean = new DeviceBean();
                    JSONObject jsonItem = array.getJSONObject(i);
                    //在deviceBean中封装数据
                    deviceBean.setDevice_id(jsonItem.getString("device_uid"));
                    deviceBean.setDevice_name(jsonItem.getString("device_name"));
                    deviceBean.setDevice_type(jsonItem.getString("device_type"));
                    // The sim_ccid key must be present because getString throws without it; the
                    // stored ccid is "0" in both branches.
                    String simCcid = jsonItem.getString("sim_ccid");
                    if (simCcid != null && !simCcid.equals("null")){
                        deviceBean.setSim_ccid("0");
                    }else{
                        deviceBean.setSim_ccid("0");
                    }
                    // 把对象放到集合中
                    list.add(deviceBean);
                }
            }
            return list;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The box's label, not its checked state, decides whether this click selects all or clears;
     * "全选" means select all and "取消全选" means cancel.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.cb_allpaydevice)
        {
            payDeviceListAdapter.getMap();
            if (cb_allpaydevice.getText().toString().trim().equals("全选"))
            {
                // The adapter marks every row and returns all ids; positions is filled with 0..n-1
                // so that later row taps toggle from a full selection.
                deviceIdMap = payDeviceListAdapter.All();
                //修改是否全选CHECKBOX状态

                for (int i = 0; i < deviceBeanList.size(); i++)
                {
                    positions.put(i,i);
                }

                // The box turns checked only when both maps are non-empty and the same size; with
                // an empty device list it stays at "全选".
                if (deviceIdMap.size()!=0&&positions.size()!=0&&deviceIdMap.size()==positions.size())
                {
                    cb_allpaydevice.setChecked(true);
                    cb_allpaydevice.setText("取消全选");
                    cb_allpaydevice.setTextColor(getResources().getColor(R.color.colorBlue));
                } else {
                    cb_allpaydevice.setChecked(false);
                    cb_allpaydevice.setText("全选");
                    cb_allpaydevice.setTextColor(getResources().getColor(R.color.colorBlack));
                }

                String value = (String) spinner_yearcounts.getSelectedItem();
                et_spacepay.setText(String.valueOf(deviceIdMap.size()*yearlyFee* Integer.parseInt(value)));


            }else if(cb_allpaydevice.getText().toString().trim().equals("取消全选"))
            {
                // Clears the adapter, the id map and the positions together, so that the amount
                // and the next row tap start from nothing.
                payDeviceListAdapter.neverall();
                deviceIdMap.clear();
                positions.clear();
                cb_allpaydevice.setText("全选");
                cb_allpaydevice.setTextColor(getResources().getColor(R.color.colorBlack));
                et_spacepay.setText("0");
            }
        }
    }


    /**
     * Builds the WeChat order. moneyValue is in yuan and is converted to fen: "600" becomes
     * 60000.0 and is sent as "60000". intValue truncates, so "0.1" (10.000000000000002) becomes
     * "10".
     */
    private void wechatParams(String devId){
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(this);
        HashMap<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("orderType", orderType);
        // 金额换算为分
        Double fen  =  Double.valueOf(moneyValue)*100;
        map.put("moneyValue", String.valueOf(fen.intValue()));
        map.put("timeLength", timeLen);
        map.put("devIds", devId);
        wechatPay(map);
    }

    /**
     * Alipay receives the amount exactly as typed, in yuan.
     */
    private void aliPayParams(String devId){
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(this);
        HashMap<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("orderType", orderType);
        map.put("moneyValue", moneyValue);
        map.put("timeLength", timeLen);
        map.put("devIds", devId);
        aliPay(map);
    }

    private void aliPay(HashMap<String, String> map){
        // Both payment endpoints use basepath_manager, while the device lists use basepath.
        String urlAlipay = getResources().getString(R.string.basepath_manager) + "wxsk/pay/alipay/appPay";

        new DataAsyncTask(map, new HttpCallbackListener()
        {
            @Override
            public void onFinish(String response)
            {
                // Parsing happens in onFinish, and only that success path can reach doAlipay.
                parseAlipayJson(response);
            }
            @Override
            public void onError(Exception e) {
                Toast.makeText(getApplicationContext(),"数据读取失败，请检查网络后重试",Toast.LENGTH_SHORT).show();
            }
        }
                ).execute(urlAlipay);
    }

    /**
     * Only code "0" starts a payment, with the data string as the order info. Any other code is
     * dropped without a message. Both "code" and "data" must exist, or the response is ignored
     * through the JSONException catch.
     */
    private void parseAlipayJson(String strJson)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(strJson);
            String strCode = jsonObject.getString("code");
            String pay_param = jsonObject.getString("data");
            if (strCode.equals("0"))
            {
                doAlipay(pay_param);

            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Wraps pay_param in Alipay and maps each outcome to a toast; doPay must be called after the
     * callback is attached for the result to be reported.
     */
    private void doAlipay(String pay_param)
    {
        Alipay alipay = new Alipay(this, pay_param, new Alipay.AlipayResultCallBack()
        {// 支付宝结果回调

            @Override
            public void onSuccess()
            {
                Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDealing()
            {
                Toast.makeText(getApplicationContext(), "支付处理中...", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int error_code)
            {
                // Error codes 1, 2 and 3 mean parse, pay-code and network failures; any other code
                // gets the generic message.
                switch (error_code)
                {
                    case 1:
                        Toast.makeText(getApplicationContext(), "支付失败:支付结果解析错误", Toast.LENGTH_SHORT).show();
                        break;

                    case 2:
                        Toast.makeText(getApplicationContext(), "支付错误:支付码支付失败", Toast.LENGTH_SHORT).show();
                        break;

                    case 3:
                        Toast.makeText(getApplicationContext(), "支付失败:网络连接错误", Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        Toast.makeText(getApplicationContext(), "支付错误",Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), "支付取消",Toast.LENGTH_SHORT).show();
            }
        });
        alipay.doPay();

    }
    private void wechatPay(HashMap<String, String> params){
        // Posts the WeChat order parameters; network failure shows the same retry toast as Alipay.
        String url = getResources().getString(R.string.basepath_manager) + "wxsk/pay/wxpay/appPay";
        new DataAsyncTask(params, new HttpCallbackListener()
        {
            @Override
            public void onFinish(String response)
            {
                parseWechatJson(response);
            }
            @Override
            public void onError(Exception e) {
                Toast.makeText(getApplicationContext(),"数据读取失败，请检查网络后重试",Toast.LENGTH_SHORT).show();
            }
        }
        ).execute(url);
    }

    private void parseWechatJson(String strJson)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(strJson);
            // "data" is read as text and parsed again. getString returns a nested object's JSON
            // text, so this works whether data arrives as a string or as an object.
            JSONObject jsonSecondLevel = new JSONObject(jsonObject.getString("data"));
            // A "retcode" key marks a backend error, and its "retmsg" is logged and shown. Without
            // it, all seven signed fields must be present to build the request.
            if (!jsonSecondLevel.has("retcode"))
            {
                PayReq req = new PayReq();
                req.appId = jsonSecondLevel.getString("appid");
                req.partnerId = jsonSecondLevel.getString("partnerid");
                req.prepayId = jsonSecondLevel.getString("prepayid");
                req.nonceStr = jsonSecondLevel.getString("noncestr");
                req.timeStamp = jsonSecondLevel.getString("timestamp");
                req.packageValue = jsonSecondLevel.getString("package");
                req.sign = jsonSecondLevel.getString("sign");
                req.extData = "app data";
                Toast.makeText(PayDeviceActivity.this, "正常调起支付", Toast.LENGTH_SHORT).show();
                // sendReq reports only whether the request was handed to WeChat, shown as "yes" or
                // "no"; the payment outcome is not delivered to this method.
                if (api.sendReq(req)){
                    MessageUtil.tipFunc(getApplicationContext(),"yes");
                }else{
                    MessageUtil.tipFunc(getApplicationContext(),"no");
                }

            }
            else
            {
                Log.d("PAY_GET", "返回错误" + jsonSecondLevel.getString("retmsg"));
                Toast.makeText(PayDeviceActivity.this, "返回错误" + jsonSecondLevel.getString("retmsg"), Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

}
