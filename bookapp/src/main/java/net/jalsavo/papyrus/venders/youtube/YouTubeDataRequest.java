/*
 * Collects a response body in mData through appendData. buildData then parses the body as JSON and
 * keeps the top-level map or list for callers to read. Calls go append first and build after, and
 * nothing here clears mData, so each instance holds one response.
 */
package net.jalsavo.papyrus.venders.youtube;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class YouTubeDataRequest extends YouTubeRequest {
    private HashMap<String, Object> mDataDict;
    private ArrayList<Object> mDataArray;
    protected ArrayList<Byte> mData = new ArrayList<>();

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }

    /**
     * Returns false when the parsed result is neither a map nor a list. Only the matching field is
     * replaced, and the other keeps any earlier value.
     */
    public boolean buildData() {
        boolean sucess = true;
        ByteArrayInputStream is = new ByteArrayInputStream(toByteArray(mData));
        Object object = BKJsonParser.parseStream(is);

        if (object instanceof HashMap) {
            mDataDict = (HashMap<String, Object>)object;
        }
        else if (object instanceof ArrayList) {
            mDataArray = (ArrayList<Object>)object;
        }
        else sucess = false;

        return sucess;
    }

    /**
     * Copies the first length bytes of data. A length larger than the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void appendData(byte[] data, int length) {
        int i = 0;

        while (i < length)
            mData.add(data[i++]);
    }

    private byte[] toByteArray(ArrayList<Byte> data) {
        int count = data.size();
        byte[] bytes = new byte[count];

        int i = 0;

        while (i < count) {
            bytes[i] = data.get(i);
            i++;
        }
        return bytes;
    }
}
