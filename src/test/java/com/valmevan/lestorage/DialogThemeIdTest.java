package com.valmevan.lestorage;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Ten dialogs pass the theme as the number 2131951946: public.xml must keep it on LenovoDialogTheme. */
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
