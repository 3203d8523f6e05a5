/*
 * Lets the user type the computer's IPv4 address and connect over Wi-Fi. onCreate shows the
 * phone's own address and fills the field with its network prefix, so usually only the last part
 * needs typing. connectByIP checks the text with Isipv4. If it passes, it saves a wifi profile to
 * the "computer" preferences that MainActivity reads back, then starts PlayActivity with the same
 * values as string extras.
 */
package com.galvotor.mobilespeaker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.textfield.TextInputEditText;

public class InputIPActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_input_ip);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        TextView txtMobileIP = findViewById(R.id.textViewMobileIP);

        MobilePhone mobilePhone = new MobilePhone();
        String localIP = mobilePhone.getIPAddress(this);
        txtMobileIP.setText(String.format(getString(R.string.cell_ip), localIP));

        String ipAddress = localIP.substring(0, localIP.lastIndexOf(".") + 1);
        TextInputEditText txtIpAddress = findViewById(R.id.ipaddress);
        txtIpAddress.setText(ipAddress);
    }

    /**
	 * Input IP address to connect
	 */
    public void connectByIP(View v) {
        TextInputEditText txtIpAddress = findViewById(R.id.ipaddress);
        // If the field is not in the layout, the click does nothing.
        if (txtIpAddress != null) {

            String ipAddress = txtIpAddress.getText().toString();

            // Invalid text shows a toast and returns before any preference is written or any
            // activity is started.
            if (!Isipv4(ipAddress)) {
                Toast.makeText(this, ipAddress + " is not a valid IPV4 address!"
                        + "Please input the correct IP address!", Toast.LENGTH_LONG).show();
                return;
            }
            //note: the port number on computer is 17956
            WriteSharedPreferences(ipAddress, ipAddress, 17956, 48000, 2, 8, "wifi");

            // No computer name is known here, so the typed address doubles as the host name, both
            // in preferences and in the hostName extra.
            Intent newIntent = new Intent();
            newIntent.setClass(this, PlayActivity.class);

            newIntent.putExtra("IpAddress", ipAddress);
            newIntent.putExtra("port", "17956");
            newIntent.putExtra("hostName", ipAddress);
            newIntent.putExtra("frequency", "48000");
            newIntent.putExtra("chanel", "2");
            newIntent.putExtra("sampleBit", "8");
            newIntent.putExtra("connectionMethod", "wifi");

            startActivity(newIntent);
        }
    }

    /**
     * Uses the same file and keys as ConnectActivity's copy, because MainActivity reads them back
     * for the last connected computer.
     */
    private void WriteSharedPreferences(String computerName, String ipAddress,
                                        int port, int frequency, int channel, int sampleBit, String connectionMethod) {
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

    /*
     * Determine the ip address is valid
     */
    public boolean Isipv4(String ip)  {
        // Null or empty input is rejected before any splitting.
        if (ip == null || ip.length() == 0)
            //Input ip address is empty
            return false;
        // The dot is escaped because split takes a regex. Split also drops trailing empty strings,
        // so 192.168.1. yields 3 tokens and fails the count check.
        String token[] = ip.split("\\.");
        if (token.length != 4)
            //input ip address is invalid
            return false;
        try
        {
            //check it is a number
            for (String temp : token)
            {
                // A non-numeric or empty token, as in 1..2.3, makes parseInt throw, and the catch
                // turns that into false.
                int i = Integer.parseInt(temp);
                if (i < 0 || i > 255)
                    //input ip address is invalid,[0,255]
                    return false;
            }
            return true;
        }
        catch(NumberFormatException e)  {
            //input ip address is invalid
            return false;
        }
    }
}
