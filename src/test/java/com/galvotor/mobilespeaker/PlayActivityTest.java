/*
 * Robolectric tests of the play screen in both modes, with the test acting as the computer on
 * loopback. For wifi the test binds the computer's UDP port to read the app's request and stop
 * messages, then sends PCM datagrams to the app's receiver. For USB it connects to the app's
 * server socket on 17953 and writes raw bytes. A ShadowAudioTrack listener records every byte the
 * app plays and the last format. await repeats a step and runs the main looper until a condition
 * holds, so the play button's image can be checked as playback starts and ends.
 */
package com.galvotor.mobilespeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Wifi and usb play: the test plays the computer on 127.0.0.1 and listens to the AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Written from whichever thread plays the audio and read from the test thread, so both sides
     * lock on it.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * volatile so the test thread sees the format set by the most recent write.
     */
    private volatile AudioFormat format;
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, audioFormat) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
        format = audioFormat;
    };

    @Before
    public void listen() throws Exception {
        ShadowAudioTrack.addAudioDataListener(listener);
        new ConnectWaysTest().setPhoneIp();
    }

    @After
    public void stopListening() {
        // The listener is registered statically, so leaving it would keep recording into this
        // instance during later tests.
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private String played() {
        synchronized (played) {
            return new String(played.toByteArray());
        }
    }

    /**
     * Polls up to 200 times, 25 ms apart (about five seconds), running the step and then queued
     * main-looper work each time, and fails unless the condition finally holds.
     */
    private static void await(BooleanSupplier done, Runnable step) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            step.run();
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static int buttonImage(PlayActivity play) {
        ImageButton button = play.findViewById(R.id.imageButtonPlay);
        // Tells the button's state by the resource its drawable was made from: the system play
        // icon or the pause icon.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static Intent extras(String port, String chanel, String sampleBit, String connectionMethod) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
                .putExtra("IpAddress", "127.0.0.1").putExtra("port", port).putExtra("hostName", "Studio")
                .putExtra("frequency", "48000").putExtra("chanel", chanel).putExtra("sampleBit", sampleBit)
                .putExtra("connectionMethod", connectionMethod);
    }

    /** A step that sends pcm to the app's receiver on port, as the computer streams it. */
    private static Runnable sending(DatagramSocket sender, String pcm, int port) {
        // The packet is built once and resent by each run of the step.
        DatagramPacket audio = new DatagramPacket(pcm.getBytes(), pcm.length(), LOOPBACK, port);
        return () -> {
            try {
                sender.send(audio);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    private static String receive(DatagramSocket socket) throws Exception {
        // Reads one datagram of up to 1024 bytes; the socket timeout makes this throw instead of
        // hanging when nothing arrives.
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }

    @Test
    public void wifiAsksTheComputerPlaysItsDatagramsAndStops() throws Exception {
        String brandModel = Build.BRAND + " " + Build.MODEL;
        // Binding 17956 first lets the test act as the computer, so the request sent at start
        // arrives here.
        DatagramSocket computer = new DatagramSocket(17956, LOOPBACK);
        computer.setSoTimeout(5000);
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, extras("17956", "2", "8", "wifi")).setup();
        PlayActivity play = controller.get();
        assertEquals("From Studio (127.0.0.1)", ((TextView) play.findViewById(R.id.textViewComputer)).getText().toString());
        // Starting wifi play sends the phone's address and its brand and model to the computer's
        // port.
        assertEquals("nolanqqbf:127.0.0.5&" + brandModel, receive(computer));
        computer.close();

        // The computer let go of the port: a tap asks again and the app's receiver binds it.
        play.findViewById(R.id.imageButtonPlay).performClick();
        DatagramSocket sender = new DatagramSocket();
        Runnable stream = sending(sender, "PCM-STEREO-8BIT", 17956);
        // The datagram is resent until it is played, since early ones can arrive before the
        // receiver is bound.
        await(() -> played().contains("PCM-STEREO-8BIT") && buttonImage(play) == android.R.drawable.ic_media_pause, stream);
        // Channels 2 and sample bits 8 from the extras select a stereo 8-bit format.
        assertEquals(2, format.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, format.getEncoding());

        play.findViewById(R.id.imageButtonPlay).performClick();
        // Sending goes on while stopping, so the button must flip back even while datagrams keep
        // arriving.
        await(() -> buttonImage(play) == android.R.drawable.ic_media_play, stream);
        assertFalse(play.playing);
        sender.close();

        DatagramSocket again = null;
        // Waits up to five seconds for the app's receiver to release 17956, so the test can hold
        // the port again and hear the stop message.
        for (int i = 0; i < 200 && again == null; i++) {
            try {
                again = new DatagramSocket(17956, LOOPBACK);
            } catch (BindException e) {
                Thread.sleep(25);
            }
        }
        again.setSoTimeout(5000);
        // Tearing the screen down sends the stop message with the brand and model to the
        // computer's port.
        controller.pause().stop().destroy();
        assertEquals("nolanStopPlay" + brandModel, receive(again));
        again.close();
    }

    @Test
    public void wifiStopEndsPlayWhenTheComputerFallsSilent() throws Exception {
        // The computer is on another machine (a documentation address), so no datagram wakes the receiver.
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class,
                extras("17958", "2", "8", "wifi").putExtra("IpAddress", "192.0.2.1")).setup();
        PlayActivity play = controller.get();
        try (DatagramSocket sender = new DatagramSocket()) {
            // Sends to the app's port until playback starts; the sender is then closed, leaving
            // the receiver nothing more to read.
            await(() -> buttonImage(play) == android.R.drawable.ic_media_pause, sending(sender, "PCM", 17958));
        }
        // The stop tap must end playback by itself while the receiver is still waiting, and must
        // show no toast.
        play.findViewById(R.id.imageButtonPlay).performClick();
        await(() -> buttonImage(play) == android.R.drawable.ic_media_play, () -> { });
        assertFalse(play.playing);
        assertNull(ShadowToast.getLatestToast());
        // Binding the port here throws if the receiver kept it after stopping.
        new DatagramSocket(17958, LOOPBACK).close();
        controller.pause().stop().destroy();
    }

    @Test
    public void startedWithoutExtrasStillDestroys() {
        // Without extras there is no address or port to parse, yet teardown must still finish.
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class).setup();
        controller.pause().stop().destroy();
        assertTrue(controller.get().getSupportFragmentManager().isDestroyed());
    }

    @Test
    public void usbPlaysWhatAConnectionSendsMutesAndResumes() throws Exception {
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, extras("17953", "1", "16", "usb")).setup();
        PlayActivity play = controller.get();
        Socket computer = null;
        // The app opens its server socket on another thread, so the connect is retried every 25 ms
        // for up to five seconds.
        for (int i = 0; i < 200 && computer == null; i++) {
            try {
                computer = new Socket(LOOPBACK, 17953);
            } catch (ConnectException e) {
                Thread.sleep(25);
            }
        }
        OutputStream out = computer.getOutputStream();
        out.write("USB-PCM-".getBytes());
        // Over USB the bytes read from the connection go to the track as sent, so the played text
        // must equal exactly what was written.
        await(() -> played().equals("USB-PCM-") && buttonImage(play) == android.R.drawable.ic_media_pause, () -> { });
        // Channels 1 and sample bits 16 from the extras give a mono 16-bit format.
        assertEquals(1, format.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.getEncoding());

        // In USB mode a tap mutes at once: the image flips without waiting, and bytes that arrive
        // while muted are read but never played.
        play.findViewById(R.id.imageButtonPlay).performClick();
        assertEquals(android.R.drawable.ic_media_play, buttonImage(play));
        out.write("MUTED-".getBytes());
        // 300 ms gives the reader time to take the muted bytes before the check.
        Thread.sleep(300);
        assertEquals("USB-PCM-", played());

        play.findViewById(R.id.imageButtonPlay).performClick();
        assertEquals(android.R.drawable.ic_media_pause, buttonImage(play));
        out.write("RESUMED-".getBytes());
        await(() -> played().equals("USB-PCM-RESUMED-"), () -> { });

        // The computer resets the connection: playing ends and the button shows play again.
        computer.setSoLinger(true, 0);
        // A linger time of zero makes close send a reset instead of a normal end of stream.
        computer.close();
        await(() -> buttonImage(play) == android.R.drawable.ic_media_play, () -> { });
        assertFalse(play.playing);
        controller.pause().stop().destroy();
        // After destroy nothing may listen on 17953, so this connection must be refused.
        try {
            new Socket(LOOPBACK, 17953).close();
            fail("the server socket is still open");
        } catch (ConnectException expected) {
        }
    }
}
