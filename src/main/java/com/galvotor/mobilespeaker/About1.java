/*
 * Builds the about screen in code instead of from a layout: getAboutPage chains the AboutPage
 * builder with the app image, description, version row, a contact group and a user agreement
 * group, and create() returns the View that onCreate sets as content. Three helper methods supply
 * the agreement rows. The terms and privacy rows pass their URLs to openUrl, which asks the system
 * to view them. Two more element builders produce an app-name row and a description row, and
 * clicking either one does nothing.
 */
package com.galvotor.mobilespeaker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

public class About1 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getAboutPage());
    }

    private View getAboutPage() {
        // isRTL(false) lays the page out left to right, and the version title is "Version "
        // followed by whatever AppUtils.getVerName returns for this context.
        return new AboutPage(this).isRTL(false)
            .setImage(R.mipmap.mspeaker)
            .setDescription(getString(R.string.AppDesc))
            .addItem(new Element().setTitle("Version " + AppUtils.getVerName(this)))            
            .addGroup("Connect with us")
            .addEmail("support@speaker-app.example")
            .addWebsite("http://speaker-app.example/")
            .addPlayStore("com.galvotor.mobilespeaker")            
            .addGroup("User Agreement")            
            .addItem(getTermElement())
            .addItem(getPPElement())
            .addItem(getCopyRightsElement()).create();
    }  

    Element getCopyRightsElement() {
        Element element = new Element();
        // The string is read once and captured as final, so the click lambda shows the same text
        // in a short toast.
        final String copyRights = getString(R.string.copy_right);
        element.setTitle(copyRights);
        element.setIconDrawable(R.drawable.ic_baseline_copyright_24);
        // With auto tint on, the icon uses about_item_icon_color in day mode and plain white in
        // night mode.
        element.setAutoApplyIconTint(true);
        element.setIconTint(R.color.about_item_icon_color);
        element.setIconNightTint(android.R.color.white);
        element.setGravity(Gravity.CENTER);
        element.setOnClickListener(view -> Toast.makeText(getApplicationContext(), copyRights, Toast.LENGTH_SHORT).show());
        return element;
    }

    Element getTermElement() {
        Element element = new Element();
        element.setTitle("Terms & Conditions");

        element.setAutoApplyIconTint(true);
        element.setIconTint(R.color.about_item_icon_color);
        element.setIconNightTint(android.R.color.white);
        // Clicking opens the address held in the termsUrl string resource.
        element.setOnClickListener(view -> {
            openUrl(getString(R.string.termsUrl));
        });
        return element;
    }

    Element getPPElement() {
        Element element = new Element();
        element.setTitle("Privacy Policy");

        element.setAutoApplyIconTint(true);
        element.setIconTint(R.color.about_item_icon_color);
        element.setIconNightTint(android.R.color.white);
        element.setOnClickListener(view -> {
            openUrl(getString(R.string.PrivayPolicyUrl));
        });
        return element;
    }

    Element getAppNameElement() {
        Element element = new Element();
        element.setTitle(AppUtils.getAppName(this));
        element.setIconDrawable(R.mipmap.mspeaker);
        element.setAutoApplyIconTint(true);
        element.setIconTint(R.color.about_item_icon_color);
        element.setIconNightTint(android.R.color.white);
        element.setGravity(Gravity.CENTER);
        // The listener body is empty, so a click on this row does nothing.
        element.setOnClickListener(view -> {
        });
        return element;
    }

    Element getDescElement() {
        Element element = new Element();
        element.setTitle(getString(R.string.AppDesc));
        element.setOnClickListener(view -> {
        });
        return element;
    }

    /**
     * Hands the parsed URI to whichever app handles ACTION_VIEW, usually a browser for an http
     * link.
     */
    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
