// Stand-in for the device's system endpoints: DeviceAPI sys/* (hardware, power, status, reboot, halt, disk format),
// user/unbind, user/delete and upgrade/device/* (check, install, status).
package standin;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class DeviceSystem implements DeviceStandIn.Area {
    /** The battery and disk temperature the device reports (sys/power, sys/status). */
    public int level = 86;
    public boolean charging;
    public int temperature = 41;
    public String mcuVersion = "2.1";
    private long bootAt = now();
    /** Format: -1 none asked, else the polls answered since the request (state 1 running, then 2 done). */
    private int formatPolls = -1;
    /** Upgrade: the version being installed (null when none) and its progress; the last result. */
    private String installing;
    private int progress;
    private String upgradeStatus = "idle";

    /** The system area of a device stand-in. */
    public static DeviceSystem of(DeviceStandIn device) {
        for (DeviceStandIn.Area area : device.areas) {
            if (area instanceof DeviceSystem) {
                return (DeviceSystem) area;
            }
        }
        return null;
    }

    @Override
    public MockResponse answer(DeviceStandIn device, DeviceStandIn.Member me, String route, RecordedRequest request, JsonObject body) {
        boolean admin = me.admin == 1;
        switch (route) {
            case "GET /api/v1/sys/hardware":
                // The hardware answer describes the machine running the test, read through the
                // JVM's operating-system bean, and not the device's own processor and memory. Only
                // the MCU version comes from a settable field.
                com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
                return StandIn.ok(StandIn.map("cpu", StandIn.map("model", os.getArch() + " " + os.getAvailableProcessors() + " cores"),
                        "mem", StandIn.map("model", (os.getTotalMemorySize() >> 20) + " MB"), "mcu", StandIn.map("version", mcuVersion)));
            case "GET /api/v1/sys/power":
                return StandIn.ok(StandIn.map("level", level, "charging", charging));
            case "GET /api/v1/sys/status":
                return StandIn.ok(status());
            case "POST /api/v1/sys/reboot":
            case "POST /api/v1/sys/halt":
                if (!admin) {
                    return StandIn.reply(-1003, "No permission", null);
                }
                bootAt = now();
                device.running = route.endsWith("reboot");
                return StandIn.ok(null);
            case "POST /api/v1/user/unbind":
                if (!admin) {
                    return StandIn.reply(-1003, "No permission", null);
                }
                device.members.clear();
                return StandIn.ok(null);
            case "POST /api/v1/user/delete":
                String uid = StandIn.str(body, "uid");
                if (!device.members.containsKey(String.valueOf(uid))) {
                    return StandIn.reply(-1002, "No such user", null);
                } else if (admin == uid.equals(me.user.uid)) { // an admin removes others, a user only himself
                    return StandIn.reply(-1003, "No permission", null);
                }
                device.members.remove(uid);
                return StandIn.ok(null);
            case "POST /api/v1/sys/disk/format":
                if (!admin) {
                    return StandIn.reply(-1003, "No permission", null);
                } else if (!"LVM".equals(StandIn.str(body, "mode"))) {
                    return StandIn.reply(-1002, "Unknown mode", null);
                }
                formatPolls = 0;
                return StandIn.ok(null);
            case "GET /api/v1/sys/disk/format/status":
                return StandIn.ok(StandIn.map("state", formatStep(device)));
            case "GET /api/v1/upgrade/device/check":
                return installing != null ? StandIn.reply(-1102, "Upgrading", null)
                        : device.upgrade == null ? StandIn.reply(-1101, "No new version", null) : StandIn.ok(device.upgrade);
            case "POST /api/v1/upgrade/device/install":
                if (!admin) {
                    return StandIn.reply(-1003, "No permission", null);
                } else if (installing != null) {
                    return StandIn.reply(-1102, "Upgrading", null);
                } else if (device.upgrade == null || !device.upgrade.get("version").equals(StandIn.str(body, "version"))) {
                    return StandIn.reply(-1002, "No such version", null);
                }
                installing = StandIn.str(body, "version");
                progress = 0;
                upgradeStatus = "upgrading";
                return StandIn.ok(null);
            case "GET /api/v1/upgrade/device/status":
                // Upgrade progress moves on by 50 with each status poll rather than with time. The
                // second poll after an install therefore finishes it and makes the new version
                // current.
                if (installing != null && (progress += 50) >= 100) {
                    device.version = installing;
                    device.upgrade = null;
                    installing = null;
                    upgradeStatus = "success";
                }
                return StandIn.ok(StandIn.map("status", upgradeStatus, "progress", progress));
            default:
                return null;
        }
    }

    private Map<String, Object> status() {
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long total = os.getTotalMemorySize();
        // Upload and download traffic are always reported as 0 here.
        return StandIn.map("temperature", temperature, "cpu", (int) Math.round(Math.max(0, os.getCpuLoad()) * 100),
                "memory", (int) ((total - os.getFreeMemorySize()) * 100 / total), "upload", 0L, "download", 0L,
                "uptime", now() - bootAt);
    }

    /** Each poll steps a requested format on: 1 running, then 2 done, when the disk's files are gone. */
    private int formatStep(DeviceStandIn device) {
        if (formatPolls < 0) {
            return 0;
        } else if (++formatPolls < 2) {
            return 1;
        }
        formatPolls = -1;
        for (String area : new String[]{"public", "share", "safebox", "home"}) {
            File[] files = new File(device.folder, area).listFiles();
            for (File file : files == null ? new File[0] : files) {
                delete(file, area.equals("public") && file.isDirectory());
            }
        }
        device.formatted = true;
        return 2;
    }

    private static void delete(File file, boolean keep) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child, false);
        }
        if (!keep) {
            file.delete();
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
