/*
 * Lazily creates a single Enviro that works out where the license file is. In dev mode it sits in
 * a fixed development folder. Otherwise java.home must contain a specific entry under bin, and the
 * license sits in b0_data beside the runtime folder.
 */
package brabeto;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

public class Enviro
{
    private static AtomicBoolean _init = new AtomicBoolean(false);
    private static Enviro _myInst = null;

    private final Path _licenseFile;


    public static Enviro getInstance()
    {
        // getAndSet lets only the first caller construct; if that fails, this and every later call
        // return null.
        if (!_init.getAndSet(true))
        {
            try
            {
                _myInst = new Enviro();
            }
            catch (BoatException ex)
            {
                _myInst = null;
            }
        }

        return _myInst;
    }


    private Enviro() throws BoatException
    {
        String licenseFilenName = "license.b0lcn";

        if (Apt.execMode.isDevMode()) {
            String m = "D:\\Download\\boat_set";
            _licenseFile = Paths.get(m).resolve(licenseFilenName);
        } else {
            Path appDir = Paths.get(System.getProperty("java.home"));

            Path p2 = appDir.resolve("bin");
            p2 = p2.resolve("vjzadcsrmn_b0at");
            File f2 = p2.toFile();

            // Without that entry, construction fails and getInstance keeps null.
            if (!f2.exists())
                throw new BoatException("Can't figure out where the application folder is."); 
            
            // For a java.home of app/runtime, this gives app/b0_data/license.b0lcn.
            _licenseFile = appDir.getParent().resolve("b0_data").resolve(licenseFilenName);
        }
    }


    public Path getLicensePath()
    {
        return _licenseFile;
    }
}
