package com.galvotor.mobilespeaker;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * The phone's own details: its Wi-Fi IPv4 address, and its brand and model.
 */
public class MobilePhone {
    public String brand;
    public String model;

    /**
     * Returns the phone's Wi-Fi IPv4 address as dotted text, such as "192.168.1.5".
     */
    public String getIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * Until this runs, brand and model stay null.
     */
    public void GetBrandModel() {
        brand = Build.BRAND;
        model = Build.MODEL;
    }
}
