package com.galvotor.mobilespeaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTitleRowAfterTwoSecondsAndMenuOpensAbout() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View titleRow = activity.findViewById(R.id.cl);
        assertEquals(View.INVISIBLE, titleRow.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, titleRow.getVisibility());

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem about = menu.findItem(R.id.action_about);
        assertEquals("About", about.getTitle().toString());
        activity.onOptionsItemSelected(about);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(About1.class.getName(), next.getComponent().getClassName());
    }
}
