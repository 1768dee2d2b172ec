package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

/**
 * The body of a fetch response as scripts read it: text() gives the bytes as UTF-8 text and
 * json() the value that text parses to.
 */
public class BKFetchBody extends JSObject {
    protected ArrayList<Byte> mData;

    public BKFetchBody(BKScriptContext context, Class<?> exportInterface, ArrayList<Byte> data) {
        super(context, exportInterface);
        mData = (data != null) ? data : new ArrayList<Byte>();
    }

    public Object text() {
        return BKString.getStringWithByteArray(mData);
    }

    /**
     * Undefined when the text is not JSON.
     */
    public Object json() {
        Object value = BKJsonParser.parseText((String)text());
        return (value != null) ? new JSValue(context, value) : new JSValue(context);
    }
}
