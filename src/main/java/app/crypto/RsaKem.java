package app.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/** The RSA key encapsulation steps shared by RsaHybridEncrypt and RsaHybridDecrypt. */
final class RsaKem {

  /** The associated data both sides pass to the AEAD. */
  static final byte[] EMPTY_AAD = new byte[0];

  static final int MIN_RSA_KEY_LENGTH_BITS = 2048;

  private static final SecureRandom RANDOM = new SecureRandom();

  private RsaKem() {}

  static void validateRsaModulus(BigInteger modulus) throws GeneralSecurityException {
    if (modulus.bitLength() < MIN_RSA_KEY_LENGTH_BITS) {
      throw new GeneralSecurityException(String.format(
          "RSA key must be of at least size %d bits, but got %d", MIN_RSA_KEY_LENGTH_BITS, modulus.bitLength()));
    }
  }

  static int bigIntSizeInBytes(BigInteger modulus) {
    return (modulus.bitLength() + 7) / 8;
  }

  /** A random secret in [1, modulus), big-endian in exactly the modulus's byte length. */
  static byte[] generateSecret(BigInteger modulus) {
    BigInteger secret;
    do {
      secret = new BigInteger(modulus.bitLength(), RANDOM);
    } while (secret.signum() <= 0 || secret.compareTo(modulus) >= 0);
    byte[] bytes = secret.toByteArray();
    byte[] out = new byte[bigIntSizeInBytes(modulus)];
    int copy = Math.min(bytes.length, out.length);
    System.arraycopy(bytes, bytes.length - copy, out, out.length - copy, copy);
    return out;
  }
}
