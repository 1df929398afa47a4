/*
 * Drives the pay screens under Robolectric and checks them against the server's order rows. The
 * menu test checks which screen and fee type each grid cell starts. The fee tests sign in, open
 * the device list for a fee type, tick rows, change the year count and press the pay buttons.
 * Helpers wait until the RecyclerView rows are laid out before reading or clicking them, because
 * the list fills from a server reply. The amount field is checked after each change, and the
 * orders table is read back to see what each pay press recorded.
 */
package com.wy.soundcardapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.views.PayDeviceActivity;
import com.wy.soundcardapp.views.PayManagerActivity;
import com.wy.soundcardapp.views.PayRecordActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * 缴费：缴费菜单、流量费、空间服务费、缴费记录（计费替身只答复未支付）
 */
@Config(qualifiers = "h1000dp")
public class PayTest extends AppTestBase {

    private static PayDeviceActivity startPay(String payType) {
        Intent intent = new Intent(context(), PayDeviceActivity.class).putExtra("payType", payType);
        return Robolectric.buildActivity(PayDeviceActivity.class, intent).setup().get();
    }

    private static RecyclerView list(Activity activity, int id, int rows) {
        RecyclerView list = activity.findViewById(id);
        // Waits until the adapter holds exactly rows items and the last one has a view holder. A
        // row off screen has no holder, so every row must fit on the tall screen set on the class.
        await(() -> list.getAdapter().getItemCount() == rows && list.findViewHolderForAdapterPosition(rows - 1) != null);
        return list;
    }

    /** 点一行（列表刷新后等到该行重新布局） */
    private static void tick(RecyclerView list, int position) {
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(RecyclerView list, int position, int id) {
        // Assumes the row is already laid out; a missing holder fails with a NullPointerException
        // instead of waiting.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static String amount(Activity activity) {
        return ((TextView) activity.findViewById(R.id.et_spacepay)).getText().toString();
    }

    @Test
    public void payMenuOpensTheFeeListsAndTheRecords() {
        PayManagerActivity menu = Robolectric.buildActivity(PayManagerActivity.class).setup().get();
        GridView grid = menu.findViewById(R.id.gridview);
        // The record screen gets no payType extra, so getStringExtra yields null and the
        // concatenation reads "null".
        String[] expected = {PayDeviceActivity.class.getName() + "1", PayDeviceActivity.class.getName() + "2",
                PayRecordActivity.class.getName() + "null"};
        for (int i = 0; i < 3; i++) {
            // Both the position and the id are the cell index; no view is passed.
            grid.performItemClick(null, i, i);
            Intent next = nextStarted(menu);
            assertEquals(expected[i], next.getComponent().getClassName() + next.getStringExtra("payType"));
        }
    }

    @Test
    public void dataFeeFollowsTicksAndYearsAndPaysUnpaid() {
        signIn("1", "13800000001", "T001", "1");
        PayDeviceActivity pay = startPay("1");
        RecyclerView devices = list(pay, R.id.srv_paydevicelist, 4);
        assertEquals("大门广播", text(devices, 0, R.id.tv_paydevice_name));
        assertEquals("7KDKU4H3001", text(devices, 0, R.id.tv_paydevice_id));
        assertEquals("89860000000000000001", text(devices, 0, R.id.tv_paydevice_ccid));

        click(pay, R.id.btn_alipay);
        awaitToast("请选择要充值的设备");

        // Ticks the first and third device. The amount then reads 200, which is 100 per device at
        // the default year count.
        tick(devices, 0);
        tick(devices, 2);
        assertEquals("200", amount(pay));
        // Ticking refreshes the list, so the row is awaited again before its box is read.
        await(() -> devices.findViewHolderForAdapterPosition(2) != null);
        assertTrue(((CheckBox) devices.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.checkbox_paydevice)).isChecked());
        ((Spinner) pay.findViewById(R.id.spinner_yearcounts)).setSelection(2);
        // Selection 2 is the third year entry, so 200 for two devices becomes 600; the orders
        // below record timeLength 3.
        await(() -> amount(pay).equals("600"));

        // Each pay press adds an order row, so after these two presses the table holds two
        // identical orders with status 0.
        click(pay, R.id.btn_weixinpay);
        awaitToast("no");
        click(pay, R.id.btn_alipay);
        awaitToast("支付取消");
        List<Map<String, String>> orders = server.rows("orders");
        assertEquals(2, orders.size());
        for (Map<String, String> order : orders) {
            assertEquals("600|流量费|3|0", order.get("payAmount") + "|" + order.get("productName") + "|"
                    + order.get("timeLength") + "|" + order.get("status"));
            // devIds is a comma-terminated id list. The ticked rows 0 and 2 carry ids ending in 1
            // and 3, which differ from the serial shown in the row.
            assertTrue(order.get("devIds").contains("8600000000000001,") && order.get("devIds").contains("8600000000000003,"));
        }

        // The select-all box ticks all four devices at three years, 4 × 100 × 3 = 1200; a second
        // click clears every tick, leaving 0.
        click(pay, R.id.cb_allpaydevice);
        assertEquals("1200", amount(pay));
        click(pay, R.id.cb_allpaydevice);
        assertEquals("0", amount(pay));
    }

    @Test
    public void spaceFeeListsTheNetworkDevices() {
        // This account lists a single network device for fee type 2.
        signIn("2", "13800000002", "T001", "0");
        PayDeviceActivity pay = startPay("2");
        RecyclerView devices = list(pay, R.id.srv_paydevicelist, 1);
        assertEquals("车间广播", text(devices, 0, R.id.tv_paydevice_name));
        click(pay, R.id.cb_allpaydevice);
        // One device at the default year count gives 100.
        assertEquals("100", amount(pay));
        click(pay, R.id.btn_alipay);
        awaitToast("支付取消");
        Map<String, String> order = server.rows("orders").get(0);
        assertEquals("空间服务费|100|2|8600000000000005,", order.get("productName") + "|" + order.get("payAmount") + "|"
                + order.get("userId") + "|" + order.get("devIds"));
    }

    @Test
    public void recordsListTheOrdersMade() {
        signIn("1", "13800000001", "T001", "1");
        // User 1 with fee type 2 lists four devices; ticking all of them at the default year count
        // gives the 400 that later shows on the record row.
        PayDeviceActivity pay = startPay("2");
        list(pay, R.id.srv_paydevicelist, 4);
        click(pay, R.id.cb_allpaydevice);
        click(pay, R.id.btn_weixinpay);
        awaitToast("no");

        // Built after the order exists, so its list loads that single order; the row's id and time
        // must match the server's own columns.
        PayRecordActivity records = Robolectric.buildActivity(PayRecordActivity.class).setup().get();
        RecyclerView rows = list(records, R.id.srv_payrecordlist, 1);
        Map<String, String> order = server.rows("orders").get(0);
        assertEquals("空间服务费", text(rows, 0, R.id.tv_ordertype));
        assertEquals("400", text(rows, 0, R.id.tv_ordersum));
        assertEquals(order.get("orderId"), text(rows, 0, R.id.tv_orderid));
        assertEquals(order.get("createDate"), text(rows, 0, R.id.tv_ordertime));
    }
}
