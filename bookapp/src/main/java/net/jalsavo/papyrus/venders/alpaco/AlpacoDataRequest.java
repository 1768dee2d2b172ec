/*
 * A request that collects the response body and parses it as JSON once loading ends. The agent
 * appends each received chunk in arrival order and then calls buildData once. buildData fills
 * either the dictionary or the array result and leaves the other null.
 */
package net.jalsavo.papyrus.venders.alpaco;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class AlpacoDataRequest extends AlpacoRequest {
    /**
     * Holds one boxed Byte per element, which is turned back into a byte[] only in buildData.
     */
    protected ArrayList<Byte> mData;
    private HashMap<String, Object> mDataDict;
    private ArrayList<Object> mDataArray;

    public AlpacoDataRequest() {
        mData = new ArrayList<Byte>();
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }

    /**
     * Returns false when the parser yields anything other than a HashMap or an ArrayList, so a
     * null parse result also gives false.
     */
    public boolean buildData() {
        boolean result = true;

        InputStream stream = new ByteArrayInputStream(toByteArray(mData));
        Object json = BKJsonParser.parseStream(stream);

        if (json instanceof HashMap) {
            mDataDict = (HashMap<String, Object>) json;
        } else if (json instanceof ArrayList) {
            mDataArray = (ArrayList<Object>) json;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Copies only the first bytesRead entries; for example, bytesRead 3 on an 8-byte buffer
     * appends 3 bytes.
     */
    public void appendData(byte[] data, int bytesRead) {
        for (int i = 0; i < bytesRead; i++) {
            mData.add(Byte.valueOf(data[i]));
        }
    }

    private byte[] toByteArray(ArrayList<Byte> bytes) {
        int count = bytes.size();
        byte[] data = new byte[count];

        for (int i = 0; i < count; i++) {
            data[i] = bytes.get(i).byteValue();
        }

        return data;
    }

}
