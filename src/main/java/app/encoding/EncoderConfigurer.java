package app.encoding;

import k.p0_2;

public interface EncoderConfigurer {
  /**
   * Receives the registry to fill, through its registerEncoder overloads.
   */
  void configure(@p0_2 EncoderRegistry<?> registry);
}
