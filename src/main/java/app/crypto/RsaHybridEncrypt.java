package app.crypto;

import com.google.crypto.tink.HybridEncrypt;
import com.google.crypto.tink.aead.subtle.AeadFactory;
import com.google.crypto.tink.subtle.Hkdf;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * Hybrid encryption with an RSA key encapsulation and an AEAD, encrypting component.
 *
 * <p>The scheme uses the KEM-DEM construction: the Key Encapsulation Mechanism is using RSA, and
 * the Data Encapsulation Mechanism is any AEAD encryption primitive.
 *
 * <p>For encryption the caller:
 *
 * <ul>
 *   <li>Takes an RSA public key, i.e. an RSAPublicKey object.
 *   <li>Provides as input plaintext and the associated data.
 *   <li>Receives as output a complete ciphertext.
 * </ul>
 */
public final class RsaHybridEncrypt implements HybridEncrypt {

  public final RSAPublicKey recipientPublicKey;
  public final String hkdfHmacAlgo;
  public final byte[] hkdfSalt;
  public final AeadFactory aeadFactory;

  /**
   * @param recipientPublicKey an RSA public key
   * @param hkdfHmacAlgo the hmac algorithm to be used for HKDF key derivation
   * @param hkdfSalt the salt to be used for the HKDF key derivation
   * @param aeadFactory factory for AEAD instances that  can use the symmetric key resulting
   *     from the HKDF key derivation
   * @throws GeneralSecurityException if {@code recipientPublicKey} is not a valid key
   */
  public RsaHybridEncrypt(
      final RSAPublicKey recipientPublicKey,
      String hkdfHmacAlgo,
      final byte[] hkdfSalt,
      AeadFactory aeadFactory)
      throws GeneralSecurityException {
    RsaKem.validateRsaModulus(recipientPublicKey.getModulus());
    this.recipientPublicKey = recipientPublicKey;
    this.hkdfHmacAlgo = hkdfHmacAlgo;
    this.hkdfSalt = hkdfSalt;
    this.aeadFactory = aeadFactory;
  }

  @Override
  public byte[] encrypt(final byte[] plaintext, final byte[] contextInfo) throws GeneralSecurityException {
    byte[] sharedSecret = RsaKem.generateSecret(recipientPublicKey.getModulus());
    Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, recipientPublicKey);
    // With NoPadding the header has the modulus byte length, for example 256 bytes for a 2048-bit
    // key. The decrypting side splits off its first kemLength bytes as this header.
    byte[] header = cipher.doFinal(sharedSecret);

    // The decrypting side makes the identical call, so the algorithm, salt and contextInfo must
    // match there.
    byte[] aeadKey = Hkdf.computeHkdf(hkdfHmacAlgo, sharedSecret, hkdfSalt, contextInfo, aeadFactory.getKeySizeInBytes());
    byte[] ciphertext = aeadFactory.createAead(aeadKey).encrypt(plaintext, RsaKem.EMPTY_AAD);
    // The output is the header followed by the AEAD ciphertext. A 256-byte header and a 100-byte
    // ciphertext give 356 bytes.
    return ByteBuffer.allocate(header.length + ciphertext.length).put(header).put(ciphertext).array();
  }
}
