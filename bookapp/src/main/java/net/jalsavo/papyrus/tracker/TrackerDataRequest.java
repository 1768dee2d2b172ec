/*
 * Collects a response body chunk by chunk and parses it as JSON once loading is done. appendData
 * feeds mData while bytes arrive; buildData then turns the buffer into an array and keeps the
 * parse result as either a dictionary or a list.
 */
package net.jalsavo.papyrus.tracker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class TrackerDataRequest extends TrackerRequest {

	/**
	 * Boxed bytes that grow with each received chunk.
	 */
	protected ArrayList<Byte> mData = new ArrayList<Byte>();

	private HashMap<String, Object> mDataDict;
	public HashMap<String, Object> getDataDict() {
		return mDataDict;
	}

	private ArrayList<Object> mDataArray;
	public ArrayList<Object> getDataArray() {
		return mDataArray;
	}

	/**
	 * On success exactly one of mDataDict or mDataArray is set by this call. Any other result,
	 * including null from the parser, returns false.
	 */
	public boolean buildData() {
		InputStream inputStream = new ByteArrayInputStream(toByteArray(mData));
		Object dataObject = BKJsonParser.parseStream(inputStream);
		if (dataObject instanceof HashMap) {
			mDataDict = (HashMap<String, Object>) dataObject;
		} else if (dataObject instanceof ArrayList) {
			mDataArray = (ArrayList<Object>) dataObject;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Copies only the first size bytes, since the chunk buffer may hold more than one read.
	 */
	public void appendData(final byte[] data, final int size) {
		for (int i=0; i<size; i++)
			mData.add(data[i]);
	}

	private byte[] toByteArray(final ArrayList<Byte> list) {
		final int count = list.size();
		final byte[] bytes = new byte[count];
		for (int i=0; i<count; i++) {
			byte b = list.get(i).byteValue();
			bytes[i] = b;
		}
		return bytes;
	}

}
