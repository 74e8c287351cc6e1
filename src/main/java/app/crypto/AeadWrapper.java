package app.crypto;

import java.security.GeneralSecurityException;

import jh.i_2;

/**
 * A wrapper around an AEAD ({@link jh.b_2}) or a deterministic AEAD ({@link i_2}) object which
 * lets you use either type of primitive via a single common API.
 *
 * It can be used any place where both types of primitives are acceptable.
 */
public class AeadWrapper {

  /**
   * Each constructor sets one of these fields and leaves the other null. Encrypt and decrypt use
   * aead whenever it is non-null, and deterministicAead otherwise.
   */
  public final jh.b_2 aead;
  public final i_2 deterministicAead;

  public AeadWrapper(jh.b_2 aead) {
    this.aead = aead;
    this.deterministicAead = null;
  }

  public AeadWrapper(i_2 daead) {
    this.aead = null;
    this.deterministicAead = daead;
  }

  public byte[] decrypt(final byte[] ciphertext, final byte[] associatedData)
      throws GeneralSecurityException {
    // Both branches take the arguments in the same order, so callers can treat the two primitives
    // alike.
    if (aead != null) {
      return aead.b(ciphertext, associatedData);
    } else {
      return deterministicAead.b(ciphertext, associatedData);
    }
  }

  public byte[] encrypt(final byte[] plaintext, final byte[] associatedData)
      throws GeneralSecurityException {
    if (aead != null) {
      return aead.a(plaintext, associatedData);
    } else {
      return deterministicAead.a(plaintext, associatedData);
    }
  }
}
