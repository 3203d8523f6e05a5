/*
 * Start screen of the app: onCreate asks for runtime permissions, starts the banner ad, reveals
 * the title after two seconds and wires the last-computer button. That button loads the profile
 * the connect screens saved in the "computer" preferences into fields, then forwards them to
 * PlayActivity as string extras. ReadSharePreferences must therefore run before the fields are
 * used. Other entry points open the connection-choice screen and, from the menu, the about page.
 */
package com.galvotor.mobilespeaker;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MainActivity extends AppCompatActivity {

    // connected computer
    private String computerName;
    /**
     * These fields are filled only by ReadSharePreferences and hold the values for the next
     * PlayActivity launch.
     */
    private String ipAddress;
    private int port;
	// frequency parameter of sound card
    private int frequency;
	// channel parameter of sound card
    private int channel;
	// samplebit parameter of sound card
    private int sampleBit;
	// connection method
    private String connectionMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_main);
            Button button_last_conn_comp_main = findViewById(R.id.button_last_computer);

        //Request working permission for API >=23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later these are runtime checks; earlier versions grant them at install
            // time.
            String[] mPermissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.WAKE_LOCK,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.CAMERA};
            // For any entry not yet granted, the whole list is requested with request code 101.
            for (int i = 0; i < mPermissionList.length; i++) {
                if (checkSelfPermission(mPermissionList[i]) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(mPermissionList, 101);
                }
            }
        }
            
            //Show Admod
            OpenAds();
            // Both views are final so the delayed Runnable can reach them.
            final LinearLayout linearlayoutTitle = findViewById(R.id.cl);

            final TextView textViewIntroduction = findViewById(R.id.textViewIntroduction);
            

            //animation, show content after 2s
            linearlayoutTitle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread 2000 ms after posting; selecting the introduction
                    // TextView is what lets a marquee ellipsize start scrolling.
                    linearlayoutTitle.setVisibility(View.VISIBLE);
                    textViewIntroduction.setSelected(true);
                }
            }, 2000);
            
             button_last_conn_comp_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LastConnectedComputer();
                }
            });
        } catch (Exception ex) {
            // Any failure during setup is shown as a long toast carrying the exception message.
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Active mstream
     * @param v The view clicked by user
     */
    public void connectAComputer(View v) {
        try {
            Intent newIntent = new Intent();
            //Select a computer to connect
            newIntent.setClass(this, ConnectActivity.class);
            // Exceptions from launching are caught and ignored, so the click then does nothing.
            startActivity(newIntent);
        } catch (Exception ex) {
        }
    }

    /**
     * Read configuration information
     */
    private boolean ReadSharePreferences() {
        SharedPreferences settings;
        boolean isValid = false;
        try {
            settings = getSharedPreferences("computer", MODE_PRIVATE);
            if (settings == null) return false;

            //computer
            computerName = settings.getString("NAME", "not found");
            // Keys must match those written in ConnectActivity and InputIPActivity.
            ipAddress = settings.getString("IPADDRESS", "0");
            // Defaults are port 0, 48000 Hz, 2 channels, sample bit 8 and wifi; only NAME's
            // default "not found" is checked later to detect that no profile exists.
            port = settings.getInt("PORT", 0);
            frequency = settings.getInt("FREQUENCY", 48000);
            channel = settings.getInt("CHANEL", 2);
            sampleBit = settings.getInt("SAMPLEBIT", 8);
            connectionMethod = settings.getString("ConnectionMethod", "wifi");
            // isValid becomes true only after every read has succeeded, and a thrown exception
            // leaves it false.
            isValid = true;
        } catch (Exception ex) {
        }

        return isValid;
    }

    /**
     * Connect short time computer
     */
    public void LastConnectedComputer() {
        try {
            boolean read = ReadSharePreferences();
            // The sentinel "not found" means no connect screen has saved a profile yet.
            if (!read || computerName.equals("not found")) {
                Toast.makeText(this, "No last connected computer!", Toast.LENGTH_LONG).show();
                return;
            }
            Intent newIntent = new Intent();
            newIntent.setClass(this, PlayActivity.class);

            newIntent.putExtra("IpAddress", ipAddress);
            // Numbers are sent as strings, matching the extras that ConnectActivity and
            // InputIPActivity send.
            newIntent.putExtra("port", String.valueOf(port));
            newIntent.putExtra("hostName", computerName);
            newIntent.putExtra("frequency", String.valueOf(frequency));
            newIntent.putExtra("chanel", String.valueOf(channel));
            newIntent.putExtra("sampleBit", String.valueOf(sampleBit));
            newIntent.putExtra("connectionMethod", connectionMethod);

            startActivity(newIntent);
        } catch (Exception ex) {
            // A toast appears only when the exception carries a message; otherwise the failure is
            // silent.
            if (null != ex.getMessage())
                Toast.makeText(this, "No last connected computer!"
                        + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void OpenAds() {
        try {
            // Here the ad loads inside the initialization callback, so the request waits until the
            // SDK has finished starting.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    AdView mAdView = findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                }
            });
        } catch (Exception ex) {
            Log.e("open ads error", ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // A fresh ad request is made on every resume, including the first one right after
            // onCreate.
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The about item opens the About1 screen, not the layout-only About activity.
        if (id == R.id.action_about) {
            Intent newIntent = new Intent();
            newIntent.setClass(this, About1.class);
            startActivity(newIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
