/*
 * Finds computers and lists them in a tappable list, and opens a download page on request. The
 * list's rows live in the static listComputers, which the SimpleAdapter wraps directly. In
 * onResume the list is cleared and three SearchComputer instances are started, one per broadcast
 * port. A background thread then watches the static refreshComputerList flag and tells the adapter
 * to redraw whenever it is set. Tapping a row saves that computer's fields to SharedPreferences
 * and passes them to PlayActivity. onPause sets the stop flag, which ends the watcher thread, and
 * stops the three searchers.
 */
package com.galvotor.mobilespeaker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchComputersActivity extends AppCompatActivity {

    /**
     * Static, so every instance of the activity and the search side share it. Rows are read by the
     * keys name, ip, port, frequency, chanel, sampleBit and touxiang.
     */
    public static List<Map<String,Object>> listComputers = new ArrayList<>();
    public SimpleAdapter myAdapter = null;
    /**
     * Each of these three ports is handed to its own SearchComputer in onResume.
     */
    public final int broadcastPort1 = 17950;  //UDP广播监听端口
    public final int broadcastPort2 = 17951;
    public final int broadcastPort3 = 17952;
    private SearchComputer searchComputer1;
    private SearchComputer searchComputer2;
    private SearchComputer searchComputer3;
    public static final String TAG = "SearchComputer";
    /**
     * Set by the search side when the list changes; the refresh thread clears it before posting
     * notifyDataSetChanged.
     */
    public static volatile boolean refreshComputerList = false;  //是否刷新计算机列表数据的标志
    /**
     * onResume sets this to false before starting the watcher thread, and onPause sets it to true,
     * which ends that thread's loop.
     */
    public volatile boolean stopRefreshComputerList;

    /**
     * Resets the static flag, which would otherwise keep its value from an earlier instance of the
     * activity.
     */
    public SearchComputersActivity() {
        refreshComputerList = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_computers);

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Load a banner advertising.
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        ImageView imageView = findViewById(R.id.imageView);
        // The linear interpolator keeps the rotation at a constant speed instead of easing at each
        // end.
        Animation animation = AnimationUtils.loadAnimation(this,R.anim.rotate);
        animation.setInterpolator(new LinearInterpolator());
        imageView.startAnimation(animation);

        // Keys and view ids pair up by position, so "touxiang" fills imgtou, "name" fills name and
        // "ip" fills ip.
        String [] listItemsNameArr = {"touxiang", "name", "ip"};//列表项参数名
        //4. 列表项合并XML文件
        int[] mItemsIds = {R.id.imgtou, R.id.name, R.id.ip};
        //5. 适配器 Adapter实例化，并加载适配器
        this.myAdapter = new SimpleAdapter(this.getApplicationContext(), SearchComputersActivity.listComputers,
                R.layout.list_item, listItemsNameArr, mItemsIds);  //SimpleAdapter适配器


        ListView listView = findViewById(R.id.computers);
        listView.setAdapter(this.myAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try
                {
                    // A row missing any of these keys throws a NullPointerException on toString. A
                    // non-numeric value makes parseInt below throw a NumberFormatException. Either
                    // way the catch only logs, and no activity is started.
                    String ipAddr = SearchComputersActivity.listComputers.get(position).get("ip").toString();
                    String port = SearchComputersActivity.listComputers.get(position).get("port").toString();
                    String hostName = SearchComputersActivity.listComputers.get(position).get("name").toString();
                    String frequency = SearchComputersActivity.listComputers.get(position).get("frequency").toString();
                    String channel = SearchComputersActivity.listComputers.get(position).get("chanel").toString();
                    String sampleBit = SearchComputersActivity.listComputers.get(position).get("sampleBit").toString();
                    String connectionMethod = "wifi";

                    // The numbers are saved as ints, for example port "8000" becomes 8000, but the
                    // intent extras below carry the original strings.
                    WriteSharedPreferences(hostName, ipAddr, Integer.parseInt(port), Integer.parseInt(frequency), Integer.parseInt(channel), Integer.parseInt(sampleBit), connectionMethod);

                    Intent intent = new Intent();
                    intent.setClass(SearchComputersActivity.this, PlayActivity.class);
                    intent.putExtra("IpAddress", ipAddr);
                    intent.putExtra("port", port);  //为Intent添加额外的数据
                    intent.putExtra("hostName",hostName);
                    intent.putExtra("frequency",frequency);
                    intent.putExtra("chanel",channel);
                    intent.putExtra("sampleBit",sampleBit);
                    intent.putExtra("connectionMethod", connectionMethod);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.getMessage());
                }

            }
        });

    }

    /**
     * Each call starts a new thread that runs until stopRefreshComputerList is true. The redraw is
     * posted to the UI thread because the adapter may only be notified there.
     */
    public void refreshComputerList() {
        //刷新数据
        Thread refreshThread =new Thread() {
            @Override
            public void run() { //子线程
                // Busy-polls with no sleep until onPause sets stopRefreshComputerList. Each onResume
                // starts another such thread.
                while (!stopRefreshComputerList) {
                    if (refreshComputerList) {
                        // Cleared before posting the UI update, so a flag set after this line
                        // brings another update.
                        refreshComputerList = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        };
        refreshThread.start();
    }

    /**
     * 判断IP地址是否在列表当中存在
     */
    public static boolean ipExists(String ip) {
        try
        {
            for (int i = 0; i < listComputers.size(); i++)
            {
                if (listComputers.get(i).get("ip").toString().equals(ip))
                    return true;
            }
            return false;
        }
        catch (Exception e)
        {
            Log.e("ip", e.getMessage());
            return false;
        }

    }

    /**
     * The stop flag must be false before refreshComputerList() runs. If it were still true from
     * onPause, the new thread's loop would exit at once.
     */
    protected void onResume() {
        super.onResume();

        // Cleared on every resume so stale entries vanish; the adapter is notified of it below.
        listComputers.clear();
        // onResume already runs on the UI thread, so this Runnable runs immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myAdapter.notifyDataSetChanged();
            }
        });
        searchComputer1 = new SearchComputer(broadcastPort1);
        searchComputer1.start();
        searchComputer2 = new SearchComputer(broadcastPort2);
        searchComputer2.start();
        searchComputer3 = new SearchComputer(broadcastPort3);
        searchComputer3.start();
        stopRefreshComputerList = false;
        refreshComputerList();
    }

    /**
     * The searcher fields are assigned in onResume, which the lifecycle always runs before
     * onPause.
     */
    protected void onPause(){
        super.onPause();
        stopRefreshComputerList = true;
        searchComputer1.stop();
        searchComputer2.stop();
        searchComputer3.stop();
    }

    /**
     * Writes to the private preferences file "computer". apply() updates the in-memory values at
     * once and saves to disk in the background.
     */
    public void WriteSharedPreferences(String name, String ipaddress, int port, int frequency, int chanel, int samplebit, String connectionMethod) {
        SharedPreferences preferences = getSharedPreferences("computer", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("NAME", name);
        edit.putString("IPADDRESS", ipaddress);
        edit.putInt("PORT", port);
        edit.putInt("FREQUENCY", frequency);
        edit.putInt("CHANEL", chanel);
        edit.putInt("SAMPLEBIT", samplebit);
        edit.putString("ConnectionMethod", connectionMethod);
        edit.apply();
    }


    /**
     * If no installed app can handle ACTION_VIEW for this URL, the exception's message is shown as
     * a short toast.
     */
    private void VisitUrl(String url)
    {
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        try
        {
            startActivity(launchBrowser);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * The URL comes from the string resource m_speaker_server_url. The View parameter is not used.
     */
    public void VisitMSpeakerServerDownloadPage(View view)
    {
        VisitUrl(getString(R.string.m_speaker_server_url));
    }
}
