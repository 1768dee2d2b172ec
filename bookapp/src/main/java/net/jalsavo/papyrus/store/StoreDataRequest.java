/*
 * Collects a response body in chunks through appendData, then buildData parses the gathered bytes
 * as JSON. A top-level object is kept for getDataDict and a top-level array for getDataArray.
 */
package net.jalsavo.papyrus.store;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class StoreDataRequest extends StoreRequest {
	private HashMap<String,Object> mDataDict;
	private ArrayList<Object> mDataArray;	
	/**
	 * Growing buffer of boxed bytes in arrival order; protected so subclasses can read or fill it.
	 */
	protected ArrayList<Byte> mData = new ArrayList<Byte>();
	
	public HashMap<String,Object> getDataDict() {
		return mDataDict;
	}
	
	public ArrayList<Object> getDataArray() {
		return mDataArray;
	}
	
	/**
	 * Returns false when the parsed value is neither a map nor a list, e.g. a bare number or null;
	 * the fields are then left unchanged.
	 */
	public boolean buildData() {
		boolean success = true;

		InputStream inputStream = new ByteArrayInputStream(toByteArray(mData));
		Object object = BKJsonParser.parseStream(inputStream);
		if (object instanceof HashMap) {
			mDataDict = (HashMap<String,Object>)object;
		} else if (object instanceof ArrayList) {
			mDataArray = (ArrayList<Object>)object;
		} else {
			success = false;
		}
		
		return success;
	}
	
	public void appendData(byte[] bytes, int length) {
		// Copies only the first length bytes, so a 4096-byte read buffer holding 100 fresh bytes
		// adds just 100; length must not exceed bytes.length.
		for (int i = 0; i < length; i++)
			mData.add(bytes[i]);
	}
	
	private byte[] toByteArray(ArrayList<Byte> list) {
		byte[] result = new byte[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}
}
