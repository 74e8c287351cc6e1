// Stand-in for Flutter's BinaryMessenger. With no codec, the messenger keeps each channel's
// handler by the channel's name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
