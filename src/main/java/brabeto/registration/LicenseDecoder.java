/*
 * Parses a signed license from raw bytes and checks its signature. The constructor decodes the
 * bytes with OrigConfig.CHARSET and splits them on OrigConfig.SEPARATOR into exactly seven fields,
 * which the getters expose. isLicenseValid then verifies the seventh field, a Base64 signature,
 * over the first six under a caller-supplied public key. Parsing happens once at construction, so
 * every instance holds a complete field set.
 */
package brabeto.registration;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;

public class LicenseDecoder {
 
    private final String _keyName;
    private final String _name;
    private final String _serial;
    private final String _randString;
    private final String _date;
    private final String _notice;
    private final String _siggy;

    public LicenseDecoder(byte[] licenseBytes) throws LException {

        String[] split = decodeLicense(licenseBytes);

        // An empty array is decodeLicense's only failure signal; any other result has exactly
        // seven entries, so the indexes below are in range.
        if(split.length == 0) throw new LException("Can't decode license");
        _keyName    = split[0];
        _name       = split[1];
        _serial     = split[2];
        _randString = split[3];
        _date       = split[4];
        _notice     = split[5];
        _siggy      = split[6];
    }
 

    /**
     * Returns an empty array unless the split yields exactly seven parts: "k?n?s?r?d?x?sig" gives
     * seven, while a missing field or an extra separator does not. String.split drops trailing
     * empty strings, so an empty signature field also fails.
     */
    private String[] decodeLicense(byte[] licenseBytes) {

        String lic = new String(licenseBytes, OrigConfig.CHARSET);
        // The separator is escaped because split takes a regex and '?' is a quantifier there.
        String[] split = lic.split("\\" + OrigConfig.SEPARATOR); 

        if (split.length!=7) return new String[0];

        return split;
    }

    public String getKeyName() {
        return this._keyName;
    }

    public String getName() {
        return this._name;
    }

    public String getSerial() {
        return this._serial;
    }

    public String getRandomString() {
        return this._randString;
    }

    public String getDate() {
        return this._date;
    }

    public String getNotice() {
        return this._notice;
    }

    public String getSignature() {
        return this._siggy;
    }

    /**
     * Returns false for a well-formed but non-matching signature; algorithm, key or
     * signature-format errors become LException with the cause's message appended.
     */
    public boolean isLicenseValid(PublicKey pKey) throws LException {
        try {
            return doVerify(pKey);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new LException("Can't verify signature. " + e.getMessage());
        }
    }

    private boolean doVerify(PublicKey pKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature rsa = Signature.getInstance(OrigConfig.TYPE);
        rsa.initVerify(pKey);

        // The six fields are fed without separators, in this fixed order and encoding, so the
        // signer must have signed the same concatenation; reordering any update makes every
        // existing signature fail.
        rsa.update(_keyName.getBytes(OrigConfig.CHARSET));
        rsa.update(_name.getBytes(OrigConfig.CHARSET));
        rsa.update(_serial.getBytes(OrigConfig.CHARSET));
        rsa.update(_randString.getBytes(OrigConfig.CHARSET));
        rsa.update(_date.getBytes(OrigConfig.CHARSET));
        rsa.update(_notice.getBytes(OrigConfig.CHARSET));
        byte[] sign = Base64.getDecoder().decode(_siggy);
        return rsa.verify(sign);
    }

}
