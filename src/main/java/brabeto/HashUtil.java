package brabeto;

import brabeto.bend.misc.Utilz;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil
 {
/**
@param data byte array of data for hashing
@param hashName name of the digest algorithm
@return Hash value of the data as a String of hexadecimal digits
*/
public static  String	getHash (byte [] data, String hashName) throws NoSuchAlgorithmException, IOException
	{
		return getHash(new ByteArrayInputStream(data), hashName);
	}

/**
@param file File whose content is to be hashed
@param hashName name of the digest algorithm
@return Hash value of the file content represented by hexadecimal digits

@throws FileNotFoundException 
@throws IOException
@throws NoSuchAlgorithmException If requested hash algorithm does not exist in java.security 
*/
public static String	getHash (File file, String hashName) throws NoSuchAlgorithmException, FileNotFoundException, IOException
	{
		// The FileInputStream is closed by the stream overload once it has been fully read.
		return getHash(new FileInputStream(file), hashName);
	}


/**
 * Returns the hash of the stream content. The stream is closed afterwards.
 * @param is InputStream to read
 * @param hashName Name of the digest algorithm, e.g. MD5.
 * @return Hash as hexadecimal digits
 * @throws NoSuchAlgorithmException If requested hash algorithm does not exist in java.security
 * @throws IOException Related to the InputStream.
 */
public static String	getHash (InputStream is, String hashName) throws NoSuchAlgorithmException, IOException
	{
		DigestInputStream	dis;
		final byte[]		buffer = new byte[64000];

		// Closing the DigestInputStream also closes the wrapped stream, which is how the stream
		// overload closes its input.
		try (final DigestInputStream dis2 = new DigestInputStream(is, MessageDigest.getInstance(hashName))) {

			while(dis2.read(buffer) != -1);

			// Kept outside the try so the digest can be read after the stream is closed. Reading
			// alone feeds the digest, and the loop above throws the bytes away.
			dis = dis2;
		}

		// digest() resets the MessageDigest, so each call yields one value.
		return Utilz.byteToHex(dis.getMessageDigest().digest());
	}

 } // brabeto.HashUtil
