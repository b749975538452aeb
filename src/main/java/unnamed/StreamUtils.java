package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    private static final String TAG = "StreamUtils";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static byte[] readBytes(InputStream in) {
        return toByteArray(in);
    }

    // Reads to the end of the stream without closing it
    public static byte[] toByteArray(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to read stream: " + e.getMessage());
            return null;
        }
        return out.toByteArray();
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            hex[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(hex);
    }

    public static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static boolean isHex(String text) {
        return text != null && text.matches("[0-9A-Fa-f]*");
    }

    // Big-endian, as the segment offsets are written
    public static int readInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    public static int readIntOrDefault(byte[] bytes, int defaultValue) {
        return (bytes == null || bytes.length != 4) ? defaultValue : readInt(bytes);
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String emptyIfNull(String text) {
        return text == null ? "" : text;
    }

    // The DOM serializer escapes the markup characters itself; only what XML 1.0 cannot hold goes
    public static String toXmlText(String text) {
        return text == null ? "" : text.replaceAll("[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD\\uD800-\\uDBFF\\uDC00-\\uDFFF]", "");
    }

    public static String buildEntryName(String prefix, String extension, String uuid) {
        return prefix + uuid + "." + extension;
    }

    public static String buildFileName(String prefix, String extension, String uuid) {
        return buildEntryName(prefix, extension, uuid);
    }

    // Little-endian, as RIFF/WAV header fields are
    public static byte[] intToBytes(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    public static byte[] shortToBytes(short value) {
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }

    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected();
    }

    public static boolean isWifiAvailable(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // The app's servers may be on the local network: the connected state decides, no outside host is tried
    public static boolean isInternetAccessible(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isOnline(Context context) {
        return isInternetAccessible(context);
    }
}
