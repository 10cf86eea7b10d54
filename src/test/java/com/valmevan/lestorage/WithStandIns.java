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
        folder = Files.createTempDirectory("device").toFile();
        standIns = new StandIns(folder, 0);
    }

    @AfterClass
    public static void stopStandIns() throws IOException {
        standIns.stop();
    }
}
