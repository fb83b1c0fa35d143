package brabeto;

import brabeto.bend.misc.Bs64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

/**
 * A Class with methods to use to get or create one of these licence files.
 */
public class SignAndVerify {

    /**
     * Used for both signing and verifying, so changing it makes every licence signed earlier fail
     * verification.
     */
    private final String SIG_TYPE = "SHA1withRSA";
    /**
     * Indexes into the licence array, and KEY_COUNT is its length. The signature covers the other
     * fields in the order name, serials 1 to 3, date, upgrade, notice. It skips KEY_SIGGY, so the
     * order is not simply index order.
     */
    public final static int KEY_NAME = 0,  //link existing keyserial
            KEY_SERIAL_1 = 1,
            KEY_SERIAL_2 = 2,
            KEY_SERIAL_3 = 3,
            KEY_DATE = 4,   //date of issue
            KEY_UPGRADE = 5, //the date limit of upgrades
            KEY_SIGGY = 6,   //the signature for above checking
            KEY_NOTICE = 7,  //a notice which can be added for display, signed like the rest
            KEY_COUNT = 8;


    /**
     * Each key is held as Base64 text of a Java-serialised key object and is read back by
     * getPrivateKey or getPublicKey.
     */
    private final String //Fields containing the PRIVATE AND PUBLIC KEYS to access as above
            privateKey = "",
            publicKey = "rO0ABXNyABRqYXZhLnNlY3VyaXR5LktleVJlcL35T7OImqVDAgAETAAJYWxnb3Jp"
                    + "dGhtdAASTGphdmEvbGFuZy9TdHJpbmc7WwAHZW5jb2RlZHQAAltCTAAGZm9ybWF0cQB+AAFM"
                    + "AAR0eXBldAAbTGphdmEvc2VjdXJpdHkvS2V5UmVwJFR5cGU7eHB0AANSU0F1cgACW0Ks8xf4"
                    + "BghU4AIAAHhwAAABJjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAILGLE/c6TL5"
                    + "159Er1o/sUVpUzjsn7cjnrryUxAMoO9281LZRAtTJyvxUmlfrMezxu+xO/rMRJpKSCL3Pl/3"
                    + "3YP/VxnjCKC9minjX4D0DY1HWDyFUKeZrDY3CuCYb7UXuHz2/cicTk34F671DfrKYAjKbzEB"
                    + "XNBTpFE/xl5POwfdOsGoQblTf1qhXsVPOnwc/6FMFqzlHAcR82/twhVuZ1Rl0Y74VSW1AVNJ"
                    + "PQe/d9SMS1Th19cM7PlBwUIyVi4wgiEPD9KrodCJ0kx/PWKjWx66bFwaHIHTdAzzkA4xJ83k"
                    + "BvCjpWOcnnm268q1QCP5n3vTDhfu1ulqEflszkBSXasCAwEAAXQABVguNTA5fnIAGWphdmEu"
                    + "c2VjdXJpdHkuS2V5UmVwJFR5cGUAAAAAAAAAABIAAHhyAA5qYXZhLmxhbmcuRW51bQAAAAAA"
                    + "AAAAEgAAeHB0AAZQVUJMSUM=";


    /**
     *
     * @param licenceFile A Path pointing to a licence file.
     * @return String[] KEY_COUNT as above, null if exception caught.
     */
    public String[] getLicense(Path licenceFile) {
        String[] ret = null;
        // Every read or deserialisation failure ends up as null, so callers must check for null.
        // ClassCastException is unchecked and still propagates.
        try { ret = doGetLicense(licenceFile); } catch (IOException | ClassNotFoundException ex) {}
        return ret;
    }

    /**
     * Same as getLicense, but the caller sees why reading failed.
     */
    public String[] getLicenseThrowException(Path licenceFile) throws IOException, ClassNotFoundException {
        String[] ret = null;
        ret = doGetLicense(licenceFile);
        return ret;
    }

    private String[] doGetLicense(Path licenceFile) throws IOException, ClassNotFoundException {
        byte[] byteArr = Files.readAllBytes(licenceFile);
        ByteArrayInputStream bis = new ByteArrayInputStream(byteArr);
        String ret[];
        try (ObjectInputStream s = new ObjectInputStream(bis)) {
            // The filter must be set before readObject. For arrays it checks the element type, so
            // only String and String[] get through. Anything else fails with
            // InvalidClassException, which is an IOException.
            s.setObjectInputFilter(licenceFilter());
            // A stream holding a single String passes the filter but fails this cast with
            // ClassCastException.
            ret = (String[]) s.readObject();
        }
        return ret;
    }

    /**
     * A Method to create a licence file
     * @param name Name of the person registering, linked to the serial
     * @param serial1 The first serial.
     * @param serial2 The second serial.
     * @param serial3 The third serial.
     * @param date The date serial issued.
     * @param upgrade The date the upgrades are available til.
     * @param notice A Notice that can be added to a registeration, signed with the rest.
     * @return String[] KEY_COUNT as described above.
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public String[] createLicenceFile(String name, String serial1, String serial2, String serial3,
            String date, String upgrade, String notice) throws IOException, ClassNotFoundException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // KEY_SIGGY stays null until the signature has been computed from the other fields.
        String[] ret = new String[KEY_COUNT];
        ret[KEY_NAME] = name;
        ret[KEY_SERIAL_1] = serial1;
        ret[KEY_SERIAL_2] = serial2;
        ret[KEY_SERIAL_3] = serial3;
        ret[KEY_DATE] = date;
        ret[KEY_UPGRADE] = upgrade;
        ret[KEY_NOTICE] = notice;
        //the private key
        PrivateKey privKey = getPrivateKey();
        Signature sig = Signature.getInstance(SIG_TYPE);
        sig.initSign(privKey);
        // This update order must match doVerify exactly, because the fields are fed in with no
        // separators. A null argument throws NullPointerException here, so every field must be
        // non-null when creating.
        sig.update(name.getBytes( StandardCharsets.UTF_8));
        sig.update(serial1.getBytes( StandardCharsets.UTF_8));
        sig.update(serial2.getBytes( StandardCharsets.UTF_8));
        sig.update(serial3.getBytes( StandardCharsets.UTF_8));
        sig.update(date.getBytes( StandardCharsets.UTF_8));
        sig.update(upgrade.getBytes( StandardCharsets.UTF_8));
        sig.update(notice.getBytes( StandardCharsets.UTF_8));

        // Encoded with Bs64 and decoded with the same class in doVerify.
        ret[KEY_SIGGY] = Bs64.encode(sig.sign());
        return ret;
    }

    /**
     *
     * @param s The String[] as created above.
     * @param f A Path to write a registration file to, left untouched if it already exists.
     * @throws IOException
     */
    public void writeLicenceToFile(String[] s, Path f) throws IOException {
        // Returns silently, so the caller cannot tell whether a file was written.
        if (f.toFile().exists()) { return;}
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(s);
                Files.write(f, bos.toByteArray());
        }
    }

    private PrivateKey getPrivateKey() throws IOException, ClassNotFoundException {
        PrivateKey privK = null;
        // The key is deserialised from the embedded Base64 constant on every call and is not
        // cached.
        byte[] b = Bs64.decode(privateKey);
        ByteArrayInputStream bis = new ByteArrayInputStream(b);
        try (ObjectInputStream s = new ObjectInputStream(bis)) {
            privK = (PrivateKey) s.readObject();
        }
        return privK;
    }

    private PublicKey getPublicKey() throws IOException, ClassNotFoundException {
        PublicKey pubK = null;

        byte[] b = Bs64.decode(publicKey);

        ByteArrayInputStream bis = new ByteArrayInputStream(b);
        try (ObjectInputStream s = new ObjectInputStream(bis)) {
            pubK = (PublicKey) s.readObject();
        }
        return pubK;
    }

    /**
     * A Public Method to check this is a valid licence file.
     * @param input KEY_ITEMs as above
     * @return true if valid, false if error.
     */
    public boolean verify(String[] input) {
        boolean ret = false;
        // Any checked failure reports false, the same as a signature that does not match.
        try { ret = doVerify(input);} catch (IOException | ClassNotFoundException |
                NoSuchAlgorithmException | InvalidKeyException | SignatureException |
                InvalidKeySpecException ex) {}
        return ret;
    }

    public boolean verifyThrowEx(String[] input) throws IOException, ClassNotFoundException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidKeySpecException {
        boolean ret;
        ret = doVerify(input);
        return ret;
    }

    private boolean doVerify(String[] input) throws IOException, ClassNotFoundException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidKeySpecException {
        boolean ret = false;
        PublicKey pubK = getPublicKey();
        Signature verifyer = Signature.getInstance(SIG_TYPE);
        verifyer.initVerify(pubK);
        // The array needs at least KEY_COUNT entries. Otherwise ArrayIndexOutOfBoundsException
        // escapes, even from verify(String[]).
        String name = input[KEY_NAME], s1 = input[KEY_SERIAL_1], s2 = input[KEY_SERIAL_2], s3 = input[KEY_SERIAL_3], date = input[KEY_DATE], up = input[KEY_UPGRADE], notice = input[KEY_NOTICE], siggy = input[KEY_SIGGY];
        // A null field is skipped and adds no bytes, so it verifies the same as an empty string.
        if (name != null) { verifyer.update(name.getBytes( StandardCharsets.UTF_8));}
        if (s1 != null) { verifyer.update(s1.getBytes( StandardCharsets.UTF_8));}
        if (s2 != null) { verifyer.update(s2.getBytes( StandardCharsets.UTF_8));}
        if (s3 != null) { verifyer.update(s3.getBytes( StandardCharsets.UTF_8));}
        if (date != null) { verifyer.update(date.getBytes( StandardCharsets.UTF_8));}
        if (up != null) { verifyer.update(up.getBytes( StandardCharsets.UTF_8));}
        if (notice != null) { verifyer.update(notice.getBytes( StandardCharsets.UTF_8));}
        // With no signature the result stays false.
        if (siggy != null) { ret = verifyer.verify(Bs64.decode(siggy)); }
        return ret;
    }


    /**
     * Method to check if this is a valid licence file.
     * @param licenceFile - a Path pointing to a licence file.
     * @return true if the signature is valid, false if invalid or an exception was thrown
     */
    public boolean verify(Path licenceFile) {
        boolean ret = false;
        try { ret = doVerify(licenceFile);} catch (IOException | ClassNotFoundException |
                NoSuchAlgorithmException | InvalidKeyException | SignatureException |
                InvalidKeySpecException ex) {}
        return ret;
    }

    public boolean verifyThrowException(Path licenceFile) throws IOException, ClassNotFoundException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidKeySpecException {
        boolean ret;
        ret = doVerify(licenceFile);
        return ret;
    }

    private boolean doVerify(Path licenceFile) throws IOException, ClassNotFoundException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidKeySpecException {
        boolean ret;
        byte[] byteArr = Files.readAllBytes(licenceFile);
        ByteArrayInputStream bis = new ByteArrayInputStream(byteArr);
        try (ObjectInputStream s = new ObjectInputStream(bis)) {
            // Same filter as doGetLicense, so only String data is accepted before verifying.
            s.setObjectInputFilter(licenceFilter());
            String[] input = (String[]) s.readObject();
            ret = doVerify(input);
        }
        return ret;
    }

    private static ObjectInputFilter licenceFilter() {
        return ObjectInputFilter.Config.createFilter("java.lang.String;!*");
    }

}
