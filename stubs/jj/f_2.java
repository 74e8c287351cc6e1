// Stand-in for Walle's channel reader (not served). Walle writes the channel into the app's own APK:
// the APK Signing Block's pair with ID 0x71777777 holds JSON whose "channel" is the answer.
package jj;

import android.content.Context;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class f_2 {
    private static final int CHANNEL_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final String BLOCK_MAGIC = "APK Sig Block 42";

    /** The channel, or the default when the file, block, pair or key is missing. */
    public static String d(Context context, String defaultValue) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            String channel = new JSONObject(readPair(apk)).optString("channel", null);
            return channel != null ? channel : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static String readPair(RandomAccessFile apk) throws Exception {
        // The end of central directory record holds the central directory's offset; the signing
        // block ends right before it with its size and magic.
        long length = apk.length();
        int tail = (int) Math.min(length, 22 + 0xFFFF);
        ByteBuffer end = read(apk, length - tail, tail);
        int eocd = -1;
        for (int i = tail - 22; i >= 0 && eocd < 0; i--) {
            if (end.getInt(i) == EOCD_SIGNATURE) {
                eocd = i;
            }
        }
        long centralDirectory = end.getInt(eocd + 16) & 0xFFFFFFFFL;
        ByteBuffer footer = read(apk, centralDirectory - 24, 24);
        if (!BLOCK_MAGIC.equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))) {
            throw new IllegalStateException("no APK Signing Block");
        }
        long blockSize = footer.getLong(0);
        ByteBuffer pairs = read(apk, centralDirectory - blockSize, (int) blockSize - 24);
        while (pairs.remaining() >= 12) {
            long pairLength = pairs.getLong();
            int id = pairs.getInt();
            int valueLength = (int) pairLength - 4;
            if (id == CHANNEL_ID) {
                return new String(pairs.array(), pairs.position(), valueLength, StandardCharsets.UTF_8);
            }
            pairs.position(pairs.position() + valueLength);
        }
        throw new IllegalStateException("no channel pair");
    }

    private static ByteBuffer read(RandomAccessFile apk, long offset, int size) throws Exception {
        byte[] bytes = new byte[size];
        apk.seek(offset);
        apk.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
