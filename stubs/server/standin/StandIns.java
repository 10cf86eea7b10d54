// Starts the two stand-in servers for the start and the tests: the cloud (CloudStandIn) with one account and the
// device (DeviceStandIn) bound to it, and points the app's settings at them (ServerURLs.cloudUrl, scanBroadcast).
package standin;

import java.io.File;
import java.io.IOException;

public class StandIns {
    public static final String PHONE = "13800000001";
    public static final String PASSWORD = "pass1234";
    public static final String DEVICE_NAME = "Home PSSD";
    public static final String SN = "PSSD20240001";
    public final CloudStandIn cloud = new CloudStandIn();
    public final DeviceStandIn device;
    public final StandIn.User user;

    /** devicePort 80 serves offline login (http://lan_ip); 0 takes a free port. */
    public StandIns(File folder, int devicePort) throws IOException {
        this(folder, devicePort, true);
    }

    /** bound false leaves the device unbound (nobody's, no offline login): the binding jobs find it so. */
    public StandIns(File folder, int devicePort, boolean bound) throws IOException {
        cloud.start(0);
        user = cloud.addAccount(PHONE, PASSWORD, "Owner");
        device = new DeviceStandIn(folder, SN, DEVICE_NAME, cloud.accessTokens);
        new File(folder, "public/disk1").mkdirs();
        device.start(devicePort);
        cloud.addDevice(device, bound ? user : null);
        if (bound) {
            device.setOfflinePassword(user.uid, PASSWORD);
        }
        System.setProperty("lestorage.cloud.url", cloud.url());
        System.setProperty("lestorage.scan.broadcast", "127.0.0.1");
        System.out.println("[stand-ins] cloud " + cloud.url() + ", account " + PHONE + " / " + PASSWORD
                + "; device " + DEVICE_NAME + " (" + SN + ") at " + device.url() + ", bound to it, offline login "
                + PHONE + " / " + PASSWORD + "; scan answers on udp 127.0.0.1:7979");
    }

    public void stop() throws IOException {
        device.stop();
        cloud.stop();
    }
}
