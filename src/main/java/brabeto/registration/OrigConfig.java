/*
 * Shared constants for license handling: LicenseDecoder uses TYPE, SEPARATOR and CHARSET, and
 * KeyDecoder uses ALGO to pick its KeyFactory.
 */
package brabeto.registration;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class OrigConfig {
    /**
     * Signature type.
     */
    public static final String TYPE = "SHA256withRSA";
    public static final char SEPARATOR = '?';
    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public static final String EXTENSION = "txt";
    public static final String ALGO = "RSA";
    public static final Integer KEY_SIZE = 2048;

}
