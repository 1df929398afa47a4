/*
 * Shows a tree of tenants and their devices fetched from the server, and lets the user pick
 * devices to hand to one of several control screens. onCreateView inflates a layout chosen by
 * orientation, wires the buttons in initControls, then requests the tenant list;
 * loadDeviceSearchData's reply goes through parseDeviceData into a flat Node list that replaces
 * the tree view. Each action button rebuilds the shared deviceIdMap (device id to server IP) from
 * the checked nodes, and the to*Activity launchers pass that map as an intent extra, so the map
 * must be built before a launcher runs. The switch action also runs a timed progress dialog on a
 * worker thread, driven through mHandler, before opening its screen.
 */
package com.wy.soundcardapp.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.beans.Node;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.widgets.TreeListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentUserGroup extends Fragment implements View.OnClickListener{
    private View view;
    private TextView tv_usercounts;
    private TreeListView listView;
    private CheckBox cb_allselect_device;
    /**
     * Latest list parsed from the server reply; it is replaced on every successful load.
     */
    private List<Node> userGroupNodes;
    private RelativeLayout relativeLayout,rl;
    /**
     * Reassigned by each action button to the tree's checked nodes, and cleared at the start of
     * every load; toSwitchActivity reads it.
     */
    private List<Node> selectedNodes = new ArrayList<>();
    /**
     * Handler for the periodic refresh; onDestroy removes refreshThread from it.
     */
    private Handler mRefreshWidgetHandler = new Handler();
    List<Node> list = new ArrayList<>();

    /**
     * One dialog reused for every switch request; mCloseDialog dismisses it.
     */
    private ProgressDialog mDialog;

    /**
     * Device id to server IP for the current selection; rebuilt as a fresh map on each button
     * press, and read by the launchers that follow.
     */
    private Map<String, String> deviceIdMap = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Landscape and portrait use different layout files; the same orientation test later picks
        // the tree view's mode.
        int orientation = getResources().getConfiguration().orientation;
        if(orientation== Configuration.ORIENTATION_LANDSCAPE){
            view = inflater.inflate(R.layout.fragment_usergroup_horizontal, container, false);
        }else{
            view = inflater.inflate(R.layout.fragment_usergroup, container, false);
        }

        // The views must be looked up before the request starts, because the asynchronous reply
        // writes into tv_usercounts and relativeLayout.
        initControls();
        String tenantId= SharedPreferencesUtil.getSharedPreferencesTenantCode(getActivity());
        loadDeviceSearchData(tenantId,this.getContext());
        return view;
    }

    private void initControls() {
        relativeLayout = view.findViewById(R.id.main_relative_layout);

        // 创建一个LayoutParams
        Context context = this.getContext();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl = new RelativeLayout(context);
        rl.setLayoutParams(layoutParams);

        tv_usercounts = view.findViewById(R.id.tv_usercounts);

        cb_allselect_device = view.findViewById(R.id.cb_allselect_device);
        cb_allselect_device.setOnClickListener(this);
        // 列表回复到来之前（或请求失败时）是一棵空树，按钮与全选照常可点
        listView = new TreeListView(context, new ArrayList<Node>(), 2);

        // 进度对话框
        mDialog = new ProgressDialog(getActivity());

        View button = view.findViewById(R.id.btn_switch);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every action button repeats the same gathering: checked nodes are filtered into
                // a new deviceIdMap, and only a non-empty map opens a screen.
                selectedNodes=listView.getCheckedNodes();
                deviceIdMap = new HashMap<>();
                if(selectedNodes.size()>0) {
                    for (Node node : selectedNodes) {
                        // Only ids exactly 16 characters long with a non-empty server IP are kept;
                        // tenant nodes are built with an empty IP, so they never qualify. Checking
                        // one tenant and two of its devices gives a map of 2 entries, and a
                        // repeated id keeps the last IP seen.
                        if (node.getCurId().length() == 16 && (!node.getServerIp().equals(""))) {
                            deviceIdMap.put(node.getCurId(),node.getServerIp());
                        }
                    }
                }

                // The dialog is shown before the worker starts, so progress messages always find
                // it on screen.
                if(deviceIdMap!=null && deviceIdMap.size()>0) {
                    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mDialog.setIndeterminate(true);
                    mDialog.setMessage("正在加载...");
                    mDialog.show();
                    // The progress steps run on a worker thread. The dialog is updated
                    // through mHandler.
                    new Thread(progressTask).start();
                }else{
                    // Reached when nothing is checked, or when only tenant nodes are checked.
                    MessageUtil.tipFunc(getContext(),"请选择要控制的设备！");
                }
            }
        });

        View button_realaudio= view.findViewById(R.id.btn_realaudio);
        button_realaudio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same gathering as the switch button; the map is passed on unchanged to the live
                // audio screen.
                selectedNodes=listView.getCheckedNodes();
                deviceIdMap = new HashMap<>();
                if(selectedNodes.size()>0) {
                    for (Node node : selectedNodes) {
                        if (node.getCurId().length() == 16 && (!node.getServerIp().equals(""))) {
                            deviceIdMap.put(node.getCurId(),node.getServerIp());
                        }
                    }
                }
                if(deviceIdMap!=null && deviceIdMap.size()>0){
                    toRealAudioPlayActivity();
                }else{
                    MessageUtil.tipFunc(getContext(),"请选择要控制的设备！");
                }
            }
        });

        View button_mp3= view.findViewById(R.id.btn_mp3);
        button_mp3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same gathering; the map goes to the audio playback screen.
                selectedNodes=listView.getCheckedNodes();
                deviceIdMap = new HashMap<>();
                if(selectedNodes.size()>0) {
                    for (Node node : selectedNodes) {
                        if (node.getCurId().length() == 16 && (!node.getServerIp().equals(""))) {
                            deviceIdMap.put(node.getCurId(),node.getServerIp());
                        }
                    }
                }
                if(deviceIdMap!=null && deviceIdMap.size()>0) {
                    toMp3PlayActivity();
                }else{
                    MessageUtil.tipFunc(getContext(),"请选择要控制的设备！");
                }
            }
        });

        View button_soundaudio= view.findViewById(R.id.btn_soundaudio);
        button_soundaudio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same gathering; the map goes to the sound recording playback screen.
                selectedNodes=listView.getCheckedNodes();
                deviceIdMap = new HashMap<>();
                if(selectedNodes.size()>0) {
                    for (Node node : selectedNodes) {
                        if (node.getCurId().length() == 16 && (!node.getServerIp().equals(""))) {
                            deviceIdMap.put(node.getCurId(),node.getServerIp());
                        }
                    }
                }

                if(deviceIdMap!=null && deviceIdMap.size()>0) {
                    toSoundRecordPlayActivity();
                }else{
                    MessageUtil.tipFunc(getContext(),"请选择要控制的设备！");
                }
            }
        });

        View button_texttoaudio= view.findViewById(R.id.btn_texttoaudio);
        button_texttoaudio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same gathering; the map goes to the text to audio screen.
                selectedNodes=listView.getCheckedNodes();
                deviceIdMap = new HashMap<>();
                if(selectedNodes.size()>0) {
                    for (Node node : selectedNodes) {
                        if (node.getCurId().length() == 16 && (!node.getServerIp().equals(""))) {
                            deviceIdMap.put(node.getCurId(),node.getServerIp());
                        }
                    }
                }

                if(deviceIdMap!=null && deviceIdMap.size()>0) {
                    toTextToAudioActivity();
                }else{
                    MessageUtil.tipFunc(getContext(),"请选择要控制的设备！");
                }
            }
        });

        View button_operalog= view.findViewById(R.id.btn_operalog);
        button_operalog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same gathering, but toTimingActivity sends only the keys of the map onward.
                selectedNodes=listView.getCheckedNodes();
                deviceIdMap = new HashMap<>();
                if(selectedNodes.size()>0) {
                    for (Node node : selectedNodes) {
                        if (node.getCurId().length() == 16 && (!node.getServerIp().equals(""))) {
                            deviceIdMap.put(node.getCurId(),node.getServerIp());
                        }
                    }
                }
                if(deviceIdMap!=null && deviceIdMap.size()>0) {
                    toTimingActivity();
                }else{
                    MessageUtil.tipFunc(getContext(),"请选择要控制的设备！");
                }
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 当Fragment销毁时，应当移除消息
        mRefreshWidgetHandler.removeCallbacks(refreshThread);
    }

    @Override
    public void onResume() {
        super.onResume();
        String tenantId= SharedPreferencesUtil.getSharedPreferencesTenantCode(getActivity());
        // Runs after onCreateView as well, so the tree is fetched again each time the page comes
        // back to the front, and earlier checks are lost.
        loadDeviceSearchData(tenantId,this.getContext());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadDeviceSearchData(String tenantId, final Context context){
        // 清空list中的数据
        if(selectedNodes!=null){
            selectedNodes.clear();
        }
        String baseurl=getResources().getString(R.string.basepath);
        // The endpoint is the base path string resource with "getchildtenants" appended.
        String url = baseurl+"getchildtenants";
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());
        HashMap<String, String> header = new HashMap<String, String>();
        // Both the logged-in user id and the tenant code travel as request headers, not as query
        // parameters.
        header.put("userid", userId);
        header.put("tenantId", tenantId);
        DataAsyncTask dataAsyncTask;
        try {
            dataAsyncTask=new DataAsyncTask(header, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // 已离开分组页（碎片已分离）时不再更新界面
                    if (!isAdded()) {
                        return;
                    }
                    userGroupNodes = parseDeviceData(response);
                    // Landscape builds the tree with mode 1 and portrait with mode 2, matching the
                    // layout picked in onCreateView.
                    if(getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE){
                        listView = new TreeListView(context, userGroupNodes, 1);
                    }else{
                        listView = new TreeListView(context, userGroupNodes, 2);
                    }

                    // Clearing the container first keeps exactly one tree in it, so repeated loads
                    // do not stack views.
                    relativeLayout.removeAllViews();
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // The new tree fills its parent container.
                    listView.setLayoutParams(layoutParams);
                    relativeLayout.addView(listView);
                }

                @Override
                public void onError(Exception e) {
                    // On failure the previous tree stays on screen, with the selection already
                    // cleared.
                    MessageUtil.tipFunc(context, "获取分组失败！");
                }
            });

            dataAsyncTask.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private  List<Node> parseDeviceData(String response){
        try {
            List<Node> nodeList=new ArrayList<>();
            JSONObject jsonObject=new JSONObject(response);
            String jsonString=jsonObject.getString("data");
            // getString hands back a JSON null as the text "null", so it is compared as a string
            // rather than tested for null.
            if(!jsonString.equals("null")){
                JSONArray jsonArray = new JSONArray(jsonString);
                int userCount = jsonArray.length();
                for(int i=0;i<userCount;i++){
                    JSONObject userJson=jsonArray.getJSONObject(i);
                    String tenantId=userJson.getString("tenantId");
                    String tenantName=userJson.getString("tentantName");
                    String loginName=userJson.getString("userName");
                    String realName=userJson.getString("realName");
                    String areaName= userJson.getString("areaName");
                    String userId= userJson.getString("userId");
                    // Shows the number of top-level entries in brackets; a reply with 3 entries
                    // shows "(3)", whether or not each entry adds nodes.
                    tv_usercounts.setText("("+jsonArray.length()+")");

                    // An entry with sub-tenants nests devices one level deeper; an entry without
                    // them lists its own devices directly.
                    if(!userJson.getString("tenantEntities").equals("null")) {
                        JSONArray tenantArray = new JSONArray(userJson.getString("tenantEntities"));
                        // The top node is added only when there is at least one sub-tenant, so an
                        // empty sub-tenant array adds nothing.
                        if (tenantArray.length() > 0) {
                            // Top nodes pass "-1" as the second argument and an empty server IP
                            // and port; the empty IP is what keeps them out of deviceIdMap.
                            Node nodeParentTenant = new Node("0", "-1", userId, tenantId, tenantName, userId, loginName, areaName,  "", "");
                            nodeList.add(nodeParentTenant);

                            int tenantCounts = tenantArray.length();
                            for (int j = 0; j < tenantCounts; j++) {

                                JSONObject tenantObj = tenantArray.getJSONObject(j);
                                String childTenantId = tenantObj.getString("tenantCode");
                                String childTenantName = tenantObj.getString("tenantName");
                                String childLoginName = tenantObj.getString("username");
                                String childRealName = tenantObj.getString("realName");
                                String childAreaName = tenantObj.getString("areaName");
                                String childUserId = tenantObj.getString("userId");

                                // A sub-tenant passes the top entry's userId as the second
                                // argument, the value that the top node carries as its third.
                                Node nodeSubTenant = new Node("0", userId, childUserId, childTenantId, childTenantName, childUserId,
                                        childLoginName, childAreaName,  "", "");
                                nodeList.add(nodeSubTenant);

                                // A device list that is null or empty adds no device nodes, but
                                // the sub-tenant node above is still kept.
                                if (!tenantObj.getString("deviceIds").equals("null") && !tenantObj.getString("deviceIds").equals("")) {
                                    String[] deviceListTemp = tenantObj.getString("deviceIds").split(",");
                                    for (String deviceTemp : deviceListTemp) {
                                        // Each comma-separated entry needs at least six '@' fields
                                        // in this order: id, name, area name, login name, server
                                        // IP, server port.
                                        String[] deviceFields = deviceTemp.split("@");
                                        String curid = deviceFields[0];
                                        String curName = deviceFields[1];
                                        String areaname = deviceFields[2];
                                        String loginname = deviceFields[3];
                                        String serverIp = deviceFields[4];
                                        String serverPort=deviceFields[5];
                                        // Device nodes use the device id as both third and fourth
                                        // argument and the sub-tenant's user id as the second,
                                        // which matches the sub-tenant node's third argument.
                                        Node nodeSubDevice = new Node("1", childUserId, curid, curid, curName, userId, loginname, areaname,
                                                serverIp, serverPort);
                                        nodeList.add(nodeSubDevice);
                                    }
                                }
                            }
                        }
                    } else {
                        // Without sub-tenants, a top node is added only when the entry has
                        // devices, and the devices hang directly under it.
                        if (!userJson.getString("deviceIds").equals("null") && !userJson.getString("deviceIds").equals("")) {
                            Node nodeParentTenant = new Node("0", "-1", userId, tenantId, tenantName, userId, loginName,areaName,  "", "");
                            nodeList.add(nodeParentTenant);
                            String[] deviceListTemp = userJson.getString("deviceIds").split(",");
                            for (String deviceTemp : deviceListTemp) {
                                String[] deviceFields = deviceTemp.split("@");
                                String curid = deviceFields[0];
                                String curName = deviceFields[1];
                                String areaname = deviceFields[2];
                                String loginname = deviceFields[3];
                                String serverIp = deviceFields[4];
                                String serverPort=deviceFields[5];
                                Node nodeSubDevice = new Node("1", userId, curid, curid, curName, userId, loginname,areaname,
                                        serverIp, serverPort);
                                nodeList.add(nodeSubDevice);
                            }
                        }
                    }
                }
            }

            return nodeList;

        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply gives null rather than a partial list; other exceptions are not
            // caught here.
            return null;
        }
    }

    private void toSwitchActivity(){
        // Joins the user ids of every checked node, tenants included, with a trailing comma each;
        // checked nodes "a" and "b" give "a,b,".
        Iterator<Node> iter = selectedNodes.iterator();
        String parentUserID="";
        while(iter.hasNext()){
            Node node=iter.next();
            parentUserID+=node.getUserId()+",";
        }
        if(!parentUserID.equals("")) {
            // The status query is asynchronous, so the switch screen opens without waiting for its
            // reply.
            queryAllRelayStatus(parentUserID);
        }

        Intent intent = new Intent(getContext(), com.wy.soundcardapp.views.SwitchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle=new Bundle();
        // HashMap implements Serializable, so the map goes into the bundle as a single extra under
        // "deviceIdMap".
        bundle.putSerializable("deviceIdMap",(Serializable)deviceIdMap);
        intent.putExtras(bundle);
        // Every launcher uses request code 1, and onActivityResult only delegates to the
        // superclass.
        startActivityForResult(intent,1);
    }

    private void toRealAudioPlayActivity(){
        Intent intent = new Intent(getContext(), com.wy.soundcardapp.views.RealAudioPlayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle=new Bundle();
        bundle.putSerializable("deviceIdMap",(Serializable)deviceIdMap);
        intent.putExtras(bundle);
        startActivityForResult(intent,1);
    }

    private void toMp3PlayActivity(){
        Intent intent = new Intent(getContext(), com.wy.soundcardapp.views.AudioPlayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle=new Bundle();
        bundle.putSerializable("deviceIdMap",(Serializable)deviceIdMap);
        intent.putExtras(bundle);
        startActivityForResult(intent,1);
    }

    private void toTextToAudioActivity(){
        Intent intent = new Intent(getContext(), com.wy.soundcardapp.views.TextToAudioActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle=new Bundle();
        bundle.putSerializable("deviceIdMap",(Serializable)deviceIdMap);
        intent.putExtras(bundle);
        startActivityForResult(intent,1);
    }

    private void toTimingActivity(){
        Intent intent = new Intent(getContext(), com.wy.soundcardapp.views.TimingAllActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle=new Bundle();
        //定时页按设备id发送：值也是设备id
        HashMap<String,String> timingDeviceIdMap = new HashMap<>();
        // Only the keys of deviceIdMap are used, so the server IPs are not sent to the timing
        // screen.
        for (String deviceId : deviceIdMap.keySet()) {
            timingDeviceIdMap.put(deviceId, deviceId);
        }
        bundle.putSerializable("deviceIdMap",timingDeviceIdMap);
        // The timing screen also receives the string "1" under "flag".
        bundle.putString("flag","1");
        intent.putExtras(bundle);
        startActivityForResult(intent,1);
    }

    private void toSoundRecordPlayActivity(){
        Intent intent = new Intent(getContext(), com.wy.soundcardapp.views.SoundRecordPlayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle=new Bundle();
        bundle.putSerializable("deviceIdMap",(Serializable)deviceIdMap);
        intent.putExtras(bundle);
        startActivityForResult(intent,1);
    }

    /**
     * Opens the binding screen without extras, so it does not depend on deviceIdMap.
     */
    private void toBindDeviceActivity(){
        Intent intent = new Intent(getContext(), com.wy.soundcardapp.views.DeviceBindActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent,1);
    }

    private void queryAllRelayStatus(String parentUserID) {
        String baseurl=getResources().getString(R.string.basepath);
        String url = baseurl+"sendQueryRelayStatusOrder";
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());
        HashMap<String, String> header = new HashMap<String, String>();
        // The comma-joined user ids are sent under the "deviceid" header, together with the
        // current user id.
        header.put("deviceid", parentUserID);
        header.put("userid", userId);
        DataAsyncTask dataAsyncTask;
        try {
            dataAsyncTask=new DataAsyncTask(header, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    JSONObject jsonObject=new JSONObject(response);
                    // The reply is parsed for its "message" field, and a reply without that field
                    // throws JSONException inside the callback.
                    String result=jsonObject.getString("message");
                }

                @Override
                public void onError(Exception e) {

                }
            });

            dataAsyncTask.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.cb_allselect_device){
            // The checkbox's label text holds the toggle state: one label checks every node, the
            // other unchecks them, and each click swaps the label.
            if(cb_allselect_device.getText().toString().trim().equals("全选")){
                List<String> idList = new ArrayList<>();
                // Ids are taken from every node in the tree, tenants included, and handed to
                // setSelect together.
                for (int j = 0; j < listView.mNodeList.size(); j++) {
                    idList.add(listView.mNodeList.get(j).getCurId());
                }
                listView.setSelect(idList, true);
                cb_allselect_device.setText("取消全选");
            }else if(cb_allselect_device.getText().toString().trim().equals("取消全选")){
                List<String> idList = new ArrayList<>();
                for (int j = 0; j < listView.mNodeList.size(); j++) {
                    idList.add(listView.mNodeList.get(j).getCurId());
                }
                listView.setSelect(idList, false);
                cb_allselect_device.setText("全选");
            }
        }
    }

    Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Sends 11 progress steps (0, 10, ..., 100) with 300 ms between them, which is about
            // 3.3 seconds in all.
            for (int i = 0; i <= 10; i++) {
                Message msg = Message.obtain();
                msg.what = 0;
                msg.arg1 = i * 10;
                mHandler.sendMessage(msg);
                try {
                    // An interrupt only shortens the current wait and is logged; the loop
                    // continues to the next step.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // 进度走完后回到主线程打开开关页，已离开分组页（碎片已分离）则不再打开；关闭进度框的消息排在其后
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        toSwitchActivity();
                    }
                }
            });
            // Sent after the post above, so the close request is queued behind toSwitchActivity;
            // handling it then posts mCloseDialog, which queues it later still.
            mHandler.sendEmptyMessage(1);
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * every message and post from the worker thread runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What 0 carries a progress value in arg1; what 1 asks for the dialog to close.
            if (msg.what == 0) {
                mDialog.setProgress(msg.arg1);
            } else if (msg.what == 1) {
                // Posting instead of dismissing here puts the close behind anything already queued
                // on this handler.
                post(mCloseDialog);
            }
        }
    };

    private Runnable mCloseDialog = new Runnable() {

        @Override
        public void run() {
            // Checking isShowing first means a close request does nothing if the dialog is already
            // gone.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    };

    private Runnable refreshThread = new Runnable() {
        @Override
        public void run() {
            String tenantId= SharedPreferencesUtil.getSharedPreferencesTenantCode(getActivity());
            loadDeviceSearchData(tenantId,getContext());
            // Reposts itself every 10000 ms (10 seconds) after each load, so it repeats until
            // onDestroy removes it.
            mRefreshWidgetHandler.postDelayed(refreshThread, 10000);
        }
    };
}
