/*
 * Robolectric tests for the connect screen and the four ways it reaches a computer: a UDP search,
 * a QR code scan, a typed IP address and USB. Each test drives the real activities through small
 * helpers that find views by their text, click them and take the next started intent. It then
 * checks the extras handed to the play screen and the values saved in the private computer
 * preferences. Setup first gives the shadowed Wi-Fi a fixed address, so any screen that shows or
 * uses the phone's IP sees 127.0.0.5. AboutTest reuses find and click.
 */
package com.galvotor.mobilespeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

/** The connect screen and the four ways to find a computer. */
@RunWith(RobolectricTestRunner.class)
public class ConnectWaysTest {

    /**
     * Runs before each test here; PlayActivityTest also calls it by hand because its wifi request
     * must carry the same address.
     */
    @Before
    public void setPhoneIp() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        Context app = RuntimeEnvironment.getApplication();
        // Later getConnectionInfo calls on the application's Wi-Fi service return this info, which
        // is why the connect screen shows 127.0.0.5.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects the window's views whose text matches; with no match the list stays empty, so
        // get(0) throws and the test fails.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Clicks the view showing text, or the nearest parent that listens for clicks. */
    static void click(Activity activity, String text) {
        View view = find(activity, text);
        // The text often sits on a child of the clickable row or button, so this climbs parents
        // until one has a listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Removes and returns the oldest intent the activity started and the test has not yet read, or
     * null when none is left.
     */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The app's private preferences named computer, where each way of connecting stores what it
     * chose and where MainActivityTest's replay reads it back.
     */
    static SharedPreferences computer() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("computer", Context.MODE_PRIVATE);
    }

    @Test
    public void connectScreenShowsPhoneIpAndOpensEachWay() {
        // MainActivity only starts the connect screen, and Robolectric does not run started
        // intents, so a fresh ConnectActivity is set up by hand next.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        click(main, "Connect a computer");
        assertEquals(ConnectActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        ConnectActivity connect = Robolectric.setupActivity(ConnectActivity.class);
        assertEquals("Phone IP: 127.0.0.5", ((TextView) connect.findViewById(R.id.textViewLocalIP)).getText().toString());
        click(connect, "Search computers");
        assertEquals(SearchComputersActivity.class.getName(), nextStarted(connect).getComponent().getClassName());
        click(connect, "Scan QR code");
        assertEquals(QRcodeRecognizeActivity.class.getName(), nextStarted(connect).getComponent().getClassName());
        click(connect, "Input IP address");
        assertEquals(InputIPActivity.class.getName(), nextStarted(connect).getComponent().getClassName());
    }

    @Test
    public void searchListsEachComputerOnceAndTapOpensPlay() throws Exception {
        // setup takes the activity to resumed, so its search is listening before any datagram is
        // sent.
        ActivityController<SearchComputersActivity> controller = Robolectric.buildActivity(SearchComputersActivity.class).setup();
        SearchComputersActivity search = controller.get();
        ListView list = search.findViewById(R.id.computers);
        try (DatagramSocket computer = new DatagramSocket()) {
            // The receiver runs on another thread and may not be bound yet, so the first
            // announcement is resent every 50 ms, up to 100 times, until a row appears.
            for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
                // The fields after the header, as the extras checked below show: IP after the
                // colon, port after '-', sample rate after '&', channels after '!', sample bits
                // after '@' and name after '#'.
                send(computer, 17950, "NolanSpeakerBroadcast:127.0.0.1-17956&44100!1@16#Studio");
                Thread.sleep(50);
            }
            // Same IP with another port and name: the list keys on the address, so this must
            // neither add a row nor replace Studio.
            send(computer, 17950, "NolanSpeakerBroadcast:127.0.0.1-17957&48000!2@8#Again");
            // A wrong header, so this one is ignored.
            send(computer, 17950, "OtherBroadcast:127.0.0.2-17956&48000!2@8#Other");
            // A second computer, which brings the list to exactly two rows.
            send(computer, 17950, "NolanSpeakerBroadcast:127.0.0.3-17958&48000!2@8#Den");
            for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
                Thread.sleep(50);
            }
            // Runs any work still queued on the main looper, such as list updates, before the rows
            // are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Studio", ((TextView) row.findViewById(R.id.name)).getText().toString());
            assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.ip)).getText().toString());
            assertEquals("127.0.0.3", list.getAdapter().getView(1, null, list).<TextView>findViewById(R.id.ip).getText().toString());

            // Tapping the first row opens play with that row's fields and saves its name in the
            // preferences.
            list.performItemClick(row, 0, 0);
            Intent play = nextStarted(search);
            assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
            assertEquals("127.0.0.1", play.getStringExtra("IpAddress"));
            assertEquals("17956", play.getStringExtra("port"));
            assertEquals("1", play.getStringExtra("chanel"));
            assertEquals("16", play.getStringExtra("sampleBit"));
            assertEquals("Studio", computer().getString("NAME", null));

            click(search, "Download M-Speaker Server");
            Intent page = nextStarted(search);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(search.getString(R.string.m_speaker_server_url), page.getDataString());

            // Coming back clears the list and tells the adapter, so a drag before the next layout is sound.
            controller.pause().resume();
            // Event times are in milliseconds; the move drags 80 pixels down within 50 ms of the
            // press.
            list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            list.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 90, 0));
            assertEquals(0, list.getCount());
        } finally {
            // Runs even when an assertion fails, so the search stops before another test binds the
            // same port.
            controller.pause();
        }
    }

    @Test
    public void searchStoppedBeforeItListensFreesItsPort() throws Exception {
        // Stopping right after start, before the listener thread can bind 17959, must still leave
        // the port free; the 200 ms wait lets that thread run and exit, and the bind below throws
        // if the port was kept.
        SearchComputer search = new SearchComputer(17959);
        search.start();
        search.stop();
        Thread.sleep(200);
        new DatagramSocket(17959).close();
    }

    private static void send(DatagramSocket socket, int port, String message) throws Exception {
        byte[] bytes = message.getBytes("UTF-8");
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
    }

    @Test
    public void qrCodeOpensPlayWithTheAddressInThePhonesSubnet() {
        QRcodeRecognizeActivity qr = Robolectric.setupActivity(QRcodeRecognizeActivity.class);
        // The scan button starts the barcode library's CaptureActivity for a result rather than
        // scanning itself.
        qr.findViewById(R.id.scanBtn).performClick();
        Intent scan = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        scanned(qr, "NolanSpeakerBroadcast:127.1.1.9,127.0.0.1-17956&44100!1@16#Studio");
        Intent play = nextStarted(qr);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("127.0.0.1", play.getStringExtra("IpAddress"));
        assertEquals("17956", play.getStringExtra("port"));
        assertEquals("44100", play.getStringExtra("frequency"));
        assertEquals("Studio", play.getStringExtra("hostName"));
        assertEquals("wifi", play.getStringExtra("connectionMethod"));
        assertEquals("127.0.0.1", computer().getString("IPADDRESS", null));
    }

    @Test
    public void qrCodeCancelWrongHeaderAndBadNumberOpenNothing() {
        QRcodeRecognizeActivity qr = Robolectric.setupActivity(QRcodeRecognizeActivity.class);
        // The camera permission is not granted in the test, so creating the screen shows this
        // toast and requests the permission.
        assertEquals("have no camera permission", ShadowToast.getTextOfLatestToast());
        nextStarted(qr); // the camera permission request
        // A cancelled scan carries no intent; the screen shows a toast and opens nothing.
        qr.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

        // This check cannot tell a repeated Cancelled toast from no toast at all; either way
        // nothing is started, as the last assert checks.
        scanned(qr, "OtherHeader:127.0.0.1-17956&48000!2@8#Studio");
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

        // A port that is not a number makes parsing fail, and the error toast starts with this
        // prefix.
        scanned(qr, "NolanSpeakerBroadcast:127.0.0.1-port&48000!2@8#Studio");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Occurred!"));
        assertNull(nextStarted(qr));
    }

    private static void scanned(QRcodeRecognizeActivity qr, String contents) {
        // Hands back a result the way the capture screen returns one, with the scanned text under
        // the library's result extra.
        qr.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
    }

    @Test
    public void typedIpIsPrefilledCheckedAndOpensPlay() {
        InputIPActivity input = Robolectric.setupActivity(InputIPActivity.class);
        TextView field = input.findViewById(R.id.ipaddress);
        assertEquals("127.0.0.", field.getText().toString());

        // Empty text, only the prefix, a part above 255, and a part with a letter must each be
        // refused with a toast and no intent.
        for (String bad : new String[] {"", "127.0.0.", "127.0.0.256", "127.0.0.x"}) {
            field.setText(bad);
            click(input, "Connect");
            assertTrue(ShadowToast.getTextOfLatestToast().contains("is not a valid IPV4 address"));
            assertNull(nextStarted(input));
        }

        field.setText("127.0.0.1");
        click(input, "Connect");
        Intent play = nextStarted(input);
        assertEquals("127.0.0.1", play.getStringExtra("IpAddress"));
        // A typed address gets port 17956 in the extra and saves it as an int under PORT.
        assertEquals("17956", play.getStringExtra("port"));
        assertEquals("wifi", play.getStringExtra("connectionMethod"));
        assertEquals(17956, computer().getInt("PORT", 0));
    }

    @Test
    public void usbNeedsAdbThenOpensPlayOverUsb() {
        ConnectActivity connect = Robolectric.setupActivity(ConnectActivity.class);
        click(connect, "Play by USB");
        // With adb off, the USB way shows a toast and opens the developer settings instead of
        // play.
        assertEquals("Please enable usb debugging mode!", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, nextStarted(connect).getAction());

        // Robolectric's settings can be written, so turning adb on here lets the second tap
        // through.
        Settings.Secure.putInt(connect.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        click(connect, "Play by USB");
        Intent play = nextStarted(connect);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // USB play uses the loopback address and port 17953, not a found computer.
        assertEquals("127.0.0.1", play.getStringExtra("IpAddress"));
        assertEquals("17953", play.getStringExtra("port"));
        assertEquals("usb", play.getStringExtra("connectionMethod"));
        assertEquals("usb", computer().getString("ConnectionMethod", null));
    }
}
