/*
 * Inflates every layout file into a throwaway FrameLayout, collects each failure with its name and
 * reports them all in one assertion.
 */
package com.valmevan.lestorage;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Every layout of src/main/res inflates under the app theme: its view classes and attributes exist. */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflateTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        File[] files = new File("src/main/res/layout").listFiles();
        for (File file : files) {
            // The file name without its extension is the field name in R.layout, read by
            // reflection to get the id.
            String name = file.getName().replace(".xml", "");
            try {
                FrameLayout root = new FrameLayout(context);
                inflater.inflate(R.layout.class.getField(name).getInt(null), root, true);
            } catch (Exception | Error e) {
                failed.add(name + ": " + e);
            }
        }
        // Makes sure the layout folder found is the full one, so a nearly empty listing cannot
        // pass.
        assertTrue(files.length > 100);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
