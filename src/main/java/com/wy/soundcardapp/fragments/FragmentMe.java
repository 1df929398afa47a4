/*
 * Builds the account screen: it inflates a portrait or landscape layout, reads stored user values
 * through SharedPreferencesUtil to fill the name, avatar and fingerprint switch and to show or
 * hide rows by account type, and wires each row to an activity or a dialog. Server changes
 * (logout, account cancellation, nickname, avatar URL, fingerprint flag) are each sent as a form
 * map through DataAsyncTask to a path appended to the basepath string resource. The avatar change
 * runs in a fixed order: permission request, bottom popup, album pick (request 2), system crop
 * into imageCropUri (request 3), multipart upload with OkHttp, then posting the returned URL. The
 * fields view, popupWindow and imageCropUri carry state between these steps.
 */
package com.wy.soundcardapp.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.fingerprint.BiometricPromptManager;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.update.UpdateManager;
import com.wy.soundcardapp.upprogress.ProgressListener;
import com.wy.soundcardapp.upprogress.ProgressRequestBody;
import com.wy.soundcardapp.utils.CutPhotoUtils;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.views.AboutUsActivity;
import com.wy.soundcardapp.views.AdminActivity;
import com.wy.soundcardapp.views.ChangeUserActivity;
import com.wy.soundcardapp.views.DeviceOperaLogActivity;
import com.wy.soundcardapp.views.FeedbackActivity;
import com.wy.soundcardapp.views.MementActivity;
import com.wy.soundcardapp.views.ModifyPasswordActivity;
import com.wy.soundcardapp.views.MyDeviceActivity;
import com.wy.soundcardapp.views.PayManagerActivity;
import com.wy.soundcardapp.widgets.CircleImageView;
import com.wy.soundcardapp.widgets.SwitchButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the click listener for the avatar and for both popup rows, and the
 * popup's dismiss listener, so one onClick switch and one onDismiss serve all of them.
 */
public class FragmentMe extends Fragment implements View.OnClickListener, PopupWindow.OnDismissListener {
    /**
     * Root view set in onCreateView; every findViewById in initControls and initHeaderImage goes
     * through it, and it is the anchor passed to openPopupWindow, so it must be assigned before
     * any of these run.
     */
    private View view;
    private CircleImageView circle_header;
    /**
     * Replaced by a new window each time openPopupWindow shows one; kept so onClick can dismiss it
     * and so a second request while it is showing does not open another.
     */
    private PopupWindow popupWindow;
    /**
     * Filled by initControls and updated by changeRealName's callback once the server accepts a
     * new nickname.
     */
    private TextView tv_fragmentusername;

    private Uri imageUri;//原图
    /**
     * Must stay a file: URI, because onActivityResult passes its getPath() to CutPhotoUtils and to
     * the upload as a plain file path.
     */
    private Uri imageCropUri;//裁剪图

    // 权限申请的请求码
    public static final int PERMISSION_REQUEST_CODE = 0x22;

    /**
     * Receives a 100x100 downscaled copy of the cropped image after each successful crop in
     * onActivityResult.
     */
    private Bitmap headerBitmap;

    /**
     * Inflates the layout, gives the avatar its oval outline, wires all controls, then prepares
     * two locations under the storage root from getSDCardPath: temp.jpg converted through
     * getUriForFile, and temp_crop.jpg as a plain file URI that cropImg hands to the crop activity
     * as its output.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen once per view creation; both layouts are searched by the same
        // initControls, so each must contain every id it looks up, or findViewById returns null
        // and the listener setup throws.
        int orientation = getResources().getConfiguration().orientation;//获取屏幕方向.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            view = inflater.inflate(R.layout.fragment_me_horizontal, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_me, container, false);
        }

        //初始化头像
        initHeaderImage();

        //初始化布局控件
        initControls();

        //处理图片
        // 创建File对象，用于存储拍照后的图片

        File imgPath = new File(getSDCardPath() + "/temp.jpg");

        //第二参数是在manifest.xml定义 provider的authorities属性
        //将File对象转换成Uri对象
        imageUri = getUriForFile(getContext(), imgPath);

        //裁剪后图片的绝对路径
        imageCropUri = Uri.fromFile(new File(getSDCardPath() + "/" + "temp_crop.jpg"));

        // The same view is kept in the field, which the permission result and popup code reuse
        // after creation.
        return view;
    }

    /**
     * 适配7.0以上的路径判断
     *
     * @param context
     * @param file
     * @return
     */
    private static Uri getUriForFile(Context context, File file) {
        // Both arguments are required; a null context, as when the fragment is detached, fails
        // here rather than inside FileProvider.
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri;
        // From Android 7.0 (API 24) a file: URI handed to another app raises
        // FileUriExposedException, so a content: URI is made through FileProvider; the authority
        // string has to match the provider declared in the manifest. Older versions keep the plain
        // file: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.wy.soundcardapp.fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }


    /**
     * Reads the stored values once per view creation and attaches a listener to each row; apart
     * from the nickname label, the rows keep the state they had at this moment.
     */
    private void initControls() {
        //绑定用户名称
        tv_fragmentusername = view.findViewById(R.id.tv_fragmentusername);
        String realName = SharedPreferencesUtil.getSharedPreferencesRealName(getActivity());
        // The stored name can be the literal text "null" as well as empty; both fall back to the
        // prompt asking the user to set a nickname.
        if (!realName.equals("null") && !realName.equals("")) {
            tv_fragmentusername.setText(realName);
        } else {
            tv_fragmentusername.setText("请设置昵称");
        }

        //跳转到我的设备界面
        LinearLayout ll_mydevice = view.findViewById(R.id.ll_mydevice);
        ll_mydevice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toMyDeviceActivity();
            }
        });

        //设备分发
        LinearLayout ll_devicefenfa = view.findViewById(R.id.ll_devicefenfa);
        ll_devicefenfa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toAdminActivity();
            }
        });

        //根据身份来展示设备分发按钮
        String sysTenant = SharedPreferencesUtil.getSharedPreferencesSysTenant(getActivity());
        // Only the exact value "1" shows the distribution row; any other value, empty included,
        // hides it.
        if (sysTenant.equals("1")) {//是管理者
            ll_devicefenfa.setVisibility(View.VISIBLE);
        } else {
            ll_devicefenfa.setVisibility(View.GONE);
        }

        //交易管理
        LinearLayout ll_money = view.findViewById(R.id.ll_money);
        ll_money.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toPayManagerActivity();
            }
        });

        //操作日志
        LinearLayout ll_log = view.findViewById(R.id.ll_log);
        ll_log.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toDeviceOperaLogActivity();
            }
        });

        //注销登录
        RelativeLayout rl_canceluser = view.findViewById(R.id.rl_canceluser);
        String isTensitu = SharedPreferencesUtil.getSharedPreferencesSysTenant(getActivity());
        // Only "0" hides the cancellation row, so this test is not the inverse of the "1" test
        // above: with a stored value of "2" the distribution row is hidden while cancellation
        // stays visible.
        if (isTensitu.equals("0")) {//是体验版本
            rl_canceluser.setVisibility(View.GONE);
        } else {
            rl_canceluser.setVisibility(View.VISIBLE);
        }
        rl_canceluser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The second pair of setPositiveButton and setNegativeButton calls replaces the
                // first pair, so confirming runs cancelUserInfo and the cancel button just closes
                // the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setIcon(R.mipmap.audioapp)//设置标题的图片
                        .setTitle("提示")//设置对话框的标题
                        .setMessage("您确定要注销吗？注销后所有用户相关信息将被删除。")//设置对话框的内容
                        //设置对话框的按钮
                        .setPositiveButton("确定", null).setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                cancelUserInfo();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
                // AlertDialog hands out its buttons through getButton only once it has been shown,
                // which is why the text colors are applied after show().
                alertDialog.show();
                // With cancelling off, the back key and outside touches do not close the dialog;
                // the user has to pick one of the two buttons.
                alertDialog.setCancelable(false);
                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(getActivity().getResources().getColor(R.color.colorBlue));
                Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setTextColor(getActivity().getResources().getColor(R.color.colorBlue));
            }
        });

        //修改用户信息
        RelativeLayout rl_userinfo = view.findViewById(R.id.rl_userinfo);
        rl_userinfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //跳转到修改密码界面
                toModifyPasswordActivity();
            }
        });

        //切换账户
        RelativeLayout rl_changeuserinfo = view.findViewById(R.id.rl_changeuserinfo);
        // Same "1" test as the distribution row, so switching accounts is offered only to that
        // account type.
        if (SharedPreferencesUtil.getSharedPreferencesSysTenant(getActivity()).equals("1")) {//是正式账户
            rl_changeuserinfo.setVisibility(View.VISIBLE);
        } else {
            rl_changeuserinfo.setVisibility(View.GONE);
        }
        rl_changeuserinfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //跳转到切换账户界面
                toChangeUserActivity();
            }
        });

        //关于我们
        RelativeLayout rl_aboutme = view.findViewById(R.id.rl_aboutme);
        rl_aboutme.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //跳转到关于我们界面
                toAboutUsActivity();
            }
        });

        //意见建议
        RelativeLayout rl_feedback = view.findViewById(R.id.rl_feedback);
        rl_feedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //跳转到意见建议界面
                toFeedbackActivity();
            }
        });

        //版本信息
        RelativeLayout rl_versioninfo = view.findViewById(R.id.rl_versioninfo);
        rl_versioninfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //检查版本更新
                checkApkVersion();
            }
        });

        //隐私政策
        RelativeLayout rl_yinsi = view.findViewById(R.id.rl_yinsi);
        rl_yinsi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //跳转到隐私政策界面
                toMementActivity();
            }
        });

        //退出应用
        RelativeLayout rl_exitapp = view.findViewById(R.id.rl_exitapp);
        rl_exitapp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same dialog pattern as cancellation; confirming runs toLogout, which ends the
                // process once the server answers.
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setIcon(R.mipmap.audioapp)//设置标题的图片
                        .setTitle("提示")//设置对话框的标题
                        .setMessage("您确定要退出当前系统吗？")//设置对话框的内容
                        //设置对话框的按钮
                        .setPositiveButton("确定", null).setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                toLogout();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
                alertDialog.show();
                alertDialog.setCancelable(false);
                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(getActivity().getResources().getColor(R.color.colorBlue));
                Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setTextColor(getActivity().getResources().getColor(R.color.colorBlue));
            }
        });

        //修改昵称
        TextView tv_fragmentusername = view.findViewById(R.id.tv_fragmentusername);
        // This local variable shadows the field but finds the same view, so tapping the displayed
        // name opens the nickname dialog.
        tv_fragmentusername.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //弹出修改昵称dialog框
                showEditNickNameDialog();
            }
        });

        //头像展示
        circle_header = view.findViewById(R.id.circle_header);
        //如果用户选择过头像，则展示
        String headUrl = SharedPreferencesUtil.getSharedPreferencesHeadUrl(getActivity());
        // Glide loads the stored URL only when it is non-empty and not the text "null"; otherwise
        // the layout's default avatar stays.
        if (headUrl != null && !headUrl.equals("") && !headUrl.equals("null")) {
            Glide.with(getContext()).load(headUrl).into(circle_header);
        }
        //修改头像点击事件
        circle_header.setOnClickListener(this);

        //如果已经开启了指纹解锁，需要改变其状态
        final String username = SharedPreferencesUtil.getSharedPreferencesUserName(getActivity());
        final SwitchButton sb_openfinger = view.findViewById(R.id.sb_openfinger);
        // The switch is set from the stored flag ("1" meaning on) before its listener is attached
        // below, so restoring the state does not send any update to the server.
        if (SharedPreferencesUtil.getSharedPreferencesFingerFlag(getActivity()).equals("1")) {
            sb_openfinger.setChecked(true);
        } else {
            sb_openfinger.setChecked(false);
        }

        //开启指纹解锁
        sb_openfinger.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            // Turning the switch on stores nothing until a biometric check succeeds; turning it
            // off at once sends flag "0" with an empty key to the server and to local storage.
            public void onCheckedChanged(SwitchButton v, final boolean isChecked) {
                try {
                    if (isChecked) {
                        // 判断硬件
                        final BiometricPromptManager promptManager = BiometricPromptManager.from(getActivity());
                        if (!promptManager.isHardwareDetected()) {
                            sb_openfinger.setChecked(false);
                            Toast.makeText(getActivity(), "此手机不支持指纹解锁！", Toast.LENGTH_SHORT).show();
                        }

                        // 判断是否可以使用指纹识别
                        if (promptManager.isBiometricPromptEnable()) {
                            // On success the public key from the prompt manager is sent with flag
                            // "1" and saved locally; choosing the password, an error or a cancel
                            // push the switch back to off, while onFailed only shows a toast and
                            // leaves the switch on.
                            promptManager.authenticate(new BiometricPromptManager.OnBiometricIdentifyCallback() {
                                @Override
                                public void onUsePassword() {
                                    sb_openfinger.setChecked(false);//未开启，开关复原
                                }

                                @Override
                                public void onSucceeded() {// 验证成功，获取公钥上传到后台
                                    Log.e(String.valueOf(112), "onAuthenticationSucceeded: 验证成功");
                                    final String publicKey = promptManager.getPublicKey();
                                    updateFingerInfo("1", publicKey);
                                    saveFingerInfo(username, "1", publicKey);
                                }

                                @Override
                                public void onFailed() {
                                    Toast.makeText(getActivity(), "onFailed", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(int code, String reason) {
                                    Toast.makeText(getActivity(), "onError", Toast.LENGTH_SHORT).show();
                                    sb_openfinger.setChecked(false);//未开启，开关复原
                                }

                                @Override
                                public void onCancel() {
                                    Toast.makeText(getActivity(), "onCancel", Toast.LENGTH_SHORT).show();
                                    sb_openfinger.setChecked(false);//未开启，开关复原
                                }
                            });

                        }
                    } else {//关闭指纹功能
                        updateFingerInfo("0", "");
                        saveFingerInfo(username, "0", "");
                    }
                } catch (Exception e) {
                    // Any exception thrown inside this handler, including from the prompt manager,
                    // lands here with a toast; the switch keeps whatever state it had at that
                    // moment.
                    Toast.makeText(getActivity(), "yichang此手机不支持指纹解锁！", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * 检查软件版本
     */
    private void checkApkVersion() {
        // UpdateManager performs the version request and any resulting prompt itself; this
        // fragment only creates it and starts the load.
        UpdateManager updateManager = new UpdateManager(getContext());
        updateManager.loadUpdateData();
    }

    /**
     * 退出登录
     */
    private void toLogout() {
        String BASE_PATH = getResources().getString(R.string.basepath);
        String GET_LOGOUT = "logout";

        // URLs are formed by plain concatenation, e.g. basepath plus "logout"; no separator is
        // inserted, so the resource value has to end with one.
        String logoutUrl = BASE_PATH + GET_LOGOUT;

        String userId = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());
        String userName = SharedPreferencesUtil.getSharedPreferencesUserName(getActivity());

        Map<String, String> map = new HashMap<>();
        map.put("userid", userId);//用户ID
        map.put("username", userName);//用户名称

        // Any completed response, whatever its content, ends the process with System.exit(0); a
        // network error only prints the stack trace and leaves the app open.
        DataAsyncTask async = new DataAsyncTask(map, new HttpCallbackListener() {
            @Override
            public void onFinish(String result) throws JSONException, InterruptedException {
                System.exit(0);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
        async.execute(logoutUrl);
    }

    /**
     * 注销用户
     */
    private void cancelUserInfo() {
        // The stored user name, id, tenant code and account type are all sent, so the server can
        // identify which account to remove.
        String BASE_PATH = getResources().getString(R.string.basepath);
        String CANCEL_USER = "cancelUserInfo";

        String canceluserUrl = BASE_PATH + CANCEL_USER;

        //从SharedPreferences里获取参数信息
        String userName = SharedPreferencesUtil.getSharedPreferencesUserName(getActivity());//用户名称
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());//用户ID
        String tenantCode = SharedPreferencesUtil.getSharedPreferencesTenantCode(getActivity());//租户编码
        String sysTenant = SharedPreferencesUtil.getSharedPreferencesSysTenant(getActivity());//是否是测试账户


        Map<String, String> map = new HashMap<>();
        map.put("userName", userName);//用户名称
        map.put("userid", userId);//用户ID
        map.put("tenantCode", tenantCode);//租户编码
        map.put("sysTenant", sysTenant);//是否是测试账户

        // The server's message is shown whenever the response parses, and only code "1" ends the
        // process; any other code leaves the user in the app with that message.
        DataAsyncTask async = new DataAsyncTask(map, new HttpCallbackListener() {
            @Override
            public void onFinish(String result) throws JSONException, InterruptedException {
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("code");
                String msg = jsonObject.getString("message");
                MessageUtil.tipFunc(getContext(), msg);
                if (code.equals("1")) {
                    System.exit(0);
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
        async.execute(canceluserUrl);
    }

    //圆形头像，通过修改头像控件的outLine的形状来实现
    private void initHeaderImage() {
        //获取圆形imageView
        CircleImageView headerImage = view.findViewById(R.id.circle_header);
        //创建轮廓提供者
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            // The oval is computed from the view's current width and height each time the outline
            // is requested, so it follows the view if its size changes.
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        };
        //设置轮廓
        headerImage.setOutlineProvider(viewOutlineProvider);
    }

    /**
     * 跳转到我的设备Activity
     */
    private void toMyDeviceActivity() {
        // Every navigation helper uses request code 1, which onActivityResult has no case for, so
        // results from these screens are ignored; FLAG_ACTIVITY_REORDER_TO_FRONT brings an
        // instance already in the task forward instead of stacking another.
        Intent intent = new Intent(getContext(), MyDeviceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1);
    }

    /**
     * 跳转到关于我们Activity
     */
    private void toAboutUsActivity() {
        Intent intent = new Intent(getContext(), AboutUsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1);
    }

    /**
     * 跳转到隐私政策Activity
     */
    private void toMementActivity() {
        Intent intent = new Intent(getContext(), MementActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1);
    }

    /**
     * 跳转到反馈Activity
     */
    private void toFeedbackActivity() {
        Intent intent = new Intent(getContext(), FeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1);
    }

    /**
     * 跳转到修改密码Activity
     */
    private void toModifyPasswordActivity() {
        Intent intent = new Intent(getContext(), ModifyPasswordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1);
    }

    /**
     * 跳转到切换账户Activity
     */
    private void toChangeUserActivity() {
        // Unlike the other navigation helpers, no FLAG_ACTIVITY_REORDER_TO_FRONT is added for this
        // screen.
        Intent intent = new Intent(getContext(), ChangeUserActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * 跳转到设备分发Activity
     */
    private void toAdminActivity() {
        Intent intent = new Intent(getContext(), AdminActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1);
    }

    /**
     * 跳转到交易管理Activity
     */
    private void toPayManagerActivity() {
        Intent intent = new Intent(getContext(), PayManagerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1);
    }

    /**
     * 跳转到操作日志Activity
     */
    private void toDeviceOperaLogActivity() {
        Intent intent = new Intent(getContext(), DeviceOperaLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1);
    }

    /**
     * 修改个人昵称弹出框
     */
    private void showEditNickNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // This local view shadows the fragment's field, so the lookups below search only the
        // dialog's own layout.
        View view = View.inflate(getContext(), R.layout.dialog_editnickname, null);
        builder.setView(view);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        final EditText et_editNiceNameNew = view.findViewById(R.id.et_editNiceNameNew);

        Button btn_cancle = view.findViewById(R.id.btn_cancle);
        btn_cancle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btn_saveNicaNameNew = view.findViewById(R.id.btn_saveNicaNameNew);
        btn_saveNicaNameNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is sent as typed, empty input included; the dialog closes right away,
                // before the server answers, and the outcome appears later through the callback's
                // message.
                String newNickname = et_editNiceNameNew.getText().toString();
                changeRealName(newNickname);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 修改昵称
     *
     * @param newNickname
     */
    private void changeRealName(final String newNickname) {
        String BASE_PATH = getResources().getString(R.string.basepath);
        String CHANGE_NICKNAME = "changrealname";

        // Same concatenation rule as the other endpoints: basepath followed directly by
        // "changrealname".
        String changeRealNameUrl = BASE_PATH + CHANGE_NICKNAME;


        String userId = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());//用户ID

        Map<String, String> map = new HashMap<>();
        map.put("userid", userId);//用户ID
        map.put("realName", newNickname);//新昵称

        DataAsyncTask async = new DataAsyncTask(map, new HttpCallbackListener() {
            @Override
            public void onFinish(String result) throws JSONException, InterruptedException {
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("code");
                // Here code "0" means success, whereas cancellation checks for "1"; the label
                // changes only on success, using the nickname captured when the request was built.
                if (code.equals("0")) {
                    MessageUtil.tipFunc(getContext(), "昵称修改成功");
                    tv_fragmentusername.setText(newNickname);
                } else {
                    MessageUtil.tipFunc(getContext(), "昵称修改失败");
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
        async.execute(changeRealNameUrl);
    }

    //修改头像的操作
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the avatar only requests permissions. The popup opens from
            // onRequestPermissionsResult once they are granted (below API 23 at once).
            case R.id.circle_header:
                initCameraPermission();
                break;
            // Request code 2 sends the picked image to onActivityResult; dismissing the popup
            // fires onDismiss, which restores the window alpha.
            case R.id.Layout_pick_photo://相册
                Intent openAlbumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(openAlbumIntent, 2);
                popupWindow.dismiss();
                break;
            case R.id.Layout_cancel://取消
                // Dismissing without a pick still goes through onDismiss, so the dimmed background
                // is undone on both paths.
                popupWindow.dismiss();
                break;
            default:
                break;
        }
    }

    //弹出框消失触发的事件
    public void onDismiss() {
        //把透明度改回来0.5-1
        setBackgroundAlpha(1f);
    }

    /**
     * 获取当前SD卡路径
     *
     * @return
     */
    public static String getSDCardPath() {
        // Runs a shell to read the mount table, whose lines have the form device, mount point,
        // type, options, then two numbers; for a line such as "/dev/block/vold/179:1
        // /mnt/sdcard/.android_secure vfat rw 0 0" the second field minus "/.android_secure" gives
        // "/mnt/sdcard".
        Runtime runtime = Runtime.getRuntime();
        Process proc = null;
        try {
            proc = runtime.exec("cat /proc/mounts");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            String line;
            BufferedReader br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                // A line qualifies only if it mentions both "sdcard" and ".android_secure" and
                // splits into at least five space-separated fields.
                if (line.contains("sdcard") && line.contains(".android_secure")) {
                    String[] str = line.split(" ");
                    if ((str != null) && (str.length >= 5)) {
                        return str[1].replace("/.android_secure", "");
                    }
                }
                if (proc.waitFor() != 0) {
                    proc.exitValue();
                }
            }
            br.close();
            is.close();
        } catch (Exception e) {
            // A failure while starting the command or reading its output falls back to the primary
            // external storage directory, and so does a mount table with no qualifying line.
            return Environment.getExternalStorageDirectory().getPath();
        }
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Returns early while a popup is already visible, so repeated taps or permission results
     * cannot stack a second popup on top.
     */
    private void openPopupWindow(View parent) {
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        //填充layout
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_modifyheadericon, null);
        //设置窗口的内容和宽高
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 防止虚拟软件的返回键找不到
        popupWindow.setBackgroundDrawable(new BitmapDrawable());


        //设置取到焦点可以点击
        popupWindow.setFocusable(true);
        //设置点击外部取消
        popupWindow.setOutsideTouchable(true);
        //设置弹出动画
        popupWindow.setAnimationStyle(R.style.PopupWindow);
        //设置popupWindow的位置
        popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        //监听
        popupWindow.setOnDismissListener(this);
        //设置点击事件
        setOnPopupViewClick(contentView);
        //背景变为半透明
        setBackgroundAlpha(0.5f);
    }

    /**
     * Both rows report to this fragment's onClick, which tells them apart by view id.
     */
    private void setOnPopupViewClick(View contentView) {
        LinearLayout layout_pick_photo = contentView.findViewById(R.id.Layout_pick_photo);
        LinearLayout layout_cancel = contentView.findViewById(R.id.Layout_cancel);
        //设置点击事件
        layout_pick_photo.setOnClickListener(this);
        layout_cancel.setOnClickListener(this);
    }


    //设置屏幕的透明度
    public void setBackgroundAlpha(float bgAlpha) {
        // The alpha applies to the whole activity window, so 0.5 dims everything behind the popup
        // and 1 restores it; the fragment must be attached for getActivity() to return a window.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * True from Android 6.0 (API 23), where dangerous permissions have to be requested at run
     * time.
     */
    public boolean getSdkVersionSix() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The result arrives in onRequestPermissionsResult with request code PERMISSION_REQUEST_CODE. Below API 23
     * the permissions are granted at install, so the popup opens at once.
     */
    private void initCameraPermission() {

        // Calling the fragment's requestPermissions, not the activity's, routes the answer to this
        // fragment's onRequestPermissionsResult.
        if (getSdkVersionSix()) {
            //申请权限
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        } else {
            openPopupWindow(view);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first two results are checked, matching CAMERA and READ_EXTERNAL_STORAGE in the
        // requested order; {granted, granted, denied} still opens the popup, {granted, denied,
        // granted} does not, and any refusal simply leaves nothing shown.
        if (permissions != null && grantResults != null && grantResults.length >= 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && requestCode == PERMISSION_REQUEST_CODE) {
            openPopupWindow(view);
        }
    }

    /**
     * 裁剪图片
     *
     * @param uri
     */
    public void cropImg(Uri uri) {
        // Asks the system crop activity for a square 700x700 JPEG; with return-data false the
        // image is written to imageCropUri instead of being returned in the intent, and request
        // code 3 brings control back to onActivityResult.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);//裁剪框宽高比例
        intent.putExtra("aspectY", 1);//裁剪框宽高比例

        intent.putExtra("outputX", 700);//输出图片宽度
        intent.putExtra("outputY", 700);//输出图片高度

        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Code 2 carries the URI of the picked image, which goes to cropImg; code 3 means the crop
        // has written its output file, which is read back from imageCropUri.
        switch (requestCode) {
            //相册
            case 2:
                // A null result, as when the user leaves the album without picking, skips the crop
                // entirely.
                if (result != null) {
                    cropImg(result.getData());
                }
                break;
            //裁剪图
            case 3:
                Bitmap bitmap;
                // The crop result is only checked for null; the image itself is read from
                // imageCropUri rather than from the returned intent.
                if (result != null) {
                    try {
                        // The decoded full-size crop is turned into a round bitmap for display;
                        // the upload sends the file at imageCropUri's path, not this in-memory
                        // bitmap.
                        bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(imageCropUri));
                        bitmap = CutPhotoUtils.toRoundBitmap(bitmap, imageCropUri);

                        headerBitmap = CutPhotoUtils.getSmallBitmap(imageCropUri.getPath(), 100, 100);

                        //显示裁剪后的头像
                        circle_header.setImageBitmap(bitmap);

                        //上传头像
                        String filePath = imageCropUri.getPath();
                        uploadLocalHead(filePath);

                    } catch (Exception e) {
                        // Any exception from decoding, rounding or starting the upload lands here,
                        // so neither the new avatar nor the upload happens.
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 更新用户头像路径
     *
     * @param headUrl
     */
    private void changeHeadUrl(String headUrl) {
        // 获取路径配置
        String BASE_PATH = getResources().getString(R.string.basepath);

        // Sends the image URL returned by the upload service to the account server; the avatar on
        // screen was already set from the local crop, so a failure here only changes the message
        // shown.
        String CHANGE_USER_HEADER = "changeuserheader";
        String changeUserHeaderUrl = BASE_PATH + CHANGE_USER_HEADER;

        //获取用户ID
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());
        Map<String, String> map = new HashMap<>();
        map.put("userid", userId);//用户ID
        map.put("headUrl", headUrl);//头像地址

        DataAsyncTask async = new DataAsyncTask(map, new HttpCallbackListener() {
            @Override
            public void onFinish(String result) throws JSONException, InterruptedException {
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("code");
                // Code "0" counts as success, matching the nickname request.
                if (code.equals("0")) {
                    MessageUtil.tipFunc(getContext(), "头像修改成功");
                } else {
                    MessageUtil.tipFunc(getContext(), "头像修改失败");
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
        async.execute(changeUserHeaderUrl);
    }

    /**
     * 上传本地头像
     *
     * @param filePath
     */
    private void uploadLocalHead(final String filePath) {


        // The upload itself is queued on OkHttp's own threads. Its callbacks run on an OkHttp
        // worker thread, not on the main thread, so changeHeadUrl is called from there.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // This URL uses the separate basepath_manager resource rather than basepath,
                    // and the path segment is appended exactly as written.
                    String BASE_PATH = getResources().getString(R.string.basepath_manager);
                    String UPLOAD_PATH = "wxsk/sys/oss/uploadToCustom ";
                    String uploadUrl = BASE_PATH + UPLOAD_PATH;

                    ProgressListener progressListener = new ProgressListener() {
                        public void onProgress(long currentBytes, long contentLength, boolean done) {
                        }
                    };

                    uploadFile(uploadUrl, filePath, progressListener, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A connection or timeout failure only shows the exception's message;
                            // changeHeadUrl is not called, so the server keeps the previous avatar
                            // URL.
                            MessageUtil.tipFunc(getContext(), e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is read once; its data field is parsed as JSON a second
                            // time and src is taken from it, so both {"data":{"src":"..."}} and a
                            // data field holding that object as a string yield the URL.
                            String responseData = response.body().string();
                            JSONObject json = null;
                            try {
                                json = new JSONObject(responseData);
                                String data = json.getString("data");
                                json = new JSONObject(data);
                                String imgUrl = json.getString("src");

                                //更新用户图片
                                changeHeadUrl(imgUrl);

                            } catch (JSONException e) {
                                // A response lacking data or src is only logged, and changeHeadUrl
                                // is not called.
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 上传图片
     *
     * @param url      图片上传的地址
     * @param fileName 图片的地址和文件名称
     * @param progressListener 上传进度监听
     * @param callback 返回方法
     */
    public void uploadFile(String url, String fileName, ProgressListener progressListener, Callback callback) {
        // Timeouts are in milliseconds: read 5,000,000 (about 83 minutes), write 100,000 (100
        // seconds), connect 1,000,000 (about 17 minutes).
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(5000000, TimeUnit.MILLISECONDS)
                .writeTimeout(100000, TimeUnit.MILLISECONDS)
                .connectTimeout(1000000, TimeUnit.MILLISECONDS)
                .build();

        // The stored user id goes into the ids part after a fixed prefix, e.g. id 42 gives
        // "000|42".
        String clientId = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());

        File file = new File(fileName);

        // The file's bytes are read when OkHttp writes the body, not here, so the cropped file
        // must still exist at that path when the request is sent.
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data;boundary=---------7d4a6d158c9"), file);

        // The form carries the file under the name "file" together with three fixed text parts;
        // the multipart builder sets its own boundary for the outer form.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("file", file.getName(), body)
                .addFormDataPart("fileDir", "headFile")
                .addFormDataPart("crcCode", "ssss")
                .addFormDataPart("ids", "000|" + clientId);

        RequestBody formBody = builder.build();

        // ProgressRequestBody wraps the form so the listener receives byte counts while it is
        // written; the listener passed from uploadLocalHead ignores them.
        Request request = new Request.Builder()
                .url(url)
                .post(new ProgressRequestBody(formBody, progressListener))//带进度的requestbody
                .build();

        // enqueue returns immediately; the request and both callback methods then run on OkHttp's
        // dispatcher threads.
        Call call = okHttpClient.newCall(request);//发送请求
        call.enqueue(callback);
    }


    /**
     * 更新用户指纹信息
     */
    private void updateFingerInfo(String isFinger, String fingerKey) {
        // Flag "1" with the public key, or "0" with an empty key, is posted for the stored user id
        // and name.
        String BASE_PATH = getResources().getString(R.string.basepath);
        String UPDATE_FINGER_INFO = "updateFingerInfo";

        String updateFingerInfoUrl = BASE_PATH + UPDATE_FINGER_INFO;

        String userId = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());//用户ID
        String userName = SharedPreferencesUtil.getSharedPreferencesUserName(getActivity());//用户名称


        Map<String, String> map = new HashMap<>();
        map.put("userid", userId);//用户ID
        map.put("username", userName);//用户名称
        map.put("isfinger", isFinger);//是否开启指纹
        map.put("fingerkey", fingerKey);//指纹公钥

        DataAsyncTask async = new DataAsyncTask(map, new HttpCallbackListener() {
            @Override
            public void onFinish(String result) throws JSONException, InterruptedException {
                // The code is read but not used to branch; whatever message the server returns is
                // shown, and the caller writes local storage right after starting this request,
                // without waiting for its result.
                JSONObject jsonObject = new JSONObject(result);
                jsonObject.getString("code");
                String msg = jsonObject.getString("message");
                MessageUtil.tipFunc(getContext(), msg);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
        async.execute(updateFingerInfoUrl);
    }

    /**
     * 保存指纹信息到本地
     */
    private void saveFingerInfo(String username, String flag, String fingerKey) {
        // Writes to the "userinfo" preferences file under the keys username, isFinger and
        // fingerKey; commit() writes synchronously on the calling thread, and its boolean result
        // is not checked.
        SharedPreferences sp = this.getContext().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("username", username);
        editor.putString("isFinger", flag);
        editor.putString("fingerKey", fingerKey);

        //提交修改
        editor.commit();

    }
}
