/*
 * Checks that an EncoderConfigurer written as a lambda can register an ObjectEncoder and a
 * ValueEncoder in one chained expression. It does this by handing in a Recorder that stores each
 * registration in a map keyed by class.
 */
package app.encoding;

import static org.junit.Assert.assertEquals;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class EncoderRegistryTest {

  /** The registry a caller hands in; each registerEncoder returns it, so calls chain. */
  static final class Recorder implements EncoderRegistry<Recorder> {
    /**
     * LinkedHashMap keeps registration order, though Map.equals ignores order. A second
     * registration for the same class replaces the first.
     */
    final Map<Class<?>, Object> encoders = new LinkedHashMap<>();

    @Override public <U> Recorder registerEncoder(Class<U> type, ObjectEncoder<? super U> encoder) {
      encoders.put(type, encoder);
      return this;
    }

    @Override public <U> Recorder registerEncoder(Class<U> type, ValueEncoder<? super U> encoder) {
      encoders.put(type, encoder);
      return this;
    }
  }

  /** A configurer registers both kinds of encoder through the chained registry. */
  @Test
  public void configurerRegistersThroughChainedRegistry() {
    ObjectEncoder<StringBuilder> builder = (value, context) -> context.add("length", value.length());
    ValueEncoder<String> text = (value, context) -> context.add(value);
    EncoderConfigurer configurer = registry -> registry.registerEncoder(StringBuilder.class, builder).registerEncoder(String.class, text);
    Recorder recorder = new Recorder();
    configurer.configure(recorder);
    assertEquals(Map.of(StringBuilder.class, builder, String.class, text), recorder.encoders);
  }
}
