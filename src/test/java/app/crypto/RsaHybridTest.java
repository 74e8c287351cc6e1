/*
 * Checks the RSA hybrid encryptor and decryptor end to end with freshly generated 2048-bit and
 * 1024-bit keys. These cover the ciphertext layout, a wrong context, input too short for the
 * header, and keys below the minimum size. Both sides are built with the same HMAC name, salt and
 * AEAD factory. A second test checks that AeadWrapper passes associated data through both to
 * randomized AES-GCM and to deterministic AES-SIV.
 */
package app.crypto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.crypto.tink.aead.subtle.AeadFactory;
import com.google.crypto.tink.subtle.AesGcmJce;
import com.google.crypto.tink.subtle.AesSiv;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import org.junit.Test;

public class RsaHybridTest {

  private static final byte[] SALT = "salt".getBytes(UTF_8);
  /**
   * Asks for 16-byte keys, so the key handed to AesGcmJce is AES-128.
   */
  private static final AeadFactory AES_GCM = new AeadFactory() {
    @Override public int getKeySizeInBytes() { return 16; }
    @Override public com.google.crypto.tink.Aead createAead(byte[] key) throws GeneralSecurityException {
      return new AesGcmJce(key);
    }
  };

  /**
   * Uses the default JCA RSA generator; bits sets the modulus length.
   */
  private static KeyPair rsa(int bits) throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(bits);
    return gen.generateKeyPair();
  }

  /** Round trip, header split, context info bound into the key, short input and small keys refused. */
  @Test
  public void hybridRoundTripAndErrors() throws Exception {
    KeyPair keys = rsa(2048);
    RsaHybridEncrypt enc = new RsaHybridEncrypt((RSAPublicKey) keys.getPublic(), "HmacSha256", SALT, AES_GCM);
    RsaHybridDecrypt dec = new RsaHybridDecrypt((RSAPrivateKey) keys.getPrivate(), "HmacSha256", SALT, AES_GCM);
    byte[] message = "hello hybrid".getBytes(UTF_8);
    byte[] info = "context".getBytes(UTF_8);

    byte[] ct = enc.encrypt(message, info);
    // 256-byte RSA header, then AES-GCM: 12-byte IV, payload, 16-byte tag.
    assertEquals(256 + 12 + message.length + 16, ct.length);
    assertArrayEquals(message, dec.decrypt(ct, info));

    // Decrypting with a different info must throw rather than return wrong bytes.
    assertThrows(GeneralSecurityException.class, () -> dec.decrypt(ct, "other".getBytes(UTF_8)));
    // A 2048-bit modulus gives (2048 + 7) / 8 = 256 header bytes, so 255 bytes cannot even hold
    // the header.
    assertThrows(GeneralSecurityException.class, () -> dec.decrypt(Arrays.copyOf(ct, 255), info));

    // 1024 bits is below RsaKem.MIN_RSA_KEY_LENGTH_BITS (2048), so both constructors must refuse
    // the key.
    KeyPair small = rsa(1024);
    assertThrows(GeneralSecurityException.class,
        () -> new RsaHybridEncrypt((RSAPublicKey) small.getPublic(), "HmacSha256", SALT, AES_GCM));
    assertThrows(GeneralSecurityException.class,
        () -> new RsaHybridDecrypt((RSAPrivateKey) small.getPrivate(), "HmacSha256", SALT, AES_GCM));
  }

  /** The wrapper reaches the right primitive with the associated data, for both kinds. */
  @Test
  public void aeadWrapperOverAeadAndDeterministicAead() throws Exception {
    byte[] message = "wrapped".getBytes(UTF_8);
    byte[] ad = "ad".getBytes(UTF_8);

    // A 16-byte key selects AES-128-GCM.
    AeadWrapper aead = new AeadWrapper(new AesGcmJce(new byte[16]));
    byte[] ct = aead.encrypt(message, ad);
    assertArrayEquals(message, aead.decrypt(ct, ad));
    assertThrows(GeneralSecurityException.class, () -> aead.decrypt(ct, "other".getBytes(UTF_8)));

    // AesSiv takes a 64-byte key.
    AeadWrapper daead = new AeadWrapper(new AesSiv(new byte[64]));
    byte[] dct = daead.encrypt(message, ad);
    // Equal ciphertexts from two encryptions show the deterministic path; the GCM case above uses
    // a fresh random IV each time.
    assertArrayEquals(dct, daead.encrypt(message, ad));
    assertArrayEquals(message, daead.decrypt(dct, ad));
    assertThrows(GeneralSecurityException.class, () -> daead.decrypt(dct, "other".getBytes(UTF_8)));
  }
}
