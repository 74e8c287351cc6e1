package app.encoding;

import k.p0_2;

import ri.d_2;
import ri.f_2;

/**
 * T is the implementing type, so each registerEncoder returns T and calls can be chained.
 */
public interface EncoderRegistry<T extends EncoderRegistry<T>> {

  @p0_2
  <U> T registerEncoder(
      @p0_2 Class<U> type, @p0_2 d_2<? super U> encoder
  );

  @p0_2
  <U> T registerEncoder(
      @p0_2 Class<U> type, @p0_2 f_2<? super U> encoder
  );
}
