/*
 * Static constants identifying the program: release and build numbers, a database version, release
 * state and contact, with VERSION and PROG_NAME left mutable.
 */
package brabeto;

public class XYZ {

    public static final int[] mVersion = {2018, 6};
    public static final int iVersion = 1;
    public static final int DBVersion = 2;
    public static final String rDate = "April 7, 2018";
    public static final String state = "Beta";
    public static final String email = "contact@mail.example";
    
    public static String VERSION = "1";
    public static String PROG_NAME = "backUp_0";
    
}
