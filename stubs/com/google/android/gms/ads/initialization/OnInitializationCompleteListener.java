// Stand-in for Google's Mobile Ads SDK (not served here): told when setting up is done.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
