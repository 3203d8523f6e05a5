/*
 * Plays raw PCM audio streamed from a computer over one of two transports, chosen by the
 * connectionMethod extra. For "wifi" the activity sends a UDP request carrying the phone's
 * address. A worker thread then receives UDP datagrams on the same port and writes them to an
 * AudioTrack until stopPlay is set or its socket is closed. For "usb" a worker thread accepts TCP
 * connections on port 17953 and plays each connection's byte stream in turn. The volatile flags
 * playing, stopPlay, stopThread and isLoop are shared between these threads, the play button
 * handler and the lifecycle callbacks, and UI changes are posted back with runOnUiThread.
 */
package com.galvotor.mobilespeaker;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class PlayActivity extends AppCompatActivity
{
    protected String computerIpAddress="";
    protected String computerName="";
    /**
     * playing is set by the worker threads once audio data arrives, and the button handler reads
     * it to choose between stop and start. stopPlay is the UI side's request to end the Wi-Fi
     * session or, over USB, to discard incoming audio.
     */
    protected volatile boolean playing,stopPlay;
    protected int port;
    protected int sampleBit;
    protected int frequency;
    protected int chanel;
    protected String connectionMethod;
    /**
     * Set only in onDestroy; it ends both the TCP accept loop and the per-connection read loop.
     */
    private volatile boolean stopThread;
    private Thread tcpThread;
    /**
     * Keeps the TCP accept loop running; it is cleared only in onDestroy, and the button handler
     * restarts the TCP thread only when it is false.
     */
    private volatile boolean isLoop=true;
    /**
     * Bound once to port 17953 and kept across connections; onDestroy closes it so a blocked
     * accept throws and the TCP thread exits.
     */
    private ServerSocket serverSocket = null;
    /**
     * The UDP socket of the current Wi-Fi receiver, kept here so the button handler and onDestroy
     * can close it from another thread and break a blocked receive.
     */
    private volatile DatagramSocket receiveSocket = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_play);
            Intent intent =this.getIntent();
            computerIpAddress=intent.getStringExtra("IpAddress");
            String portString=intent.getStringExtra("port");
            try
            {
                // A missing or non-numeric port falls back to 0.
                port=Integer.parseInt(portString);
            }
            catch (Exception e)
            {
                port=0;
            }
            computerName=intent.getStringExtra("hostName");
            String frString=intent.getStringExtra("frequency");
            // Unlike the other numbers, frequency has no fallback. A missing or non-numeric value
            // throws to the outer catch, which shows the exception message and skips the rest of
            // this setup, including the computer label and the ad.
            frequency= Integer.parseInt(frString);

            String chanelString=intent.getStringExtra("chanel");
            try
            {
                chanel=Integer.parseInt(chanelString);
            }
            catch (Exception e)
            {
                // Defaults to stereo; any value other than 2 later selects mono output.
                chanel=2;
            }

            String sampleBitString=intent.getStringExtra("sampleBit");
            try
            {
                sampleBit=Integer.parseInt(sampleBitString);
            }
            catch (Exception e)
            {
                // Defaults to 8-bit; any value other than 8 later selects 16-bit PCM.
                sampleBit=8;
            }

            connectionMethod=intent.getStringExtra("connectionMethod");

            // Playback is not started here; onResume, which follows onCreate, starts the first
            // session.
            playing=false;
            stopPlay=false;
            stopThread=false;
            TextView textViewComputer= findViewById(R.id.textViewComputer);
            textViewComputer.setText(String.format(getString(R.string.fromPC),computerName,computerIpAddress));

            // The ad SDK is initialized with a no-op completion listener, and the banner request
            // below is issued without waiting for it.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        catch (Exception e)
        {
            Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Sends one UDP datagram to the computer's port: the literal prefix, the phone's Wi-Fi IPv4
     * address, an ampersand, then brand and model joined by a space, encoded with the platform
     * default charset. It runs on a new thread because Android rejects network calls on the main
     * thread. A failure is only printed, so the receiver started next just waits for data.
     */
    private void  sendRequest()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    InetAddress inetAddress= InetAddress.getByName(computerIpAddress);
                    DatagramSocket socket=new DatagramSocket();
                    String iPinWifi=getIPinWifi();
                    MobilePhone mbPhone=new MobilePhone();
                    mbPhone.GetBrandModel();
                    String brandModel=mbPhone.brand+" "+mbPhone.model;
                    byte[] sendContent=("nolanqqbf:"+iPinWifi+"&"+brandModel).getBytes();
                    DatagramPacket datagramPacket=new DatagramPacket(sendContent,
                            sendContent.length,inetAddress,port);
                    socket.send(datagramPacket);
                    socket.close();
                    socket.disconnect();
                }
                catch (UnknownHostException e)
                {
                    e.printStackTrace();
                }
                catch (SocketException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    /**
     * Same transport as sendRequest, but the payload is the stop prefix followed directly by brand
     * and model, with no separator and no IP address; nothing waits for an answer.
     */
    private void sendStopRequest()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    InetAddress inetAddress= InetAddress.getByName(computerIpAddress);
                    DatagramSocket socket=new DatagramSocket();
                    MobilePhone mbPhone=new MobilePhone();
                    mbPhone.GetBrandModel();
                    String brandModel=mbPhone.brand+" "+mbPhone.model;
                    byte[] sendContent=("nolanStopPlay"+brandModel).getBytes();
                    DatagramPacket datagramPacket=new DatagramPacket(sendContent,sendContent.length,inetAddress,port);
                    socket.send(datagramPacket);
                    socket.close();
                    socket.disconnect();
                }
                catch (UnknownHostException e)
                {
                    e.printStackTrace();
                }
                catch (SocketException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    private String intToIp(int ip)
    {
        return (ip & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + (ip >> 24 & 0xFF);
    }
    /**
     * Turns Wi-Fi on if it is off, then reads the current connection's address at once, without
     * waiting for the radio to connect.
     */
    public String getIPinWifi()
    {
        WifiManager wiFiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wiFiManager.isWifiEnabled())
        {
            wiFiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = wiFiManager.getConnectionInfo();
        return  intToIp(wifiInfo.getIpAddress());
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // Starts a session only when none is playing, so returning from the background does
            // not open a second receiver.
            if(!playing)
            {
                stopPlay = false;
                // If the connectionMethod extra was missing, equals throws and the empty catch
                // below skips playback silently.
                if (connectionMethod.equals("wifi"))
                {
                    sendRequest();
                    receiveMessage();
                }
                // A receiver thread still alive from before the pause keeps serving the same port.
                if(connectionMethod.equals("usb")&&(tcpThread==null||!tcpThread.isAlive()))
                {
                    isLoop=true;
                    receiveMessageByTcp();
                }
            }
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Starts the TCP receiver thread and keeps its reference in tcpThread, which onResume checks
     * with isAlive and onDestroy interrupts.
     */
    public void receiveMessageByTcp()
    {
        tcpThread=new Thread()
        {
            @Override
            public void run() {
                Socket socket;
                try
                {
                    // The server socket is created and bound only while the field is null, so a
                    // later thread reuses it; onDestroy sets it back to null after closing it.
                    if (serverSocket == null) {
                        serverSocket = new ServerSocket();
                        // Address reuse must be set before bind; it lets the fixed port be bound
                        // again soon after an earlier socket on it was closed.
                        serverSocket.setReuseAddress(true);
                        SocketAddress socketAddress = new InetSocketAddress(17953);
                        serverSocket.bind(socketAddress);
                    }
                    // Connections are served one at a time: SocketReadThread plays the whole
                    // stream on this thread before the next accept.
                    while (isLoop&&!stopThread)
                    {
                        socket=serverSocket.accept();
                        SocketReadThread(socket);
                        socket.close();
                    }
                    // Reached only when a flag ends the loop between connections. While accept is
                    // blocked, closing the socket from onDestroy makes accept throw into the catch
                    // instead.
                    serverSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        tcpThread.start();
    }
    /**
     * Plays one TCP connection, reading up to 1024 bytes at a time and writing them to a streaming
     * AudioTrack built from frequency, chanel and sampleBit. The same 1024 is the track's buffer
     * size in bytes. It returns after an AudioTrack construction error (reported by a toast), at
     * end of stream, on a read error, or when stopThread is set. The caller closes the socket.
     */
    public void SocketReadThread(Socket socket) throws IOException
    {
        BufferedInputStream bis= new BufferedInputStream(socket.getInputStream());
        int length;
        int buffSize=1024;
        byte[] buf = new byte[buffSize];

        AudioTrack track = null;
        try
        {
            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    frequency, chanel==2?AudioFormat.CHANNEL_OUT_STEREO:AudioFormat.CHANNEL_OUT_MONO,
                    sampleBit==8 ?AudioFormat.ENCODING_PCM_8BIT:AudioFormat.ENCODING_PCM_16BIT,
                    buffSize, AudioTrack.MODE_STREAM);
            track.play();// 开始播放
        }
        catch (final Exception e)
        {
            try
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PlayActivity.this,"Error Occurred!"+e.getMessage(),Toast.LENGTH_LONG).show();
                    }
                });
            }
            catch (Exception e2)
            {

            }
            return;
        }
        try
        {
            // The first read blocks until the computer sends data; only then is the session marked
            // playing and the button switched to stop.
            length = bis.read(buf, 0, buffSize);
            track.write(buf, 0, length);
            playing = true;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    setButtonImage("stop");//set imageButton to be "stop"
                }
            });
            // read returns -1 at end of stream, which ends the loop; stopThread is checked only
            // after each read returns.
            while (length > 0 && !stopThread)
            {
                try
                {
                    length = bis.read(buf, 0, buffSize);
                    // Over USB, stopPlay only mutes: the connection stays open, and the button
                    // handler can clear stopPlay to resume writing to the same track.
                    if (!stopPlay)
                    {
                        track.write(buf, 0, length);
                    }
                    else
                    {
                        // while paused the stream keeps being read, but the data is discarded
                        playing=false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed read ends the connection; the track is stopped and released after
                    // the loop.
                    break;
                }
            }
            // The track is released before the button is reset, so each connection gets a new
            // track.
            playing=false;
            track.stop();
            track.release();

            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    setButtonImage("play");//set imageButton to be "play"
                }
            });
        }
        catch (Exception e)
        {

        }
    }
    // receive Message
    public void receiveMessage()//receive Message from PC,and play them.
    {
        // Receives one UDP session on a new thread. The track is created first, then the socket is
        // bound to the same port the request was sent to, and each datagram's payload is written
        // to the track.
        new Thread(){
            @Override
            public void run() {
                byte[] buf = new byte[1024];
                // Datagrams longer than 1024 bytes are cut to 1024 on receive; getLength gives the
                // number of bytes actually stored.
                DatagramPacket datagramPacket = new DatagramPacket(buf, 1024);
                try
                {
                    AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
                            frequency, chanel==2?AudioFormat.CHANNEL_OUT_STEREO:AudioFormat.CHANNEL_OUT_MONO,
                            sampleBit==8 ?AudioFormat.ENCODING_PCM_8BIT:AudioFormat.ENCODING_PCM_16BIT,
                            1024, AudioTrack.MODE_STREAM);
                    track.play();// 开始播放
                    try
                    {
                        // Binding throws a SocketException if the port is still held. That
                        // exception is only printed, and the button is left as it was.
                        DatagramSocket socket = new DatagramSocket(port);
                        // Stored before the first receive, so a stop from the UI can close it even
                        // while that receive is blocked.
                        receiveSocket = socket;
                        // Blocks until the computer starts sending; after the first datagram,
                        // playing turns true and the button shows stop.
                        socket.receive(datagramPacket);
                        track.write(datagramPacket.getData(), 0, datagramPacket.getLength());
                        playing = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                setButtonImage("stop");//set imageButton to be "stop"
                            }
                        });
                        // stopPlay is checked only between packets; a stop also closes the socket,
                        // so a blocked receive ends at once.
                        while (!stopPlay)//stopPlay is a global variable to represent the stop state.
                        {
                            try
                            {
                                socket.receive(datagramPacket);
                                track.write(datagramPacket.getData(), 0, datagramPacket.getLength());
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                                // After an I/O error the loop ends; the socket and track are
                                // released below.
                                break;
                            }
                        }
                        // Cleanup runs on this thread for every way out of the loop, then the
                        // button is reset on the UI thread.
                        playing = false;
                        socket.close();
                        socket.disconnect();
                        track.stop();
                        track.release();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setButtonImage("play");//set imageButton to be "play"
                            }
                        });

                    } catch (SocketException e)
                    {
                        e.printStackTrace();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (final Exception e)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PlayActivity.this,"Error Occurred!"+e.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        }.start();
    }
    /**
     * Accepts "play", "stop" or "loading" via toString and ignores any other value. "play" shows
     * the play icon and stops the rotation of imageViewPlay. "stop" shows the pause icon and
     * starts that rotation. "loading" shows the load image, spins the button itself and also
     * rotates imageViewPlay. It touches views, so worker threads reach it through runOnUiThread.
     */
    protected void setButtonImage(Object msg)//set the button's image to be "load","play" or "stop" for different status
    {
        String msString=msg.toString();
        ImageButton imgBtn = findViewById(R.id.imageButtonPlay);
        if(msString.equals("play"))
        {
            imgBtn.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
            imgBtn.clearAnimation();
            stopRotatePlayImage();
        }
        if(msString.equals("stop"))
        {
            imgBtn.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));
            imgBtn.clearAnimation();
            rotatePlayImage();
        }
        if(msString.equals("loading"))
        {
            imgBtn.setImageDrawable(getResources().getDrawable(R.mipmap.load));
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
            imgBtn.startAnimation(animation);
            rotatePlayImage();
        }
    }
    /**
     * Toggles based on the playing flag. Stopping over Wi-Fi asks the computer to stop and closes
     * the UDP socket to end the receiver thread; over USB it only sets stopPlay, so the TCP read
     * loop keeps draining the stream and discards it. Starting over Wi-Fi repeats the request and
     * opens a new receiver. Starting over USB either restarts the TCP thread, when isLoop is
     * false, or clears stopPlay so the still-running read loop resumes writing.
     */
    public void onImageButtonPlayOnClick(View view)
    {
        if(playing)//if already play,and then it will stop.
        {
            if (connectionMethod.equals("wifi"))
                sendStopRequest();
            if(connectionMethod.equals("usb"))
            {
                // Over USB no thread ends on stop, so the button and the playing flag are updated
                // here directly.
                setButtonImage("play");
                playing = false;
            }
            // Over Wi-Fi the receiver thread itself resets playing and the button once it leaves
            // its loop.
            stopPlay = true;
            if (receiveSocket != null)
                receiveSocket.close();
        }
        else //if not play,and then it will begin play
        {
            setButtonImage("loading");
            stopPlay = false;
            if (connectionMethod.equals("wifi"))
            {
                sendRequest();
                receiveMessage();
            }
            if(connectionMethod.equals("usb"))
            {
                if(!isLoop)
                {
                    isLoop=true;
                    receiveMessageByTcp();
                }
                else
                {
                    // With isLoop still true, the TCP thread is taken to be running, so playback
                    // resumes by state alone; if no connection is open yet, the button shows stop
                    // before any data arrives.
                    setButtonImage("stop");
                    playing = true;
                }
            }
        }

    }
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Stops the background work before the activity goes away: stopThread ends the TCP loops,
     * closing the sockets unblocks receive and accept, and stopPlay ends the UDP loop.
     */
    @Override
    protected void onDestroy()//it will stop Threadtcp Thread when destroyed
    {
        try
        {
            stopThread=true;
            // Any method other than "usb" is handled as Wi-Fi here.
            if(!connectionMethod.equals("usb"))
            {
                sendStopRequest();
                if (receiveSocket != null)
                    receiveSocket.close();
            }
            else
            {
                if(serverSocket!=null)
                {
                    try
                    {
                        serverSocket.close();
                        // Reset to null so a later receiveMessageByTcp call binds a fresh socket.
                        serverSocket=null;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            stopPlay=true;
            Thread tp=tcpThread;
            isLoop=false;
            // The wait after the interrupt is bounded by maxCount iterations, so onDestroy cannot
            // hang here.
            int maxCount=30000;
            int i=0;
            if(tp!=null)
            {
                tcpThread=null;
                tp.interrupt();
                while(!tp.isInterrupted()&&!tp.isAlive())
                {
                    if(++i>maxCount)
                    {
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
        super.onDestroy();
    }
    /**
     * Starts the rotate animation on imageViewPlay with a linear interpolator, so the spin keeps a
     * constant speed.
     */
    private void rotatePlayImage() {
        ImageView imageView=findViewById(R.id.imageViewPlay);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        animation.setInterpolator(new LinearInterpolator());
        imageView.startAnimation(animation);
    }
    private void stopRotatePlayImage() {
        ImageView imageView=findViewById(R.id.imageViewPlay);
        imageView.clearAnimation();
    }
}
