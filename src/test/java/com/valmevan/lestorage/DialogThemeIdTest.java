/*
 * Checks the dialog theme both ways: the generated constant equals the fixed number, and the
 * runtime resources resolve that number back to the theme's name, so code holding the raw number
 * still finds this theme.
 */
package com.valmevan.lestorage;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** public.xml pins LenovoDialogTheme at 2131951946, the id the committed midialog R.java gives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogThemeIdTest {
    @Test
    public void numericDialogThemeIsLenovoDialogTheme() {
        assertEquals(2131951946, R.style.LenovoDialogTheme);
        assertEquals("LenovoDialogTheme",
                RuntimeEnvironment.getApplication().getResources().getResourceEntryName(2131951946));
    }
}
