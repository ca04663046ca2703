package okhttp3.internal.http2;

import java.io.IOException;

import kotlin.jvm.JvmField;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when a stream is reset.
 */
public final class StreamResetException extends IOException {
  /** The reason why the stream was reset. */
  @JvmField
  @NotNull
  public final ErrorCode errorCode;

  /**
   * The message embeds the error code's string form, so logs show it without reading errorCode.
   */
  public StreamResetException(@NotNull ErrorCode errorCode) {
    super("stream was reset: " + errorCode);
    this.errorCode = errorCode;
  }
}
