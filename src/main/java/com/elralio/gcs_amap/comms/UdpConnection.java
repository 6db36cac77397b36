/*
 * Keeps one shared UDP socket bound to a fixed local port, together with the resolved
 * flight-controller address. getInstance creates the instance on first use, and init must run
 * before socket or inetAddress is read.
 */
package com.elralio.gcs_amap.comms;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 飞控wifi连接属性
 */

public class UdpConnection {
    public static final String IP = "192.168.25.1";
    public static final int PORT = 5250;
    public boolean connected = false;
    public DatagramSocket socket;
    public InetAddress inetAddress;

    private static UdpConnection instance;

    public static UdpConnection getInstance() {
        if (instance == null) {
            synchronized (UdpConnection.class) {
                if (instance == null) {
                    instance = new UdpConnection();
                }
            }
        }
        return instance;
    }

    public void init(){
        try {
            // The null checks let init be called again without rebinding the port. A failure is
            // only printed, which leaves that field null.
            if(socket == null){
                socket = new DatagramSocket(PORT);
            }
            if(inetAddress == null){
                inetAddress = InetAddress.getByName(IP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
