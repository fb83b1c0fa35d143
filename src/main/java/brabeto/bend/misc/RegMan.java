package brabeto.bend.misc;

import brabeto.registration.Key23072017;
import brabeto.registration.KeyDecoder;
import brabeto.registration.LicenseDecoder;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Registration state of this run: registered only while the licence file set last carries a valid
 * signature for the public key of Key23072017.
 */
public class RegMan
{
	private static final RegMan _inst = new RegMan();
	
	private boolean _registered = false;
	private String _regName = "";
	
	public static RegMan getInstance()
	{
		return _inst;
	}
	
	private RegMan() { }
	
	/**
	 * No file, an unreadable one, or one that fails verification leaves the program unregistered.
	 */
	public synchronized void setLicense(Path licenseFile)
	{
		_registered = false;
		_regName = "";
		
		try
		{
			LicenseDecoder license = new LicenseDecoder(Files.readAllBytes(licenseFile));
			
			if(license.isLicenseValid(KeyDecoder.decodePublicKey(Key23072017.publicKey)))
			{
				_registered = true;
				_regName = license.getName();
			}
		}
		catch(Exception e) { }
	}
	
	/** Is this copy registered? */
	public synchronized boolean MxcTixqvtd6qrZc6XxEOqrlzZrr1LT()
	{
		return _registered;
	}
	
	public synchronized String getRegName()
	{
		return _regName;
	}
}
