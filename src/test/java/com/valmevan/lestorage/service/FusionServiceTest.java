/*
 * Logs in with remember on, opens the device, then restarts from the launcher and waits until both
 * the in-memory and the saved access token change and the event channel connects again.
 */
package com.valmevan.lestorage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.EventMsgManager;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.repository.database.dao.UserInfoDao;
import com.valmevan.lestorage.ui.LauncherActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The bound FusionService, told of each login, refreshes a token near its end and runs the device's event channel. */
@RunWith(RobolectricTestRunner.class)
public class FusionServiceTest extends WithStandIns {
    @Test
    public void loginRefreshesTokenAndRunsEventChannel() throws Exception {
        // The service binds asynchronously after the application starts, so the test waits for it
        // before asserting.
        Ui.waitFor(() -> MyApplication.getService() != null);
        assertNotNull("bound by MyApplication", MyApplication.getService());
        // A 300-second token ends within the ten-minute window, so the next start needs a refresh.
        standIns.cloud.tokenSeconds = 300;
        // Remember is true so the later launcher start skips login and goes straight to the main
        // screen.
        Ui.openDevice(Ui.login(StandIns.PHONE, StandIns.PASSWORD, true));
        assertTrue("event channel", Ui.waitFor(() -> EventMsgManager.getInstance().isConnect()));

        // the next start: the saved token ends within ten minutes, so the service has it refreshed
        String saved = UserInfoDao.lastUser().getAccessToken();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Ui.next(MainActivity.class);
        assertTrue(Ui.waitFor(() -> !saved.equals(LoginManage.getInstance().getUserInfo().getAccessToken())));
        // The refreshed token must also be stored, not only held in memory.
        assertEquals(LoginManage.getInstance().getUserInfo().getAccessToken(), UserInfoDao.lastUser().getAccessToken());
        assertTrue("event channel again", Ui.waitFor(() -> EventMsgManager.getInstance().isConnect()));
    }
}
