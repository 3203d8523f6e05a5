/*
 * Listens for UDP messages from computers on a given port and adds each newly seen computer to the
 * shared list in SearchComputersActivity. run executes on the thread created by start and loops on
 * receive until stop closes the socket or another error occurs, then returns quietly. Each message
 * must carry the expected header and field separators before it becomes a map entry.
 * refreshComputerList is then raised so the activity knows the list changed.
 */
package com.galvotor.mobilespeaker;

import android.os.Build;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SearchComputer implements Runnable
{
    private final int listenPort;
    /**
     * volatile because run assigns it on the worker thread, while stop reads and closes it from
     * the caller's thread.
     */
    private volatile DatagramSocket socket;
    private Thread thread;

    SearchComputer(int port)
    {
        listenPort=port;
    }

    @Override
    public void run()
    {
        try
        {
            socket = new DatagramSocket(listenPort);
            // stop may have run before the socket was open; then it is closed here.
            if(Thread.currentThread().isInterrupted())
                socket.close();
            // Datagrams longer than 2048 bytes are truncated to the buffer size.
            byte[] buffer=new byte[2048];
            DatagramPacket dp = new DatagramPacket(buffer,buffer.length);
            while(true)
            {
                socket.receive(dp);
                // Only the received bytes are copied, so leftover bytes from an earlier, longer
                // message are not decoded.
                byte[] hostBuf=new byte[dp.getLength()];
                System.arraycopy(dp.getData(),0,hostBuf,0,dp.getLength());
                String hostMsg;
                // StandardCharsets exists from API 19; earlier versions decode by charset name
                // with the same UTF-8 result.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
                {
                    hostMsg=new String( hostBuf, StandardCharsets.UTF_8);
                }
                else
                {
                    hostMsg = new String(hostBuf,"utf-8");
                }

                int index1=hostMsg.indexOf(":");
                if(index1>0)
                {
                    String header=hostMsg.substring(0,index1);
                    if(!header.equals("NolanSpeakerBroadcast"))
                        continue;
                    int index2=hostMsg.indexOf("-");
                    int index3=hostMsg.indexOf("&");
                    int index4=hostMsg.indexOf("!");
                    int index5=hostMsg.indexOf("@");
                    int index6=hostMsg.indexOf("#");
                    if(index1<index2&&index2<index3&&index3<index4&&index4<index5&&index5<index6)
                    {
                        String computer_ip=hostMsg.substring(index1+1,index2);
                        String computer_port=hostMsg.substring(index2+1,index3);
                        String computer_frequency=hostMsg.substring(index3+1,index4);
                        String computer_chanel=hostMsg.substring(index4+1,index5);
                        String computer_sampleBit=hostMsg.substring(index5+1,index6);
                        String computer_hostName=hostMsg.substring(index6+1);
                        // Computers are deduplicated by IP only; a repeated message from the same
                        // address is ignored, even with new settings.
                        if(!SearchComputersActivity.ipExists(computer_ip))
                        {
                            Map<String, Object> map = new HashMap<>();
                            // Values stay strings, except the icon resource id stored under
                            // "touxiang".
                            map.put("touxiang",R.mipmap.computer);
                            map.put("name",computer_hostName);
                            map.put("ip",computer_ip);
                            map.put("port",computer_port);
                            map.put("frequency",computer_frequency);
                            map.put("chanel",computer_chanel);
                            map.put("sampleBit",computer_sampleBit);
                            SearchComputersActivity.listComputers.add(map);

                            SearchComputersActivity.refreshComputerList=true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception ends the thread, including the SocketException raised when stop closes
            // the socket.
            return;
        }

    }
    /**
     * The Thread is created once and reused; Java allows start only once per Thread, so a second
     * call on the same instance throws IllegalThreadStateException.
     */
    public void start()
    {
        if(thread==null)
        {
            //create new thread if current thread is null;
            thread=new Thread(this);
        }
        thread.start();
    }
    /**
     * Closing the socket is what unblocks a pending receive, since an interrupt alone does not end
     * a blocked DatagramSocket.receive.
     */
    public void stop()
    {
        if(thread!=null)
        {
            // Interrupts first, so that run closes a socket that it opens after the check below.
            thread.interrupt();
            if(socket!=null)
            {
                if(!socket.isClosed())
                    socket.close();
                socket.disconnect();
            }
        }
    }
}
