// Stand-in for Flutter's MessageCodec: messages are not encoded here, so it names the codec only.
package io.flutter.plugin.common;

public interface MessageCodec<T> {}
