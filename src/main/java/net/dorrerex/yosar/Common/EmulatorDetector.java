/*
 * Guesses whether the app runs on an emulator from static Build properties. isEmulator returns
 * true as soon as one of seven checks matches: fingerprint, hardware, model, manufacturer,
 * product, primary ABI, and brand together with device.
 */
package net.dorrerex.yosar.Common;

import android.os.Build;

public class EmulatorDetector {

    private static boolean isX86Abi() {
        boolean answer = false;
        try {
            // Only the first, most preferred ABI is compared, and matching is exact and
            // case-sensitive. An empty SUPPORTED_ABIS array ends up in the catch and yields false.
            final String abi = Build.SUPPORTED_ABIS[0];
            if (abi.equals("x86") ||
                    abi.equals("x32") ||
                    abi.equals("x86_64") ||
                    abi.equals("x86-64") ||
                    abi.equals("x64") ||
                    abi.equals("IA64") ||
                    abi.equals("AMD64"))
                answer = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return answer;
    }

    private static boolean isGenericFingerprint() {
        final String fingerprint = Build.FINGERPRINT;
        // These are prefix tests, so a fingerprint that contains generic only later in the string
        // does not match.
        return fingerprint.startsWith("generic") ||
                fingerprint.startsWith("unknown");
    }

    private static boolean isGoldfishHardware() {
        final String hardware = Build.HARDWARE;
        return hardware.contains("goldfish") || hardware.contains("ranchu");
    }

    private static boolean isGenymotion() {
        final String manufacturer = Build.MANUFACTURER;
        return manufacturer.contains("Genymotion");
    }

    private static boolean isEmulatorModel() {
        final String model = Build.MODEL;
        return model.contains("google_sdk") ||
                model.contains("Emulator") ||
                model.contains("Android SDK built for x86");
    }

    private static boolean isEmulatorProduct() {
        final String product = Build.PRODUCT;
        // The plain sdk test already covers sdk_google, google_sdk and sdk_x86, so any product
        // name containing sdk counts.
        return product.contains("sdk_google") ||
                product.contains("google_sdk") ||
                product.contains("sdk") ||
                product.contains("sdk_x86") ||
                product.contains("vbox86p") ||
                product.contains("emulator") ||
                product.contains("simulator");
    }

    public static boolean isEmulator() {
        // The checks short-circuit left to right, so the ABI test runs only when every earlier
        // string check has failed.
        return isGenericFingerprint()
                || isGoldfishHardware()
                || isEmulatorModel()
                || isGenymotion()
                || isEmulatorProduct()
                || isX86Abi()
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
