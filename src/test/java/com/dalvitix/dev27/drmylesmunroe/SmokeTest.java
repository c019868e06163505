package com.dalvitix.dev27.drmylesmunroe;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        AppHost.install();
        Radio184720 a = Robolectric.buildActivity(Radio184720.class).setup().get();
        AppHost.settle(500);
        assertNotNull(a.findViewById(R.id.recycler));
        assertEquals("Radio", a.getSupportActionBar().getTitle().toString());
    }
}
