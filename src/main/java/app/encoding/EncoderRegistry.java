/*
 * Self-typed registry contract where each registerEncoder overload binds a class to an object or
 * value encoder and returns T for chained calls.
 */
package app.encoding;

import androidx.annotation.NonNull;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;

public interface EncoderRegistry<T extends EncoderRegistry<T>> {

  @NonNull
  <U> T registerEncoder(
      @NonNull Class<U> type, @NonNull ObjectEncoder<? super U> encoder
  );

  @NonNull
  <U> T registerEncoder(
      @NonNull Class<U> type, @NonNull ValueEncoder<? super U> encoder
  );
}
