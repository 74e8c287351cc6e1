/*
 * One-method callback that is handed an EncoderRegistry of any self type.
 */
package app.encoding;

import androidx.annotation.NonNull;

public interface EncoderConfigurer {
  void configure(@NonNull EncoderRegistry<?> registry);
}
