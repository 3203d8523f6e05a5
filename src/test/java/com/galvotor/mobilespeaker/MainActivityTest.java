/*
 * Robolectric tests for the start screen: the permission request and the delayed title row at
 * launch, the about menu item, and the last-computer button. That button replays the computer the
 * QR screen saved in the shared preferences, so one test runs both screens against the same stored
 * values.
 */
package com.galvotor.mobilespeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTitleRowAfterTwoSecondsAndMenuOpensAbout() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        View titleRow = activity.findViewById(R.id.cl);
        // The title row starts invisible and a delayed task shows it; idling the main looper for
        // two seconds of fake time runs that task.
        assertEquals(View.INVISIBLE, titleRow.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, titleRow.getVisibility());

        // RoboMenu is a plain menu Robolectric can build, so the test can fill the options and
        // select an item directly.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem about = menu.findItem(R.id.action_about);
        assertEquals("About", about.getTitle().toString());
        activity.onOptionsItemSelected(about);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(About1.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void lastComputerReplaysTheSavedChannelsAndSampleBits() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Button last = main.findViewById(R.id.button_last_computer);
        // Drains the intents started at launch, so the null check after the tap sees only what the
        // button did.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission requests
        }
        last.performClick();
        // With nothing saved yet, the button shows a toast and opens nothing.
        assertEquals("No last connected computer!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        QRcodeRecognizeActivity qr = Robolectric.setupActivity(QRcodeRecognizeActivity.class);
        // A successful scan saves this computer to the preferences the start screen reads, so the
        // button finds it without a restart.
        qr.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(Intents.Scan.RESULT, "NolanSpeakerBroadcast:127.0.0.1-17960&44100!1@16#Studio"));

        last.performClick();
        Intent replay = shadowOf(main).getNextStartedActivity();
        // Creating play from the replay intent shows that the saved values, such as channels !1
        // and sample bits @16, come back as the numbers 1 and 16.
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, replay).create().get();
        assertEquals("127.0.0.1", play.computerIpAddress);
        assertEquals(17960, play.port);
        assertEquals("Studio", play.computerName);
        assertEquals(44100, play.frequency);
        assertEquals(1, play.chanel);
        assertEquals(16, play.sampleBit);
        assertEquals("wifi", play.connectionMethod);
    }
}
