/*
 * Finds a license file named "boat_license" by looking in the working directory, then its parent,
 * then a fixed Windows download folder, and builds a Registration from the fields that
 * SignAndVerify reads from it. The constructor turns null fields into empty strings and parses the
 * upgrade field as "year-month". It marks the registration expired when the signature failed
 * verification, when the upgrade field has a non-numeric part, or when XYZ.mVersion is past that
 * year and month. verify() then reports true only for an unexpired registration with a non-empty
 * signature.
 */
package brabeto;

import java.nio.file.Path;
import java.nio.file.Paths;

public class Registration {
    
    public final String name;
    public final String serial_1;
    public final String serial_2;
    public final String serial_3;
    public final String date;
    public final String upgrade;
    public final int upgradeYear;
    public final int upgradeMonth;
    public final String notice;
    public final String signature;
    public final boolean expired;
    
    public static final String UNREG_COPY_NOTICE = "This is an unregistered copy, so files won't "
            + "be copied, instead, a list of files to be copied will be produced, check inside 'file'"
            + " folder.";
    
    /**
     * Returns null when no license file is found in any of the three places, when getLicense
     * returns null, or when it yields fewer than 8 fields.
     */
    public static Registration getRegInfo() {
        final String licenseFileName = "boat_license";
        Path path = null;
        
        // An empty path made absolute gives the process's working directory.
        final Path curDir = Paths.get("").toAbsolutePath();
        if (curDir != null) {
            Path p_ = curDir.resolve(licenseFileName);
            if (p_.toFile().exists())
                path = p_;
            else {
                //if still nothing, get the parent app folder and look for info!
                Path parent = curDir.getParent();
                // A filesystem root has no parent, so the parent check is skipped there.
                Path p2 = parent == null ? null : parent.resolve(licenseFileName);
                if (p2 != null && p2.toFile().exists())
                    path = p2;
                else {
                    p_ = Paths.get("C:\\Download\\" + licenseFileName);
                    if (p_.toFile().exists())
                        path = p_;
                }
            }
        }
        
        if (path == null)
            return null;
        
        final SignAndVerify sv = new SignAndVerify();
        final String[] reginfo = sv.getLicense(path);
        if (reginfo == null)
            return null;
        // Indexes 0 to 7 are read below, so at least 8 fields are required; any extra fields are
        // ignored.
        if (reginfo.length < 8)
            return null;
        
        // Field 4 becomes date, field 5 the upgrade value and field 7 the notice. Field 6, the
        // signature, is passed only if sv.verify accepts the whole array; otherwise null is
        // passed, which forces expired.
        return new Registration(
                reginfo[0],
                reginfo[1],
                reginfo[2],
                reginfo[3],
                reginfo[4],
                reginfo[5],
                reginfo[7],
                (sv.verify(reginfo)) ? reginfo[6] : null
                );
    }
    
    /**
     * The parameter order differs from the file order: signature comes last here, although it is
     * field 6 in the file.
     */
    private Registration(final String name,
            final String serial_1,
            final String serial_2,
            final String serial_3,
            final String license_message,
            final String date_or_version,
            final String notice,
            String signature) {
        if (name == null)
            this.name = "";
        else
            this.name = name;
        
        if (serial_1 == null)
            this.serial_1 = "";
        else
            this.serial_1 = serial_1;
        
        if (serial_2 == null)
            this.serial_2 = "";
        else
            this.serial_2 = serial_2;
        
        if (serial_3 == null)
            this.serial_3 = "";
        else
            this.serial_3 = serial_3;
        
        if (license_message == null)
            this.date = "";
        else
            this.date = license_message;
        
        if (notice == null)
            this.notice = "";
        else
            this.notice = notice;
        
        // Year and month stay 0 unless the value splits on "-" into exactly two parts. For
        // example, "5-3" gives year 5 and month 3, while "5" or "5-3-1" leave both at 0. The raw
        // text is kept in upgrade either way.
        String _0_upgrade = "";
        int _0_upgradeYear = 0;
        int _0_upgradeMonth = 0;
        if (date_or_version != null) {
            try {
                _0_upgrade = date_or_version;
                final String[] arr = date_or_version.split("-");
                if (arr.length == 2) {
                    _0_upgradeYear = Integer.parseInt(arr[0]);
                    _0_upgradeMonth = Integer.parseInt(arr[1]);
                }
            } catch (NumberFormatException nfe) {
                // A part such as "x-3" that fails to parse drops the signature, so the code below
                // treats the registration as expired.
                signature = null;
            }
        }
        this.upgrade = _0_upgrade;
        this.upgradeYear = _0_upgradeYear;
        this.upgradeMonth = _0_upgradeMonth;
        
        boolean _0_expired = false;
        // Worked case with XYZ.mVersion {5, 4}: upgrade "5-3" is the same year with 4 > 3, so it
        // is expired. "5-4" and "6-1" are not expired. "4-12" is expired because 5 > 4.
        if (signature == null) {
            this.signature = "";
            _0_expired = true;
        }
        else {
            this.signature = signature;
            // Year 0 means no usable upgrade limit, so a signed registration with no parsed year
            // never expires by version.
            if (this.upgradeYear == 0)
                _0_expired = false;
            else {
                //compare with current version
                if (XYZ.mVersion[0] > this.upgradeYear)
                    _0_expired = true;
                else if (XYZ.mVersion[0] == this.upgradeYear)
                    _0_expired = (XYZ.mVersion[1] > this.upgradeMonth);
            }
        }
        this.expired = _0_expired;
    }
    
    /**
     * A registration is valid only when it is not expired and its signature is non-empty. An
     * expired one always fails, even with a signature.
     */
    public boolean verify() {
        if (this.expired)
            return false;
        else
            return this.signature.length() > 0;
    }

    /**
     * Joins seven fields, each followed by a space. Notice, the numeric year and month, and
     * expired are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.name).append(" ");
        sb.append(this.serial_1).append(" ");
        sb.append(this.serial_2).append(" ");
        sb.append(this.serial_3).append(" ");
        sb.append(this.date).append(" ");
        sb.append(this.upgrade).append(" ");
        sb.append(this.signature).append(" ");
        return sb.toString();
    }
}
