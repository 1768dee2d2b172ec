/*
 * Extends the payment request with a response buffer: raw bytes are appended as they arrive, then
 * buildData parses them as JSON into either a dictionary or an array, which callers read through
 * the getters. Subclasses supply only paths, methods and parameters, and they inherit this
 * parsing.
 */
package net.jalsavo.papyrus.payment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class JalsavoPaymentDataRequest extends JalsavoPaymentRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private HashMap<String,Object> mDataDict;
    /**
     * Set by buildData when the top level of the response is an array; otherwise it is left
     * unchanged.
     */
    private ArrayList<Object> mDataArray;

    /*******************************************************
     * 인스턴스 변수
     *******************************************************/

    protected ArrayList<Byte> mData = new ArrayList<>();

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    public void setDataDict(HashMap<String,Object> aDataDict) {
        mDataDict = aDataDict;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public void setDataArray(ArrayList<Object> aDataArray) {
        mDataArray = aDataArray;
    }

    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }

    public boolean buildData() {
        boolean success = true;
        // The buffer is never cleared, so this parses every byte appended since the object was
        // created.
        InputStream input = new ByteArrayInputStream(toByteArray(mData));
        Object object = BKJsonParser.parseStream(input);
        if (object instanceof HashMap) {
            mDataDict = (HashMap<String,Object>)object;
        } else if (object instanceof ArrayList) {
            mDataArray = (ArrayList<Object>)object;
        } else {
            // Anything that is neither a map nor a list, including a null parse result, reports
            // failure and leaves both fields unchanged.
            success = false;
        }
        return success;
    }

    public void appendData(byte[] aData, int aCount) {
        // Copies only the first aCount bytes, so aCount must not exceed aData.length.
        for (int i=0; i< aCount; i++) {
            mData.add(aData[i]);
        }
    }

    /*******************************************************
     * 비공개 메소드
     *******************************************************/

    private byte[] toByteArray(ArrayList<Byte> arrayList) {
        final int size = arrayList.size();
        byte[] array = new byte[size];
        for (int i=0; i<size; i++) {
            array[i] = arrayList.get(i);
        }
        return array;
    }
}
