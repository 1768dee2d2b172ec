/*
 * Base for cloud requests whose reply is JSON, and the parent of every request type that sends
 * key/value parameters. Response bytes are collected chunk by chunk through appendData into mData.
 * buildData is then called once to parse them. A JSON object lands in getDataDict, a JSON array in
 * getDataArray, and the other getter stays null.
 */
package net.jalsavo.papyrus.cloud;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class CloudDataRequest extends CloudRequest {
    /**
     * Boxed bytes grow without a known final size; toByteArray unboxes them only when parsing.
     */
    protected ArrayList<Byte> mData;
    private HashMap<String,Object> mDataDict;
    private ArrayList<Object> mDataArray;

    public CloudDataRequest()
    {
        mData = new ArrayList<Byte>();
    }

    public HashMap<String,Object> getDataDict()
    {
        return mDataDict;
    }

    public ArrayList<Object> getDataArray()
    {
        return mDataArray;
    }

    public boolean buildData()
    {
        boolean result = true;
        // Parses everything appended so far, so call this only after the last chunk arrives.
        InputStream stream = new ByteArrayInputStream(this.toByteArray(mData));
        Object value = BKJsonParser.parseStream(stream);
        if( value instanceof HashMap ) {
            mDataDict = (HashMap<String,Object>)value;
        }
        else if( value instanceof ArrayList ) {
            mDataArray = (ArrayList<Object>)value;
        }
        else {
            // Returns false when the parser gives anything other than a map or list, such as null
            // for malformed or empty data; both fields then keep their earlier values.
            result = false;
        }
        return result;
    }

    /**
     * Copies only the first length bytes, so a reused read buffer of 4096 bytes that holds 100
     * fresh bytes adds just those 100. A length beyond bytes.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public void appendData(final byte[] bytes,int length)
    {
        int ii;
        for( ii = 0; ii < length; ++ii ) {
            mData.add(Byte.valueOf(bytes[ii]));
        }
    }

    private byte[] toByteArray(final ArrayList<Byte> arrayList)
    {
        int length = arrayList.size();
        byte[] bytes = new byte[length];
        int ii;
        for( ii = 0; ii < length; ++ii ) {
            bytes[ii] = arrayList.get(ii).byteValue();
        }
        return bytes;
    }
}
