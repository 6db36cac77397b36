package com.elralio.gcs_amap.comms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 飞控通信公用方法：小端字节序转换、参数缓存等。
 */
public class Global {

    /**
     * Parameters last written with CopterClient.setParamA, by name.
     */
    public static Map<String, Float> ParamList = new ConcurrentHashMap<>();

    /**
     * Compass parameters last written with CopterClient.setCompassParam, by name.
     */
    public static Map<String, Float> CompassParamList = new ConcurrentHashMap<>();

    /**
     * Signed 16-bit little-endian value at offset.
     */
    public static int bytesToInt16(byte[] b, int offset) {
        // The cast to short sign-extends, so bytes FF FF give -1 here but 65535 from
        // bytesToUInt16.
        return (short) (((b[offset + 1] & 0xFF) << 8) | (b[offset] & 0xFF));
    }

    /**
     * Unsigned 16-bit little-endian value at offset, 0 to 65535.
     */
    public static int bytesToUInt16(byte[] b, int offset) {
        return ((b[offset + 1] & 0xFF) << 8) | (b[offset] & 0xFF);
    }

    /**
     * Signed 32-bit little-endian value at offset.
     */
    public static int bytesToInt32(byte[] b, int offset) {
        // Java bytes are signed, so each byte is masked; otherwise 0x80 would set every higher
        // bit. Bytes 01 00 00 80 give 0x80000001, which is -2147483647.
        return ((b[offset + 3] & 0xFF) << 24) | ((b[offset + 2] & 0xFF) << 16)
                | ((b[offset + 1] & 0xFF) << 8) | (b[offset] & 0xFF);
    }

    /**
     * Unsigned 32-bit little-endian value at offset. It is returned as int (the callers store it
     * in int fields), so values above Integer.MAX_VALUE come back negative.
     */
    public static int bytesToUInt32(byte[] b, int offset) {
        // The bits are identical to bytesToInt32. Widen with & 0xFFFFFFFFL where the unsigned
        // value is needed.
        return bytesToInt32(b, offset);
    }

    /**
     * IEEE 754 float stored little-endian at offset.
     */
    public static float bytesTofloat(byte[] b, int offset) {
        // Bytes 00 00 80 3F give 1.0f.
        return Float.intBitsToFloat(bytesToInt32(b, offset));
    }

    /**
     * 4 bytes, low byte first.
     */
    public static byte[] int32ToBytes(int value) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Only the low 8 bits of each shift are kept. 0x12345678 gives 78 56 34 12, and -1
            // gives FF FF FF FF.
            b[i] = (byte) (value >> (i * 8));
        }
        return b;
    }

    /**
     * 2 bytes, low byte at [0].
     */
    public static byte[] shortToBytes(short value) {
        byte[] b = new byte[2];
        b[0] = (byte) value;
        b[1] = (byte) (value >> 8);
        return b;
    }

    /**
     * IEEE 754 float as 4 bytes, low byte first.
     */
    public static byte[] floatToBytes(float value) {
        return int32ToBytes(Float.floatToIntBits(value));
    }

    /**
     * Sleeps the current thread for ms milliseconds; an interrupt ends the sleep early.
     */
    public static void mysleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt returns normally, so the caller cannot tell the sleep was cut short.
            e.printStackTrace();
        }
    }

    /**
     * value as a percentage of range, kept within 0 to 100. Returns -1 when range is not positive,
     * so the value cannot be placed.
     */
    public static float valueToPer(float value, float range) {
        if (range <= 0) {
            return -1;
        }
        // For example, value 30 with range 120 gives 25, -5 gives 0 and 150 gives 100.
        float per = value * 100 / range;
        if (per < 0) {
            per = 0;
        } else if (per > 100) {
            per = 100;
        }
        return per;
    }
}
