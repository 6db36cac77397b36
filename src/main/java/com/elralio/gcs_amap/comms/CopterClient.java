/*
 * Links a ground station to a flight controller over a Bluetooth module. A ReceiveThread gathers
 * bytes into a buffer, finds frames that start with Ghost_STX and pass their CRC, and decodes them
 * in receivedByte into message objects and static telemetry fields. Each message is then posted to
 * IncomingHandler, which calls the DataReceiveEvent and connection listeners on its own thread.
 * Outgoing requests become message objects that createMessage turns into framed, checksummed
 * bytes. Mode, channel, arm, takeoff and camera requests repeat on timers or background tasks
 * until the telemetry shows the result or a retry budget runs out. Firmware upload is a step
 * machine driven by command acks, in a per-packet mode or a buffer mode that sends windows of up
 * to 245 packets.
 */
package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Telemetry, the CRC table, the packet sequence counter and the connect executor are static, so
 * every CopterClient instance reads and writes the same values. Instance state covers the link,
 * listeners, retry timers and the upload step machine. The constructor starts a watchdog that
 * clears the link flags when bytes stop arriving.
 */
@SuppressLint("DefaultLocale")
public class CopterClient {

    /**
     * Used for two event sources. gBoxConnectionListener hears the Bluetooth link come and go, and
     * copterConnectionListener hears aircraft data start and stop. Both sets are called from
     * IncomingHandler, so callbacks run on the looper of the thread that built this CopterClient.
     */
    public interface ConnectionListener {
        void onConnect();

        void onDisconnect();
    }

    /**
     * Runs ConnectAsyncTask jobs one at a time, so two connect calls never touch module at once.
     * connect rebuilds it when shutDownConnectExecutor has shut it down.
     */
    private static ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    private static final long FIVE_SECONDS = 3 * 1000;
    /**
     * Milliseconds with no received byte before the watchdog reports the aircraft lost. The
     * watchdog ticks once a second, so with the last byte at time t, the loss is reported between
     * t+10 s and t+11 s.
     */
    private static final int OUT_OF_CONTACT_TIME = 10000; //判断飞机是否失联
    /**
     * A shorter 3 s window that gates firmware upload. tellcopter and sendPacket check
     * isCopterWriteConnected and fail the upload once it lapses.
     */
    private static final int OUT_OF_WRITE_TIME = 3000; //判断飞机烧录是否连接
    /**
     * Milliseconds between timer-driven firmware packet sends, for bootloader and normal images
     * alike. startSendSinglePacket triples it, giving 162 ms.
     */
    private static final int BIG_SEND_INTERNAL = 54;
    private static final int SEND_INTERNAL = 54;
    /**
     * Number of packets in one buffer-mode window. calcCurrentPacketInfo cuts packetCount into
     * windows of this size, and the 32-byte seats bitmap (256 bits) has room for one window.
     */
    private static final int SIGLE_MAX_NUMBER = 245;
    /**
     * Sequence byte from the most recently decoded heartbeat frame.
     */
    private static int recvpacketcount;
    Messenger mService = null;
    /**
     * Background threads post here instead of calling listeners directly, so every listener and
     * DataReceiveEvent callback runs on IncomingHandler's thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    ArrayList<GhostMessage> msgCenter = new ArrayList<>();
    boolean startedInit = false;
    /**
     * The byte transport. It stays null until the first connect creates a BluetoothModule, and the
     * same object is reused for later connects, because disconnect only closes it.
     */
    ICommunicationModule module = null;

    /**
     * 消息
     */
    static final int MSG_REGISTER_CLIENT = 1;
    /**
     * The what codes below are handled only by IncomingHandler in this file. The register and
     * unregister codes are sent to the bound service.
     */
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_CONNECT_DEVICE = 13;
    static final int MSG_DEVICE_CONNECTED = 11;
    static final int MSG_DEVICE_DISCONNECTED = 12;
    /**
     * Carries a Boolean in obj. The handler ignores the message if obj is not a Boolean.
     */
    static final int MSG_COPTER_CONNECTE_STATUS_CHANGED = 14;

    static final int MSG_COPTER_RECEIVED = 20;//接收飞机的数据
    static final int MSG_COPTER_SEND = 21;//发送数据给飞机

    static final int REQUEST_CONNECT_BLUETOOTH_DEVICE = 1;
    static final int REQUEST_SEARCH_BLUETOOTH_DEVICE = 5;

    // Preferences name
    static final String PREFS_NAME = "ElralioGCSPrefs";
    static final String LINK_TYPE = "activeLinkType";
    static final String DEFAULT_MODEM = "defaultModem";
    static final String DEFAULT_ORIENTATION = "defaultOrientation";
    static final String ACTIVE_PROTOCOL = "activeProtocol";
    /**
     * First byte of every frame. The reader skips bytes one at a time until it sees this value,
     * which is how it finds frame starts again after noise.
     */
    private static byte Ghost_STX = 25;    //帧头标志
    /**
     * Replaced by byte 3 of each received heartbeat. Every outgoing command, parameter and mission
     * message uses it as target_system.
     */
    private static int CURRENT_SYSID = 1000; //飞控的id
    /**
     * Replaced by byte 4 of each heartbeat and used as target_component for outgoing messages.
     * doCommand swaps it for the system-control id when arming or disarming.
     */
    private static int EHANGCOPTER_COMPONENT_ID = 0; //部件id
    /**
     * Attitude arrives in radians and is multiplied by this factor before it is stored in roll,
     * pitch and yaw.
     */
    public static float rad2deg = 57.29578f;
    public static float deg2rad = 1 / rad2deg;

    /**
     * Set by the first heartbeat the handler sees. Nothing in this file clears it again.
     */
    protected boolean bConnectCopter = false;
    protected double MyPosLat, MyPosLng;
    protected float lastyaw = 500;
    protected short command_ack;
    /**
     * Taken from the SAFETY_ARMED bit (128) of each heartbeat's base_mode. checkArmResult, the
     * takeoff checks and the mode timer poll it from other threads.
     */
    public static boolean armed;
    /**
     * Decoded from heartbeat custom_mode with get_ac2modes. It is null until the first heartbeat,
     * or when the value matches no FlightMode.
     */
    public static FlightMode mode;

    public static double CopterLat = 0; //飞机纬度
    public static double CopterLng = 0; //飞机经度
    public static int GPS_Fix_Status = 0; //卫星定位状态
    public static int satellites = 0;
    public static float airspeed, groundspeed, climb; // 地速m/s
    public static int heading; // 机头方向角
    public static int throttle;
    public static float alt = 0;
    public static int battery_remaining = 0;
    public static float voltage_battery = 0;
    /**
     * Bit field from the system status packet. The isAllowedToTakeoff, isTaskCompleted,
     * isTakeOffCompleted, isLowBatteryRTL and isLowBatteryLand methods test bits 8, 9, 11, 27 and
     * 28 of it.
     */
    public static long sensors_health = 0;
    public static float destalt = 0;
    public static float yaw, roll, pitch, bearing;
    /**
     * Latest raw RC channel values from packet type 35. setChannelTimer compares channels 1-4 of
     * these with the desired outputs to confirm that an override took effect.
     */
    public static short ch1in, ch2in, ch3in, ch4in, ch5in, ch6in, ch7in, ch8in; //通道原始值
    /**
     * Desired channel outputs, with 1500 as the centre. Channels 3, 5 and 8 start at 0 to mean not
     * yet known: the first RC packet fills them from the received value, or 1100 if that is 0.
     * createMessage drops override and mobile-control messages while any of the three is still 0.
     */
    public static short ch1out = 1500, ch2out = 1500, ch3out = 0, ch4out = 1500;
    public static short ch5out = 0, ch6out = 1500, ch7out = 1500, ch8out = 0;
    public static float LowVoltage = (float) 10.65;
    /**
     * Updated whenever a read returns bytes, whatever they contain, not only on heartbeats. The
     * watchdog compares it against both timeouts.
     */
    private long lastHeartbeatTime = 0;
    /**
     * Turned on by ReceiveThread when bytes arrive and off by the watchdog after 10 s of silence.
     * Each change is posted to copter listeners.
     */
    private boolean isCopterConnected = false;
    /**
     * Turned on with the first received bytes and off after 3 s of silence. Only upload code reads
     * it.
     */
    private boolean isCopterWriteConnected = false;
    public static int remaining_flight_time = 0;
    public static int return_flight_time = 0;
    public static int land_flight_time = 0;
    public static int flight_distance = 0;
    /**
     * Copy-on-write lists let the handler loop over listeners while other threads add or remove
     * them, without a ConcurrentModificationException.
     */
    public final Collection<ConnectionListener> copterConnectionListener = new CopyOnWriteArrayList<>();

    public final Collection<ConnectionListener> gBoxConnectionListener = new CopyOnWriteArrayList<>();

    /**
     * Static. Each constructor call replaces it, and onDestroy uses its application context to
     * unbind the service.
     */
    public static Activity activity;
    /**
     * While true, SetATTControl ignores new stick input and returns false.
     */
    protected boolean bFollowMe;
    /**
     * Parameter writes that the aircraft has not yet echoed back. writeParameters keeps resending
     * what is left, and clearWriteSuccessParams removes an entry on the reader thread when a
     * matching value returns.
     */
    Map<String, Float> paramMap = new ConcurrentHashMap<>();


    /**
     * Current reader thread. It is stopped only by clearing its running flag, so it ends after its
     * current read and sleep.
     */
    ReceiveThread receive = null;

    /**
     * A single heartbeat object that HeartTimer resends every 400 ms while the link is up.
     */
    protected msg_heartbeat Msg_heartbeat = new msg_heartbeat();
    /**
     * Stops a repeated ack from advancing the upload twice. Handlers set it on the first matching
     * ack and clear it before each step that waits for a new ack.
     */
    private boolean isReceivedAck = false;


    /**
     * Command sent to the camera.
     */
    int cameraCommand;
    /**
     * Single receiver for decoded telemetry. Every handler branch checks it for null, so leaving
     * it unset just drops the callbacks.
     */
    DataReceiveEvent dataReceiveEvent;
    private boolean isStart = false;
    /**
     * Index of the packet most recently handed to sendPacket by the sequential and single-packet
     * timers.
     */
    private int currentSeq = 0;
    /**
     * Index carried by the previous result-131 ack. The initial -1 makes an ack for packet 0 look
     * like the next one in order.
     */
    private int lastFirmwareAck = -1;
    private long lastAckTime = 0;
    /**
     * Count of 125-byte firmware slices, computed when tellcopter5 is sent: ceil(length / 125).
     */
    private int packetCount = 0;
    /**
     * Current upload stage. Each ack handler branches on it, so an ack that arrives in an
     * unexpected stage is ignored.
     */
    private WriteStep step = WriteStep.tellcopter5;
    /**
     * Whole firmware file, read into memory by copyFile2Memery before the upload starts.
     */
    private byte[] firmwareData;
    /**
     * Once set, ack handlers return early and send timers cancel themselves. uploadFile resets it.
     */
    private boolean isFailure = false;
    private OnUploadListener uploadListener;
    /**
     * Buffer-mode window: currentPacketCount packets numbered minPacket to maxPacket. The defaults
     * describe the first full window, packets 0 to 244.
     */
    int currentPacketCount = 245;
    int minPacket = 0;
    int maxPacket = 244;
    boolean isSpecialSendMode = false;
    /**
     * Zero-based index of the current buffer window, used by calcCurrentPacketInfo.
     */
    int currentSendSeq = 0;
    /**
     * Selects dealFirmwareAck1 and the window logic in sendPacket instead of the per-packet ack
     * protocol.
     */
    private boolean isBufferMode = false;
    /**
     * dealFirmwareAck ignores every ack while this is false, so a command ack outside an upload
     * never moves the step machine.
     */
    private boolean isUploading = false;
    /**
     * Index of the last packet actually sent. sendPacket in buffer mode treats a repeat of it as
     * the end of a resend list. It is -1 when nothing has been sent in the current window.
     */
    private int lastSeq = -1;
    /**
     * Told when a mode change or fly-to request is refused in a low-battery state. It may stay
     * null.
     */
    private OnRequestErrorListener requestErrorListener;

    /**
     * Only the tellcopter entries are sent as themselves: their ordinal goes out as param2 of the
     * TELLCOPTER command, so reordering the first six changes the values sent. The other four
     * entries select different send methods inside tellcopter.
     */
    enum WriteCommand {
        tellcopter0,
        tellcopter1,
        tellcopter2,
        tellcopter3,
        tellcopter4,
        tellcopter5,
        fileTransMode,
        checkSeatsInfo,
        socketInfo,
        checkSocketInfo
    }

    /**
     * Upload stages checked by the ack handlers. Only the name matters; the order has no effect.
     */
    enum WriteStep {
        tellcopter5, transmode, tellcopter1, socketInfo, startSend, tellcopter4, tellcopter2, tellcopter3, done, specialSend, checkSeats, checkSocketInfo
    }

    /**
     * Packet indexes the aircraft reported missing, computed from the last seats bitmap and resent
     * by SpecialSendTimerTask.
     */
    private int[] failedPakcetSeq;
    private boolean isBootload;
    /**
     * At most one send timer and task exist at a time. The start methods only create them when
     * they are null, so cancelSendTimer must run before a different send mode can start.
     */
    private Timer sendTimer;
    private TimerTask sendTimerTask;
    /**
     * Heartbeat timer created by btConnect and cancelled by disconnect.
     */
    private Timer HeartTimer;
    private static Timer myTimer = new Timer();


    /**
     * Replaces any previous receiver. Passing null turns the telemetry callbacks off.
     */
    public void SetOnDataReceiveEvent(DataReceiveEvent dataeventListener) {
        dataReceiveEvent = dataeventListener;
    }

    /**
     * 烧录前检查飞机参数
     */
    public void checkCopterParam(final OnSdkCallback callback) {
        // Clears any pending writes so only these eleven values are sent. Passing this.paramMap
        // itself to writeParameters makes it skip the copy and wait on these entries.
        paramMap.clear();
        paramMap.put("RATE_PIT_D", 0.003f);
        paramMap.put("RATE_PIT_I", 0.12f);
        paramMap.put("RATE_PIT_P", 0.120f);
        paramMap.put("RATE_RLL_D", 0.003f);
        paramMap.put("RATE_RLL_I", 0.12f);
        paramMap.put("RATE_RLL_P", 0.12f);
        paramMap.put("INAV_TC_Z", 5f);
        paramMap.put("THR_ALT_P", 0.5f);
        paramMap.put("THR_ACCEL_P", 0.8f);
        paramMap.put("THR_ACCEL_I", 1f);
        paramMap.put("THR_ACCEL_D", 0f);
        writeParameters(paramMap, callback);
    }

    /**
     * 更新飞机参数
     */
    public void writeParameters(final Map<String, Float> paramMap, final OnSdkCallback callback) {
        // Start of the 30 s budget checked by the worker loop.
        final long startTime = System.currentTimeMillis();
        // Identity check. When the caller passes this.paramMap itself, clearing it first would
        // wipe the values being written.
        if (paramMap != this.paramMap) {
            this.paramMap.clear();
            this.paramMap.putAll(paramMap);
        }
        // The worker and clearWriteSuccessParams share this same map. ConcurrentHashMap lets the
        // worker iterate while the reader thread removes echoed entries.
        final Map<String, Float> pending = this.paramMap;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass resends every parameter not yet echoed, 70 ms apart, until the map is
                // empty or 30 s have passed. With eleven parameters, one pass takes about 770 ms.
                while (!pending.isEmpty() && System.currentTimeMillis() - startTime <= 30000) {
                    Set<String> keys = pending.keySet();
                    for (String s : keys) {
                        Float value = pending.get(s);
                        // A value can turn null between keySet and get if its echo arrives
                        // meanwhile; the check skips it.
                        if (value != null) {
                            setParam(s, value);
                            try {
                                Thread.sleep(70);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The callback runs on this worker thread, not the UI thread. It reports failure
                // if any entry was still unconfirmed after 30 s.
                if (pending.isEmpty()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }).start();
    }

    /**
     * 当接收到飞机回复的参数写入成功时，清理参数
     */
    private void clearWriteSuccessParams(msg_param_value msg_param_value1) {
        // param_id is a fixed byte array padded with zero bytes. trim removes them, because it
        // strips every char at or below a space.
        String name = new String(msg_param_value1.param_id).trim();
        // The entry is removed only when the echoed float equals the requested one exactly. Any
        // other value leaves it pending, so writeParameters sends it again.
        if (paramMap.containsKey(name) && msg_param_value1.param_value == paramMap.get(name)) {
            paramMap.remove(name);
        }
    }

    /**
     * Runs on the handler thread after MSG_DEVICE_CONNECTED. It tells link listeners and starts a
     * heartbeat every 400 ms from time 0. Each connect makes a new HeartTimer, and disconnect
     * cancels the current one.
     */
    private void btConnect() {
        for (ConnectionListener listener : gBoxConnectionListener) {
            listener.onConnect();
        }
        // createMessage writes only the type, autopilot and version bytes of a heartbeat.
        // custom_mode, base_mode and status go out as zero.
        Msg_heartbeat.type = MAV_TYPE.GCS;
        Msg_heartbeat.autopilot = MAV_AUTOPILOT.GENERIC;
        HeartTimer = new Timer();
        HeartTimer.schedule(new TimerTask() {
            public void run() {
                sendBytesToComm(createMessage(Msg_heartbeat));
            }
        }, 0, 400);
    }

    public boolean isCopterConnected() {
        return isCopterConnected;
    }

    /**
     * Ignores null and listeners already registered, so each listener is called at most once per
     * event.
     */
    public void addCopterConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener != null) {
            if (!copterConnectionListener.contains(connectionListener)) {
                copterConnectionListener.add(connectionListener);
            }
        }
    }

    public void removeCopterConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener != null) {
            copterConnectionListener.remove(connectionListener);
        }
    }

    public void addGBoxConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener != null) {
            if (!gBoxConnectionListener.contains(connectionListener)) {
                gBoxConnectionListener.add(connectionListener);
            }
        }
    }

    public void removeGBoxConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener != null) {
            gBoxConnectionListener.remove(connectionListener);
        }
    }

    /**
     * Posts through the messenger because the watchdog and ReceiveThread detect changes on their
     * own threads. Listeners then run on the handler thread.
     */
    private void notifyCopterListener(boolean isConntected) {
        try {
            mMessenger.send(Message.obtain(null, MSG_COPTER_CONNECTE_STATUS_CHANGED, isConntected));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public interface OnRequestErrorListener {
        void onError(RequestError error);
    }

    private OnSdkCallback doArmCallback;

    /**
     * Callback used by the mode and channel timers when doARM has to reach ALT_HOLD before arming.
     */
    public void setDoArmListener(OnSdkCallback doArmCallback) {
        this.doArmCallback = doArmCallback;
    }

    /**
     * Stores the activity in the shared static field and starts a watchdog that runs once a
     * second. Each lapsed flag is cleared once, and only the contact flag notifies listeners.
     */
    public CopterClient(Activity mainActivity) {
        activity = mainActivity;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (isCopterConnected) {
                    // Example: last byte at t=0 and a watchdog tick at t=10.4 s gives 10400 >
                    // 10000, so listeners get onDisconnect.
                    if (System.currentTimeMillis() - lastHeartbeatTime > OUT_OF_CONTACT_TIME) {
                        isCopterConnected = false;
                        notifyCopterListener(isCopterConnected);
                    }
                }
                // The write flag only gates firmware steps, so no notice is posted when it lapses.
                if (isCopterWriteConnected) {
                    if (System.currentTimeMillis() - lastHeartbeatTime > OUT_OF_WRITE_TIME) {
                        isCopterWriteConnected = false;
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Always returns true. Turning follow-me on while in LOITER sends LOITER again through
     * setModeInter. In any other mode only the flag changes.
     */
    public boolean setFollowme(boolean fm) {
        if (fm) {
            if (mode != FlightMode.LOITER) {
                bFollowMe = true;
            } else {
                setModeInter(FlightMode.LOITER);
                bFollowMe = true;
            }
        } else {
            bFollowMe = false;
        }
        return true;
    }

    /**
     * Only stores the phone position; nothing in this class sends it.
     */
    public void setMyPos(double myPosLat, double myPosLng) {
        MyPosLat = myPosLat;
        MyPosLng = myPosLng;
    }

    /**
     * disconnect clears startedInit and posts a disconnect notice. connect then sets the flag
     * again and queues a new ConnectAsyncTask.
     */
    public void Reconnect(String address) {
        disconnect();
        connect(address);
    }

    /**
     * Runs only after connect and before disconnect. It stops the telemetry streams, unregisters
     * the messenger if a service is bound, and unbinds. The IllegalArgumentException that
     * unbindService throws when nothing is bound is caught.
     */
    public void onDestroy() {
        if (startedInit) {

            try {
                stopCopterData();
                if (mService != null) {
                    Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
                activity.getApplicationContext().unbindService(mConnection);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Empty or null frames are ignored. If the module is gone or write throws IOException, the
     * link is torn down and a disconnect notice is posted instead of passing the error on.
     */
    private void sendString(byte[] s) {
        if (s == null || s.length == 0) return;
        try {
            if (isConnected()) {
                module.write(s);
            } else {
                disconnect();
                notifyDeviceDisconnected();
            }
        } catch (IOException e) {
            disconnect();
            notifyDeviceDisconnected();
        }
    }

    /**
     * Debug dump of signed byte values with a bar after each one. For example {1, -1} gives
     * "1|-1|".
     */
    public static String byteToString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte d : data) {
            sb.append(d + "|");
        }
        return sb.toString();
    }

    /**
     * Dumps only the first length bytes, space separated. A length larger than the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String byteToString(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(data[i]).append(" ");
        }
        return sb.toString();
    }

    /**
     * Drops the null that createMessage returns for channel messages whose channel 3, 5 or 8 is
     * still 0.
     */
    private void sendBytesToComm(byte[] b) {
        if (b != null) {
            sendString(b);
        }
    }

    /**
     * An empty or null address throws IllegalAccessError, an Error rather than an Exception.
     * Otherwise the connect runs in the background, and the optional listener hears the result on
     * the main thread.
     */
    public void connect(String address, OnBluetoothConnectListener onBluetoothConnectListener) {
        if (TextUtils.isEmpty(address)) {
            throw new IllegalAccessError("蓝牙地址不能为空");
        }
        startedInit = true;
        // shutDownConnectExecutor may have shut the static executor or set it to null, so a fresh
        // one is made here.
        if(singleExecutor == null || singleExecutor.isShutdown()){
            singleExecutor = Executors.newSingleThreadExecutor();
        }
        // The task expects the address at index 0 and the listener, possibly null, at index 1.
        new ConnectAsyncTask().executeOnExecutor(singleExecutor, address, onBluetoothConnectListener);
    }

    /**
     * shutdownNow interrupts a connect in progress. Because the executor is static, this affects
     * every instance until the next connect creates a new one.
     */
    public void shutDownConnectExecutor(){
        if(singleExecutor != null) {
            singleExecutor.shutdownNow();
            singleExecutor = null;
        }
    }

    public void connect(String device) {
        connect(device, null);
    }

    /**
     * False before the first connect, because module is only created then.
     */
    public boolean isConnected() {
        return module != null && module.isConnected();
    }

    public BluetoothDevice getRomoteDevice() {
        return module != null ? module.getRomoteDevice() : null;
    }

    /**
     * 连接断开通知
     */
    protected void notifyDeviceDisconnected() {
        try {
            mMessenger.send(Message.obtain(null, MSG_DEVICE_DISCONNECTED));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接成功通知
     */
    protected void notifyDeviceConnected() {
        try {
            mMessenger.send(Message.obtain(null, MSG_DEVICE_CONNECTED));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the reader by its flag, cancels the heartbeat, closes the module but keeps the object
     * for reuse, then posts a disconnect notice. It is safe to call when nothing is connected.
     */
    public void disconnect() {
        if (receive != null) {
            receive.running = false;
            receive = null;
        }
        if (HeartTimer != null) {
            HeartTimer.cancel();
            HeartTimer = null;
        }
        if (module != null) {
            module.disconnect();
        }
        notifyDeviceDisconnected();
        startedInit = false;
    }

    /**
     * Assembles frames out of a stream that may split or join them. readData holds one read;
     * savedData keeps bytes not yet parsed, from readPos up to writePos.
     */
    private class ReceiveThread extends Thread {
        private int readPos = 0;
        private int writePos = 0;
        byte[] readData = new byte[384];
        byte[] savedData = new byte[4096];

        public boolean running = true;

        public ReceiveThread() {
        }

        @Override
        public void run() {
            while (running) {
                // A non-positive count adds nothing to the buffer and does not refresh the contact
                // time.
                int buffLength = module.readByte(readData, 0, readData.length);
                if (buffLength > 350) {
                    testLog.onPrint("buffLength : " + buffLength);
                }
                // Any received bytes count as contact, even if they never form a valid frame.
                if (buffLength > 0) {
                    lastHeartbeatTime = System.currentTimeMillis();
                    if (!isCopterConnected) {
                        isCopterConnected = true;
                        notifyCopterListener(isCopterConnected);
                    }
                    if (!isCopterWriteConnected) {
                        isCopterWriteConnected = true;
                    }
                }
                // Appends when there is room. Otherwise it moves the unparsed bytes to the front
                // and appends after them. Example: readPos 4000, writePos 4090 and a 100-byte
                // read: only 6 bytes are free, so 90 bytes move to 0, the new data lands at 90,
                // writePos becomes 190 and readPos 0.
                if (savedData.length - writePos > buffLength) {
                    System.arraycopy(readData, 0, savedData, writePos, buffLength);
                    writePos += buffLength;
                } else {
                    System.arraycopy(savedData, readPos, savedData, 0, writePos - readPos);
                    System.arraycopy(readData, 0, savedData, writePos - readPos, buffLength);
                    writePos = writePos - readPos + buffLength;
                    readPos = 0;
                }
                // Needs more than nine buffered bytes after readPos before a header is examined,
                // so the header bytes read below are always inside the valid data.
                while (readPos + 9 < writePos) {
                    if (savedData[readPos] != Ghost_STX) {
                        testLog.onPrint("++++++");
                        readPos++;
                        continue;
                    }
                    // 第4、5字节不相同时不作为帧头处理
                    if (savedData[readPos + 3] != savedData[readPos + 4]) {
                        readPos++;
                        continue;
                    }
                    // The length byte is read as signed, so values of 128 and above come out
                    // negative and are rejected by the next check. A frame is 6 header bytes, then
                    // length payload bytes, then 2 CRC bytes.
                    int length = savedData[readPos + 1];
                    if (length < 1) {
                        readPos++;
                        continue;
                    }
                    // Waits for length + 9 buffered bytes, one more than the frame itself. If they
                    // are not there yet, parsing stops until the next read. Example: length 9
                    // gives a 17-byte frame, and parsing waits until 18 bytes are available.
                    if (writePos - readPos < length + 6 + 2 + 1)
                        break;
                    byte[] msgbytes = new byte[length + 6 + 2];
                    System.arraycopy(savedData, readPos, msgbytes, 0, msgbytes.length);
                    // The CRC covers bytes 1 through length+5, then folds in the table entry for
                    // the message type in byte 5. If anything throws, checksum stays 0, and the
                    // comparison below then normally rejects the frame.
                    int checksum = 0;
                    try {
                        int CRCValue = crc_calculate(msgbytes);
                        checksum = crc_accumulate(GHOST_MESSAGE_CRCS[msgbytes[5] & 0xFF], CRCValue);
                    } catch (Exception e) {
                        testLog.onPrint("check sum error");
                    }
                    // The CRC is stored low byte first in the last two frame bytes.
                    if (msgbytes[msgbytes.length - 2] == (byte) (checksum & 0xFF)
                            && msgbytes[msgbytes.length - 1] == (byte) (checksum >> 8)) {


                        // receivedByte returns null for types it does not decode and for frames
                        // too short for their type. The frame is consumed either way.
                        GhostMessage msg = receivedByte(msgbytes);
                        if (msg != null) {
                            notifyNewMessage(msg);
                        }
                        // Skips the whole valid frame, so a payload byte that equals Ghost_STX is
                        // never taken for a header.
                        readPos += msgbytes.length;
                    } else {
                        testLog.onPrint("校验失败");
                        // On a CRC mismatch it moves forward only one byte, so a real frame that
                        // starts inside the rejected bytes can still be found.
                        readPos++;
                    }
                }
                try {
                    // Sleeps 30 ms between reads so the loop does not spin.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Wraps the decoded message in a Bundle as a Serializable and posts it, so
         * DataReceiveEvent is called on the handler thread rather than this one.
         */
        private void notifyNewMessage(GhostMessage s) {
            Message msg = Message.obtain(null, MSG_COPTER_RECEIVED);
            Bundle data = new Bundle();
            data.putSerializable("msg", s);
            msg.setData(data);
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructed CopterClient. Every listener and
     * telemetry callback in this class runs here.
     */
    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The heartbeat timer is started here, on the handler thread, only after the
                // connect task reports success.
                case MSG_DEVICE_CONNECTED:
                    btConnect();
                    break;
                case MSG_DEVICE_DISCONNECTED:
                    for (ConnectionListener listener : gBoxConnectionListener) {
                        listener.onDisconnect();
                    }
                    break;
                // A true obj calls onConnect and false calls onDisconnect on each copter listener.
                case MSG_COPTER_CONNECTE_STATUS_CHANGED:
                    for (ConnectionListener listener : copterConnectionListener) {
                        if (msg.obj instanceof Boolean) {
                            if ((boolean) msg.obj) {
                                listener.onConnect();
                            } else {
                                listener.onDisconnect();
                            }
                        }
                    }
                    break;
                case MSG_COPTER_RECEIVED:
                    GhostMessage ghostMessage = (GhostMessage) msg.getData().getSerializable("msg");

                    // The static telemetry fields were already set by receivedByte on the reader
                    // thread. The callbacks read those statics, which may already hold values from
                    // a later packet.
                    switch (ghostMessage.messageType) {
                        case 0: //心跳包
                            if (!bConnectCopter) {
                                bConnectCopter = true;
                            }
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.heartbeat(mode, armed);
                            }
                            break;

                        case 1: //系统状态
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.sysStatus(voltage_battery, battery_remaining, sensors_health);
                            }
                            break;
                        case 22://飞控返回参数值
                            // The trimmed name is the same key form that clearWriteSuccessParams
                            // matched against the pending writes.
                            final msg_param_value Msg_param_value = (msg_param_value) ghostMessage;

                            if (dataReceiveEvent != null) {
                                String key = new String(Msg_param_value.param_id).trim();
                                dataReceiveEvent.getParamValue(key, Msg_param_value.param_value);
                            }

                            break;


                        case 24: //GPS原始数据
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.gpsStatus(CopterLat, CopterLng, GPS_Fix_Status, satellites);
                            }
                            break;

                        case 27: //原始IMU数据
                            msg_raw_imu Msg_raw_imu = (msg_raw_imu) ghostMessage;
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.getCompassData(Msg_raw_imu.xacc, Msg_raw_imu.yacc, Msg_raw_imu.zacc, Msg_raw_imu.xmag, Msg_raw_imu.ymag, Msg_raw_imu.zmag);
                            }
                            break;
                        case 30: //姿态
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.attitude(roll, pitch, yaw);
                            }
                            break;

                        case 35: //遥控通道原始值
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.channels(ch1in, ch2in,
                                        ch3in, ch4in, ch5in, ch6in,
                                        ch7in, ch8in);
                            }
                            break;


                        // Copies the mission item into a Locationwp. Only the lowest bit of frame
                        // goes into options, and get_WP_CMD gives null for a command it does not
                        // know.
                        case 39: //航点
                            msg_mission_item Msg_mission_item = (msg_mission_item) ghostMessage;
                            Locationwp locwp = new Locationwp();
                            locwp.options = (byte) (Msg_mission_item.frame & 0X01);
                            locwp.id = get_WP_CMD(Msg_mission_item.command);
                            locwp.p1 = Msg_mission_item.param1;
                            locwp.p2 = Msg_mission_item.param2;
                            locwp.p3 = Msg_mission_item.param3;
                            locwp.p4 = Msg_mission_item.param4;
                            locwp.lat = Msg_mission_item.x;
                            locwp.lng = Msg_mission_item.y;
                            locwp.alt = Msg_mission_item.z;
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.getWP(Msg_mission_item.seq, locwp);
                            }
                            break;

                        case 40: //航点请求
                            msg_mission_request Msg_mission_request = (msg_mission_request) ghostMessage;
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.GetMissionRequest(Msg_mission_request.seq);
                            }
                            break;

                        case 44: //航点数量
                            msg_mission_count Msg_mission_count = (msg_mission_count) ghostMessage;

                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.getWpCount(Msg_mission_count.count);
                            }

                            android.util.Log.e("EH", Msg_mission_count.count + "");

                            break;

                        case 47: //航点回复
                            msg_mission_ack Msg_mission_ack = (msg_mission_ack) ghostMessage;
                            int type = Msg_mission_ack.type;
                            break;

                        case 74: //HUD数据
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.hudInfo(airspeed, groundspeed,
                                        alt, climb, heading, throttle);
                            }
                            break;
                        // Each ack first goes to the firmware step machine, which ignores it when
                        // no upload is running, then to the low-battery-RTL flag, then to the
                        // listener.
                        case 77: //命令回复包
                            msg_command_ack msgCommandAck = (msg_command_ack) ghostMessage;
                            command_ack = msgCommandAck.command;
                            dealFirmwareAck(msgCommandAck);
                            // A zero-result ack for this command ends the retry loops in
                            // stopLowBatteryRTL and resumeLowBatteryRTL.
                            if (command_ack == GhostCmd.MAV_CMD_ELRALIO_UE.getValue() && ((msg_command_ack) ghostMessage).result == 0) {
                                isReceivedRTLAck = true;
                            }
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.getCommandAck(((msg_command_ack) ghostMessage).command, ((msg_command_ack) ghostMessage).result, ((msg_command_ack) ghostMessage).seq);
                            }
                            break;
                        case 116: //第二组IMU数据
                            msg_scaled_imu2 Msg_scaled_imu2 = (msg_scaled_imu2) ghostMessage;
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.getCompassData2(Msg_scaled_imu2.xacc, Msg_scaled_imu2.yacc, Msg_scaled_imu2.zacc, Msg_scaled_imu2.xmag, Msg_scaled_imu2.ymag, Msg_scaled_imu2.zmag);
                            }
                            break;
                        case 150: //传感器偏移量
                            msg_sensor_offsets Msg_sensor_offsets = (msg_sensor_offsets) ghostMessage;
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.getSensorOffsets(Msg_sensor_offsets.mag_ofs_x, Msg_sensor_offsets.mag_ofs_y, Msg_sensor_offsets.mag_ofs_z);
                            }
                            break;
                        case 253: //状态文本
                            msg_statustext Msg_statustext = (msg_statustext) ghostMessage;
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.getStatusText(new String(Msg_statustext.text));
                            }
                            break;
                        // Only replies to the camera command now in progress count, and an empty
                        // reply is ignored. Response 3 extends the retries; any other response
                        // ends them.
                        case 182: //相机回复
                            ReceivedCameraPacket receivedCameraPacket = (ReceivedCameraPacket) ghostMessage;
                            android.util.Log.i("camera", receivedCameraPacket.toString());
                            if (receivedCameraPacket.command == cameraCommand) {
                                if (receivedCameraPacket.length != 0) {
                                    // A final response: 1 means success and anything else failure.
                                    // Cancelling the task makes onCancelled report cameraResult,
                                    // and setting the count to 0 also ends its send loop.
                                    if (receivedCameraPacket.response != 3) {
                                        if (receivedCameraPacket.response == 1) {
                                            cameraResult = true;
                                        } else {
                                            cameraResult = false;
                                        }
                                        if (cameraTask != null) {
                                            cameraTask.cancel(true);
                                        }
                                        cameraCountOut = 0;
                                    } else {
                                        // On the first response 3, the retry budget is reset to 30
                                        // sends at 300 ms, about 9 s, and progress(0, 0) is
                                        // reported once.
                                        if (!isReceivedCameraAck) {
                                            isReceivedCameraAck = true;
                                            cameraCountOut = 30;
                                            cameraSendInter = 300;
                                            if (cameraListener != null) {
                                                cameraListener.onProgress(0, 0);
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 184: //分包信息
                            msg_socket_info msgSocketInfo = (msg_socket_info) ghostMessage;
                            dealSocketInfoAck(msgSocketInfo);
                            break;
                        case 185: //包接收情况
                            msg_seats_info msgSeatsInfo = (msg_seats_info) ghostMessage;
                            dealSeatsInfoAck(msgSeatsInfo);
                            break;
                        // Placing default before case 201 does not change matching; 201 still
                        // reaches its own branch.
                        default:
                            break;
                        case 201: //配对
                            if (dataReceiveEvent != null) {
                                dataReceiveEvent.paired();
                            }
                            break;
                    }
                    break;

                default:
                    super.handleMessage(msg);

            }

        }
    }

    /**
     * Runs on singleExecutor. It reports true without reconnecting when the same address is
     * already connected; otherwise it closes any other connection and connects.
     */
    private class ConnectAsyncTask extends AsyncTask<Object, Void, Boolean> {

        private OnBluetoothConnectListener listener;

        @Override
        protected Boolean doInBackground(Object... params) {
            Log.d(getClass().getSimpleName(), "任务开始");
            String device = (String) params[0];
            listener = (OnBluetoothConnectListener) params[1];
            // Asks the adapter to turn on if it is off, but does not wait for it before trying to
            // connect.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
            if (module == null) {
                Log.d(getClass().getSimpleName(), "new BluetoothModule()");
                module = new BluetoothModule();
            } else if (module.isConnected()) {

                // Compares the requested MAC with the one already connected.
                if (device.equals(module.getRomoteDevice().getAddress())) {

                    Log.d(getClass().getSimpleName(), "请求连接相同的mac");
                    return true;//已连接同一设备，直接返回成功
                } else {
                    //不是相同的就断开再连
                    Log.d(getClass().getSimpleName(), "请求连接不同的mac");
                    // Posts a disconnect notice and stops the reader before the module connects to
                    // the new address.
                    disconnect();
                }
            }
            Log.d(getClass().getSimpleName(), "开始连接 mac = " + device);
            // Blocks this background thread until the module reports the result.
            boolean connectRes = module.connect(device);
            if (connectRes) {//连接成功
                // Stops any previous reader so two threads never read the same module.
                if (receive != null) {
                    receive.running = false;//停止旧的接收线程
                }
                receive = new ReceiveThread();
                receive.start();

                // Posts MSG_DEVICE_CONNECTED; the handler then notifies link listeners and starts
                // the heartbeat.
                notifyDeviceConnected();
                Log.d(getClass().getSimpleName(), "任务结束1 成功");
                return true;
            }
            return false;
        }
        /**
         * Runs on the main thread, as AsyncTask requires. The listener may be null when the
         * one-argument connect was used.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(listener != null){
                if(result){
                    listener.onSuccess();
                }else {
                    listener.onFailure();
                }
            }
            Log.d(getClass().getSimpleName(), "任务结束2");
        }


    }

    /**
     * On bind, registers mMessenger with the service as replyTo. onDestroy sends the matching
     * unregister message and unbinds.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, CopterClient.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

    /**
     * 参数
     */
    int cameraCountOut = 30; //拍照视频协议重发次数
    int cameraSendInter = 150;//拍照视频协议重发的频率
    /**
     * Cancelled by the handler when a final camera reply arrives, which routes the result through
     * onCancelled.
     */
    AsyncTask cameraTask;
    /**
     * Set by the handler from the final camera reply before it cancels cameraTask.
     */
    boolean cameraResult;
    /**
     * Listener of the most recent camera request. A newer doCamera call replaces it.
     */
    OnWriteListener cameraListener;
    /**
     * Makes response 3 extend the camera retries only the first time it arrives.
     */
    boolean isReceivedCameraAck = false;

    /**
     * onProgress receives the byte offset of the packet being sent and the file size, not a packet
     * count.
     */
    public interface OnUploadListener {
        void onSuccess();

        void onFailure();

        void onProgress(long packetCount, long fileSize);
    }

    /**
     * Reflects the last heartbeat: true when its autopilot byte was nonzero.
     */
    public boolean isAlreadyChangeGpsMode() {
        return alreadyChangeGpsMode;
    }

    /**
     * Decodes one validated frame into a message object and updates the static telemetry. It runs
     * on the reader thread.
     */
    private GhostMessage receivedByte(byte[] b) {
        // On the first frame after start, or after reGetStreamData, it stops all streams and
        // starts initCopterData, which requests them again until all four kinds of telemetry have
        // arrived.
        if (!isInitial) {
            isInitial = true;
            stopCopterData();
            initCopterData();
        }

        //解析数据包信息，存入相应的飞行器状态信息;
        int messageId = 0;
        // The message type is byte 5, read unsigned, so ids 0 to 255 are possible.
        messageId = (b[5] & 0XFF);
        // Types not listed in minFrameLength get 0 and pass the check, then match no case and
        // return null.
        if (b.length < minFrameLength(messageId)) {
            return null;
        }
        GhostMessage ret = null;
        switch (messageId) {
            case 0: //飞控心跳包
                msg_heartbeat Msg_heartbeat = new msg_heartbeat();
                // The next three lines read the frame header. The system and component ids become
                // the targets of every later outgoing message.
                recvpacketcount = (b[2] & 0XFF);
                CURRENT_SYSID = b[3] & 0XFF; //获取系统ID
                EHANGCOPTER_COMPONENT_ID = b[4] & 0XFF; //组件信息
                // custom_mode is the four bytes at offset 6. get_ac2modes turns it into the static
                // mode.
                Msg_heartbeat.custom_mode = Global.bytesToInt32(b, 6);
                mode = get_ac2modes(Msg_heartbeat.custom_mode);
                Msg_heartbeat.type = get_MAV_TYPE(b[10] & 0XFF);
                Msg_heartbeat.autopilot = get_MAV_AUTOPILOT(b[11] & 0XFF);
                // A nonzero autopilot byte marks the GPS mode as already changed.
                if ((b[11] & 0XFF) == 0) {
                    alreadyChangeGpsMode = false;
                } else {
                    alreadyChangeGpsMode = true;
                }
                Msg_heartbeat.base_mode = b[12] & 0XFF;
                Msg_heartbeat.system_status = b[13] & 0XFF;
                Msg_heartbeat.Ghost_version = b[14] & 0XFF;
                // Armed when the 128 bit of base_mode is set.
                armed = (Msg_heartbeat.base_mode & MAV_MODE_FLAG.SAFETY_ARMED.getValue()) == MAV_MODE_FLAG.SAFETY_ARMED.getValue();
                ret = Msg_heartbeat;
                break;
            case 1: //飞控系统状态详情返回值
                // Sets bit 0 of signFlag, as the GPS packet does. The other decoded kinds set bits
                // 1 (attitude), 2 (HUD) and 3 (RC).
                setSignFlag(0);
                msg_sys_status Msg_sys_status = new msg_sys_status();
                // 解析机载传感器健康状态(自检状态)
                Msg_sys_status.onboard_control_sensors_health = Global.bytesToInt32(b, 14);
                // 解析电源电量返回值
                Msg_sys_status.voltage_battery = Global.bytesToInt16(b, 20);
                Msg_sys_status.current_battery = Global.bytesToInt16(b, 22);
                Msg_sys_status.drop_rate_comm = Global.bytesToInt16(b, 24);//剩余飞行时间
                Msg_sys_status.errors_comm = Global.bytesToInt16(b, 26); //返航剩余飞行时间
                Msg_sys_status.errors_count1 = Global.bytesToInt16(b, 28);//降落剩余飞行时间
                Msg_sys_status.errors_count2 = Global.bytesToInt16(b, 30);//飞行距离
                // 解析电源电量
                Msg_sys_status.battery_remaining = b[36] & 0xFF;

                // Dividing by 10, truncating, then dividing by 100 keeps two decimals. Example:
                // raw 11654 gives 1165.4, truncated to 1165, so 11.65.
                voltage_battery = (int) (Msg_sys_status.voltage_battery / 10f) / 100f;
                battery_remaining = Msg_sys_status.battery_remaining;
                sensors_health = Msg_sys_status.onboard_control_sensors_health;
                remaining_flight_time = Msg_sys_status.drop_rate_comm;
                return_flight_time = Msg_sys_status.errors_comm;
                land_flight_time = Msg_sys_status.errors_count1;
                flight_distance = Msg_sys_status.errors_count2;
                ret = Msg_sys_status;
                break;
            case 22://飞控返回参数值
                msg_param_value Msg_param_value = new msg_param_value();

                Msg_param_value.param_value = Global.bytesTofloat(b, 6);
                Msg_param_value.param_count = (short) Global.bytesToUInt16(b, 10);
                Msg_param_value.param_index = (short) Global.bytesToUInt16(b, 12);
                System.arraycopy(b, 14, Msg_param_value.param_id, 0, 16);
                Msg_param_value.param_type = b[30] & 0xFF;
                // Runs on the reader thread, so pending writes are removed as soon as their echo
                // is decoded.
                clearWriteSuccessParams(Msg_param_value);
                ret = Msg_param_value;
                break;


            case 24: //GPS原始数据
                setSignFlag(0);
                msg_gps_raw_int Msg_gps_raw_int = new msg_gps_raw_int();
                Msg_gps_raw_int.lat = Global.bytesToInt32(b, 14);
                Msg_gps_raw_int.lon = Global.bytesToInt32(b, 18);
                Msg_gps_raw_int.alt = Global.bytesToInt32(b, 22);
                Msg_gps_raw_int.fix_type = b[34] & 0xFF;
                GPS_Fix_Status = Msg_gps_raw_int.fix_type;
                Msg_gps_raw_int.satellites_visible = b[35] & 0xFF;
                satellites = Msg_gps_raw_int.satellites_visible;
                // The int latitude times the float literal is computed in float before widening to
                // double. Example: 311234567 becomes about 31.12346 degrees.
                CopterLat = (Msg_gps_raw_int.lat) * 1.0e-7f;
                CopterLng = (Msg_gps_raw_int.lon) * 1.0e-7f;
                ret = Msg_gps_raw_int;
                break;

            case 27: //原始IMU数据
                msg_raw_imu Msg_raw_imu = new msg_raw_imu();
                Msg_raw_imu.xacc = (short) Global.bytesToUInt16(b, 14);
                Msg_raw_imu.yacc = (short) Global.bytesToUInt16(b, 16);
                Msg_raw_imu.zacc = (short) Global.bytesToUInt16(b, 18);
                Msg_raw_imu.xgyro = (short) Global.bytesToUInt16(b, 20);
                Msg_raw_imu.ygyro = (short) Global.bytesToUInt16(b, 22);
                Msg_raw_imu.zgyro = (short) Global.bytesToUInt16(b, 24);
                Msg_raw_imu.xmag = (short) Global.bytesToUInt16(b, 26);
                Msg_raw_imu.ymag = (short) Global.bytesToUInt16(b, 28);
                Msg_raw_imu.zmag = (short) Global.bytesToUInt16(b, 30);
                ret = Msg_raw_imu;
                break;

            case 30: //姿态
                setSignFlag(1);
                AttitudeMsg attitudeMsg = new AttitudeMsg();
                // Converts the radian floats to degrees.
                attitudeMsg.roll = Global.bytesTofloat(b, 10) * rad2deg;
                attitudeMsg.pitch = Global.bytesTofloat(b, 14) * rad2deg;
                attitudeMsg.yaw = Global.bytesTofloat(b, 18) * rad2deg;
                // Moves yaw into 0 to 360. Example: -0.5 rad is -28.65 degrees, stored as 331.35.
                if (attitudeMsg.yaw < 0)
                    attitudeMsg.yaw += 360;
                roll = attitudeMsg.roll;
                pitch = attitudeMsg.pitch;
                yaw = attitudeMsg.yaw;
                // The 16-bit value at offset 6 goes to the balance check along with the freshly
                // converted roll and pitch.
                checkNotBalanceError(roll, pitch, Global.bytesToInt16(b, 6));
                ret = attitudeMsg;
                break;

            case 35: //遥控通道原始值
                setSignFlag(3);
                msg_rc_channels_raw Msg_rc_channels_raw = new msg_rc_channels_raw();

                // The channel values are written straight into the static inputs. The returned
                // message object carries none of them.
                ch1in = (short) Global.bytesToInt16(b, 10);
                ch2in = (short) Global.bytesToInt16(b, 12);

                ch3in = (short) Global.bytesToInt16(b, 14);
                // Fills the unknown channel-3 output once, from the first nonzero reading, or 1100
                // if the aircraft reports 0. Channels 5 and 8 below follow the same rule.
                if (ch3out == 0) {
                    if (ch3in != 0) {
                        ch3out = ch3in;
                    } else {
                        ch3out = 1100;
                    }
                }
                ch4in = (short) Global.bytesToInt16(b, 16);
                ch5in = (short) Global.bytesToInt16(b, 18);
                if (ch5out == 0) {
                    if (ch5in != 0) {
                        ch5out = ch5in;
                    } else {
                        ch5out = 1100;
                    }
                }


                ch6in = (short) Global.bytesToInt16(b, 20);
                ch7in = (short) Global.bytesToInt16(b, 22);
                ch8in = (short) Global.bytesToInt16(b, 24);
                if (ch8out == 0) {
                    if (ch8in != 0) {
                        ch8out = ch8in;
                    } else {
                        ch8out = 1100;
                    }
                }

                // Only the first RC packet after start: if the aircraft is disarmed, the outputs
                // just filled in are sent once as an override.
                if (!isReceivedChannel) {
                    isReceivedChannel = true;
                    if (!armed) {
                        SetChannel(ch1out, ch2out, ch3out, ch4out, ch5out, ch6out, ch7out, ch8out);
                    }
                }

                ret = Msg_rc_channels_raw;
                break;

            case 39: //航点
                msg_mission_item Msg_mission_item = new msg_mission_item();
                Msg_mission_item.param1 = Global.bytesTofloat(b, 6);
                Msg_mission_item.param2 = Global.bytesTofloat(b, 10);
                Msg_mission_item.param3 = Global.bytesTofloat(b, 14);
                Msg_mission_item.param4 = Global.bytesTofloat(b, 18);
                Msg_mission_item.x = Global.bytesTofloat(b, 22);
                Msg_mission_item.y = Global.bytesTofloat(b, 26);
                Msg_mission_item.z = Global.bytesTofloat(b, 30);
                Msg_mission_item.seq = (short) Global.bytesToInt16(b, 34);
                Msg_mission_item.command = (short) Global.bytesToInt16(b, 36);
                Msg_mission_item.target_system = b[38] & 0xFF;
                Msg_mission_item.target_component = b[39] & 0xFF;
                Msg_mission_item.frame = b[40] & 0xFF;
                Msg_mission_item.current = b[41] & 0xFF;
                Msg_mission_item.autocontinue = b[42] & 0xFF;
                ret = Msg_mission_item;
                break;

            case 40: //航点请求
                msg_mission_request Msg_mission_request = new msg_mission_request();
                // This case and types 47, 77, 182, 184 and 185 return early, skipping the
                // stream-timeout check at the end.
                Msg_mission_request.seq = (short) Global.bytesToUInt16(b, 6);
                Log.d("=====", "Msg_mission_request.seq : " + Msg_mission_request.seq);
                ret = Msg_mission_request;
                return ret;

            case 44: //航点数量
                msg_mission_count Msg_mission_count = new msg_mission_count();
                Msg_mission_count.count = (short) Global.bytesToInt16(b, 6);
                ret = Msg_mission_count;
                break;

            case 47: //航点回复
                msg_mission_ack Msg_mission_ack = new msg_mission_ack();
                // Only the ack type byte at offset 8 is decoded.
                Msg_mission_ack.type = b[8] & 0XFF;
                ret = Msg_mission_ack;
                return ret;
            case 74: //地速和气速信息
                setSignFlag(2);
                msg_vfr_hud Msg_vfr_hud = new msg_vfr_hud();
                Msg_vfr_hud.airspeed = Global.bytesTofloat(b, 6); //空速m/s
                Msg_vfr_hud.groundspeed = Global.bytesTofloat(b, 10); //地速m/s
                Msg_vfr_hud.alt = Global.bytesTofloat(b, 14); //高度米
                Msg_vfr_hud.climb = Global.bytesTofloat(b, 18); //爬升率,m/s
                Msg_vfr_hud.heading = Global.bytesToInt16(b, 22); //机首指向
                Msg_vfr_hud.throttle = Global.bytesToInt16(b, 24); //油门
                airspeed = Msg_vfr_hud.airspeed;
                groundspeed = Msg_vfr_hud.groundspeed;
                climb = Msg_vfr_hud.climb;
                heading = Msg_vfr_hud.heading;
                throttle = Msg_vfr_hud.throttle;
                alt = Msg_vfr_hud.alt;
                ret = Msg_vfr_hud;
                break;
            case 116: //第二组IMU数据
                msg_scaled_imu2 Msg_scaled_imu2 = new msg_scaled_imu2();
                Msg_scaled_imu2.xacc = (short) Global.bytesToUInt16(b, 10);
                Msg_scaled_imu2.yacc = (short) Global.bytesToUInt16(b, 12);
                Msg_scaled_imu2.zacc = (short) Global.bytesToUInt16(b, 14);
                Msg_scaled_imu2.xgyro = (short) Global.bytesToUInt16(b, 16);
                Msg_scaled_imu2.ygyro = (short) Global.bytesToUInt16(b, 18);
                Msg_scaled_imu2.zgyro = (short) Global.bytesToUInt16(b, 20);
                Msg_scaled_imu2.xmag = (short) Global.bytesToUInt16(b, 22);
                Msg_scaled_imu2.ymag = (short) Global.bytesToUInt16(b, 24);
                Msg_scaled_imu2.zmag = (short) Global.bytesToUInt16(b, 26);
                ret = Msg_scaled_imu2;
                break;
            case 150: //传感器偏移量
                msg_sensor_offsets Msg_sensor_offsets = new msg_sensor_offsets();
                Msg_sensor_offsets.mag_declination = Global.bytesTofloat(b, 6);
                Msg_sensor_offsets.raw_press = Global.bytesToUInt32(b, 10);
                Msg_sensor_offsets.raw_temp = Global.bytesToUInt32(b, 14);
                Msg_sensor_offsets.gyro_cal_x = Global.bytesTofloat(b, 18);
                Msg_sensor_offsets.gyro_cal_y = Global.bytesTofloat(b, 22);
                Msg_sensor_offsets.gyro_cal_z = Global.bytesTofloat(b, 26);
                Msg_sensor_offsets.accel_cal_x = Global.bytesTofloat(b, 30);
                Msg_sensor_offsets.accel_cal_y = Global.bytesTofloat(b, 34);
                Msg_sensor_offsets.accel_cal_z = Global.bytesTofloat(b, 38);
                Msg_sensor_offsets.mag_ofs_x = (short) Global.bytesToUInt16(b, 42);
                Msg_sensor_offsets.mag_ofs_y = (short) Global.bytesToUInt16(b, 44);
                Msg_sensor_offsets.mag_ofs_z = (short) Global.bytesToUInt16(b, 46);
                ret = Msg_sensor_offsets;
                break;
            case 77: //命令回复包
                msg_command_ack msg_command_ack1 = new msg_command_ack();
                ret = msg_command_ack1;
                // During a firmware upload, dealFirmwareAck reads this command field as a packet
                // index when the result is 23 or 131.
                msg_command_ack1.command = (short) Global.bytesToUInt16(b, 6);
                msg_command_ack1.result = b[8] & 0xFF;
                msg_command_ack1.seq = b[9] & 0xFF;
                return ret;
            case 182: //相机回复
                ReceivedCameraPacket receivedCameraPacket = new ReceivedCameraPacket();
                // ReceivedCameraPacket.init parses its own fields from the frame.
                receivedCameraPacket.init(b);
                ret = receivedCameraPacket;
                return ret;
            case 253: //状态文本
                msg_statustext msg_statustext = new msg_statustext();
                msg_statustext.severity = b[6] & 0xFF;
                // Copies the 50 text bytes after the severity byte. The text may be padded with
                // zero bytes.
                byte[] packet = new byte[50];
                System.arraycopy(b, 7, packet, 0, 50);
                msg_statustext.text = packet;
                // Every status text is passed to DataReceiveEvent as an error, whatever its
                // severity.
                checkDroneError(packet);
                ret = msg_statustext;
                break;


            case 184: //分包信息
                msg_socket_info Msg_id_socket_info = new msg_socket_info();
                Msg_id_socket_info.min_packet_num = (short) Global.bytesToUInt16(b, 6);
                Msg_id_socket_info.max_packet_num = (short) Global.bytesToUInt16(b, 8);
                Msg_id_socket_info.last_max_seq = (short) Global.bytesToUInt16(b, 10);
                Msg_id_socket_info.packet_count = b[12] & 0xFF;
                Msg_id_socket_info.check_result = b[13] & 0xFF;
                ret = Msg_id_socket_info;
                return ret;
            case 185: //包接收情况
                msg_seats_info Msg_id_seats_info = new msg_seats_info();
                System.arraycopy(b, 6, Msg_id_seats_info.seats, 0, 32);
                Msg_id_seats_info.filled_seats = b[38] & 0xFF;
                ret = Msg_id_seats_info;
                return ret;
            case 201: //配对
                msg_set_pair Msg_set_pair = new msg_set_pair();
                Msg_set_pair.pair = b[6];
                Msg_set_pair.TxID = Global.bytesToUInt32(b, 7);
                Msg_set_pair.RxID = Global.bytesToUInt32(b, 11);
                ret = Msg_set_pair;
                break;
        }

        // A gap of more than 3 s since the last counted packet makes reGetStreamData clear
        // isInitial, so the next frame starts stream setup again. receivetime starts at 0, so the
        // first packet that reaches here also triggers it.
        if (System.currentTimeMillis() - receivetime > 3000) {
            reGetStreamData();
        }
        receivetime = System.currentTimeMillis();
        return ret;
    }

    /**
     * Smallest frame length each decoded type needs: its highest payload byte offset plus one.
     * Example: a heartbeat reads up to byte 14, so it needs 15 bytes; a status text reads 50 bytes
     * from offset 7, so 57.
     */
    private static int minFrameLength(int messageId) {
        switch (messageId) {
            case 0: return 15;
            case 1: return 37;
            case 22: return 31;
            case 24: return 36;
            case 27: return 32;
            case 30: return 22;
            case 35: return 26;
            case 39: return 43;
            case 40: return 8;
            case 44: return 8;
            case 47: return 9;
            case 74: return 26;
            case 77: return 10;
            case 116: return 28;
            case 150: return 48;
            case 184: return 14;
            case 185: return 39;
            case 201: return 15;
            case 253: return 57;
            default: return 0;
        }
    }

    /**
     * GPS fix and HDOP messages map to the highGpsHdop error. Any other text is passed on as a
     * plain string.
     */
    private void checkDroneError(byte[] packet) {
        String info = new String(packet);
        if (dataReceiveEvent != null) {
            // Matched with contains on the whole 50-byte string, so the padding bytes after the
            // text do not matter.
            if (info.contains("3D Fix Failed") || info.contains("High GPS HDOP")) {
                dataReceiveEvent.onError(EhError.highGpsHdop);
            } else {
                dataReceiveEvent.onError(info);
            }
        }
    }

    /**
     * Time of the last packet that reached the timeout check in receivedByte. It is 0 before the
     * first one.
     */
    long receivetime = 0;
    boolean firstGetData = false;

    /**
     * One bit per stream kind seen since the last reset: bit 0 status or GPS, bit 1 attitude, bit
     * 2 HUD, bit 3 RC channels.
     */
    private int signFlag = 0;
    private boolean canReceiverAllData = false;

    /**
     * Example: setSignFlag(3) ORs in 0b1000 and leaves the other bits alone.
     */
    private void setSignFlag(int bit) {
        signFlag |= 1 << bit;
    }

    /**
     * Becomes true once the low four bits are all set, and then stays true until initCopterData or
     * reGetStreamData clears it.
     */
    private boolean isReceiverAllData() {
        if (!canReceiverAllData && (signFlag & 0x0F) == 0x0F) {
            canReceiverAllData = true;
        }
        return canReceiverAllData;
    }

    /**
     * False until the first decoded frame, and again after reGetStreamData.
     */
    private boolean isInitial = false;

    /**
     * Runs on its own thread. After 1 s it clears the seen-bits, then once a second requests only
     * the streams still missing. It stops when all four have arrived, the module disconnects, or
     * the aircraft is reported lost.
     */
    private void initCopterData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                signFlag = 0;
                canReceiverAllData = false;
                while (!isReceiverAllData() && isConnected() && isCopterConnected) {
                    getCopterData();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * Splits the low 16 bits of value into four 4-bit groups and treats them as balanced when the
     * largest and smallest differ by at most 6. Example: 0x5A38 gives 8, 3, 10 and 5; sorted that
     * is 3 to 10, a gap of 7, so it is not balanced.
     */
    private boolean checkIsGhostBalance(int value) {
        byte[] bits = new byte[4];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (byte) ((value >> (i * 4)) & 0xF);
        }
        Arrays.sort(bits);
        return bits[bits.length - 1] - bits[0] <= 6;
    }

    private int notBalanceCount = 0;

    /**
     * Judged only while roll and pitch are both within 5 degrees; at other angles the count is
     * left alone. After six unbalanced readings in a row, every further one raises notBalance. A
     * balanced reading resets the count.
     */
    private void checkNotBalanceError(float roll, float pitch, int value) {
        if (Math.abs(roll) < 5 && Math.abs(pitch) < 5) {
            if (!checkIsGhostBalance(value)) {
                notBalanceCount++;
                if (notBalanceCount > 5) {
                    if (dataReceiveEvent != null) {
                        dataReceiveEvent.onError(EhError.notBalance);
                    }
                }
            } else {
                notBalanceCount = 0;
            }
        }
    }

    /**
     * Builds a frame of messageLength payload bytes between a 6-byte header and a 2-byte CRC.
     * Payload bytes a type does not write stay zero. It returns null only for channel messages
     * whose channel 3, 5 or 8 is 0.
     */
    private byte[] createMessage(GhostMessage Msg) {
        byte[] b = new byte[Msg.messageLength + 6 + 2];
        b[0] = Ghost_STX;
        b[1] = (byte) Msg.messageLength;

        // Sequence byte, then the counter goes up, from 255 back to 0. The counter is static, so
        // every instance and thread shares one sequence.
        b[2] = (byte) packetSeq;
        // Outgoing frames always carry system id 255 and the mission-planner component id, 190.
        b[3] = (byte) 0xFF;
        b[4] = (byte) MAV_COMPONENT.MAV_COMP_ID_MISSIONPLANNER.getValue();
        b[5] = (byte) Msg.messageType;
        if (packetSeq <= 254) {
            packetSeq++;
        } else {
            packetSeq = 0;
        }
        switch (Msg.messageType) {
            // Each case writes fields at fixed offsets that must match the layout the aircraft
            // expects for that message type.
            case 0: //心跳包
                b[10] = (byte) ((msg_heartbeat) Msg).type.getValue();
                b[11] = (byte) ((msg_heartbeat) Msg).autopilot.getValue();
                b[14] = (byte) ((msg_heartbeat) Msg).Ghost_version;
                break;
            case 11: //设置模式
                byte[] modebytes = Global.int32ToBytes(((msg_set_mode) Msg).custom_mode);
                System.arraycopy(modebytes, 0, b, 6, 4);
                b[10] = (byte) ((msg_set_mode) Msg).target_system;
                b[11] = (byte) ((msg_set_mode) Msg).base_mode;
                break;
            case 20: //读取参数
                // Index goes at bytes 6 and 7 and the name from byte 10. request_read sends index
                // -1 so the name is used.
                byte ctrlbyte[] = Global.shortToBytes(((msg_param_request_read) Msg).param_index);
                b[6] = ctrlbyte[0];
                b[7] = ctrlbyte[1];
                b[8] = (byte) ((msg_param_request_read) Msg).target_system;
                b[9] = (byte) ((msg_param_request_read) Msg).target_component;
                System.arraycopy(((msg_param_request_read) Msg).param_id, 0, b, 10, ((msg_param_request_read) Msg).param_id.length);
                break;
            case 23: //设置参数
                // Value at offset 6, targets at 10 and 11, name from 12 and type at 28, the same
                // layout clearWriteSuccessParams reads back from the echo.
                byte[] paramsetbytes = Global.floatToBytes(((msg_param_set) Msg).param_value);
                System.arraycopy(paramsetbytes, 0, b, 6, 4);
                b[10] = (byte) ((msg_param_set) Msg).target_system;
                b[11] = (byte) ((msg_param_set) Msg).target_component;
                System.arraycopy(((msg_param_set) Msg).param_id, 0, b, 12, ((msg_param_set) Msg).param_id.length);
                b[28] = (byte) ((msg_param_set) Msg).param_type;
                break;
            case 39: //航点
                byte[] itembytes = Global.floatToBytes(((msg_mission_item) Msg).param1);
                System.arraycopy(itembytes, 0, b, 6, 4);
                itembytes = Global.floatToBytes(((msg_mission_item) Msg).param2);
                System.arraycopy(itembytes, 0, b, 10, 4);
                itembytes = Global.floatToBytes(((msg_mission_item) Msg).param3);
                System.arraycopy(itembytes, 0, b, 14, 4);
                itembytes = Global.floatToBytes(((msg_mission_item) Msg).param4);
                System.arraycopy(itembytes, 0, b, 18, 4);
                itembytes = Global.floatToBytes(((msg_mission_item) Msg).x);
                System.arraycopy(itembytes, 0, b, 22, 4);
                itembytes = Global.floatToBytes(((msg_mission_item) Msg).y);
                System.arraycopy(itembytes, 0, b, 26, 4);
                itembytes = Global.floatToBytes(((msg_mission_item) Msg).z);
                System.arraycopy(itembytes, 0, b, 30, 4);
                itembytes = Global.shortToBytes(((msg_mission_item) Msg).seq);
                b[34] = itembytes[0];
                b[35] = itembytes[1];
                itembytes = Global.shortToBytes(((msg_mission_item) Msg).command);
                b[36] = itembytes[0];
                b[37] = itembytes[1];
                b[38] = (byte) ((msg_mission_item) Msg).target_system;
                b[39] = (byte) ((msg_mission_item) Msg).target_component;
                b[40] = (byte) ((msg_mission_item) Msg).frame;
                b[41] = (byte) ((msg_mission_item) Msg).current;
                b[42] = (byte) ((msg_mission_item) Msg).autocontinue;
                break;
            case 40: //航点请求
                byte[] itembytes2 = Global.shortToBytes(((msg_mission_request) Msg).seq);
                b[6] = itembytes2[0];
                b[7] = itembytes2[1];
                b[8] = (byte) ((msg_mission_request) Msg).target_system;
                b[9] = (byte) ((msg_mission_request) Msg).target_component;
                break;
            case 43: //航点列表请求
                b[6] = (byte) ((msg_mission_request_list) Msg).target_system;
                b[7] = (byte) ((msg_mission_request_list) Msg).target_component;
                break;
            case 44: //航点数量
                byte[] itembytes3 = Global.shortToBytes(((msg_mission_count) Msg).count);
                b[6] = itembytes3[0];
                b[7] = itembytes3[1];
                b[8] = (byte) ((msg_mission_count) Msg).target_system;
                b[9] = (byte) ((msg_mission_count) Msg).target_component;
                break;
            case 76: //长命令
                byte[] parambytes = Global.floatToBytes(((msg_command_long) Msg).param1);
                System.arraycopy(parambytes, 0, b, 6, 4);
                parambytes = Global.floatToBytes(((msg_command_long) Msg).param2);
                System.arraycopy(parambytes, 0, b, 10, 4);
                parambytes = Global.floatToBytes(((msg_command_long) Msg).param3);
                System.arraycopy(parambytes, 0, b, 14, 4);
                parambytes = Global.floatToBytes(((msg_command_long) Msg).param4);
                System.arraycopy(parambytes, 0, b, 18, 4);
                parambytes = Global.floatToBytes(((msg_command_long) Msg).param5);
                System.arraycopy(parambytes, 0, b, 22, 4);
                parambytes = Global.floatToBytes(((msg_command_long) Msg).param6);
                System.arraycopy(parambytes, 0, b, 26, 4);
                parambytes = Global.floatToBytes(((msg_command_long) Msg).param7);
                System.arraycopy(parambytes, 0, b, 30, 4);
                byte[] commbyte = Global.shortToBytes(((msg_command_long) Msg).command);
                b[34] = commbyte[0];
                b[35] = commbyte[1];
                b[36] = (byte) ((msg_command_long) Msg).target_system;
                b[37] = (byte) ((msg_command_long) Msg).target_component;
                b[38] = (byte) ((msg_command_long) Msg).confirmation;
                break;
            case 66: //请求数据流
                b[6] = (byte) (((msg_request_data_stream) Msg).req_message_rate.getValue() & 0xFF);
                b[7] = (byte) (((msg_request_data_stream) Msg).req_message_rate.getValue() >> 8);
                b[8] = (byte) ((msg_request_data_stream) Msg).target_system;
                b[9] = (byte) ((msg_request_data_stream) Msg).target_component;
                b[10] = (byte) ((msg_request_data_stream) Msg).req_stream_id.getValue();
                b[11] = (byte) ((msg_request_data_stream) Msg).start_stop;
                break;
            case 70: //发送遥控通道命令
                msg_rc_channels_override tempMsg = (msg_rc_channels_override) Msg;
                // A 0 in channel 3, 5 or 8 means its output is still unknown. Returning null makes
                // sendBytesToComm drop the message rather than send a zero.
                if (tempMsg.chan3_raw == 0) {
                    return null;
                } else if (tempMsg.chan5_raw == 0) {
                    return null;
                } else if (tempMsg.chan8_raw == 0) {
                    return null;
                }
                byte[] chanbyte = Global.shortToBytes(((msg_rc_channels_override) Msg).chan1_raw);
                b[6] = chanbyte[0];
                b[7] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) Msg).chan2_raw);
                b[8] = chanbyte[0];
                b[9] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) Msg).chan3_raw);
                b[10] = chanbyte[0];
                b[11] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) Msg).chan4_raw);
                b[12] = chanbyte[0];
                b[13] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) Msg).chan5_raw);
                b[14] = chanbyte[0];
                b[15] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) Msg).chan6_raw);
                b[16] = chanbyte[0];
                b[17] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) Msg).chan7_raw);
                b[18] = chanbyte[0];
                b[19] = chanbyte[1];
                chanbyte = Global.shortToBytes(((msg_rc_channels_override) Msg).chan8_raw);
                b[20] = chanbyte[0];
                b[21] = chanbyte[1];
                b[22] = (byte) ((msg_rc_channels_override) Msg).target_system;
                b[23] = (byte) ((msg_rc_channels_override) Msg).target_component;
                break;
            case 200: //自定义遥控命令
                msg_mobile_control tempMsg1 = (msg_mobile_control) Msg;
                if (tempMsg1.chan3_raw == 0) {
                    return null;
                } else if (tempMsg1.chan5_raw == 0) {
                    return null;
                } else if (tempMsg1.chan8_raw == 0) {
                    return null;
                }
                byte[] ctrlbyte1 = Global.floatToBytes(((msg_mobile_control) Msg).yaw);
                System.arraycopy(ctrlbyte1, 0, b, 6, 4);
                ctrlbyte1 = Global.floatToBytes(((msg_mobile_control) Msg).alt);
                System.arraycopy(ctrlbyte1, 0, b, 10, 4);
                ctrlbyte1 = Global.shortToBytes(((msg_mobile_control) Msg).chan1_raw);
                b[14] = ctrlbyte1[0];
                b[15] = ctrlbyte1[1];
                ctrlbyte1 = Global.shortToBytes(((msg_mobile_control) Msg).chan2_raw);
                b[16] = ctrlbyte1[0];
                b[17] = ctrlbyte1[1];
                ctrlbyte1 = Global.shortToBytes(((msg_mobile_control) Msg).chan3_raw);
                b[18] = ctrlbyte1[0];
                b[19] = ctrlbyte1[1];
                ctrlbyte1 = Global.shortToBytes(((msg_mobile_control) Msg).chan4_raw);
                b[20] = ctrlbyte1[0];
                b[21] = ctrlbyte1[1];
                ctrlbyte1 = Global.shortToBytes(((msg_mobile_control) Msg).chan5_raw);
                b[22] = ctrlbyte1[0];
                b[23] = ctrlbyte1[1];
                ctrlbyte1 = Global.shortToBytes(((msg_mobile_control) Msg).chan6_raw);
                b[24] = ctrlbyte1[0];
                b[25] = ctrlbyte1[1];
                ctrlbyte1 = Global.shortToBytes(((msg_mobile_control) Msg).chan7_raw);
                b[26] = ctrlbyte1[0];
                b[27] = ctrlbyte1[1];
                ctrlbyte1 = Global.shortToBytes(((msg_mobile_control) Msg).chan8_raw);
                b[28] = ctrlbyte1[0];
                b[29] = ctrlbyte1[1];
                b[30] = (byte) ((msg_mobile_control) Msg).target_system;
                b[31] = (byte) ((msg_mobile_control) Msg).target_component;
                break;
            case 131: //固件数据包
                msg_encapsulated_data encapsulatedData = (msg_encapsulated_data) Msg;
                byte[] itembytes4 = Global.shortToBytes(encapsulatedData.seqnr);
                b[6] = itembytes4[0];
                b[7] = itembytes4[1];
                // Firmware bytes go from offset 8. The slice length sits in the third byte from
                // the end, just before the CRC, so the payload must leave room after the data.
                System.arraycopy(encapsulatedData.data, 0, b, 8, encapsulatedData.data.length);
                b[b.length - 3] = (byte) encapsulatedData.length;
                break;
            case 183: //相机命令
                // SendedCameraPacket writes its own payload bytes into the frame.
                SendedCameraPacket sendedCameraPacket = (SendedCameraPacket) Msg;
                sendedCameraPacket.setPacketContent(b);
                break;

            case 184: //分包信息
                msg_socket_info socketInfo = (msg_socket_info) Msg;

                itembytes4 = Global.shortToBytes(socketInfo.min_packet_num);
                b[6] = itembytes4[0];
                b[7] = itembytes4[1];

                itembytes4 = Global.shortToBytes(socketInfo.max_packet_num);
                b[8] = itembytes4[0];
                b[9] = itembytes4[1];


                itembytes4 = Global.shortToBytes(socketInfo.last_max_seq);
                b[10] = itembytes4[0];
                b[11] = itembytes4[1];
                b[12] = (byte) socketInfo.packet_count;
                b[13] = (byte) socketInfo.check_result;
                break;
            case 185: //包接收情况
                System.arraycopy(((msg_seats_info) Msg).seats, 0, b, 6, 32);
                b[38] = (byte) ((msg_seats_info) Msg).filled_seats;
                break;
            case 201: //配对
                b[6] = ((msg_set_pair) Msg).pair;
                break;
            default:
                break;
        }
        // Computed after all payload bytes are in place. It covers everything except the start
        // byte and the two CRC slots, and is stored low byte first, matching the reader's check.
        int CRCValue = crc_calculate(b);
        int checksum = crc_accumulate(GHOST_MESSAGE_CRCS[Msg.messageType], CRCValue);
        b[b.length - 2] = (byte) (checksum & 0xFF);
        b[b.length - 1] = (byte) (checksum >> 8);
        return b;
    }


    /**
     * Wrapping 0 to 255 frame sequence counter shared by all outgoing frames.
     */
    static short packetSeq = 0;
    /**
     * Extra CRC byte per message type, indexed by the type byte. It is folded into the checksum
     * after the frame bytes, so both sides must use the same table; changing an entry makes every
     * frame of that type fail validation.
     */
    public static byte[] GHOST_MESSAGE_CRCS = {50, 124, -119, 0, -19, -39, 104, 119, 0, 0, 0, 89, 0, 0, 0, 0, 0, 0, 0,
            0, -42, -97, -36, -88, 24, 23, -86, -112, 67, 115, 39, -10, -71, 104, -19, -12, -34, -44, 9, -2, -26, 28,
            28, -124, -35, -24, 11, -103, 41, 39, -42, -33, -115, 33, 15, 3, 100, 24, -17, -18, 30, -16, -73, -126,
            -126, 0, -108, 21, 0, -13, 124, 0, 0, 0, 20, 0, -104, -113, 0, 0, 127, 106, 0, 0, 0, 0, 0, 0, 0, -25, -73,
            63, 54, 0, 0, 0, 0, 0, 0, 0, -81, 102, -98, -48, 56, 93, -45, 108, 32, -71, -21, 93, 124, 124, 119, 4, 76,
            -128, 56, 116, -122, -19, -53, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -79,
            -15, 15, -122, -37, -48, -68, 84, 22, 19, 21, -122, 0, 78, 68, -67, 127, -102, 21, 21, -112, 1, -22, 73,
            -75, 22, 83, -89, -118, -22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 59, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -52, 49, -86, 44, 83, 46, 0};
    /**
     * Start value for crc_calculate.
     */
    protected static int X25_INIT_CRC = 0xffff;
    protected static int X25_VALIDATE_CRC = 0xf0b8;

    /**
     * Linear scan of the enum. Returns null for values with no constant.
     */
    protected static MAV_TYPE get_MAV_TYPE(int value) {
        for (MAV_TYPE t : MAV_TYPE.values()) {
            if (t.getValue() == value) {
                return t;
            }
        }
        return null;
    }

    protected static MAV_AUTOPILOT get_MAV_AUTOPILOT(int value) {
        for (MAV_AUTOPILOT t : MAV_AUTOPILOT.values()) {
            if (t.getValue() == value) {
                return t;
            }
        }
        return null;
    }

    /**
     * Values 0 and 1 give the same no-fix text, 2 and 3 give 2D and 3D. Anything else keeps the
     * default label.
     */
    public static String get_GPS_Status(int value) {
        String ret = "无GPS";
        switch (value) {
            case 0: {
                ret = "GPS未定位";
                break;
            } // 没有gps
            case 1: {
                ret = "GPS未定位";
                break;
            }//未定位
            case 2: {
                ret = "GPS 2D定位";
                break;
            }// 2D定位
            case 3: {
                ret = "GPS 3D定位";
                break;
            }// 3D定位
            default:
                break;
        }
        return ret;
    }

    /**
     * Starts after the start byte and stops before the last two bytes, so the same routine serves
     * received frames and outgoing frames whose CRC slots are still empty.
     */
    protected static int crc_calculate(byte[] bytes) {
        int crcTmp; //临时的crc值
        crcTmp = X25_INIT_CRC;
        for (int i = 1; i < bytes.length - 2; i++) { //i从1开始，第一字节帧头不参与校验
            crcTmp = crc_accumulate(bytes[i], crcTmp);
        }
        return crcTmp;
    }

    /**
     * One byte step of the CRC-16/X.25 (MCRF4XX) checksum used by MAVLink. With a 16-bit crc
     * coming in, the result also fits in 16 bits.
     */
    protected static int crc_accumulate(byte b, int crc) {
        byte ch; //字节临时变量
        ch = (byte) ((b & 0xFF) ^ (crc & 0xFF));
        ch = (byte) ((ch & 0xFF) ^ ((ch & 0xFF) << 4));
        return (crc >> 8) ^ ((ch & 0xFF) << 8) ^ ((ch & 0xFF) << 3) ^ ((ch & 0xFF) >> 4);
    }

    /**
     * Linear scan of GhostCmd by value. Returns null for an unknown command id.
     */
    protected static GhostCmd get_WP_CMD(int value) {
        for (GhostCmd t : GhostCmd.values()) {
            if (t.getValue() == value) {
                return t;
            }
        }
        return null;
    }


    /**
     * Passing a null mode, which happens before the first heartbeat, makes the switch throw
     * NullPointerException.
     */
    public static String GetModeStr(FlightMode modein) {
        String strRet;

        switch (modein) {
            case NORMAL:
                strRet = "初始模式";
                break;
            case AUTO:
                strRet = "自动起飞";
                break;
            case RTL:
                strRet = "返航";
                break;
            case LOITER:
                strRet = "定点悬停";
                break;
            case ACRO:
                strRet = "比率模式";
                break;
            case ALT_HOLD:
                strRet = "定高模式";
                break;
            case CIRCLE:
                strRet = "盘旋模式";
                break;
            case POSITION:
                strRet = "位置保持";
                break;
            case LAND:
                strRet = "自动降落";
                break;
            case OF_LOITER:
                strRet = "锁向定点";
                break;
            case GUIDED:
                strRet = "指令模式";
                break;
            case TOY:
                strRet = "玩具模式";
                break;
            default:
                strRet = "错误模式";
                break;
        }
        return strRet;
    }

    /**
     * Linear scan. Returns null when no FlightMode has this value.
     */
    public static FlightMode get_ac2modes(int value) {

        for (FlightMode t : FlightMode.values()) {
            if (t.getValue() == value) {
                return t;
            }
        }
        return null;
    }


    protected static GhostFrame get_MAV_FRAME(int value) {
        for (GhostFrame t : GhostFrame.values()) {
            if (t.getValue() == value) {
                return t;
            }
        }
        return null;
    }


    /**
     * Flat-earth distance in metres. The Earth radius is blended from equatorial at latitude 0 to
     * polar at 90. East offset uses that radius times cos(latitude), north offset the radius
     * itself. Example: 0.001 degrees of longitude at the equator is about 111.3 m.
     */
    public static double CalcDistance(double pos1lat, double pos1lng, double pos2lat, double pos2lng) {
        // 按纬度在赤道半径与极地半径之间插值
        double A_Ec = Rj + (Rc - Rj) * (90.0 - pos1lat) / 90.0;
        double A_RadLo = Math.PI * pos1lng / 180.0;
        double A_RadLa = Math.PI * pos1lat / 180.0;
        double A_Ed = A_Ec * Math.cos(A_RadLa);
        double B_RadLo = Math.PI * pos2lng / 180.0;
        double B_RadLa = Math.PI * pos2lat / 180.0;
        double dx = (B_RadLo - A_RadLo) * A_Ed;
        double dy = (B_RadLa - A_RadLa) * A_Ec;
        // Only this distance is returned. The bearing worked out below does not change the result.
        double out = Math.sqrt(dx * dx + dy * dy);
        double angle = Math.atan(Math.abs(dx / dy)) * 180.0 / Math.PI;
        double dLo = pos1lng - pos1lng;
        double dLa = pos2lat - pos1lat;
        if (dLo > 0.0 && dLa <= 0.0) {
            angle = 90.0 - angle + 90.0;
        } else if (dLo <= 0.0 && dLa < 0.0) {
            angle = angle + 180.0;
        } else if (dLo < 0.0 && dLa >= 0.0) {
            angle = 90.0 - angle + 270.0;
        }
        return out;
    }


    /**
     * Bearing in degrees, clockwise from north. atan gives the angle inside a quadrant, and the
     * signs of the differences choose the quadrant. Examples: due east gives 90, due south 180,
     * due west 270. Identical points give NaN, because dx/dy is 0/0.
     */
    public static double CalcAngle(double pos1lat, double pos1lng, double pos2lat, double pos2lng) {
        // 以正北为0度，顺时针计算方位角(角度制)
        double A_Ec = Rj + (Rc - Rj) * (90.0 - pos1lat) / 90.0;
        double A_RadLo = Math.PI * pos1lng / 180.0;
        double A_RadLa = Math.PI * pos1lat / 180.0;
        double A_Ed = A_Ec * Math.cos(A_RadLa);
        double B_RadLo = Math.PI * pos2lng / 180.0;
        double B_RadLa = Math.PI * pos2lat / 180.0;
        double dx = (B_RadLo - A_RadLo) * A_Ed;
        double dy = (B_RadLa - A_RadLa) * A_Ec;
        double angle = Math.atan(Math.abs(dx / dy)) * 180.0 / Math.PI;
        double dLo = pos2lng - pos1lng;
        double dLa = pos2lat - pos1lat;
        // Due east: dy is 0, so dx/dy is +Infinity and atan gives 90. dLo > 0 and dLa = 0 pick
        // this branch, and 180 - 90 = 90.
        if (dLo > 0.0 && dLa <= 0.0) {
            angle = 180.0 - angle;
        } else if (dLo <= 0.0 && dLa < 0.0) {
            angle += 180.0;
        } else if (dLo < 0.0 && dLa >= 0.0) {
            angle = 90.0 - angle + 270.0;
        }
        return angle;
    }

    /**
     * The same quadrant rules as CalcAngle, in radians: due east gives pi/2 and due west 2*pi -
     * pi/2.
     */
    public static double CalcAngleD(double pos1lat, double pos1lng, double pos2lat, double pos2lng) {
        // 以正北为0，顺时针计算方位角(弧度制)
        double A_Ec = Rj + (Rc - Rj) * (90.0 - pos1lat) / 90.0;
        double A_RadLo = Math.PI * pos1lng / 180.0;
        double A_RadLa = Math.PI * pos1lat / 180.0;
        double A_Ed = A_Ec * Math.cos(A_RadLa);
        double B_RadLo = Math.PI * pos2lng / 180.0;
        double B_RadLa = Math.PI * pos2lat / 180.0;
        double dx = (B_RadLo - A_RadLo) * A_Ed;
        double dy = (B_RadLa - A_RadLa) * A_Ec;
        double angle = Math.atan(Math.abs(dx / dy));
        double dLo = pos2lng - pos1lng;
        double dLa = pos2lat - pos1lat;
        if (dLo > 0.0 && dLa <= 0.0) {
            angle = Math.PI - angle;
        } else if (dLo <= 0.0 && dLa < 0.0) {
            angle += Math.PI;
        } else if (dLo < 0.0 && dLa >= 0.0) {
            angle = 2 * Math.PI - angle;
        }
        return angle;
    }


    /**
     * Equatorial radius in metres. Rj below is the polar radius; both feed the latitude blend in
     * the distance and bearing methods.
     */
    static long Rc = 6378137; // 赤道半径

    static long Rj = 6356725; // 极地半径

    /**
     * Each of these tests one bit of the latest sensors_health. Before any status packet, all are
     * false except isTakeOffCompleted, which is true while bit 11 is clear.
     */
    public boolean isAllowedToTakeoff() {
        return (sensors_health & (1 << 8)) == (1 << 8);
    }

    public boolean isTaskCompleted() {
        return (sensors_health & (1 << 9)) == (1 << 9);
    }

    public boolean isTakeOffCompleted() {
        return (sensors_health & (1 << 11)) == 0;
    }

    public boolean isLowBatteryRTL() {
        return (sensors_health & (1 << 27)) == (1 << 27);
    }

    public boolean isLowBatteryLand() {
        return (sensors_health & (1 << 28)) == (1 << 28);
    }

    /**
     * Sends consecutive packets, one per tick, and cancels itself when sendPacket reports a stop.
     * The constructor stores the start, so startSend(-1) begins with packet 0 and startSend(n)
     * with n+1.
     */
    private class SendTimerTask extends TimerTask {
        public SendTimerTask(int startPos) {
            currentSeq = startPos;
        }

        @Override
        public void run() {
            currentSeq++;
            if (sendPacket(currentSeq)) {
                cancelSendTimer();
            }
        }
    }

    /**
     * Resends the listed packet indexes in order, one per tick. After the list, it keeps sending
     * the last index. In buffer mode that matches lastSeq, so sendPacket moves on to the seats
     * check and tellcopter cancels this timer.
     */
    private class SpecialSendTimerTask extends TimerTask {

        private int[] packetSeqs;
        private int seq;

        public SpecialSendTimerTask(int[] packetSeqs) {
            this.packetSeqs = packetSeqs;
        }

        @Override
        public void run() {
            if (seq < packetSeqs.length) {
                sendPacket(packetSeqs[seq++]);
            } else {
                sendPacket(packetSeqs[packetSeqs.length - 1]);
            }
        }
    }

    /**
     * Resends packet startPos+1 on every tick. The count allows 39 sends, about 6.3 s at 162 ms,
     * before the upload is failed.
     */
    private class SingleSendTimerTask extends TimerTask {

        private int count = 40;
        private short startPos;

        public SingleSendTimerTask(short startPos) {
            this.startPos = startPos;
        }

        @Override
        public void run() {
            if (--count > 0) {
                currentSeq = startPos;
                currentSeq++;
                sendPacket(currentSeq);
            } else {
                testLog.onPrint("发送单个包超时，上传失败");
                isFailure = true;
                cancelRomUpdate();
                isUploading = false;
                uploadListener.onFailure();
            }
        }
    }


    /**
     * Stops telemetry streams, loads the file, resets the failure and ack flags, and sends the
     * first TELLCOPTER step. Acks then drive the rest. isBufferMode chooses dealFirmwareAck1 or
     * the per-packet flow.
     */
    public void uploadFile(boolean isBufferMode, boolean isBootload, File file, OnUploadListener listener) throws IOException {
        isUploading = true;
        stopCopterData();
        this.isBootload = isBootload;
        uploadListener = listener;
        // Reads the file before any command is sent, so a read error throws out of uploadFile and
        // nothing goes to the aircraft.
        copyFile2Memery(file);
        isStart = false;
        this.isBufferMode = isBufferMode;
        isReceivedAck = false;
        isFailure = false;
        step = WriteStep.tellcopter5;
        tellcopter(WriteCommand.tellcopter5, isBootload);
    }

    /**
     * Sizes the buffer from available() and fills it with a single read.
     */
    private void copyFile2Memery(File file) throws IOException {
        FileInputStream fin = new FileInputStream(file);
        int length = fin.available();
        firmwareData = new byte[length];
        fin.read(firmwareData);
        fin.close();
    }

    /**
     * Cancels any running retry or send timer, then resends the given step every 810 ms. If the
     * link is down instead, the upload ends at once: success if it was at tellcopter4, failure
     * otherwise.
     */
    private void tellcopter(final WriteCommand command, final boolean isBootload) {
        cancelRomUpdate();
        if (isCopterWriteConnected && isConnected()) {
            if (tellCopterTimeTask == null) {
                tellCopterTimeTask = new TimerTask() {
                    // count-- > 0 holds for 20 ticks. The 21st, about 16 s after the first send,
                    // fails the upload.
                    int count = 20;

                    @Override
                    public void run() {
                        if (!isFailure && count-- > 0) {
                            switch (command) {
                                case fileTransMode:
                                    testLog.onPrint("buffer缓存方式发送");
                                    FILE_TRANS_MODE(true);
                                    break;
                                case checkSeatsInfo:
                                    CHECT_SEATS_INFO();
                                    break;
                                case socketInfo:
                                    SOCKET_INFO();
                                    break;
                                case checkSocketInfo:
                                    CHECT_SOCKET_INFO();
                                    break;
                                default:
                                    int h_length = 0;
                                    int l_length = 0;
                                    // Slices are 125 bytes. Example: 1000 bytes gives 8 packets
                                    // and 1001 gives 9. The size is also split into 65536-byte
                                    // units: 70000 gives h_length 1 and l_length 4464.
                                    if (command == WriteCommand.tellcopter5) {
                                        packetCount = firmwareData.length / 125;
                                        if (firmwareData.length % 125 > 0) {
                                            packetCount += 1;
                                        }
                                        h_length = firmwareData.length / 65536;
                                        l_length = firmwareData.length % 65536;
                                    }
                                    testLog.onPrint("tellcopter : " + (isBootload ? ("bootload ") : "firmware ") + " ," + command + (command == WriteCommand.tellcopter5 ? " packetCount : " + packetCount : ""));
                                    // param1 is 2 for bootloader and 1 for firmware, param2 the
                                    // step's ordinal. param3 is the packet count, sent only with
                                    // tellcopter5; param4 and param5 carry the size split.
                                    doCommand(GhostCmd.TELLCOPTER, isBootload ? 2 : 1, command.ordinal(), (command == WriteCommand.tellcopter5 ? packetCount : 0), l_length, h_length, 0, 0);
                                    break;
                            }
                        } else {
                            testLog.onPrint("发送tellcopter超时，上传失败");
                            isFailure = true;
                            cancelRomUpdate();
                            isUploading = false;
                            uploadListener.onFailure();
                        }
                    }
                };
            }
            // cancelRomUpdate at the top cleared both fields, so each call schedules its own fresh
            // task from time 0.
            if (tellCopterTimer == null) {
                tellCopterTimer = new Timer();
                tellCopterTimer.schedule(tellCopterTimeTask, 0, 810);
            }
        } else {
            testLog.onPrint("飞机断开");
            cancelRomUpdate();
            // Losing the link at tellcopter4 counts as success. At any other step it is a failure.
            if (step == WriteStep.tellcopter4) {
                isUploading = false;
                uploadListener.onSuccess();
            } else {
                isFailure = true;
                isUploading = false;
                uploadListener.onFailure();
            }
        }
    }

    /**
     * In the seats bitmap, a clear bit j of byte i means packet minPacket + i*8 + j is missing.
     * Fully set bytes are skipped. Example: minPacket 245 and seats[0] = 0xFD lists 246. Returns
     * null when filled_seats equals the window size.
     */
    private int[] getFailedPakcetSeq(msg_seats_info msgSeatsInfo) {
        if (msgSeatsInfo.filled_seats != currentPacketCount) {
            int[] failedSeqs = new int[currentPacketCount - msgSeatsInfo.filled_seats];
            int seq = 0;
            for (int i = 0; i < msgSeatsInfo.seats.length; i++) {
                if (msgSeatsInfo.seats[i] != -1) {
                    for (int j = 0; j < 8; j++) {
                        if ((msgSeatsInfo.seats[i] & (1 << j)) == 0) {
                            failedSeqs[seq] = minPacket + i * 8 + j;
                            seq++;
                            if (seq >= failedSeqs.length) {
                                return failedSeqs;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Handles the aircraft's window reply. In the check step it moves to the next window if the
     * reply's max equals ours, otherwise it keeps the same window, and then announces it.
     * Otherwise it starts sequential sending when the reply covers the whole range, or resends
     * known missing packets, or fails.
     */
    private void dealSocketInfoAck(msg_socket_info msgSocketInfo) {
        testLog.onPrint("收到" + msgSocketInfo.toString());
        cancelRomUpdate();
        int packetCount = msgSocketInfo.packet_count;
        int maxPacket = msgSocketInfo.max_packet_num;
        int minPacket = msgSocketInfo.min_packet_num;

        if (step == WriteStep.checkSocketInfo) {
            // The local maxPacket and minPacket here come from the reply; this.maxPacket is the
            // window being sent.
            if (this.maxPacket == maxPacket) {
                currentSendSeq++;
                testLog.onPrint("所有包发送成功，下一轮 currentSendSeq = "+currentSendSeq);
            } else {
                testLog.onPrint("所有包发送失败，重新发送 currentSendSeq = "+currentSendSeq);
            }
            calcCurrentPacketInfo(currentSendSeq);
            step = WriteStep.socketInfo;
            testLog.onPrint("socketinfo 0");
            tellcopter(WriteCommand.socketInfo, isBootload);
        } else {
            // Example: reply min 245, max 489, count 245. Since 489 - 245 + 1 = 245, sending
            // starts at 245, because startSend(244) sends 245 first.
            if (packetCount == maxPacket - minPacket + 1) {
                step = WriteStep.startSend;
                testLog.onPrint("开始依次发送 startPos = " +minPacket);
                startSend(minPacket - 1);
            } else if (failedPakcetSeq != null) {
                step = WriteStep.specialSend;
                testLog.onPrint("开始发送错误的包 failedPakcetSeq = "+Arrays.toString(failedPakcetSeq));
                startSendSpecialPacket(failedPakcetSeq);
            } else {
                isFailure = true;
                cancelRomUpdate();
                isUploading = false;
                uploadListener.onFailure();
            }
        }

    }

    /**
     * Handles the received-packets bitmap. With no seats filled, it finishes if this window ends
     * at the last packet, or else announces the next window. A full window moves on; a partial one
     * resends the missing packets.
     */
    private void dealSeatsInfoAck(msg_seats_info msgSeatsInfo) {
        android.util.Log.d("===", "收到" + msgSeatsInfo.toString());
        cancelRomUpdate();
        if (msgSeatsInfo.filled_seats == 0) {
            testLog.onPrint("所有包都发送成功");
            // The last window ends at packetCount - 1, so tellcopter2 follows.
            if (maxPacket == packetCount - 1) {
                testLog.onPrint("发送完成,重命名文件");
                cancelRomUpdate();
                isReceivedAck = false;
                step = WriteStep.tellcopter2;
                tellcopter(WriteCommand.tellcopter2, isBootload);
            } else {
                step = WriteStep.socketInfo;
                // The window index moves on only if a packet of the current window has been sent.
                // Otherwise the same window is announced again.
                if (lastSeq >= minPacket) {
                    currentSendSeq++;
                }
                calcCurrentPacketInfo(currentSendSeq);
                isSpecialSendMode = false;

                tellcopter(WriteCommand.socketInfo, isBootload);
            }
        } else if (msgSeatsInfo.filled_seats == currentPacketCount) {
            testLog.onPrint("所有包都发送成功");
            step = WriteStep.socketInfo;
            currentSendSeq++;
            calcCurrentPacketInfo(currentSendSeq);
            isSpecialSendMode = false;
            lastSeq = -1;
            tellcopter(WriteCommand.socketInfo, isBootload);
        } else {
            // Missing indexes come from the bitmap and are sent by SpecialSendTimerTask, which
            // ends with a new seats check.
            int[] failedSeq = getFailedPakcetSeq(msgSeatsInfo);
            testLog.onPrint(Arrays.toString(failedSeq) + " 发送失败");
            failedPakcetSeq = failedSeq;
            step = WriteStep.specialSend;
            testLog.onPrint("开始发送错误的包 failedPakcetSeq = "+Arrays.toString(failedPakcetSeq));
            lastSeq = -1;
            startSendSpecialPacket(failedPakcetSeq);
        }
    }

    /**
     * Public and replaceable. The default writes each line to logcat with the tag "====".
     */
    public TestLog testLog = new TestLog() {
        @Override
        public void onPrint(String message) {
            android.util.Log.d("====", message);
        }
    };


    /**
     * Always returns true. Example with 600 packets: window 0 is 0-244, window 1 is 245-489, and
     * window 2 holds 110 packets, 490-599, because 600 is not above 735.
     */
    private boolean calcCurrentPacketInfo(int currentSendSeq) {
        if (packetCount > (currentSendSeq + 1) * SIGLE_MAX_NUMBER) {
            currentPacketCount = SIGLE_MAX_NUMBER;
            minPacket = currentSendSeq * SIGLE_MAX_NUMBER;
            maxPacket = (currentSendSeq + 1) * SIGLE_MAX_NUMBER - 1;
        } else {
            currentPacketCount = packetCount - currentSendSeq * SIGLE_MAX_NUMBER;
            minPacket = currentSendSeq * SIGLE_MAX_NUMBER;
            maxPacket = packetCount - 1;
        }
        return true;
    }

    /**
     * Buffer-mode ack handling. A zero-result ack with command 23 moves from tellcopter5 to file
     * transfer mode, then to sequential sending, and after tellcopter2 finishes the upload. A
     * zero-result ack with command 24 resets to window 0 and announces it.
     */
    private void dealFirmwareAck1(msg_command_ack msgCommandAck) {
        testLog.onPrint("command " + msgCommandAck.command + " result " + msgCommandAck.result);
        if (isFailure) {
            testLog.onPrint("已经失败，不再处理新请求");
            return;
        }
        // isReceivedAck is reset before each step that waits for a new ack, so only the first ack
        // of a step counts.
        if (msgCommandAck.command == 23) {
            if (msgCommandAck.result == 0) {
                if (!isReceivedAck) {
                    isReceivedAck = true;
                    cancelRomUpdate();
                    if (step == WriteStep.tellcopter5) {
                        step = WriteStep.transmode;
                        isReceivedAck = false;
                        tellcopter(WriteCommand.fileTransMode, isBootload);
                    } else if (step == WriteStep.transmode) {
                        step = WriteStep.startSend;
                        startSend(-1);
                    } else if (step == WriteStep.tellcopter2) {
                        isUploading = false;
                        uploadListener.onSuccess();
                    }
                }
            }
        } else {
            if (msgCommandAck.command == 24) {
                testLog.onPrint("收到回复 " + msgCommandAck.command);
                if (msgCommandAck.result == 0) {
                    if (!isReceivedAck) {
                        isReceivedAck = true;
                        cancelRomUpdate();
                        step = WriteStep.socketInfo;
                        currentSendSeq = 0;
                        calcCurrentPacketInfo(currentSendSeq);
                        tellcopter(WriteCommand.socketInfo, isBootload);
                    }
                }
            }
        }
    }

    /**
     * Per-packet ack handling, entered only during an upload. Command 23 acks walk tellcopter5,
     * tellcopter1, sending, tellcopter4, tellcopter2 and success; result 4 at tellcopter4 is a
     * failure. Results 23 and 131 are then read as packet acks, whatever the command.
     */
    private void dealFirmwareAck(msg_command_ack msgCommandAck) {
        testLog.onPrint("command " + msgCommandAck.command + " result " + msgCommandAck.result);
        if (!isUploading) {
            return;
        }
        if (isFailure) {
            testLog.onPrint("已经失败，不再处理新请求");
            return;
        }
        // Buffer mode has its own step order, so control passes to dealFirmwareAck1 before any
        // per-packet logic.
        if (isBufferMode) {
            dealFirmwareAck1(msgCommandAck);
            return;
        }
        if (msgCommandAck.command == 23) {
            if (msgCommandAck.result == 0) {
                if (!isReceivedAck) {
                    isReceivedAck = true;
                    cancelRomUpdate();
                    if (step == WriteStep.tellcopter5) {
                        step = WriteStep.tellcopter1;
                        isReceivedAck = false;
                        tellcopter(WriteCommand.tellcopter1, isBootload);
                    } else if (step == WriteStep.tellcopter1) {
                        step = WriteStep.startSend;
                        startSend(-1);
                    } else if (step == WriteStep.tellcopter4) {
                        step = WriteStep.tellcopter2;
                        isReceivedAck = false;
                        tellcopter(WriteCommand.tellcopter2, isBootload);
                    } else if (step == WriteStep.tellcopter2) {
                        isUploading = false;
                        uploadListener.onSuccess();
                    }
                }
            } else if (msgCommandAck.result == 4) {
                if (step == WriteStep.tellcopter4) {
                    step = WriteStep.done;
                    isFailure = true;
                    cancelRomUpdate();
                    isUploading = false;
                    uploadListener.onFailure();
                    testLog.onPrint("上传失败");
                    return;
                }
            }
        }
        // Result 23 carries a packet index in the command field. The last index ends the sending
        // with tellcopter4; any other resends the next packet alone.
        if (msgCommandAck.result == 23) {
            isReceivedAck = true;
            cancelRomUpdate();
            int packetSeq = msgCommandAck.command;
            if (packetSeq == packetCount - 1) {
                isReceivedAck = false;
                step = WriteStep.tellcopter4;
                tellcopter(WriteCommand.tellcopter4, isBootload);
            } else {
                startSendSinglePacket(msgCommandAck.command);
            }
            return;
        }
        // Result 131 acks a packet. A repeat of the previous index within 3 s is ignored. The
        // index after the previous one resumes fast sequential sending; any other index goes to
        // the slower single-packet retry.
        if (msgCommandAck.result == 131) {
            testLog.onPrint("收到回复 " + msgCommandAck.command);
            if (msgCommandAck.command == lastFirmwareAck && (System.currentTimeMillis() - lastAckTime < 3000)) {
                testLog.onPrint("收到相同回复 " + msgCommandAck.command + ",直接返回");
                return;
            }
            cancelRomUpdate();
            // Example: previous ack 9, new ack 10 gives 1, so startSend(10) sends 11, 12 and on. A
            // jump from 10 to 15 gives 5, so packet 16 is retried alone.
            int seq = msgCommandAck.command - lastFirmwareAck;
            if (seq == 1) {
                testLog.onPrint("收到下一个包的回复 " + msgCommandAck.command + ",开始快速写入");
                startSend(msgCommandAck.command);
            } else {
                startSendSinglePacket(msgCommandAck.command);
            }
            lastFirmwareAck = msgCommandAck.command;
            lastAckTime = System.currentTimeMillis();
        }
    }

    /**
     * Retry timer and task for tellcopter. cancelTellCopterTask clears both to null, so the next
     * tellcopter call builds new ones.
     */
    private Timer tellCopterTimer;
    private TimerTask tellCopterTimeTask;

    private void cancelTellCopterTask() {
        if (tellCopterTimer != null) {
            tellCopterTimer.cancel();
            tellCopterTimer = null;
        }
        if (tellCopterTimeTask != null) {
            tellCopterTimeTask.cancel();
            tellCopterTimeTask = null;
        }
    }

    /**
     * Stops the step retries and any packet sending. It does not reset step, isUploading or the
     * listener, so the caller decides the outcome.
     */
    public void cancelRomUpdate() {
        cancelTellCopterTask();
        cancelSendTimer();
    }

    /**
     * Does nothing while another send timer exists. Every caller first runs cancelRomUpdate,
     * through tellcopter or the ack handlers.
     */
    private void startSend(int startPos) {
        if (sendTimerTask == null) {
            sendTimerTask = new SendTimerTask(startPos);
        }
        if (sendTimer == null) {
            sendTimer = new Timer();
            // Both intervals are 54 ms, so bootloader and firmware images send at the same rate.
            int internal = isBootload ? BIG_SEND_INTERNAL : SEND_INTERNAL;
            sendTimer.schedule(sendTimerTask, 0, internal);
        }
    }

    private void startSendSpecialPacket(int[] packetSeqs) {
        if (sendTimerTask == null) {
            sendTimerTask = new SpecialSendTimerTask(packetSeqs);
        }
        if (sendTimer == null) {
            sendTimer = new Timer();
            int internal = isBootload ? BIG_SEND_INTERNAL : SEND_INTERNAL;
            sendTimer.schedule(sendTimerTask, 0, internal);
        }
    }

    private void startSendSinglePacket(short startPos) {
        if (sendTimerTask == null) {
            sendTimerTask = new SingleSendTimerTask(startPos);
        }
        if (sendTimer == null) {
            sendTimer = new Timer();
            // Three times the normal interval, 162 ms, giving the aircraft time to ack a single
            // packet.
            int internal = isBootload ? (3 * BIG_SEND_INTERNAL) : (3 * SEND_INTERNAL);
            sendTimer.schedule(sendTimerTask, 0, internal);
        }
    }

    private void cancelSendTimer() {
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }
        if (sendTimerTask != null) {
            sendTimerTask.cancel();
            sendTimerTask = null;
        }
    }

    /**
     * Returns true when sequential sending should stop. In buffer mode, going past the window or
     * repeating the last packet triggers a seats check. A lost link fails the upload. Past the end
     * of the file, tellcopter3 is sent.
     */
    private boolean sendPacket(int seq) {
        if (isBufferMode && (seq > maxPacket || seq == lastSeq)) {
            step = WriteStep.checkSeats;
            tellcopter(WriteCommand.checkSeatsInfo, isBootload);
            return true;
        }

        if (!isCopterWriteConnected || !isConnected()) {
            testLog.onPrint("飞机断开");
            isFailure = true;
            cancelRomUpdate();
            isUploading = false;
            uploadListener.onFailure();
            return true;
        } else if (isFailure) {
            cancelRomUpdate();
            return true;
        } else {
            // Example with a 1010-byte file: packet 7 gets 125 bytes, packet 8 the last 10, and
            // packet 9 finds none left, so writing is done.
            int avaLength = firmwareData.length - seq * 125;
            if (avaLength > 0) {
                if (avaLength > 125) {
                    avaLength = 125;
                } else {
                    testLog.onPrint("最后长度：" + avaLength);
                }
                byte[] data = new byte[avaLength];
                System.arraycopy(firmwareData, seq * 125, data, 0, avaLength);
                // Records the last sent index for the buffer-mode repeat check.
                lastSeq = seq;
                sendFirmwareData(seq, data);
                // Reports the byte offset of this packet, so the final value is below the file
                // size.
                uploadListener.onProgress(seq * 125, firmwareData.length);
                return false;
            } else {
                testLog.onPrint("写入完成");
                isReceivedAck = false;
                step = WriteStep.tellcopter3;
                tellcopter(WriteCommand.tellcopter3, isBootload);
                return true;
            }
        }
    }

    /**
     * Only slices under 127 bytes are framed. The 125-byte slices from sendPacket always qualify;
     * anything longer is dropped without notice.
     */
    public void sendFirmwareData(int seq, byte[] data) {
        if (data.length < 127) {
            msg_encapsulated_data curData = new msg_encapsulated_data();
            curData.seqnr = (short) seq;
            curData.data = data;

            curData.length = data.length;
            byte[] sendData = createMessage(curData);
            sendBytesToComm(sendData);
            testLog.onPrint("写入：" + seq);
        }
    }

    /**
     * param1 is 1 for buffer mode and 0 otherwise. Always returns true.
     */
    public boolean FILE_TRANS_MODE(boolean bufferMode) {
        testLog.onPrint("FILE_TRANS_MODE : " + bufferMode);
        return doCommand(GhostCmd.FILE_TRANS_MODE, bufferMode ? 1 : 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Announces the current window from calcCurrentPacketInfo; the reply is handled by
     * dealSocketInfoAck.
     */
    public void SOCKET_INFO() {
        msg_socket_info Msg_id_socket_info = new msg_socket_info();
        Msg_id_socket_info.packet_count = currentPacketCount;
        Msg_id_socket_info.min_packet_num = (short) minPacket;
        Msg_id_socket_info.max_packet_num = (short) maxPacket;
        Msg_id_socket_info.last_max_seq = 0;
        Msg_id_socket_info.check_result = 0;
        sendBytesToComm(createMessage(Msg_id_socket_info));
        testLog.onPrint("发送SOCKET_INFO : packet_count=" + currentPacketCount + " ,min_packet=" + minPacket
                + " ,max_packet=" + maxPacket);
    }

    /**
     * A window query with every count zeroed and both flags set to 1. Its reply is handled while
     * step is checkSocketInfo.
     */
    public void CHECT_SOCKET_INFO() {
        android.util.Log.d("===", "发送 check socket info");
        msg_socket_info Msg_id_socket_info = new msg_socket_info();
        Msg_id_socket_info.packet_count = 0;
        Msg_id_socket_info.min_packet_num = 0;
        Msg_id_socket_info.max_packet_num = 0;
        Msg_id_socket_info.last_max_seq = 1;
        Msg_id_socket_info.check_result = 1;
        sendBytesToComm(createMessage(Msg_id_socket_info));
    }

    /**
     * Sends an empty seats bitmap as a request. The aircraft's bitmap comes back as type 185 and
     * goes to dealSeatsInfoAck.
     */
    public void CHECT_SEATS_INFO() {
        android.util.Log.d("===", "check seats info");
        msg_seats_info Msg_id_seats_info = new msg_seats_info();
        Msg_id_seats_info.seats = new byte[32];
        Msg_id_seats_info.filled_seats = 0;
        sendBytesToComm(createMessage(Msg_id_seats_info));
    }

    /**
     * Always returns true, since it cannot see whether the aircraft acted. createMessage is called
     * once for the log line and again for the send, so the logged frame carries a different
     * sequence byte from the one sent.
     */
    private boolean doCommand(GhostCmd actionid, float param1, float param2, float param3, float param4, float param5, float param6, float param7) {
        msg_command_long req = new msg_command_long();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        // Arming and disarming go to the system-control component instead of the component from
        // the heartbeat.
        if (actionid == GhostCmd.COMPONENT_ARM_DISARM) {
            req.target_component = MAV_COMPONENT.MAV_COMP_ID_SYSTEM_CONTROL.getValue();
        }
        req.command = (short) actionid.getValue();
        req.param1 = param1;
        req.param2 = param2;
        req.param3 = param3;
        req.param4 = param4;
        req.param5 = param5;
        req.param6 = param6;
        req.param7 = param7;
        req.confirmation = 0;

        testLog.onPrint("doCommand : " + Arrays.toString(createMessage(req)));
        sendBytesToComm(createMessage(req));
        return true;
    }

    /**
     * The four camera helpers send command 3 for a photo, 1 to start video, 2 to stop video and 0
     * to query recording.
     */
    public void takePhoto(OnWriteListener listener) {
        doCamera(3, listener);
    }

    public void startVideo(OnWriteListener listener) {
        doCamera(1, listener);
    }

    public void stopVideo(OnWriteListener listener) {
        doCamera(2, listener);
    }

    public void isRecording(OnWriteListener listener) {
        doCamera(0, listener);
    }

    /**
     * State is kept in shared fields, so a new request replaces the listener, command and counters
     * of one still running. The packet is resent every cameraSendInter ms until the count runs
     * out, which reports failure, or a final reply cancels the task.
     */
    private void doCamera(final int command, final OnWriteListener listener) {
        cameraListener = listener;
        cameraCommand = command;
        cameraCountOut = 30;
        cameraSendInter = 150;
        isReceivedCameraAck = false;
        cameraTask = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                // The packet is built once with a fresh camera sequence number, so every retry
                // carries the same one.
                SendedCameraPacket packet = new SendedCameraPacket(SendedCameraPacket.baseSeq++, 2, cameraCommand);
                // Reads the shared count each time round. The handler sets it to 0 to stop, or to
                // 30 to extend.
                while (cameraCountOut-- > 0) {
                    android.util.Log.d("camera", "cameraCountOut: " + cameraCountOut + ", cameraCommand: " + cameraCommand);
                    sendBytesToComm(createMessage(packet));
                    try {
                        Thread.sleep(cameraSendInter);
                    } catch (InterruptedException shouldntHappen) {
                    }
                }
                return false;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                android.util.Log.d("camera", "canceled : " + cameraResult);
                if (listener != null) {
                    if (cameraResult) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {

                android.util.Log.d("camera", "onPostExecute : " + aBoolean);
                if (listener != null) {
                    if (aBoolean) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }
        };
        // Each request gets a new cached thread pool rather than a shared executor.
        cameraTask.executeOnExecutor(Executors.newCachedThreadPool());
    }


    /**
     * Sends TAKEOFF with the altitude in param7, then waits for GUIDED mode and the armed flag
     * before reporting.
     */
    public void takeoff(float altitude, final OnTakeOffFinish callback) {
        isTakingOff = true;
        testLog.onPrint("doCommand TAKEOFF");
        doCommand(GhostCmd.TAKEOFF, 0, 0, 0, 0, 0, 0, altitude);
        checkTakeOffResult(callback);
    }

    /**
     * Sends a single mission item with current set to 2, in the GLOBAL frame, at the current
     * telemetry altitude.
     */
    public void Followme(double destlat, double destlng)
    {
        msg_mission_item req = new msg_mission_item();
        req.target_system = CURRENT_SYSID;  // target system Id
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.command = (short) GhostCmd.WAYPOINT.getValue();   //导航记录点参数
        req.current = 2;
        req.autocontinue = 0;  // 0=手动确认下一个点，1=自动飞向下一个点
        req.frame = GhostFrame.GLOBAL.getValue();
        req.x = (float) destlat;
        req.y = (float) destlng;
        req.z = alt;
        req.param1 = 0;
        req.param2 = 2;
        req.param3 = 0;
        req.param4 = 0;
        req.seq = 0;
        sendBytesToComm(createMessage(req));
    }


    /**
     * param1 is the target angle and param2 the speed. param3 is 1 for clockwise and -1 for
     * counter-clockwise, param4 1 for relative. The shorter overloads default to clockwise,
     * absolute and a speed of 60.
     */
    public void setYaw(float fYaw, float speed, boolean clockwise, boolean relative) {
        doCommand(GhostCmd.CONDITION_YAW, fYaw, speed, clockwise ? 1.0f : -1.0f, relative ? 1.0f : 0.0f, 0, 0, 0);
    }

    public void setYaw(float fYaw, float speed, boolean relative) {
        doCommand(GhostCmd.CONDITION_YAW, fYaw, speed, (float) 1.0, relative ? 1.0f : 0.0f, 0, 0, 0);
    }

    public void setYaw(float fYaw, float speed) {
        doCommand(GhostCmd.CONDITION_YAW, fYaw, speed, (float) 1.0, 0, 0, 0, 0);
    }

    public void setYaw(float fYaw) {
        doCommand(GhostCmd.CONDITION_YAW, fYaw, 60.0f, (float) 1.0, 0, 0, 0, 0);
    }


    /**
     * Sends yaw and altitude with all eight channels in one custom message. createMessage drops it
     * while channel 3, 5 or 8 is 0.
     */
    private void SetMobileControl(short rc1, short rc2, short rc3, short rc4, short rc5, short rc6, short rc7,
                                  short rc8, float yaw, float alt) {
        msg_mobile_control rc = new msg_mobile_control();
        rc.target_component = EHANGCOPTER_COMPONENT_ID;
        rc.target_system = CURRENT_SYSID;
        rc.chan1_raw = rc1;
        rc.chan2_raw = rc2;
        rc.chan3_raw = rc3;
        rc.chan4_raw = rc4;
        rc.chan5_raw = rc5;
        rc.chan6_raw = rc6;
        rc.chan7_raw = rc7;
        rc.chan8_raw = rc8;
        rc.yaw = yaw;
        rc.alt = alt;
        sendBytesToComm(createMessage(rc));
    }

    /**
     * Only stores the values for later sends; nothing is transmitted here. Returns false and
     * changes nothing while follow-me is on.
     */
    public boolean SetATTControl(short rc1, short rc2, short rc3, short rc4, float yaw, float alt) {
        boolean bOK = false;
        if (!bFollowMe) {
            ch1out = rc1;
            ch2out = rc2;
            ch3out = rc3;
            ch4out = rc4;
            bearing = yaw;
            destalt = alt;
            bOK = true;
        }
        return bOK;
    }

    /**
     * Sends the stored outputs with the stored bearing and target altitude as one mobile-control
     * message.
     */
    private void SetMobileOut() {
        msg_mobile_control rc = new msg_mobile_control();
        rc.target_component = EHANGCOPTER_COMPONENT_ID;
        rc.target_system = CURRENT_SYSID;
        rc.chan1_raw = ch1out;
        rc.chan2_raw = ch2out;
        rc.chan3_raw = ch3out;
        rc.chan4_raw = ch4out;
        rc.chan5_raw = ch5out;
        rc.chan6_raw = ch6out;
        rc.chan7_raw = ch7out;
        rc.chan8_raw = ch8out;
        rc.yaw = bearing;
        rc.alt = destalt;
        sendBytesToComm(createMessage(rc));
    }

    /**
     * Sends the stored sticks with a new heading and altitude 0. Throttle goes through the
     * low-battery limit.
     */
    public void SetMobileOutHead(float yaw) {
        SetMobileControl(ch1out, ch2out, getLbThrottle(ch3out), ch4out, ch5out, ch6out, ch7out, ch8out, yaw, 0);
    }

    /**
     * Only one mode retry runs at a time; a call made while one is active returns without queuing.
     * Every 500 ms it checks whether the aircraft reports the target mode. If not, it resends, and
     * after 10 resends, about 5 s, it reports setModeTimeout.
     */
    private void setModeTimer(final FlightMode modein, boolean isArm) {
        if (null != tSetModeTimer || null != tSetModeTask) {
            return;
        }
        final boolean tempIsArm = isArm;
        msg_set_mode temp = new msg_set_mode();
        temp.target_system = CURRENT_SYSID;
        temp.base_mode = MAV_MODE_FLAG.CUSTOM_MODE_ENABLED.getValue();
        temp.custom_mode = modein.getValue();
        final msg_set_mode msg_mode = temp;
        tSetModeTimer = new Timer();
        tSetModeTask = new TimerTask() {
            @Override
            public void run() {
                if (modein == mode) {
                    // End of the arm sequence: ALT_HOLD was requested for arming, and with
                    // throttle at 1100 and the aircraft still disarmed the arm command is sent.
                    if (tempIsArm && mode == FlightMode.ALT_HOLD) {
                        if (!armed && ch3in == 1100) {
                            doCommand(GhostCmd.COMPONENT_ARM_DISARM, 1, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                            if (doArmCallback != null) {
                                checkArmResult(true, doArmCallback);
                            }
                        }
                    } else if (mode == FlightMode.AUTO) {
                        // On reaching AUTO, the sticks are centred and the override is confirmed
                        // through the channel timer.
                        ch1out = 1500;
                        ch2out = 1500;
                        ch3out = 1500;
                        ch4out = 1500;
                        SetChannelTimes(1500, 1500, 1500, 1500, null);
                    }
                    CancelModeTimer();
                } else {
                    if (iSetModeNumber < 10) {
                        sendBytesToComm(createMessage(msg_mode));
                        iSetModeNumber++;
                    } else {
                        iSetModeNumber = 0;
                        if (dataReceiveEvent != null) {
                            dataReceiveEvent.setModeTimeout(modein);
                        }
                        CancelModeTimer();
                    }
                }
            }
        };
        if (tSetModeTimer == null || tSetModeTask == null) {
            return;
        }
        tSetModeTimer.schedule(tSetModeTask, 0, 500);
    }

    private Timer tSetChannelTimer = null;//重复发送通道数据的定时器
    private TimerTask tSetChannelTask = null;//重复发送通道数据的任务
    private int iSetChannelNumber = 0;//已重复发送的次数

    // 是否已切换到降落模式
    private boolean alreadyChangeLandMode = false;

    /**
     * Timer, task and resend count for the mode retry. CancelModeTimer clears all three.
     */
    private Timer tSetModeTimer = null;
    private TimerTask tSetModeTask = null;
    private int iSetModeNumber = 0;

    /**
     * Taken from the autopilot byte of each heartbeat and read through isAlreadyChangeGpsMode.
     */
    private boolean alreadyChangeGpsMode = false;

    /**
     * Clearing both fields lets setModeTimer start again; resetting the count gives the next
     * request a full 10 resends.
     */
    private void CancelModeTimer() {
        if (tSetModeTimer != null) {
            tSetModeTimer.cancel();
            tSetModeTimer = null;
        }
        if (tSetModeTask != null) {
            tSetModeTask.cancel();
            tSetModeTask = null;
        }
        iSetModeNumber = 0;
    }

    /**
     * Sends the same set-mode message twice, 10 ms apart. Global.mysleep blocks the calling thread
     * for that time.
     */
    private void setMode(msg_set_mode msg) {
        sendBytesToComm(createMessage(msg));
        Global.mysleep(10);
        sendBytesToComm(createMessage(msg));
    }

    /**
     * The name is matched in upper case with valueOf, so an unknown name throws
     * IllegalArgumentException. Known modes outside the listed ten, such as GUIDED and TOY, return
     * null.
     */
    @SuppressLint("DefaultLocale")
    private msg_set_mode translateMode(String modein) {

        msg_set_mode msg = new msg_set_mode();
        msg.target_system = CURRENT_SYSID;
        switch (FlightMode.valueOf(modein.toUpperCase())) {
            case NORMAL:
            case AUTO:
            case RTL:
            case LOITER:
            case ACRO:
            case ALT_HOLD:
            case CIRCLE:
            case POSITION:
            case LAND:
            case OF_LOITER:
                msg.base_mode = (byte) MAV_MODE_FLAG.CUSTOM_MODE_ENABLED.getValue();
                msg.custom_mode = FlightMode.valueOf(modein.toUpperCase()).getValue();
                break;
            default:
                msg = null;
                break;
        }
        return msg;
    }

    /**
     * The deprecated String.getBytes copies the low eight bits of each char into param_id. Type 4
     * marks the value as a 32-bit float.
     */
    private void setParam(String param_id, float value) {
        msg_param_set req = new msg_param_set();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        req.param_value = value;
        req.param_type = 0x04;        //32位浮点数参数类型
        sendBytesToComm(createMessage(req));
    }


    /**
     * The same message as setParam, but it also records the value in Global.ParamList without
     * waiting for the aircraft to confirm it.
     */
    public void setParamA(String param_id, float value) {
        msg_param_set req = new msg_param_set();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;

        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        req.param_value = value;

        req.param_type = 0x04;        //32位浮点数参数类型
        sendBytesToComm(createMessage(req));
        Global.ParamList.put(param_id, value);


    }

    /**
     * Builds the same message as setParam.
     */
    private void setParamB(String param_id, float value) {
        msg_param_set req = new msg_param_set();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;

        param_id.getBytes(0, param_id.length(), req.param_id, 0);

        req.param_value = value;

        req.param_type = 0x04;        //32位浮点数参数类型
        sendBytesToComm(createMessage(req));
    }

    /**
     * Sends each entry on a background thread, 50 ms apart. Global.CompassParamList is rebuilt
     * from the map as each one is sent; no echo is awaited.
     */
    public void setCompassParam(final Map<String, Float> map) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> keys = map.keySet();
                Global.CompassParamList.clear();
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    float value = map.get(key);
                    msg_param_set req = new msg_param_set();
                    req.target_system = CURRENT_SYSID;
                    req.target_component = EHANGCOPTER_COMPONENT_ID;
                    key.getBytes(0, key.length(), req.param_id, 0);
                    req.param_value = value;
                    req.param_type = 0x04;        //32位浮点数参数类型
                    sendBytesToComm(createMessage(req));
                    Global.CompassParamList.put(key, value);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Requests one parameter by name. The value comes back as type 22, reaching getParamValue.
     */
    public void request_read(String param_id) {
        msg_param_request_read req = new msg_param_request_read();

        req.param_index = -1; //index use param_id
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        param_id.getBytes(0, param_id.length(), req.param_id, 0);
        sendBytesToComm(createMessage(req));
    }

    /**
     * Asks for the mission list. The count arrives as type 44 and goes to getWpCount.
     */
    public void GetWPCount() {
        msg_mission_request_list req = new msg_mission_request_list();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        sendBytesToComm(createMessage(req));
    }


    /**
     * Requests one mission item; the reply is type 39, reported through getWP.
     */
    public void GetWP(short index) {

        msg_mission_request req = new msg_mission_request();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.seq = index;
        sendBytesToComm(createMessage(req));

    }


    /**
     * Writes one mission item from a Locationwp. Its lat and lng are narrowed to float for the x
     * and y fields.
     */
    public void SetWP(Locationwp loc, short index, GhostFrame frame) {
        msg_mission_item req = new msg_mission_item();
        req.target_system = CURRENT_SYSID;  // target system Id
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.command = (short) loc.id.getValue();
        req.current = 0;
        req.autocontinue = 1;  // write all 1
        req.frame = frame.getValue();
        req.x = (float) loc.lat;
        req.y = (float) loc.lng;
        req.z = loc.alt;
        req.param1 = loc.p1;
        req.param2 = loc.p2;
        req.param3 = loc.p3;
        req.param4 = loc.p4;
        req.seq = index;
        sendBytesToComm(createMessage(req));

    }

    /**
     * Writes a bare mission item at the given position and altitude, with all four params zero.
     */
    public void SetWP(double destlat, double destlng, short index, float alt, short command, short frame) {
        msg_mission_item req = new msg_mission_item();
        req.target_system = CURRENT_SYSID;  // target system Id
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.command = command;
        req.current = 0;
        req.autocontinue = 1;  // write all 1
        req.frame = frame;
        req.x = (float) destlat;
        req.y = (float) destlng;
        req.z = alt;
        req.param1 = 0;
        req.param2 = 0;
        req.param3 = 0;
        req.param4 = 0;
        req.seq = index;
        sendBytesToComm(createMessage(req));

    }

    /**
     * Sends the mission count; the aircraft then asks for items one at a time, reported through
     * GetMissionRequest.
     */
    public void setWPCount(short wp_total) {
        msg_mission_count req = new msg_mission_count();
        req.target_system = CURRENT_SYSID;  // target system Id
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.count = wp_total;
        sendBytesToComm(createMessage(req));
    }


    /**
     * The low-battery refusal applies only when an error listener is registered. With none, the
     * waypoint is sent even in a low-battery state.
     */
    private void FlyTo(double destlat, double destlng, short index, float alt, float p1, float p2, float p3, float p4, int cur) {
        if (isLowBatteryLand() && requestErrorListener != null) {
            requestErrorListener.onError(RequestError.forbiddenChangeModeInLBLand);
        } else if (isLowBatteryRTL() && requestErrorListener != null) {
            requestErrorListener.onError(RequestError.forbiddenChangeModeInLBRTL);
        } else {
            msg_mission_item req = new msg_mission_item();
            req.target_system = CURRENT_SYSID;  // target system Id
            req.target_component = EHANGCOPTER_COMPONENT_ID;
            req.command = (short) GhostCmd.WAYPOINT.getValue();   //导航记录点参数
            req.current = cur;
            req.autocontinue = 1;  // 0=手动确认下一个点，1=自动飞向下一个点
            req.frame = GhostFrame.GLOBAL_RELATIVE_ALT.getValue();
            req.x = (float) destlat;
            req.y = (float) destlng;
            req.z = alt;
            req.param1 = p1;
            req.param2 = p2;
            req.param3 = p3;
            req.param4 = p4;
            req.seq = index;
            sendBytesToComm(createMessage(req));
        }

    }


    /**
     * Flies to a point in the relative-altitude frame, with current set to 2 and all params zero.
     */
    public void FlyTo(double destlat, double destlng, float alt)//目标 float alt 高度
    {
        FlyTo(destlat, destlng, (short) 0, alt, 0, 0, 0, 0, 2);
    }

    /**
     * Same as FlyTo but with param4 set to 1.
     */
    public void followMe(double destlat, double destlng, float alt)//目标 float alt 高度
    {
        FlyTo(destlat, destlng, (short) 0, alt, 0, 0, 0, 1, 2);
    }

    /**
     * The rate and stream id are sent as the enums' values; bstart 1 starts the stream and 0 stops
     * it.
     */
    private void getDatastream(MAV_DATA_STREAM data_stream_id, MAV_DATA_SPEED hzrate, int bstart) {
        msg_request_data_stream req = new msg_request_data_stream();
        req.target_system = CURRENT_SYSID;
        req.target_component = EHANGCOPTER_COMPONENT_ID;
        req.req_message_rate = hzrate;
        req.start_stop = bstart;
        req.req_stream_id = data_stream_id;
        sendBytesToComm(createMessage(req));

    }

    /**
     * Requests only the streams whose seen-bit is still clear, 60 ms apart, so repeated calls from
     * initCopterData ask just for what is missing.
     */
    private void getCopterData() {
        android.util.Log.d("=====", "getCopterData");
        if ((signFlag & (1)) == 0) {
            getDatastream(MAV_DATA_STREAM.EXTENDED_STATUS, MAV_DATA_SPEED.rate5, 1);
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if ((signFlag & (1 << 1)) == 0) {
            getDatastream(MAV_DATA_STREAM.EXTRA1, MAV_DATA_SPEED.rate4, 1);
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if ((signFlag & (1 << 2)) == 0) {
            getDatastream(MAV_DATA_STREAM.EXTRA2, MAV_DATA_SPEED.rate5, 1);
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if ((signFlag & (1 << 3)) == 0) {
            getDatastream(MAV_DATA_STREAM.RC_CHANNELS, MAV_DATA_SPEED.raterc, 1);
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stream id 0 at rate 0 with start_stop 0 turns every stream off.
     */
    public void stopCopterData() {
        getDatastream(MAV_DATA_STREAM.ALL, MAV_DATA_SPEED.rate0, 0);
    }

    /**
     * Starts the raw sensor stream at the rateattitude value.
     */
    public void getCopterSENSORSData() {
        getDatastream(MAV_DATA_STREAM.RAW_SENSORS, MAV_DATA_SPEED.rateattitude, 1);

    }

    /**
     * Switches to AUTO, then waits for AUTO and armed, and afterwards for LOITER, before
     * reporting.
     */
    public void takeoff(final OnTakeOffFinish callback) {
        setModeInter(FlightMode.AUTO);
        checkTakeOffResult2(callback);
    }

    /**
     * Clears the init and seen flags, so the next decoded frame runs stream setup again.
     */
    public void reGetStreamData() {
        isInitial = false;
        signFlag = 0;
        canReceiverAllData = false;
    }

    private boolean isReceivedChannel = false;// 是否已收到遥控通道数据

    /**
     * Polls the armed flag every 200 ms, 30 times, about 6 s. The callback runs on the main thread
     * through onPostExecute.
     */
    private void checkArmResult(final boolean armit, final OnSdkCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... params) {
                for (int i = 0; i < 30; i++) {
                    try {
                        Thread.sleep(200);
                        if (armed == armit) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                return armed == armit;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Set when takeoff is requested and cleared by the monitoring loop or a failed takeoff.
     */
    private boolean isTakingOff = false;

    /**
     * Waits up to about 6 s for GUIDED and armed. On success it centres the sticks and then
     * watches for up to 20 s. When takeoff is complete, altitude is above 5 m and the mode is
     * still GUIDED, it switches to LOITER and calls onFinish on that background thread.
     */
    private void checkTakeOffResult(final OnTakeOffFinish callback) {
        testLog.onPrint("开始起飞");
        new AsyncTask<Void, Void, Boolean>() {


            @Override
            protected Boolean doInBackground(final Void... params) {
                for (int i = 0; i < 30; i++) {
                    try {
                        Thread.sleep(200);
                        if (mode == FlightMode.GUIDED && armed) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                return mode == FlightMode.GUIDED && armed;
            }


            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess();
                    ch1out = 1500;
                    ch2out = 1500;
                    ch3out = 1500; //油门不动
                    ch4out = 1500;
                    SetChannel();
                    testLog.onPrint("起飞成功");
                    new Thread(new Runnable() {
                        int completeCount = 20;

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            while (completeCount-- > 0) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                isTakingOff = false;
                                // Setting the count to 0 ends the loop after this pass, so
                                // onFinish is called at most once.
                                if (isTakeOffCompleted() && alt > 5 && mode == FlightMode.GUIDED) {
                                    completeCount = 0;
                                    testLog.onPrint("到达起飞点，切换到loiter模式");
                                    ch1out = 1500;
                                    ch2out = 1500;
                                    ch3out = 1500; //油门不动
                                    ch4out = 1500;
                                    setMode(FlightMode.LOITER, false);
                                    callback.onFinish();
                                }
                            }
                        }
                    }).start();
                } else {
                    isTakingOff = false;
                    callback.onFailure();
                    testLog.onPrint("起飞失败");
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());

    }

    /**
     * The AUTO-mode variant: it waits for AUTO and armed, then up to 20 s for the aircraft to
     * enter LOITER. It sends no channel or mode change itself.
     */
    private void checkTakeOffResult2(final OnTakeOffFinish callback) {
        testLog.onPrint("开始起飞");
        new AsyncTask<Void, Void, Boolean>() {


            @Override
            protected Boolean doInBackground(final Void... params) {
                for (int i = 0; i < 30; i++) {
                    try {
                        Thread.sleep(200);
                        if (mode == FlightMode.AUTO && armed) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                return mode == FlightMode.AUTO && armed;
            }


            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess();
                    testLog.onPrint("起飞成功");
                    new Thread(new Runnable() {
                        int completeCount = 20;

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            while (completeCount-- > 0) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                isTakingOff = false;
                                if (mode == FlightMode.LOITER) {
                                    completeCount = 0;
                                    testLog.onPrint("到达起飞点，切换到loiter模式");
                                    callback.onFinish();
                                }
                            }
                        }
                    }).start();
                } else {
                    isTakingOff = false;
                    callback.onFailure();
                    testLog.onPrint("起飞失败");
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());

    }

    /**
     * Output hook for the upload and takeoff trace lines, replaceable through the testLog field.
     */
    public interface TestLog {
        void onPrint(String message);
    }

    /**
     * On a new thread, sends param1 1 every 100 ms until a zero-result ack arrives or 200 tries,
     * about 20 s, have passed.
     */
    public void stopLowBatteryRTL() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int countOut = 200;
                isReceivedRTLAck = false;
                while (!isReceivedRTLAck && countOut-- > 0) {
                    testLog.onPrint("停止低电量返航");
                    doCommand(GhostCmd.MAV_CMD_ELRALIO_UE, 1, 0, 0, 0, 0, 0, 0);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private boolean isReceivedRTLAck = false;

    /**
     * Cancels any pending resume, then after 3 s sends param1 0 until acked. setMode(LAND) in the
     * meantime sets alreadyChangeLandMode and skips the resume.
     */
    public void resumeLowBatteryRTL() {
        testLog.onPrint("3秒后不降落则恢复低电量返航");
        alreadyChangeLandMode = false;
        if (resumeLowBatteryRTLTimerTask != null) {
            resumeLowBatteryRTLTimerTask.cancel();
            resumeLowBatteryRTLTimerTask = null;
        }
        if (resumeLowBatteryRTLTimer != null) {
            resumeLowBatteryRTLTimer.cancel();
            resumeLowBatteryRTLTimer = null;
        }
        resumeLowBatteryRTLTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (!alreadyChangeLandMode) {
                    int countOut = 200;
                    isReceivedRTLAck = false;
                    while (!isReceivedRTLAck && countOut-- > 0) {
                        testLog.onPrint("恢复低电量返航");
                        doCommand(GhostCmd.MAV_CMD_ELRALIO_UE, 0, 0, 0, 0, 0, 0, 0);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        resumeLowBatteryRTLTimer = new Timer();
        resumeLowBatteryRTLTimer.schedule(resumeLowBatteryRTLTimerTask, 3000);
    }

    private Timer resumeLowBatteryRTLTimer;
    private TimerTask resumeLowBatteryRTLTimerTask;

    /**
     * Only one channel confirmation runs at a time. Every 300 ms it checks whether the aircraft's
     * channels 1-4 equal ch1out-ch4out. It resends the same message up to 20 times, about 6 s,
     * then reports a timeout. With isArm, success while disarmed at throttle 1100 moves on to
     * ALT_HOLD.
     */
    private void setChannelTimer(final msg_rc_channels_override msg, final boolean isArm, final OnSdkCallback callback) {
        if (null != tSetChannelTimer || null != tSetChannelTask) {
            return;
        }
        final boolean isArmFinal = isArm;
        tSetChannelTimer = new Timer();
        tSetChannelTask = new TimerTask() {
            @Override
            public void run() {
                if (ch1out == ch1in && ch2out == ch2in
                        && ch3out == ch3in && ch4out == ch4in) {
                    CancelChannelTimer();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    if (isArmFinal && !armed && ch3in == 1100) {
                        setModeInter(FlightMode.ALT_HOLD, true);
                    }
                } else {
                    if (iSetChannelNumber < 20) {
                        sendBytesToComm(createMessage(msg));
                        iSetChannelNumber++;
                    } else {
                        iSetChannelNumber = 0;
                        if (dataReceiveEvent != null) {
                            dataReceiveEvent.setChannelTimeout();
                        }
                        CancelChannelTimer();
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
            }
        };
        if (null == tSetChannelTimer || null == tSetChannelTask) {
            return;
        }
        tSetChannelTimer.schedule(tSetChannelTask, 0, 300);
    }

    /**
     * Clears both fields so setChannelTimer accepts a new request, and resets the count for the
     * next one.
     */
    private void CancelChannelTimer() {
        if (tSetChannelTimer != null) {
            tSetChannelTimer.cancel();
            tSetChannelTimer = null;
        }
        if (tSetChannelTask != null) {
            tSetChannelTask.cancel();
            tSetChannelTask = null;
        }
        iSetChannelNumber = 0;
    }

    public void SetChannelTimes(int ch1, int ch2, int ch3, int ch4, final OnSdkCallback sdkCallback) {
        SetChannelTimes(ch1, ch2, ch3, ch4, false, sdkCallback);
    }

    /**
     * Sends channels 1-4 as given and 5-8 from the stored outputs, then confirms through the
     * timer. The timer compares against ch1out-ch4out, so callers set those to the same values
     * first, as doARM and setMode do.
     */
    public void SetChannelTimes(int ch1, int ch2, int ch3, int ch4, boolean isArm, final OnSdkCallback callback) {
        // bearing -1 marks the heading as unset for the next mobile-control send.
        bearing = -1;
        msg_rc_channels_override msg = new msg_rc_channels_override();
        msg.target_component = EHANGCOPTER_COMPONENT_ID;
        msg.target_system = CURRENT_SYSID;
        msg.chan1_raw = (short) ch1;
        msg.chan2_raw = (short) ch2;
        msg.chan3_raw = (short) ch3;
        msg.chan4_raw = (short) ch4;
        msg.chan5_raw = ch5out;
        msg.chan6_raw = ch6out;
        msg.chan7_raw = ch7out;
        msg.chan8_raw = ch8out;
        sendBytesToComm(createMessage(msg));
        setChannelTimer(msg, isArm, callback);
    }


    /**
     * One send of all stored outputs, with no confirmation. Channel 3 goes through the low-battery
     * throttle limit.
     */
    public void SetChannel() //刷新遥控信息(一次性)
    {
        bearing = -1;
        msg_rc_channels_override msg = new msg_rc_channels_override();
        msg.target_component = EHANGCOPTER_COMPONENT_ID;
        msg.target_system = CURRENT_SYSID;
        msg.chan1_raw = ch1out;
        msg.chan2_raw = ch2out;
        msg.chan3_raw = getLbThrottle(ch3out);
        msg.chan4_raw = ch4out;
        msg.chan5_raw = ch5out;
        msg.chan6_raw = ch6out;
        msg.chan7_raw = ch7out;
        msg.chan8_raw = ch8out;
        sendBytesToComm(createMessage(msg));
    }

    /**
     * Only in low-battery landing below 20 m: throttle is mapped to 1400 + (x - 1500) * 0.625,
     * with 1350 as the floor. Examples: 1500 gives 1400, 1900 gives 1650, and 1100 gives 1150,
     * which is raised to 1350.
     */
    private short getLbThrottle(short ch3outOrig) {
        if (isLowBatteryLand() && alt < 20) {
            ch3outOrig = (short) (1400 + (ch3outOrig - 1500) * 0.625);
            if (ch3outOrig < 1350) {
                ch3outOrig = 1350;
            }
        }
        return ch3outOrig;
    }

    /**
     * These setters change only the named outputs, keep the others, and send everything once. The
     * stored values persist for later sends.
     */
    public void SetChannel(int ch1, int ch2, int ch3, int ch4) //刷新遥控信息(一次性)
    {
        ch1out = (short) ch1;
        ch2out = (short) ch2;
        ch3out = (short) ch3;
        ch4out = (short) ch4;
        SetChannel();
    }

    public void SetChannel(int ch1, int ch2, int ch3, int ch4, int ch5, int ch6, int ch7, int ch8) //刷新遥控信息(一次性)
    {
        ch1out = (short) ch1;
        ch2out = (short) ch2;
        ch3out = (short) ch3;
        ch4out = (short) ch4;
        ch5out = (short) ch5;
        ch6out = (short) ch6;
        ch7out = (short) ch7;
        ch8out = (short) ch8;
        SetChannel();
    }

    public void SetChannel12(int ch1, int ch2) //刷新遥控信息(一次性)
    {
        ch1out = (short) ch1;
        ch2out = (short) ch2;
        SetChannel();
    }

    public void SetChannel1(int ch1) //刷新遥控信息(一次性)
    {
        ch1out = (short) ch1;
        SetChannel();
    }

    public void SetChannel2(int ch2) //刷新遥控信息(一次性)
    {
        ch2out = (short) ch2;
        SetChannel();
    }

    public void SetChannel3(int ch3) //刷新遥控信息(一次性)
    {
        ch3out = (short) ch3;
        SetChannel();
    }

    public void SetChannel4(int ch4) //刷新遥控信息(一次性)
    {
        ch4out = (short) ch4;
        SetChannel();
    }

    public void SetChannel5(int ch5) //刷新遥控信息(一次性)
    {
        ch5out = (short) ch5;
        SetChannel();
    }

    public void SetChannel6(int ch6) //刷新遥控信息(一次性)
    {
        ch6out = (short) ch6;
        SetChannel();
    }

    public void SetChannel7(int ch7) //刷新遥控信息(一次性)
    {
        ch7out = (short) ch7;
        SetChannel();
    }

    public void SetChannel8(int ch8) //刷新遥控信息(一次性)
    {
        ch8out = (short) ch8;
        SetChannel();
    }

    /**
     * Unknown names throw from translateMode; names that map to null send nothing.
     */
    private void setMode(String modein) // 设置飞控模式
    {
        msg_set_mode msg = translateMode(modein);
        if (msg != null)
            setMode(msg);
    }

    /**
     * Pairing on sends 1 and stoppair below sends 0. A pairing reply arrives as type 201 and calls
     * paired().
     */
    public void startpair() {
        msg_set_pair Msg_set_pair = new msg_set_pair();
        Msg_set_pair.pair = 1;
        sendBytesToComm(createMessage(Msg_set_pair));
    }

    public void stoppair() {
        msg_set_pair Msg_set_pair = new msg_set_pair();
        Msg_set_pair.pair = 0;
        sendBytesToComm(createMessage(Msg_set_pair));
    }

    public void setOnRequstErrorListener(OnRequestErrorListener listener) {
        requestErrorListener = listener;
    }

    /**
     * The parameter mode hides the static field, so CopterClient.mode below is the aircraft's
     * current mode. Low-battery landing allows only LAND, LOITER and ALT_HOLD; low-battery return
     * allows only LAND and RTL. A refused request goes to the error listener if one is set.
     */
    public void setMode(FlightMode mode, boolean repeat) // 设置飞控模式
    {
        if (isLowBatteryLand()) {
            if (mode != FlightMode.LAND && mode != FlightMode.LOITER && mode != FlightMode.ALT_HOLD) {
                if (requestErrorListener != null) {
                    requestErrorListener.onError(RequestError.forbiddenChangeModeInLBLand);
                }
                return;
            }
        } else if (isLowBatteryRTL()) {
            if (mode != FlightMode.LAND && mode != FlightMode.RTL) {
                if (requestErrorListener != null) {
                    requestErrorListener.onError(RequestError.forbiddenChangeModeInLBRTL);
                }
                return;
            }
        }
        // NORMAL is never sent.
        if (mode == FlightMode.NORMAL) {
            return;
        }
        // Stops a pending resumeLowBatteryRTL from running.
        if (mode == FlightMode.LAND) {
            alreadyChangeLandMode = true;
        }

        // Unless the aircraft is in NORMAL mode, the stored sticks are centred. With repeat, the
        // centred values are also sent and confirmed by the channel timer.
        if (CopterClient.mode != FlightMode.NORMAL) {
            ch1out = 1500;
            ch2out = 1500;
            ch3out = 1500; //油门不动
            ch4out = 1500;
            if (repeat) {
                SetChannelTimes(1500, 1500, 1500, 1500, null);
            }
        }

        setModeInter(mode);
    }

    private void setModeInter(FlightMode modein) {
        setModeInter(modein, false);
    }

    /**
     * Sends the mode twice right away, then starts the retry timer. If a timer is already running,
     * that old one keeps its target and no new check starts.
     */
    private void setModeInter(FlightMode modein, boolean isArm) {
        msg_set_mode msg = new msg_set_mode();
        msg.target_system = CURRENT_SYSID;
        msg.base_mode = MAV_MODE_FLAG.CUSTOM_MODE_ENABLED.getValue();
        msg.custom_mode = modein.getValue();
        setMode(msg);
        setModeTimer(modein, isArm);
    }

    /**
     * Arming first centres the sticks with throttle at 1100. If the aircraft already reports 1100,
     * it arms at once in ALT_HOLD or switches to ALT_HOLD so the mode timer arms. Otherwise the
     * channel timer confirms the throttle first and then starts that mode change. Disarming sends
     * the command and polls.
     */
    public void doARM(boolean armit, OnSdkCallback callback) {
        if (armit) {
            // Already armed: success is reported without sending anything.
            if (armed) {
                if (callback != null) {
                    callback.onSuccess();
                }
                return;
            }
            ch1out = 1500;
            ch2out = 1500;
            ch3out = 1100; //油门最低
            ch4out = 1500;
            doArmCallback = callback;
            if (ch3in == 1100) {
                if (mode == FlightMode.ALT_HOLD) {
                    doCommand(GhostCmd.COMPONENT_ARM_DISARM, 1f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                    if (doArmCallback != null) {
                        checkArmResult(true, doArmCallback);
                    }
                } else {
                    setModeInter(FlightMode.ALT_HOLD, true);
                }
            } else {
                // The channel timer gets no callback here; the final result reaches doArmCallback
                // through the mode timer and checkArmResult.
                SetChannelTimes(1500, 1500, 1100, 1500, true, null);
            }
        } else {
            doCommand(GhostCmd.COMPONENT_ARM_DISARM, 0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
            checkArmResult(false, callback);
        }
    }


    /**
     * Looked up from heartbeat byte 11 by get_MAV_AUTOPILOT; only GENERIC is sent, in the
     * station's own heartbeat.
     */
    protected enum MAV_AUTOPILOT {
        GENERIC(0), // Generic autopilot, full support for everything
        PIXHAWK(1), // PIXHAWK autopilot
        SLUGS(2), // SLUGS autopilot
        ARDUPILOTMEGA(3), // ArduPilotMega / ArduCopter
        OPENPILOT(4), // OpenPilot
        GENERIC_WAYPOINTS_ONLY(5), // Generic autopilot only supporting simple waypoints
        GENERIC_WAYPOINTS_AND_SIMPLE_NAVIGATION_ONLY(6), // Generic autopilot supporting waypoints and other simple navigation commands
        GENERIC_MISSION_FULL(7), // Generic autopilot supporting the full mission command set
        INVALID(8), // No valid autopilot, e.g. a GCS or other MAVLink component
        PPZ(9), // PPZ UAV
        UDB(10), // UAV Dev Board
        FP(11), // FlexiPilot
        PX4(12), // PX4 Autopilot
        ENUM_END(13);
        private int desc;

        MAV_AUTOPILOT(int desc) {
            this.desc = desc;
        }

        public int getValue() {
            return desc;
        }
    }


    // MAV_MODE_FLAG
    protected enum MAV_MODE_FLAG {
        /**
         * Every value except ENUM_END is a single bit. Heartbeats test SAFETY_ARMED in base_mode,
         * and set-mode messages send CUSTOM_MODE_ENABLED.
         */
        CUSTOM_MODE_ENABLED(1), // 0b00000001
        TEST_ENABLED(2), // 0b00000010 system has a test mode enabled.
        AUTO_ENABLED(4), // 0b00000100 autonomous mode enabled, system finds its own goal positions.
        GUIDED_ENABLED(8), // 0b00001000 guided mode enabled, system flies MISSIONs / mission items.
        STABILIZE_ENABLED(16), // 0b00010000 system stabilizes electronically its attitude.
        HIL_ENABLED(32), // 0b00100000 hardware in the loop simulation.
        MANUAL_INPUT_ENABLED(64), // 0b01000000 remote control input is enabled.
        SAFETY_ARMED(128), // 0b10000000 MAV safety set to armed. Motors are enabled / running / can start.
        ENUM_END(129);

        private int desc;

        MAV_MODE_FLAG(int desc) {
            this.desc = desc;
        }

        public int getValue() {
            return desc;
        }
    }

    /**
     * Looked up from heartbeat byte 10. Only GCS is sent, as the station's own type.
     */
    protected enum MAV_TYPE {
        GENERIC(0), // Generic micro air vehicle.
        FIXED_WING(1), // Fixed wing aircraft.
        QUADROTOR(2), // Quadrotor
        COAXIAL(3), // Coaxial helicopter
        HELICOPTER(4), // Normal helicopter with tail rotor.
        ANTENNA_TRACKER(5), // Ground installation
        GCS(6), // Operator control unit / ground control station
        AIRSHIP(7), // Airship, controlled
        FREE_BALLOON(8), // Free balloon, uncontrolled
        ROCKET(9), // Rocket
        GROUND_ROVER(10), // Ground rover
        SURFACE_BOAT(11), // Surface vessel, boat, ship
        SUBMARINE(12), // Submarine
        HEXAROTOR(13), // Hexarotor
        OCTOROTOR(14), // Octorotor
        TRICOPTER(15), // Tricopter
        FLAPPING_WING(16), // Flapping wing
        KITE(17), // Kite
        ENUM_END(18);

        private int desc;

        MAV_TYPE(int desc) {
            this.desc = desc;
        }

        public int getValue() {
            return desc;
        }
    }

    /**
     * The same 0-3 values that get_GPS_Status turns into labels.
     */
    public enum GPS_FIX_STATUS {
        NOGPS(0),
        NO_FIX(1),
        GPS_2D_FIX(2),
        GPS_3D_FIX(3);

        private int desc;

        GPS_FIX_STATUS(int desc) {
            this.desc = desc;
        }

        public int getValue() {
            return desc;
        }
    }

    /**
     * The value goes into the stream id byte of a data stream request. ALL with rate 0 is how
     * stopCopterData turns everything off.
     */
    public enum MAV_DATA_STREAM {
        ALL(0), // Enable all data streams
        RAW_SENSORS(1), // Enable IMU_RAW, GPS_RAW, GPS_STATUS packets.
        EXTENDED_STATUS(2), // Enable GPS_STATUS, CONTROL_STATUS, AUX_STATUS
        RC_CHANNELS(3), // Enable RC_CHANNELS_SCALED, RC_CHANNELS_RAW, SERVO_OUTPUT_RAW
        RAW_CONTROLLER(4), // Enable ATTITUDE_CONTROLLER_OUTPUT, POSITION_CONTROLLER_OUTPUT, NAV_CONTROLLER_OUTPUT.
        POSITION(6), // Enable LOCAL_POSITION, GLOBAL_POSITION/GLOBAL_POSITION_INT messages.
        EXTRA1(10), // Dependent on the autopilot
        EXTRA2(11), // Dependent on the autopilot
        EXTRA3(12), // Dependent on the autopilot
        ENUM_END(13);
        private int desc;

        MAV_DATA_STREAM(int desc) {
            this.desc = desc;
        }

        public int getValue() {
            return desc;
        }
    }

    /**
     * The value is sent as the 16-bit rate of a data stream request; ratestatus, ratesensors and
     * raterc all send 2.
     */
    public enum MAV_DATA_SPEED {
        rateattitude(10),
        rate9(9),
        rate8(8),
        rate7(7),
        rate6(6),
        rate5(5),
        rate4(4),
        rateposition(3),
        ratestatus(2),
        ratesensors(2),
        raterc(2),
        rateslow(1),
        rate0(0);

        private int desc;

        MAV_DATA_SPEED(int desc) {
            this.desc = desc;
        }

        public int getValue() {
            return desc;
        }
    }


    /**
     * MAV_COMP_ID_MISSIONPLANNER is written as the sender component of every outgoing frame, and
     * MAV_COMP_ID_SYSTEM_CONTROL is the target for arm and disarm.
     */
    protected enum MAV_COMPONENT {
        MAV_COMP_ID_ALL(0),
        MAV_COMP_ID_CAMERA(100),
        MAV_COMP_ID_SERVO1(140),
        MAV_COMP_ID_SERVO2(141),
        MAV_COMP_ID_SERVO3(142),
        MAV_COMP_ID_SERVO4(143),
        MAV_COMP_ID_SERVO5(144),
        MAV_COMP_ID_SERVO6(145),
        MAV_COMP_ID_SERVO7(146),
        MAV_COMP_ID_SERVO8(147),
        MAV_COMP_ID_SERVO9(148),
        MAV_COMP_ID_SERVO10(149),
        MAV_COMP_ID_SERVO11(150),
        MAV_COMP_ID_SERVO12(151),
        MAV_COMP_ID_SERVO13(152),
        MAV_COMP_ID_SERVO14(153),
        MAV_COMP_ID_MAPPER(180),
        MAV_COMP_ID_MISSIONPLANNER(190),
        MAV_COMP_ID_PATHPLANNER(195),
        MAV_COMP_ID_IMU(200),
        MAV_COMP_ID_IMU_2(201),
        MAV_COMP_ID_IMU_3(202),
        MAV_COMP_ID_GPS(220),
        MAV_COMP_ID_UDP_BRIDGE(240),
        MAV_COMP_ID_UART_BRIDGE(241),
        MAV_COMP_ID_SYSTEM_CONTROL(250),
        ENUM_END(251);

        private int desc;

        MAV_COMPONENT(int desc) {
            this.desc = desc;
        }

        public int getValue() {
            return desc;
        }

    }

}
