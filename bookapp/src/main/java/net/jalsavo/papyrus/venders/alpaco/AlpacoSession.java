/*
 * Holds the current course session whose fields AlpacoRequest copies into its parameters; the
 * fields are set once in the constructor and only read afterwards. The five system-specific fields
 * are kept only when the system type is N, so for other types getSystemType and its companions
 * return null. AlpacoRequest relies on that null to choose the default host and path.
 */
package net.jalsavo.papyrus.venders.alpaco;

import java.util.HashMap;

public class AlpacoSession {
    private String mCode;
    private String mSid;
    private String mValidDate;
    private int mJucha;
    private int mChasi;
    private int mJindo;

    private String mSystemType;
    private String mReturnApp;
    private String mRetUrl;
    private String mDivision;
    private String mSeq;

    public AlpacoSession(String code, String sid, int jucha, int chasi, int jindo, String validDate,
                         String systemType, String returnApp, String retUrl, String division, String seq) {
        mCode = code;
        mSid = sid;
        mJucha = jucha;
        mChasi = chasi;
        mJindo = jindo;
        mValidDate = validDate;
        // The extra fields are only kept for system type "N"
        if (systemType != null && systemType.equals("N")) {
            mSystemType = systemType;
            mReturnApp = returnApp;
            mRetUrl = retUrl;
            mDivision = division;
            mSeq = seq;
        }
    }

    public String getCode() {
        return mCode;
    }

    public String getSid() {
        return mSid;
    }

    public int getJucha() {
        return mJucha;
    }

    public int getChasi() {
        return mChasi;
    }

    public int getJindo() {
        return mJindo;
    }

    public String getValidDate() {
        return mValidDate;
    }

    public String getSystemType() {
        return mSystemType;
    }

    public String getReturnApp() {
        return mReturnApp;
    }

    public String getRetUrl() {
        return mRetUrl;
    }

    public String getDivision() {
        return mDivision;
    }

    public String getSeq() {
        return mSeq;
    }


    /**
     * Builds a new map on each call with five lower-case keys, where jucha and chasi are boxed
     * Integers. Jindo and the type N fields are left out.
     */
    public HashMap<String, Object> getCourse() {
        HashMap<String, Object> course = new HashMap<String, Object>();
        course.put("code", mCode);
        course.put("sid", mSid);
        course.put("valid_date", mValidDate);
        course.put("jucha", mJucha);
        course.put("chasi", mChasi);
        return course;
    }

}
