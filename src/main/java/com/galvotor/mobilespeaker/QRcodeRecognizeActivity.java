/*
 * Reads a computer's connection details from a QR code and opens playback over Wi-Fi. A button
 * click launches the ZXing scanner, limited to QR codes, and the result comes back through
 * onActivityResult. handleResult splits the text into address, port and audio format, saves them
 * to the "computer" shared preferences, and starts PlayActivity with the same values as string
 * extras. When the code lists several comma-separated addresses, GetSameIPAddress picks the one on
 * the phone's own subnet.
 */
package com.galvotor.mobilespeaker;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class QRcodeRecognizeActivity  extends AppCompatActivity implements View.OnClickListener
{
    Button scanBtn;
    TextView messageText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_recognize);
        // Camera permission is asked for at creation, so the camera can be used when the user taps
        // scan.
        requestPermission();

        scanBtn=findViewById(R.id.scanBtn);
        messageText=findViewById(R.id.textContent);
        messageText.setText(R.string.QRNote);
        scanBtn.setOnClickListener(this);

        AdView mAdView = findViewById(R.id.adViewScan);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onClick(View v) {
        try
        {
            //respond to click events
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setPrompt("Please Scan the QR Code in the M-Speaker Server on the PC");
            integrator.setOrientationLocked(true);
            integrator.setBeepEnabled(true);
            integrator.setDesiredBarcodeFormats("QR_CODE");
            // The scanner activity is started for a result; nothing comes back here, and the
            // decoded text arrives in onActivityResult.
            integrator.initiateScan();

        }
        catch (Exception e)
        {
            Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null when the result does not come from the scanner, and
        // that case is passed on to the superclass.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null)
        {
            //we have a result
            if (scanningResult.getContents() == null)
            {
                // A null content means the user left the scanner without reading a code.
                Toast.makeText(getBaseContext(), "Cancelled", Toast.LENGTH_SHORT).show();

            }
            else
            {
                messageText.setText(scanningResult.getContents());
                handleResult(scanningResult);
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void handleResult(IntentResult scanningResult)
    {
        try
        {
            String rt=scanningResult.getContents();
            int index=rt.indexOf(":");
            // Text with no colon, or a colon at position 0, is ignored without any message.
            if(index>0)
            {
                String header=rt.substring(0,index);
                if(!header.equals("NolanSpeakerBroadcast"))
                    return;
                int index1=rt.indexOf("-");
                int index2=rt.indexOf("&");
                int index3=rt.indexOf("!");
                int index4=rt.indexOf("@");
                int index5=rt.indexOf("#");
                if(index1>0&&index2>0&&index3>0&&index4>0&&index5>0)
                {
                    String ip=rt.substring(index+1,index1);
                    String port=rt.substring(index1+1,index2);
                    String frequency=rt.substring(index2+1,index3);
                    String chanel=rt.substring(index3+1,index4);
                    String sampleBit=rt.substring(index4+1,index5);
                    String hostName=rt.substring(index5+1);

                    String computer_ip;
                    if(ip.contains(","))
                    {
                        computer_ip=GetSameIPAddress(ip);
                    }
                    else
                        computer_ip=ip;

                    // Saved before PlayActivity opens, with the method fixed to wifi; the parseInt
                    // calls here also reject non-numeric fields before any activity starts.
                    WriteSharedPreferences(hostName,computer_ip,
                            Integer.parseInt(port),Integer.parseInt(frequency),
                            Integer.parseInt(chanel),Integer.parseInt(sampleBit),"wifi");

                    Intent newIntent = new Intent();
                    newIntent.setClass(QRcodeRecognizeActivity.this, PlayActivity.class);
                    newIntent.putExtra("IpAddress",computer_ip);
                    // Extras are passed as the original strings, and PlayActivity parses them
                    // again.
                    newIntent.putExtra("port",port);
                    newIntent.putExtra("hostName",hostName);
                    newIntent.putExtra("frequency",frequency);
                    newIntent.putExtra("chanel",chanel);
                    newIntent.putExtra("sampleBit",sampleBit);
                    newIntent.putExtra("connectionMethod","wifi");//"wifi"
                    startActivity(newIntent);
                }
            }
        }
        catch (Exception e)
        {
            Toast.makeText(this,"Error Occurred!"+e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Runtime permissions exist from Android 6.0 (API 23); older versions grant the camera at
     * install time, so nothing is checked there. Request code 1 identifies this request.
     */
    private void requestPermission()
    {
        // targetSdkVersion >= Android M, it should use new method check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
            {
                Toast.makeText(this, "have no camera permission", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
    }

    /**
     * Overwrites the single stored computer in the private "computer" preferences; apply writes to
     * disk in the background and reports no result.
     */
    private void WriteSharedPreferences(String name,String ipaddress,int port,int frequency,
                                        int chanel,int sampleBit,String connectionMethod)
    {
        SharedPreferences sp=getSharedPreferences("computer",MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putString("NAME",name);
        editor.putString("IPADDRESS",ipaddress);

        editor.putInt("PORT",port);
        editor.putInt("FREQUENCY",frequency);
        editor.putInt("CHANEL",chanel);
        editor.putInt("SAMPLEBIT",sampleBit);

        editor.putString("ConnectionMethod",connectionMethod);
        editor.apply();
    }
    String GetSameIPAddress(String ipStr)
    {
        MobilePhone mobilePhone=new MobilePhone();
        String ip=mobilePhone.getIPAddress(this);
        String localIpSegment=ip.substring(0,ip.lastIndexOf("."));
        Toast.makeText(this,"local network segment is "+localIpSegment,Toast.LENGTH_LONG).show();
        if(ipStr.contains(","))
        {
            String[] ips=ipStr.split(",");
            String firstIp=ips[0];
            for(String str:ips)
            {
                String strSegment=str.substring(0,str.lastIndexOf("."));
                if(strSegment.equals(localIpSegment))
                {
                    return str;
                }
            }
            return firstIp;
        }
        return ipStr;
    }
}
