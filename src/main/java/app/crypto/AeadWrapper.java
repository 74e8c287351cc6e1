package app.crypto;

import java.security.GeneralSecurityException;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.DeterministicAead;

/**
 * A wrapper around an AEAD ({@link Aead}) or a deterministic AEAD ({@link DeterministicAead}) object which
 * lets you use either type of primitive via a single common API.
 *
 * It can be used any place where both types of primitives are acceptable.
 */
public class AeadWrapper {

  /**
   * Each constructor sets one of these fields and leaves the other null. Encrypt and decrypt use
   * aead whenever it is non-null, and deterministicAead otherwise.
   */
  public final Aead aead;
  public final DeterministicAead deterministicAead;

  public AeadWrapper(Aead aead) {
    this.aead = aead;
    this.deterministicAead = null;
  }

  public AeadWrapper(DeterministicAead daead) {
    this.aead = null;
    this.deterministicAead = daead;
  }

  public byte[] decrypt(final byte[] ciphertext, final byte[] associatedData)
      throws GeneralSecurityException {
    // Both branches take the arguments in the same order, so callers can treat the two primitives
    // alike.
    if (aead != null) {
      return aead.decrypt(ciphertext, associatedData);
    } else {
      return deterministicAead.decryptDeterministically(ciphertext, associatedData);
    }
  }

  public byte[] encrypt(final byte[] plaintext, final byte[] associatedData)
      throws GeneralSecurityException {
    if (aead != null) {
      return aead.encrypt(plaintext, associatedData);
    } else {
      return deterministicAead.encryptDeterministically(plaintext, associatedData);
    }
  }
}
