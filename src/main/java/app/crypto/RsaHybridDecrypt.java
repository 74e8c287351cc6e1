package app.crypto;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.HybridDecrypt;
import com.google.crypto.tink.aead.subtle.AeadFactory;
import com.google.crypto.tink.subtle.Hkdf;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;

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
public final class RsaHybridDecrypt implements HybridDecrypt {

  public final RSAPrivateKey recipientPrivateKey;
  public final byte[] hkdfSalt;
  public final String hkdfHmacAlgo;
  public final AeadFactory aeadFactory;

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
      AeadFactory aeadFactory)
      throws GeneralSecurityException {
    RsaKem.validateRsaModulus(recipientPrivateKey.getModulus());
    this.recipientPrivateKey = recipientPrivateKey;
    this.hkdfSalt = hkdfSalt;
    this.hkdfHmacAlgo = hkdfHmacAlgo;
    this.aeadFactory = aeadFactory;
  }

  @Override
  public byte[] decrypt(final byte[] ciphertext, final byte[] contextInfo)
      throws GeneralSecurityException {
    // The ciphertext holds the RSA-encrypted secret in its first kemLength bytes, then the AEAD
    // payload. This is the order RsaHybridEncrypt writes.
    int kemLength = RsaKem.bigIntSizeInBytes(recipientPrivateKey.getModulus());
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
        Hkdf.computeHkdf(hkdfHmacAlgo, sharedSecret, hkdfSalt, contextInfo, aeadFactory.getKeySizeInBytes());
    Aead aead = aeadFactory.createAead(aeadKey);

    byte[] payloadCiphertext = new byte[c.remaining()];
    c.get(payloadCiphertext);
    // The associated data is the fixed RsaKem.EMPTY_AAD, the same value the encrypting side passes.
    return aead.decrypt(payloadCiphertext, RsaKem.EMPTY_AAD);
  }
}
