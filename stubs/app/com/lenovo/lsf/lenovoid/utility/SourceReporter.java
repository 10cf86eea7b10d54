// Part of the stand-in for the sign-in SDK (com.lenovo.lsf.lenovoid.utility): records which app opened the
// account page. Nothing is sent anywhere: the source goes to the SDK's log.
package com.lenovo.lsf.lenovoid.utility;

public final class SourceReporter {
    private SourceReporter() {
    }

    public static void report(String source) {
        LogUtil.log("SourceReporter", "source = " + source);
    }
}
