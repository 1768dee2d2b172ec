package net.jalsavo.papyrus.basekit;

/**
 * Byte array helpers.
 */
public class DataUtils {
	/**
	 * A new array of data followed by dataToAppend; a null array counts as empty.
	 */
	public static byte[] appendData(byte[] data, byte[] dataToAppend) {
		int length0 = (data != null) ? data.length : 0;
		int length1 = (dataToAppend != null) ? dataToAppend.length : 0;
		byte[] result = new byte[length0 + length1];
		if (length0 > 0) System.arraycopy(data, 0, result, 0, length0);
		if (length1 > 0) System.arraycopy(dataToAppend, 0, result, length0, length1);
		return result;
	}
}
