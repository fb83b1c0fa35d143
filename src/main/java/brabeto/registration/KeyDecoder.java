/*
 * Turns Base64 text into key objects: both methods decode with the standard Base64 decoder, wrap
 * the bytes in the matching encoded-key spec and ask a KeyFactory for OrigConfig.ALGO to build the
 * key.
 */
package brabeto.registration;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class KeyDecoder {

    /**
     * Expects PKCS#8 DER bytes; text outside the basic Base64 alphabet, such as line breaks, makes
     * decode throw IllegalArgumentException before any key work starts.
     */
    static public PrivateKey decodePrivateKey(String privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] pk = Base64.getDecoder().decode(privateKey);

        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pk);
        KeyFactory kf = KeyFactory.getInstance(OrigConfig.ALGO);

        return kf.generatePrivate(spec);
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo DER bytes; malformed content surfaces as
     * InvalidKeySpecException from generatePublic.
     */
    static public PublicKey decodePublicKey(String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] pk = Base64.getDecoder().decode(publicKey);

        X509EncodedKeySpec spec = new X509EncodedKeySpec(pk);
        KeyFactory kf = KeyFactory.getInstance(OrigConfig.ALGO);
        return kf.generatePublic(spec);
    }
}
