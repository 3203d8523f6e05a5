/*
 * Lets the user choose how to reach the computer: it shows the phone's IP, loads a banner ad, and
 * sends each button to the search, QR scan or manual IP screen. The USB path skips those screens.
 * It checks that ADB debugging is on, stores a fixed loopback profile in the "computer"
 * preferences for MainActivity's last-connection button, and then starts PlayActivity directly
 * with the same values as string extras.
 */
package com.galvotor.mobilespeaker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class ConnectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connect);

        // The initialization callback is empty, so the ad request below is sent right away without
        // waiting for the SDK to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        MobilePhone mobilePhone = new MobilePhone();
        TextView cellularIP = findViewById(R.id.textViewLocalIP);
        // The cell_ip resource is a format string, and the phone address fills its placeholder.
        cellularIP.setText(String.format(getString(R.string.cell_ip), mobilePhone.getIPAddress(this)));
    }

    /**
	 * Actively search pc
	 */
    public void searchComputer(View v) {
        Intent newIntent = new Intent();
        newIntent.setClass(this, SearchComputersActivity.class);
        startActivity(newIntent);
    }

    /**
	 * Scan QR Code
	 */
    public void scanQRcode(View v) {
        Intent newIntent = new Intent();
        newIntent.setClass(this, QRcodeRecognizeActivity.class);
        startActivity(newIntent);
    }

    /**
	 * Input IP address
	 */
    public void inputIPAddress(View v) {
        Intent newIntent = new Intent();
        newIntent.setClass(this, InputIPActivity.class);
        startActivity(newIntent);
    }

    public void playByUsb(View v) {
        try {
            // When debugging is off, the user is sent to developer settings and nothing is saved
            // or started.
            if (!enabledUsbDebugMode()) {
                 Toast.makeText(this, "Please enable usb debugging mode!",
                 Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                startActivity(intent);
                return;
            }
            WriteSharedPreferences("USB", "127.0.0.1", 17953, 48000, 2, 8, "usb");
            Intent newIntent = new Intent();
            newIntent.setClass(this, PlayActivity.class);

            // Every extra is a String, the numbers included, and each must agree with the value
            // saved just above.
            newIntent.putExtra("IpAddress", "127.0.0.1");
            newIntent.putExtra("port", "17953");
            newIntent.putExtra("hostName", "USB");
            newIntent.putExtra("frequency", "48000");
            newIntent.putExtra("chanel", "2");
            newIntent.putExtra("sampleBit", "8");
            newIntent.putExtra("connectionMethod", "usb");

            startActivity(newIntent);

        } catch (Exception ex) {
            Log.e("connect", ex.getMessage());
        }
    }

    /**
     * Keys must match those MainActivity reads.
     */
    private void WriteSharedPreferences(String computerName, String ipAddress,
                                        int port, int frequency, int channel, int sampleBit, String connectionMethod) {
        // Private preferences file named computer; apply() commits in the background, so the click
        // is not blocked by the write.
        SharedPreferences settings = getSharedPreferences("computer", MODE_PRIVATE);

        // Create a new Editor for these preferences through edit()
        SharedPreferences.Editor editor = settings.edit();
        // Write new preferences
        editor.putString("NAME", computerName);
        editor.putString("IPADDRESS", ipAddress);
        editor.putInt("PORT", port);
        editor.putInt("FREQUENCY", frequency);
        editor.putInt("CHANEL", channel);
        editor.putInt("SAMPLEBIT", sampleBit);
        editor.putString("ConnectionMethod", connectionMethod);
        editor.apply();
    }

    private boolean enabledUsbDebugMode() {
        // An ADB_ENABLED value above 0 means USB debugging is on; a missing setting falls back to
        // 0 and counts as off.
        return Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0;
    }
}
