/*
 * Collects a response body and parses it as JSON. appendData adds received bytes to a growing
 * list. After loading ends, buildData copies them into an array and parses it into either a map or
 * a list; the matching getter then returns that value and the other stays null.
 */
package net.jalsavo.papyrus.article;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class ArticleDataRequest extends ArticleRequest {
    /**
     * A boxed byte list that grows by one element per received byte and is never cleared.
     */
    protected ArrayList<Byte> mData;
    private HashMap<String,Object> mDataDict;
    private ArrayList<Object> mDataArray;

    public ArticleDataRequest(String article) {
        super(article);
        mData = new ArrayList<>();
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }

    /**
     * Returns false when parsing throws or yields anything other than a map or a list. The agent
     * then reports error 501.
     */
    public boolean buildData()
    {
        boolean success = true;

        try {
            InputStream inputStream = new ByteArrayInputStream(toByteArray(mData));
            Object jsonObject = BKJsonParser.parseStream(inputStream);
            if (jsonObject instanceof HashMap) {
                mDataDict = (HashMap<String, Object>)jsonObject;
            }
            else if (jsonObject instanceof ArrayList) {
                mDataArray = (ArrayList<Object>)jsonObject;
            }
            else {
                success = false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    public void appendData(byte[] data, int length)
    {
        for (int i = 0; i < length; i++) {
            mData.add(data[i]);
        }
    }

    protected byte[] toByteArray(ArrayList<Byte> byteList)
    {
        int size = byteList.size();
        byte[] bArray = new byte[size];
        for (int i = 0; i < size; i++) {
            bArray[i] = byteList.get(i).byteValue();
        }
        return bArray;
    }
}
