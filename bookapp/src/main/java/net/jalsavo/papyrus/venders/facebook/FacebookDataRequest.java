/*
 * Gives a request a response body: bytes are collected as they arrive and, once loading finishes,
 * parsed as JSON into either a dictionary or a list.
 */
package net.jalsavo.papyrus.venders.facebook;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class FacebookDataRequest extends FacebookRequest
{
    // Properties
    private HashMap<String,Object> mDataDict;
    private ArrayList<Object> mDataArray;
    /**
     * Boxed bytes, grown one chunk at a time by appendData and copied into a primitive array only
     * in buildData.
     */
    protected ArrayList<Byte> mData = new ArrayList<Byte>();
    // --

    public FacebookDataRequest() {
        super();
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }

    /**
     * Returns false when the parsed value is neither a map nor a list, and then neither result
     * field is set. On success exactly one of the two is assigned by this call.
     */
    public boolean buildData()
    {
        boolean result = true;
        InputStream stream = new ByteArrayInputStream(this.toByteArray(mData));
        Object value = BKJsonParser.parseStream(stream);

        if (value instanceof HashMap) {
            mDataDict = (HashMap<String, Object>) value;
        }
        else if (value instanceof ArrayList) {
            mDataArray = (ArrayList<Object>) value;
        }
        else {
            result = false;
        }

        return result;
    }

    public void appendData(byte[] data, int length)
    {
        // Copies only the first length bytes, since the buffer can be larger than the chunk it
        // holds.
        for (int k = 0; k < length; k++)
            mData.add(data[k]);
    }

    private byte[] toByteArray(ArrayList<Byte> in)
    {
        final int size = in.size();
        byte[] array = new byte[size];

        for (int i = 0; i < size; i++)
            array[i] = in.get(i);

        return array;
    }
}
