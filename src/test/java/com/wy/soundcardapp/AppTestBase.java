package com.wy.soundcardapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * 测试的共同部分：进程内的替身服务器（端口同 basepath），每个测试前重置其数据
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(18080, 18081);
    }

    @Before
    public void resetServer() throws Exception {
        // Runs before every test, so rows or handlers changed by one test do not carry into the
        // next.
        server.reset();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** 在主线程循环中等待条件成立（请求在工作线程上，回调回到主线程） */
    protected static void await(BooleanSupplier condition) {
        // The ten-second budget is wall-clock time, because the work being waited on runs on real
        // threads.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check delivers callbacks that worker threads have queued since
            // the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short real sleep gives worker threads time between idles; an interrupt fails
                // the test instead of being swallowed.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    /** 等到出现给定的提示 */
    protected static void awaitToast(String text) {
        // Only the latest toast is compared, so a matching toast that was followed by a different
        // one does not satisfy the wait.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** 已登录的用户（写入 userinfo，如 LoginActivity 登录成功后） */
    protected static void signIn(String uid, String username, String tenantCode, String sysTenant) {
        // commit() writes synchronously, so the keys are stored before the activity under test
        // reads them; superTenant is always stored as "0".
        context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString("uid", uid).putString("username", username).putString("tenant_code", tenantCode)
                .putString("sysTenant", sysTenant).putString("superTenant", "0").commit();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** 控件 id 的文字 */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** 下一个被启动的 activity 的 intent */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
