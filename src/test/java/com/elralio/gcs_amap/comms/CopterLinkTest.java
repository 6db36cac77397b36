/*
 * Connects the app's CopterClient to a CopterDevice and checks the callbacks its DataReceiveEvent
 * gets for frames the device sends. Before each test, connect waits for a connection plus a first
 * heartbeat. Afterwards, disconnect stops the client and its connect executor before dropping the
 * device. Tests feed frames through copter.send and poll events with waitFor, which pumps the main
 * looper until the expected text appears.
 */
package com.elralio.gcs_amap.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.CopterDevice;

/** The app's CopterClient talking to the copter stand-in over the Bluetooth socket: the frame rules no job test reaches. */
@RunWith(RobolectricTestRunner.class)
public class CopterLinkTest {

    private static final String MAC = "00:15:83:0C:BF:3F";

    private final CopterDevice copter = new CopterDevice();
    /** What the client reported to its DataReceiveEvent, as "method [args]". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private CopterClient client;

    @Before
    public void connect() throws Exception {
        copter.attach(MAC, "ELRALIO UAV");
        client = new CopterClient(Robolectric.buildActivity(Activity.class).setup().get());
        client.SetOnDataReceiveEvent((DataReceiveEvent) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DataReceiveEvent.class}, (proxy, method, args) -> {
                    // Each callback, whatever its method, becomes text such as "getParamValue
                    // [RATE_PIT_P, 0.15]"; a call without arguments shows its args as null.
                    events.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                }));
        client.connect(MAC);
        waitFor(() -> client.isConnected() && heard("heartbeat"));
    }

    @After
    public void disconnect() {
        client.disconnect();
        client.shutDownConnectExecutor();
        copter.drop();
    }

    @Test
    public void parameterIsReadAndWritten() throws Exception {
        client.request_read("FIRMWARE_VERSION");
        waitFor(() -> heard("getParamValue [FIRMWARE_VERSION, 12547.0]"));
        client.setParamA("RATE_PIT_P", 0.15f);
        // The expected text needs the value to arrive as a Float: 0.15f widened to a double would
        // print as 0.15000000596046448.
        waitFor(() -> heard("getParamValue [RATE_PIT_P, 0.15]"));
        assertEquals(0.15f, copter.getParams().get("RATE_PIT_P"), 0f);
    }

    @Test
    public void frameWithBadCrcIsDropped() throws Exception {
        byte[] bad = paramValue("BAD_CRC", 1f);
        // XOR with 0x55 flips four bits of the last byte so the frame fails its check; the good
        // frame after it proves the client kept reading.
        bad[bad.length - 1] ^= 0x55;
        copter.send(bad);
        copter.send(paramValue("GOOD_CRC", 2f));
        waitFor(() -> heard("getParamValue [GOOD_CRC, 2.0]"));
        assertFalse(heard("getParamValue [BAD_CRC"));
    }

    @Test
    public void levelCopterWithEvenMotorsIsNotReportedUnbalanced() throws Exception {
        // Each motor's balance nibble is 7: level and even, in bursts longer than the error's count.
        byte[] level = copter.frame(30, ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).putInt(0x7777).array());
        for (int i = 0; i < 20; i++) {
            copter.send(level);
        }
        // This frame is sent last as a marker. The test relies on frames being read in order: once
        // it is heard, the level frames ahead of it have been read, so no onError is a real
        // result.
        copter.send(paramValue("AFTER_LEVEL", 1f));
        waitFor(() -> heard("getParamValue [AFTER_LEVEL"));
        assertFalse(events.toString(), heard("onError"));
    }

    private boolean heard(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private byte[] paramValue(String name, float value) {
        ByteBuffer p = ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN).putFloat(value)
                .putShort((short) 1).putShort((short) 0);
        // The payload is 25 bytes: the float value, the shorts 1 and 0, the name cut or
        // zero-padded to 16 ASCII bytes, then the byte 9. For example, GOOD_CRC gets 8 zero bytes
        // of padding.
        p.put(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 16)).put((byte) 9);
        return copter.frame(22, p.array());
    }

    /** Runs the main looper (paused under Robolectric) until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // With 20 ms sleeps this makes at most about 500 passes before the timeout assertion
        // fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
