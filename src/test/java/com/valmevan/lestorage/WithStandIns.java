package com.valmevan.lestorage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StandIns;

/** A test class run against the device and cloud stand-ins: started once for the class, the device's files in folder. */
public abstract class WithStandIns {
    protected static File folder;
    protected static StandIns standIns;

    @BeforeClass
    public static void startStandIns() throws IOException {
        start(0);
    }

    /**
     * Starts them with the device on this port (0: a free one). A class that needs another port hides
     * startStandIns with its own that calls this.
     */
    protected static void start(int devicePort) throws IOException {
        folder = Files.createTempDirectory("device").toFile();
        standIns = new StandIns(folder, devicePort);
    }

    @AfterClass
    public static void stopStandIns() throws IOException {
        standIns.stop();
    }
}
