/*
 * Holds a key name together with a private and public key; the three references are set once in
 * the constructor and only exposed through getters.
 */
package brabeto.registration;

import java.security.PrivateKey;
import java.security.PublicKey;

public class BoatKey {

    private final PublicKey _publicKey;
    private final PrivateKey _privateKey;
    private final String     _keyName;

    public BoatKey(String kn, PrivateKey privateKey, PublicKey publicKey) {
        _keyName = kn;
        _privateKey = privateKey;
        _publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return _publicKey;
    }

    public PrivateKey getPrivateKey() {
        return _privateKey;
    }

    public String getKeyName() {
        return _keyName;
    }
}
