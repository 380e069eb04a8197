package com.sylerix.gms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        ShadowSystemProperties.override("ro.build.version.release", "7.1.1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button b = (Button) a.findViewById(R.id.btnStart);
        assertEquals("Download", b.getText().toString());
    }
}
