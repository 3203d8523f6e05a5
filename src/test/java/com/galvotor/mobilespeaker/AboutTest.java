/*
 * Robolectric tests for the two about screens: they find views by the text they show, tap them
 * with the click helper from ConnectWaysTest, and check the view intents started and the toast
 * shown.
 */
package com.galvotor.mobilespeaker;

import static com.galvotor.mobilespeaker.ConnectWaysTest.click;
import static com.galvotor.mobilespeaker.ConnectWaysTest.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The about screens. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void about1ShowsVersionAndOpensTheAgreementPages() {
        About1 about = Robolectric.setupActivity(About1.class);
        find(about, about.getString(R.string.AppDesc));
        find(about, "Version 2.7.1");

        click(about, "Terms & Conditions");
        // Each click starts one activity and getNextStartedActivity consumes it, so the next check
        // sees only the intent from the next click.
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(about.getString(R.string.termsUrl), terms.getDataString());

        click(about, "Privacy Policy");
        assertEquals(about.getString(R.string.PrivayPolicyUrl), shadowOf(about).getNextStartedActivity().getDataString());

        click(about, about.getString(R.string.copy_right));
        assertEquals(about.getString(R.string.copy_right), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheStaticLayout() {
        About about = Robolectric.setupActivity(About.class);
        find(about, about.getString(R.string.AppDesc));
    }
}
