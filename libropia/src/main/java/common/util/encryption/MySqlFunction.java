/*
 * Computes database-style password hashes from bytes or strings. password hashes twice with SHA-1
 * and prints an asterisk followed by upper-case hex, while oldPassword runs two 31-bit rolling
 * sums over the input and prints them as 16 hex digits. The String overloads encode the text with
 * the default or a named charset, map null to null, and then call the byte[] versions.
 */
package common.util.encryption;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class MySqlFunction
{
	/**
	 * Java implementation of the Sql Password() function.  The java.security.MessageDigest must
	 * match the digest algorithm used by the database.
	 */
	public static String password( byte[] input )
	{
		// SHA-1 gives 20 bytes, so the result is 1 + 40 = 41 characters; the builder grows past
		// its initial capacity as needed.
		byte[] digest = getHash(getHash(input));
		StringBuilder sb = new StringBuilder(digest.length + 1);
		sb.append("*");
		sb.append( bytesToHexString(digest).toUpperCase() );
		return sb.toString();
	}

	public static byte[] getHash( byte[] input )
	{
		try
		{
			// A new MessageDigest is fetched on each call, so no digest state is shared between
			// callers; a missing SHA1 provider surfaces as an unchecked exception.
			final MessageDigest md = MessageDigest.getInstance("SHA1");
			return md.digest( input );
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new RuntimeException("SHA1 Algorithm Not Found", e);
		}
	}

	public static String password( String input )
	{
		return ( (input == null)?null : password(input.getBytes()) );
	}
	
	public static String password( String input, String charsetName ) throws UnsupportedEncodingException
	{
		return ( (input == null)?null : password(input.getBytes(charsetName)) );
	}
	
	public static String oldPassword( byte[] input )
	{
		// Null or empty input yields null rather than a hash.
		if((input == null) || (input.length <= 0))
		{
			return null;
		}
		long nr = 1345345333L;
		long add = 7L;
		long nr2 = 305419889L;
		for (int i = 0; i < input.length; i++)
		{
            if ((input[i] == ' ') || (input[i] == '\t'))
            {
                continue; /* skip spaces and tabs in password */
            }
            // Masking with 0xFF makes each byte count as 0..255, so a byte of -1 contributes 255;
            // the long arithmetic may wrap, and only the low 31 bits are kept afterwards.
            nr ^= (((nr & 63) + add) * (input[i] & 0xFF)) + (nr << 8);
            nr2 +=  nr2 << 8 ^ nr;
            add += (input[i] & 0xFF);
		}
		nr &= 0x7FFFFFFFL;
		nr2 &= 0x7FFFFFFFL;
	    StringBuilder sb = new StringBuilder(16);
	    // Each nibble is 0..15 and prints as exactly one hex digit, so leading zeros are kept and
	    // the result is always 16 characters: eight for nr, then eight for nr2.
	    sb.append( Long.toString((nr & 0xf0000000) >> 28, 16) );
	    sb.append( Long.toString((nr & 0x0f000000) >> 24, 16) );
	    sb.append( Long.toString((nr & 0x00f00000) >> 20, 16) );
	    sb.append( Long.toString((nr & 0x000f0000) >> 16, 16) );
	    sb.append( Long.toString((nr & 0x0000f000) >> 12, 16) );
	    sb.append( Long.toString((nr & 0x00000f00) >>  8, 16) );
	    sb.append( Long.toString((nr & 0x000000f0) >>  4, 16) );
	    sb.append( Long.toString((nr & 0x0000000f), 16) );
	    sb.append( Long.toString((nr2 & 0xf0000000) >> 28, 16) );
	    sb.append( Long.toString((nr2 & 0x0f000000) >> 24, 16) );
	    sb.append( Long.toString((nr2 & 0x00f00000) >> 20, 16) );
	    sb.append( Long.toString((nr2 & 0x000f0000) >> 16, 16) );
	    sb.append( Long.toString((nr2 & 0x0000f000) >> 12, 16) );
	    sb.append( Long.toString((nr2 & 0x00000f00) >>  8, 16) );
	    sb.append( Long.toString((nr2 & 0x000000f0) >>  4, 16) );
	    sb.append( Long.toString((nr2 & 0x0000000f), 16) );
		return sb.toString();
	}

	public static String oldPassword( String input )
	{
		return ( (input == null)?null : oldPassword(input.getBytes()) );
	}
	
	public static String oldPassword( String input, String charsetName ) throws UnsupportedEncodingException
	{
		return ( (input == null)?null : oldPassword(input.getBytes(charsetName)) );
	}

	public static String bytesToHexString( byte[] bytes )
	{
		StringBuilder sb = new StringBuilder(bytes.length*2);
		Formatter formatter = new Formatter(sb);
		for (byte b : bytes) {
			// For a byte argument %x prints the unsigned value, so -1 becomes ff and 10 becomes
			// 0a, two digits per byte.
			formatter.format("%02x", b);
		}
		formatter.close();
		return sb.toString();
	}


}
