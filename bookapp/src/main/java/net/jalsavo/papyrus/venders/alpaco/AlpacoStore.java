/*
 * Keeps the Alpaco login session for the app. A session is built from the query parameters of an
 * incoming URL, written to session.xml in the store's own directory, and read back when the store
 * is constructed. Progress, highlight and keyword saves are forwarded to an AlpacoAgent, which
 * asks this store, as its delegate, for the current session. Callers reach the shared instance
 * through getMainStore, so login, logout and the agent all see one mSession.
 */
package net.jalsavo.papyrus.venders.alpaco;

import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.mybooks.MyBooksItem;

public class AlpacoStore implements
        AlpacoAgent.Delegate
{
    // Singleton instance
    private static AlpacoStore sMainStore = null;

    // Properties
    private String mBasePath;
    private AlpacoAgent mAgent;
    private AlpacoSession mSession;
    // --

    public static AlpacoStore getMainStore() {
        // The first call fixes the base path as an Alpaco folder inside the library directory;
        // later calls return the same object whatever that path now is.
        if (sMainStore == null) {
            String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Alpaco");
            sMainStore = new AlpacoStore(basePath);
        }

        return sMainStore;
    }

    public AlpacoStore(String basePath)
    {
        mBasePath = basePath;
        // The folder must exist before saveSession writes session.xml into it.
        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        // Alpaco Agent
        mAgent = new AlpacoAgent();
        // Registering as delegate lets the agent obtain mSession through getSessionForAlpacoAgent,
        // which returns whatever the field holds at the moment it is asked.
        mAgent.setDelegate(this);

        // Restores a session saved by an earlier run, so isLoggedIn can already be true right
        // after construction.
        this.loadSession();
    }

    public AlpacoSession getSession() {
        return mSession;
    }

    public void loginWithURL(Uri url)
    {
        // Values are read from the encoded query string. For example,
        // ?Code=a&Sid=b&Jucha=1&Chasi=2&Jindo=3 gives code a, sid b and the numbers 1, 2 and 3.
        HashMap<String,Object> info = URLUtils.parseParams(url.getEncodedQuery());
        String code = BKHashMap.getStringForKey(info, "Code");
        String sid = BKHashMap.getStringForKey(info, "Sid");
        int jucha = BKHashMap.getNumberForKey(info, "Jucha").intValue();
        int chasi = BKHashMap.getNumberForKey(info, "Chasi").intValue();
        int jindo = BKHashMap.getNumberForKey(info, "Jindo").intValue();
        String validDate = BKHashMap.getStringForKey(info, "ValidDate");

        // The p_ parameters are passed into the session as read and may be absent. Which of them
        // get persisted depends on saveSession's systemType check.
        String systemType = BKHashMap.getStringForKey(info, "p_sys_type");
        String returnApp = BKHashMap.getStringForKey(info, "p_appyn");
        String retUrl = BKHashMap.getStringForKey(info, "p_domain");
        String division = BKHashMap.getStringForKey(info, "p_study_gubun");
        String seq = BKHashMap.getStringForKey(info, "p_crsseq");

        // Code and Sid are the only values tested. Without either of them the call leaves the
        // current session and the saved file unchanged.
        if (code != null && sid != null) {
            AlpacoSession session = new AlpacoSession(code, sid, jucha, chasi, jindo, validDate, systemType, returnApp, retUrl, division, seq);
            mSession = session;
            // Writing at once lets the login survive a restart, because the constructor reloads
            // this file.
            this.saveSession();
        }
    }

    public void logout() {
        // Deleting the file as well as clearing the field means the next construction finds no
        // saved session.
        this.discardSession();
        mSession = null;
    }

    public boolean isLoggedIn() {
        return (mSession != null);
    }

    /**
     * Applies the same Code/Sid test as loginWithURL but builds and saves nothing, so a URL can be
     * checked before logging in with it.
     */
    public boolean isValidURL(Uri url)
    {
        HashMap<String, Object> info = URLUtils.parseParams(url.getEncodedQuery());
        String code = BKHashMap.getStringForKey(info, "Code");
        String sid = BKHashMap.getStringForKey(info, "Sid");

        if (code != null && sid != null) {
            return true;
        }

        return false;
    }

    // End of controller operations

    // Agent을 통한 서버 연동
    public void saveReadingProgressForItem(MyBooksItem item, long duration) {
        // The four save methods only forward to the agent. The session the agent uses is whatever
        // mSession holds when it asks the delegate.
        mAgent.saveReadingProgressForItem(item, duration);
    }

    public void saveHighlight(PapyrusHighlight highlight) {
        mAgent.saveHighlight(highlight);
    }

    public void saveSearchKeyword(String keyword) {
        mAgent.saveSearchKeyword(keyword);
    }

    public void saveMissionKeyword(String keyword, boolean sucess) {
        mAgent.saveMissionKeyword(keyword, sucess);
    }

    // 세션 데이터의 저장/로딩
    private void loadSession() {
        // Load a plist file which contains session data
        HashMap<String, Object> plist = BKHashMap.getDictionaryWithContentsOfFile(this.getPathForSession());
        // Only a non-empty dictionary produces a session. Otherwise mSession keeps its initial
        // null and the user counts as logged out.
        if (!plist.isEmpty()) {
            String code = BKHashMap.getStringForKey(plist, "code");
            String sid = BKHashMap.getStringForKey(plist, "sid");
            int jucha = BKHashMap.getNumberForKey(plist, "jucha").intValue();
            int chasi = BKHashMap.getNumberForKey(plist, "chasi").intValue();
            int jindo = BKHashMap.getNumberForKey(plist, "jindo").intValue();
            String validDate = BKHashMap.getStringForKey(plist, "validDate");

            // These keys are written only for sessions whose systemType is "N" (see saveSession).
            // For other sessions they are absent from the file.
            String systemType = BKHashMap.getStringForKey(plist, "systemType");
            String returnApp = BKHashMap.getStringForKey(plist, "returnApp");
            String retUrl = BKHashMap.getStringForKey(plist, "retUrl");
            String division = BKHashMap.getStringForKey(plist, "division");
            String seq = BKHashMap.getStringForKey(plist, "seq");

            mSession = new AlpacoSession(code, sid, jucha, chasi, jindo, validDate, systemType, returnApp, retUrl, division, seq);
        }
    }

    private void saveSession()
    {
        // Build a dictionary
        HashMap<String, Object> sessionInfo = new HashMap<String, Object>();
        // With no session nothing is written, and an existing file is left as it was.
        if (mSession != null) {
            sessionInfo.put("code", mSession.getCode());
            sessionInfo.put("sid", mSession.getSid());
            // The int values are boxed into the map here and read back in loadSession with
            // getNumberForKey(...).intValue().
            sessionInfo.put("jucha", mSession.getJucha());
            sessionInfo.put("chasi", mSession.getChasi());
            sessionInfo.put("jindo", mSession.getJindo());
            sessionInfo.put("validDate", mSession.getValidDate());

            // The five p_-derived values are stored only when systemType equals "N" exactly. A
            // session with any other or no system type is saved without them.
            if(mSession.getSystemType() != null && mSession.getSystemType().equals("N"))
            {
                sessionInfo.put("systemType", mSession.getSystemType());
                sessionInfo.put("returnApp", mSession.getReturnApp());
                sessionInfo.put("retUrl", mSession.getRetUrl());
                sessionInfo.put("division", mSession.getDivision());
                sessionInfo.put("seq", mSession.getSeq());
            }

            // Write to a plist file
            BKHashMap.writeDictionaryToFile(sessionInfo, this.getPathForSession());
        }
    }

    private void discardSession()
    {
        BKFileManager.removeItemAtPath(this.getPathForSession());
    }

    /**
     * Gives basePath followed by "/session.xml". Loading, saving and discarding all go through
     * this one path.
     */
    private String getPathForSession() {
        return String.format("%s/%s",
                mBasePath,
                "session.xml");
    }

    // Delegate of Alpaco Agent
    public AlpacoSession getSessionForAlpacoAgent(AlpacoAgent alpacoAgent) {
        // Called by the agent. Returns null while logged out.
        return mSession;
    }
}
