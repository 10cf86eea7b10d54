/*
 * Robolectric tests of the tools: opening them from the home tool card and from the tools page,
 * editing the chosen tools, and switching the Samba, Time Machine and WebDAV services. Tools are
 * reached by their position in a RecyclerView, which tapItem scrolls into view before clicking.
 * Tool lists are compared by the type numbers collected from ToolInfo. switchService is shared by
 * the three service tests: it starts from the service off, turns it on and then off, and each time
 * waits for the switch and the device's reported state to agree.
 */
package com.valmevan.lestorage.ui.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.ToolInfo;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.dao.HomeToolDao;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.ui.tool.usb.UsbDiskActivity;
import com.valmevan.lestorage.widget.SwitchButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open a tool from the home tool card and from the tools page; edit the frequent tools;
 * Samba, Time Machine and WebDAV on and off. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends WithStandIns {
    /**
     * Scrolling first matters because a RecyclerView has a view holder only for positions it has
     * laid out. If none appears, the wait fails and names the position.
     */
    public static void tapItem(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        assertTrue("item " + position + " shown", Ui.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void toolCardAndToolsPageOpenTools() throws Exception {
        MainActivity main = Ui.openDevice();
        View card = main.findViewById(R.id.fmt_home_tools);
        assertTrue("home tool card", Ui.waitFor(() -> Ui.shows(card, main.getString(R.string.tool_external_storage))));
        // The position tapped is where tool type 2 sits in the login's tool list. If that type is
        // absent, indexOf gives -1 and tapItem fails.
        tapItem(card.findViewById(R.id.recycler_view), types(LoginManage.getInstance().getToolList()).indexOf(2));
        // The USB disk screen must be opened for the area "USBDISK".
        assertEquals("USBDISK", Ui.next(UsbDiskActivity.class).getIntent().getStringExtra("area"));

        card.findViewById(R.id.layout_tools_all).performClick();
        ToolActivity tools = Ui.next(ToolActivity.class);
        tapItem(tools.findViewById(R.id.all_tool_view), 9); // Samba in the full grid
        Ui.next(SambaActivity.class);
    }

    @Test
    public void editFrequentTools() throws Exception {
        ToolActivity tools = toolsPage();
        RecyclerView hot = tools.findViewById(R.id.hot_tool_view);
        RecyclerView all = tools.findViewById(R.id.all_tool_view);
        tools.findViewById(R.id.tv_right).performClick(); // Edit
        tapItem(all, 9); // Samba: ignored, four tools are chosen already
        // Dropping the first chosen tool frees a place, so the second Samba tap is taken.
        tapItem(hot, 0); // drops phone backup
        tapItem(all, 9); // Samba
        tools.findViewById(R.id.tv_right).performClick(); // Save

        String sn = LoginManage.getInstance().getSn();
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        // After the edit the four types must read in this order: the first of the old choice is
        // gone and the newly chosen tool is last. Both HomeToolDao, queried for this serial, uid
        // and 1, and the in-memory tool list must hold them.
        assertEquals(Arrays.asList(2, 15, 4, 11), types(HomeToolDao.queryAll(sn, uid, 1)));
        assertEquals(Arrays.asList(2, 15, 4, 11), types(LoginManage.getInstance().getToolList()));
    }

    /** Opens the device and, from the home tool card, the tools page. */
    private static ToolActivity toolsPage() throws InterruptedException {
        MainActivity main = Ui.openDevice();
        // The card's All button may not exist yet when the screen opens, so it is waited for
        // before the tap.
        assertTrue(Ui.waitFor(() -> main.findViewById(R.id.fmt_home_tools).findViewById(R.id.layout_tools_all) != null));
        main.findViewById(R.id.fmt_home_tools).findViewById(R.id.layout_tools_all).performClick();
        return Ui.next(ToolActivity.class);
    }

    /** Opens a tool from the tools page (its place in the full grid): the tool's screen. */
    public static <T extends Activity> T openTool(int position, Class<T> screen) throws InterruptedException {
        // Each call opens the device afresh and then taps the tool in the full grid.
        tapItem(toolsPage().findViewById(R.id.all_tool_view), position);
        return Ui.next(screen);
    }

    /** Switches the service on and off: each time the switch and the device's state (app/stat) follow. */
    private static void switchService(Activity screen, String app) throws InterruptedException {
        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        SwitchButton state = screen.findViewById(R.id.btn_state);
        // The service must start off: each round first waits for the switch to show the opposite
        // state, then taps it.
        for (boolean on : new boolean[]{true, false}) {
            assertTrue(Ui.waitFor(() -> state.isChecked() == !on));
            Ui.tap(state);
            String kept = on ? "on" : "off";
            // Each poll makes a blocking device request. The wait passes only when the switch and
            // the device's app stat agree on "on" or "off".
            assertTrue("device keeps " + kept, Ui.waitFor(() -> state.isChecked() == on
                    && kept.equals(api.getAppStat(app).blockingGet().getData().get("state"))));
        }
    }

    @Test
    public void sambaOnAndOff() throws Exception {
        SambaActivity samba = openTool(9, SambaActivity.class);
        switchService(samba, "samba");
        // After the on and off round, the info text must still give the Samba address on the local
        // host.
        assertTrue(Ui.waitFor(() -> ((TextView) samba.findViewById(R.id.tv_app_info)).getText().toString()
                .contains("smb://127.0.0.1")));
    }

    @Test
    public void timeMachineOnAndOff() throws Exception {
        switchService(openTool(8, TimeMachineActivity.class), "netatalk");
    }

    @Test
    public void webDavOnAndOffAndUrlCopied() throws Exception {
        WebDAVActivity dav = openTool(7, WebDAVActivity.class);
        switchService(dav, "webdav");
        TextView info = dav.findViewById(R.id.tv_app_info);
        // The WebDAV info shows the local address with port 5005.
        assertTrue(Ui.waitFor(() -> info.getText().toString().contains("http://127.0.0.1:5005")));
        Spanned text = (Spanned) info.getText();
        // Clicking the second clickable span in the info text must put the URL on the clipboard as
        // the primary clip's first item.
        text.getSpans(0, text.length(), ClickableSpan.class)[1].onClick(info);
        ClipboardManager clipboard = (ClipboardManager) dav.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1:5005", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Returns the tool type numbers in list order, so tool lists can be compared with plain list
     * equality.
     */
    private static List<Integer> types(ArrayList<ToolInfo> tools) {
        ArrayList<Integer> types = new ArrayList<>();
        for (ToolInfo tool : tools) {
            types.add(tool.getType());
        }
        return types;
    }
}
