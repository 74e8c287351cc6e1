package com.dalmelio.paipan;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Android 原生视频编码器 - 通过 MethodChannel 暴露给 Flutter
 * 使用 MediaCodec (H.264 MP4)
 */
public final class NativeVideoEncoder {

    public static final Companion companion = new Companion();
    public static final String TAG = "NativeVideoEncoder";
    public static Context appContext;
    
    // MediaCodec
    
    public MediaCodec encoder;
    public MediaMuxer muxer;
    public int videoTrack = -1;
    public boolean muxerStarted;
    // 录制参数
    public int width;
    public int height;
    public int frameRate = 30;
    public long frameCount;
    public String outputPath = "";
    // 工作线程
    
    public ExecutorService worker;
    public boolean recording;
    public long startTimeNs;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public static final void addFrame(NativeVideoEncoder instance, byte[] bgraBytes, int imgWidth, int imgHeight) {
        instance.queueFrame(bgraBytes, imgWidth, imgHeight);
    }

    public static final void prepare(NativeVideoEncoder instance) {
        instance.prepareAsync();
    }

    public static final void savePhoto(NativeVideoEncoder instance, byte[] bgraBytes, int imgWidth, int imgHeight, String albumName, String format, MethodChannel.Result result) {
        instance.savePhotoAsync(bgraBytes, imgWidth, imgHeight, albumName, format, result);
    }

    public static final void setContext(Context context) {
        NativeVideoEncoder.appContext = context;
    }

    public static final boolean startRecording(NativeVideoEncoder instance, int newWidth, int newHeight, int fps, int bitrate, String newOutputPath) {
        return instance.startEncoder(newWidth, newHeight, fps, bitrate, newOutputPath);
    }

    public static final void stopRecordingReply(NativeVideoEncoder instance, MethodChannel.Result result) {
        instance.stopEncoder(result);
    }

    public final boolean startEncoder(int newWidth, int newHeight, int fps, int bitrate, String newOutputPath) {
        // H.264 编码器要求宽高为偶数，取偶数
        int finalWidth = (newWidth % 2 == 0) ? newWidth : newWidth - 1;
        int finalHeight = (newHeight % 2 == 0) ? newHeight : newHeight - 1;

        this.width = finalWidth;
        this.height = finalHeight;
        this.frameRate = fps;
        this.outputPath = newOutputPath;
        this.frameCount = 0L;
        this.videoTrack = -1;
        this.muxerStarted = false;

        try {
            // 1. 删除旧文件
            new File(newOutputPath).delete();

            // 2. 配置 MediaCodec（编码器）
            MediaFormat videoFormat = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, finalWidth, finalHeight);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2); // 每2秒一个关键帧
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

            this.encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaCodec enc = this.encoder;
            enc.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.encoder.start();

            // 3. 配置 MediaMuxer（封装器）
            this.muxer = new MediaMuxer(newOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // 4. 在单独线程中处理编码
            this.worker = Executors.newSingleThreadExecutor();
            // All frame timestamps are measured from this point.
            this.startTimeNs = System.nanoTime();
            this.recording = true;

            return true;
        } catch (Exception e) {
            releaseEncoder();
            return false;
        }
    }

    public final void stopEncoder(MethodChannel.Result result) {
        if (!this.recording) {
            result.success(null);
            return;
        }
        // Cleared first so that frames arriving after stop are no longer queued.
        this.recording = false;
        String path = this.outputPath;
        ExecutorService exec = this.worker;
        if (exec != null) {
            // 在工作线程中结束编码，完成后回传输出路径
            exec.execute(() -> {
                try {
                    this.drainEncoder(true);
                    this.releaseEncoder();
                    new Handler(Looper.getMainLooper()).post(() -> result.success(path));
                } catch (Exception e) {
                    this.releaseEncoder();
                    new Handler(Looper.getMainLooper()).post(() -> result.success(null));
                }
            });
        }
    }

    public final void queueFrame(byte[] bgraBytes, int imgWidth, int imgHeight) {
        if (this.recording) {
            ExecutorService exec = this.worker;
            if (exec != null) {
                exec.execute(() -> {
                    try {
                        MediaCodec enc = this.encoder;
                        if (enc != null) {
                            // Waits at most 10 ms for an input buffer. If none is free, the frame
                            // is dropped without error.
                            int inputBufferId = enc.dequeueInputBuffer(10000L);
                            if (inputBufferId >= 0) {
                                ByteBuffer inputBuffer = enc.getInputBuffer(inputBufferId);
                                if (inputBuffer != null) {
                                    byte[] yuvFrame = this.convertToYuv(bgraBytes, imgWidth, imgHeight, this.width, this.height);
                                    inputBuffer.clear();
                                    inputBuffer.put(yuvFrame);
                                    // The timestamp is wall-clock microseconds since start, not
                                    // frameCount divided by frameRate. Gaps between frames are
                                    // kept as they happened.
                                    long presentationTimeUs = (System.nanoTime() - this.startTimeNs) / 1000L;
                                    enc.queueInputBuffer(inputBufferId, 0, yuvFrame.length, presentationTimeUs, 0);
                                    this.frameCount++;
                                    this.drainEncoder(false);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                });
            }
        }
    }

    public final void drainEncoder(boolean endOfStream) {
        MediaCodec enc = this.encoder;
        if (enc != null) {
            MediaMuxer mux = this.muxer;
            if (mux == null) return;

            boolean awaitEndOfStream = false;
            if (endOfStream) {
                int inputBufferId = enc.dequeueInputBuffer(10000L);
                if (inputBufferId >= 0) {
                    enc.queueInputBuffer(inputBufferId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    awaitEndOfStream = true;
                }
            }

            while (true) {
                int outputBufferId = enc.dequeueOutputBuffer(this.bufferInfo, 10000L);
                // The muxer track can only be added once the
                // encoder reports its real output format, so the muxer is started here rather than
                // in startEncoder.
                if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = enc.getOutputFormat();
                    this.videoTrack = mux.addTrack(newFormat);
                    mux.start();
                    this.muxerStarted = true;
                } else if (outputBufferId >= 0) {
                    ByteBuffer encodedBuffer = enc.getOutputBuffer(outputBufferId);
                    if (encodedBuffer != null) {
                        // Codec config data already reaches the muxer
                        // through the output format, so its size is zeroed and it is not written
                        // as a sample.
                        if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            this.bufferInfo.size = 0;
                        }
                        // Samples that arrive before the muxer has started are dropped, because
                        // writeSampleData needs a started muxer and a valid track.
                        if (this.bufferInfo.size > 0 && this.muxerStarted) {
                            encodedBuffer.position(this.bufferInfo.offset);
                            encodedBuffer.limit(this.bufferInfo.offset + this.bufferInfo.size);
                            mux.writeSampleData(this.videoTrack, encodedBuffer, this.bufferInfo);
                        }
                        enc.releaseOutputBuffer(outputBufferId, false);
                        // End of stream only follows the empty input queued with that flag above.
                        if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }
                } else if (!awaitEndOfStream || outputBufferId != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Any other negative id, such as a dequeue timeout, ends this pass. Pending
                    // output is collected on the next call. Once end of stream is queued, a
                    // timeout waits on until the end-of-stream buffer comes out.
                    break;
                }
            }
        }
    }

    public final void prepareAsync() {
        // Creates, starts and releases a throwaway 64x64 encoder off the calling thread. The
        // outcome is discarded and failures are ignored.
        new Thread(() -> {
            try {
                MediaFormat vf = MediaFormat.createVideoFormat("video/avc", 64, 64);
                vf.setInteger(MediaFormat.KEY_BIT_RATE, 500000);
                vf.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                vf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                vf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

                MediaCodec probe = MediaCodec.createEncoderByType("video/avc");

                try {
                    probe.configure(vf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    probe.start();
                    probe.stop();
                } finally {
                    probe.release();
                }
            } catch (Exception e) {
            }
        }).start();
    }

    public final void releaseEncoder() {
        // Each step has its own try, so a failed stop still lets release run. Stopping a muxer
        // that never started throws, and that is ignored here.
        try {
            MediaCodec enc = this.encoder;
            if (enc != null) enc.stop();
        } catch (Exception e) {}
        try {
            MediaCodec enc = this.encoder;
            if (enc != null) enc.release();
        } catch (Exception e) {}
        try {
            MediaMuxer mux = this.muxer;
            if (mux != null) mux.stop();
        } catch (Exception e) {}
        try {
            MediaMuxer mux = this.muxer;
            if (mux != null) mux.release();
        } catch (Exception e) {}
        this.encoder = null;
        this.muxer = null;
        ExecutorService exec = this.worker;
        // shutdown lets a running task finish, so calling this from inside a worker task is
        // allowed.
        if (exec != null) exec.shutdown();
        this.worker = null;
    }

    public final byte[] convertToYuv(byte[] bgra, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int ySize = dstWidth * dstHeight;
        // Y plane plus one interleaved UV plane at a quarter resolution. For example, 1280x720
        // gives a 921600-byte Y plane and 1382400 bytes in total.
        byte[] yuv = new byte[(ySize * 3) / 2];
        int yIndex = 0;

        for (int row = 0; row < dstHeight; row++) {
            // The source stride is srcWidth * 4 bytes. dstWidth must not exceed srcWidth, and bgra
            // must reach row dstHeight-1, or the index runs out of bounds.
            int srcRow = row * srcWidth * 4;
            boolean isEvenRow = (row & 1) == 0;
            // Chroma is written only on even rows. Each pair is one U and one V byte for a 2x2
            // block, taken from the top-left pixel. For example, row 4 with dstWidth 1280 starts
            // at ySize + 2560. Odd rows never use the 0.
            int uvIndex = isEvenRow ? (row >> 1) * dstWidth + ySize : 0;

            for (int col = 0; col < dstWidth; col++) {
                int offset = srcRow + col * 4;
                // Bytes 0, 1 and 2 of each 4-byte pixel are read as r, g and b. Byte 3 is ignored.
                int r = bgra[offset] & 0xFF;
                int g = bgra[offset + 1] & 0xFF;
                int b = bgra[offset + 2] & 0xFF;

                // RGBA -> YUV420 半平面 (Y 平面 + UV 交错)
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yuv[yIndex++] = (byte) y;

                if (isEvenRow && ((col & 1) == 0)) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    yuv[uvIndex++] = (byte) u;
                    yuv[uvIndex++] = (byte) v;
                }
            }
        }
        return yuv;
    }

    public final void savePhotoAsync(byte[] bgraBytes, int imgWidth, int imgHeight, String albumName, String format, MethodChannel.Result result) {
        if (bgraBytes != null && imgWidth > 0 && imgHeight > 0) {
            Context ctx = appContext;
            if (ctx == null) {
                result.success(Boolean.FALSE);
                return;
            }
            new Thread(() -> {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
                    // Bytes are copied raw in the bitmap's own ARGB_8888 memory order. The buffer
                    // must hold at least width*height*4 bytes, or the call throws and the result
                    // is false.
                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bgraBytes));

                    // 确定格式
                    boolean isPng = "png".equals(format);
                    String ext = isPng ? "png" : "jpg";
                    String mime = isPng ? "image/png" : "image/jpeg";
                    String fileName = "compass_" + System.currentTimeMillis() + "." + ext;

                    // 保存到相册
                    String relativePath = albumName.length() > 0
                        ? Environment.DIRECTORY_PICTURES + "/" + albumName
                        : Environment.DIRECTORY_PICTURES;

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    // From API 29 the item is hidden while pending and placed under the album
                    // folder. Below 29 there is no RELATIVE_PATH, so the album name is not
                    // applied.
                    if (Build.VERSION.SDK_INT >= 29) {
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    }

                    Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        OutputStream os = ctx.getContentResolver().openOutputStream(uri);
                        if (os != null) {
                            try {
                                if (isPng) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
                                }
                            } finally {
                                os.close();
                            }
                        }
                        bitmap.recycle();

                        // Clearing IS_PENDING makes the finished image visible to other apps.
                        if (Build.VERSION.SDK_INT >= 29) {
                            values.clear();
                            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                            ctx.getContentResolver().update(uri, values, null, null);
                        }

                        new Handler(Looper.getMainLooper()).post(() -> result.success(Boolean.TRUE));
                    } else {
                        bitmap.recycle();
                        new Handler(Looper.getMainLooper()).post(() -> result.success(Boolean.FALSE));
                    }
                } catch (Exception e) {
                    new Handler(Looper.getMainLooper()).post(() -> result.success(Boolean.FALSE));
                }
            }).start();
        } else {
            result.success(Boolean.FALSE);
        }
    }


    public static final class Companion {
        public Companion() {
        }

        public final void register(BinaryMessenger binaryMessenger, Context context) {
            NativeVideoEncoder.setContext(context);
            final MethodChannel channel = new MethodChannel(binaryMessenger, "app/native_video_encoder");
            // One encoder instance serves every call on this channel, so there is only one
            // recording at a time.
            final NativeVideoEncoder encoder = new NativeVideoEncoder();
            channel.setMethodCallHandler((call, result) -> {
                String method = call.method;
                if (method == null) {
                    result.notImplemented();
                    return;
                }
                switch (method) {
                    case "startRecording": {
                        Object arguments = call.arguments;
                        Map map = arguments instanceof Map ? (Map)arguments : null;
                        Object widthArg = map != null ? map.get("width") : null;
                        Integer widthValue = widthArg instanceof Integer ? (Integer)widthArg : null;
                        // Arguments that are missing or not an Integer fall back to 0 for size, 30
                        // for fps and 4000000 for bitrate. An empty string is used for the path.
                        int width = widthValue != null ? widthValue : 0;
                        Object heightArg = map != null ? map.get("height") : null;
                        Integer heightValue = heightArg instanceof Integer ? (Integer)heightArg : null;
                        int height = heightValue != null ? heightValue : 0;
                        Object fpsArg = map != null ? map.get("fps") : null;
                        Integer fpsValue = fpsArg instanceof Integer ? (Integer)fpsArg : null;
                        int fps = fpsValue != null ? fpsValue : 30;
                        Object bitrateArg = map != null ? map.get("bitrate") : null;
                        Integer bitrateValue = bitrateArg instanceof Integer ? (Integer)bitrateArg : null;
                        int bitrate = bitrateValue != null ? bitrateValue : 4000000;
                        Object pathArg = map != null ? map.get("outputPath") : null;
                        String s = pathArg instanceof String ? (String)pathArg : null;
                        String path = s != null ? s : "";
                        result.success(NativeVideoEncoder.startRecording(encoder, width, height, fps, bitrate, path));
                        return;
                    }
                    case "addFrame": {
                        Object arguments = call.arguments;
                        Map map = arguments instanceof Map ? (Map)arguments : null;
                        Object dataArg = map != null ? map.get("data") : null;
                        byte[] data = dataArg instanceof byte[] ? (byte[])dataArg : null;
                        Object widthArg = map != null ? map.get("width") : null;
                        Integer widthValue = widthArg instanceof Integer ? (Integer)widthArg : null;
                        int width = widthValue != null ? widthValue : 0;
                        Object heightArg = map != null ? map.get("height") : null;
                        Integer heightValue = heightArg instanceof Integer ? (Integer)heightArg : null;
                        int height = heightValue != null ? heightValue : 0;
                        if (data != null) {
                            NativeVideoEncoder.addFrame(encoder, data, width, height);
                        }

                        // Replies at once, before the frame is encoded. Failures in encoding are
                        // never reported back.
                        result.success(null);
                        return;
                    }
                    case "stopRecording":
                        // The reply is sent later from the worker, with the output path or null.
                        NativeVideoEncoder.stopRecordingReply(encoder, result);
                        break;
                    case "prepare":
                        NativeVideoEncoder.prepare(encoder);
                        // Replies true before the probe thread has run, so this does not report
                        // codec support.
                        result.success(Boolean.TRUE);
                        break;
                    case "savePhoto": {
                        Object arguments = call.arguments;
                        Map map = arguments instanceof Map ? (Map)arguments : null;
                        Object dataArg = map != null ? map.get("data") : null;
                        byte[] data = dataArg instanceof byte[] ? (byte[])dataArg : null;
                        Object widthArg = map != null ? map.get("width") : null;
                        Integer widthValue = widthArg instanceof Integer ? (Integer)widthArg : null;
                        int width = widthValue != null ? widthValue : 0;
                        Object heightArg = map != null ? map.get("height") : null;
                        Integer heightValue = heightArg instanceof Integer ? (Integer)heightArg : null;
                        int height = heightValue != null ? heightValue : 0;
                        Object albumArg = map != null ? map.get("album") : null;
                        String s = albumArg instanceof String ? (String)albumArg : null;
                        String album = s != null ? s : "";
                        Object formatArg = map != null ? map.get("format") : null;
                        String format = formatArg instanceof String ? (String)formatArg : null;
                        if (format == null) {
                            format = "jpeg";
                        }

                        NativeVideoEncoder.savePhoto(encoder, data, width, height, album, format, result);
                        break;
                    }
                    default:
                        result.notImplemented();
                }
            });
        }
    }
}
