/*
 * Checks for a newer app version. loadUpdateData posts an empty form to the server, then on the
 * main thread compares the returned versionCode with the installed one. A higher server code opens
 * a dialog offering the download URL; any other result shows an up-to-date notice. The dialogs
 * need mContext to be an Activity with an AppCompat theme.
 */
package com.wy.soundcardapp.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：检查版本更新
 * 向服务器查询最新版本，与安装的 versionCode 比较：已是最新时提示，有新版本时给出下载地址。
 */
public class UpdateManager {

    private final Context mContext;

    public UpdateManager(Context context) {
        this.mContext = context;
    }

    /**
     * 查询最新版本并弹出对话框
     */
    public void loadUpdateData() {
        // 查询最新版本的请求地址
        String path = mContext.getResources().getString(R.string.basepath) + "getAppVersion";

        HashMap<String, String> map = new HashMap<String, String>();

        new DataAsyncTask(map, new HttpCallbackListener() {
            @Override
            public void onFinish(String result) throws JSONException, InterruptedException {
                // The response must be JSON with a "data" object holding versionCode, versionName
                // and downloadUrl. A missing key throws JSONException, which DataAsyncTask passes
                // to onError, so no dialog appears.
                JSONObject data = new JSONObject(result).getJSONObject("data");
                int newestCode = data.getInt("versionCode");
                // With 12 installed, a server code of 13 shows the download dialog, while a server
                // code of 12 or lower shows the up-to-date dialog.
                if (newestCode > getVersionCode()) {
                    showDownloadDialog(data.getString("versionName"), data.getString("downloadUrl"));
                } else {
                    showCurrentDialog();
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        }).execute(path);
    }

    /**
     * 安装的版本号
     */
    private int getVersionCode() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version counts as 0, so any positive server code
            // offers a download.
            return 0;
        }
    }

    /**
     * 已是最新版本
     */
    private void showCurrentDialog() {
        new AlertDialog.Builder(mContext)
                .setIcon(R.mipmap.audioapp)
                .setTitle("版本信息")
                .setMessage("当前已是最新版本")
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * 有新版本：显示下载地址，点“下载”用浏览器打开
     */
    private void showDownloadDialog(String versionName, final String downloadUrl) {
        new AlertDialog.Builder(mContext)
                .setIcon(R.mipmap.audioapp)
                .setTitle("发现新版本 " + versionName)
                .setMessage("下载地址：" + downloadUrl)
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW lets whatever app handles the URL, usually a browser, open
                        // it. If no app handles the scheme, startActivity throws.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
