package com.app.elralio.copter.utils.file;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The processor architecture, which picks the native library to download.
 */
public class HardwareUtil {
    private static final String ARMV7 = "ARMV7";
    private static final String AARCH64 = "AARCH64";
    private static final String X86 = "X86";
    private static final String X64 = "X64";

    /**
     * ARMV7, AARCH64, X86 or X64: from the first ABI the device supports, else from os.arch.
     * Anything unknown counts as ARMV7.
     */
    public static String getSoArch() {
        String[] abis = Build.SUPPORTED_ABIS;
        // The first entry is the ABI the device prefers, so only that one is checked.
        if (abis != null && abis.length > 0 && abis[0] != null) {
            String abi = abis[0].toLowerCase(Locale.US);
            // Prefixes cover "arm64-v8a", and both "armeabi-v7a" and "armeabi" map to ARMV7.
            if (abi.startsWith("arm64")) {
                return AARCH64;
            } else if (abi.startsWith("armeabi")) {
                return ARMV7;
            } else if (abi.equals("x86_64")) {
                return X64;
            } else if (abi.equals("x86")) {
                return X86;
            }
        }
        // The "" default means no null check is needed. Any arm string such as "armv7l" falls
        // through to ARMV7.
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.US);
        if (arch.startsWith("aarch64") || arch.startsWith("arm64")) {
            return AARCH64;
        } else if (arch.equals("x86_64") || arch.equals("amd64")) {
            return X64;
        } else if (arch.equals("x86") || arch.matches("i[3-6]86")) {
            return X86;
        }
        return ARMV7;
    }

    /**
     * Free text for reports: os.arch and the ABIs the device supports.
     */
    public static String getCpuArch() {
        String abis = Build.SUPPORTED_ABIS == null ? "" : TextUtils.join(",", Build.SUPPORTED_ABIS);
        // getProperty has no default here, so a missing os.arch prints as "null".
        return System.getProperty("os.arch") + " (" + abis + ")";
    }
}
