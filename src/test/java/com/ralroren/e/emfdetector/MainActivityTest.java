package com.ralroren.e.emfdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void mainScreenOpens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{R.id.test, R.id.graph, R.id.LEDs, R.id.flashBtn, R.id.soundBtn, R.id.bannerHolder}) {
            assertNotNull(activity.findViewById(id));
        }
    }

    @Test
    public void infoButtonOpensInformation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.infoBtn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Information information = Robolectric.buildActivity(Information.class, intent).setup().get();
        // The Toolbar shows the activity's title only once it is the action bar.
        assertEquals("Information", ((Toolbar) information.findViewById(R.id.toolbar)).getTitle());
    }
}
