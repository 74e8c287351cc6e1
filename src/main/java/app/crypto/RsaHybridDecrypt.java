package app.crypto;

import gi.z_2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;

import jh.j_2;

/**
 * Hybrid encryption with an RSA key encapsulation and an AEAD, decrypting component.
 *
 * <p>For decryption, the caller:
 *
 * <ul>
 *   <li>Takes an RSA private key as input during initialization.
 *   <li>Provides as input ciphertext, and the associated data used in encryption.
 *   <li>Gets back the original plaintext.
 * </ul>
 */
public final class RsaHybridDecrypt implements j_2 {

  public final RSAPrivateKey recipientPrivateKey;
  public final byte[] hkdfSalt;
  public final String hkdfHmacAlgo;
  public final mh.a_2 aeadFactory;

  /**
   * @param recipientPrivateKey a private RSA key
   * @param hkdfHmacAlgo the hmac algorithm to be used for HKDF key derivation
   * @param hkdfSalt the salt to be used for the HKDF key derivation
   * @param aeadFactory factory for AEAD instances that  can use the symmetric key resulting
   *     from the HKDF key derivation
   * @throws GeneralSecurityException if {@code recipientPrivateKey} is not a valid key
   */
  public RsaHybridDecrypt(
      final RSAPrivateKey recipientPrivateKey,
      String hkdfHmacAlgo,
      final byte[] hkdfSalt,
      mh.a_2 aeadFactory)
      throws GeneralSecurityException {
    b_2.e(recipientPrivateKey.getModulus());
    this.recipientPrivateKey = recipientPrivateKey;
    this.hkdfSalt = hkdfSalt;
    this.hkdfHmacAlgo = hkdfHmacAlgo;
    this.aeadFactory = aeadFactory;
  }

  @Override
  public byte[] b(final byte[] ciphertext, final byte[] contextInfo)
      throws GeneralSecurityException {
    // The ciphertext holds the RSA-encrypted secret in its first kemLength bytes, then the AEAD
    // payload. This is the order RsaHybridEncrypt writes.
    int kemLength = b_2.a(recipientPrivateKey.getModulus());
    // Shorter input is rejected before slicing. Input of exactly kemLength bytes passes an empty
    // payload to the AEAD.
    if (ciphertext.length < kemLength) {
      throw new GeneralSecurityException(String.format("Ciphertext must be of at least size %d bytes, but got %d", kemLength, ciphertext.length));
    }
    ByteBuffer c = ByteBuffer.wrap(ciphertext);
    byte[] kemCiphertext = new byte[kemLength];
    c.get(kemCiphertext);

    // This is raw RSA without padding, the same transformation the encrypting side uses. Changing
    // one side alone breaks decryption.
    Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, recipientPrivateKey);
    byte[] sharedSecret = cipher.doFinal(kemCiphertext);

    // contextInfo goes into key derivation, not into the AEAD associated data. It must equal the
    // value given at encryption.
    byte[] aeadKey =
        z_2.b(hkdfHmacAlgo, sharedSecret, hkdfSalt, contextInfo, aeadFactory.b());
    jh.b_2 aead = aeadFactory.a(aeadKey);

    byte[] payloadCiphertext = new byte[c.remaining()];
    c.get(payloadCiphertext);
    // The associated data is the fixed b_2.a, the same value the encrypting side passes.
    return aead.b(payloadCiphertext, b_2.a);
  }
}
