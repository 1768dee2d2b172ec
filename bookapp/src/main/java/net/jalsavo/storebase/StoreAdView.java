/*
 * Keeps a static registry mapping type strings to classes and gives the view access to the app's
 * shared services. Every service accessor casts the owner view to StoreBaseView and forwards the
 * call. None of the accessors holds state, and each works only once the view has an owner of that
 * type.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAdView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StoreAdView extends PapyrusAdView {

    public StoreAdView(Context context, Rect frame)
    {
        super(context, frame);
    }

    //--------------------------------------------------------------------------

    public static void registerObjectClassForType(Class objectClass, String type)
    {
        // The type-to-class map is one static field shared by all instances. It is created on the
        // first registration.
        if (sClassMap == null) {
            sClassMap = new HashMap<String,Class>();
        }
        // Registering a type again replaces its earlier class.
        sClassMap.put(type, objectClass);
    }

    public static Class getObjectClassForType(String type)
    {
        // Returns null both before any registration and for a type that was never registered, so a
        // caller cannot tell these cases apart.
        return (sClassMap != null) ? sClassMap.get(type) : null;
    }

    //--------------------------------------------------------------------------

    public MainStore getMainStore()
    {
        // Each accessor here reads the owner at call time, so results follow the current owner. An
        // owner that is not a StoreBaseView throws ClassCastException, and a missing owner throws
        // NullPointerException.
        return ((StoreBaseView)getOwner()).getMainStore();
    }

    public MainCloud getMainCloud()
    {
        return ((StoreBaseView)getOwner()).getMainCloud();
    }

    public MainTracker getMainTracker()
    {
        return ((StoreBaseView)getOwner()).getMainTracker();
    }

    public MainAnalytics getMainAnalytics()
    {
        return ((StoreBaseView)getOwner()).getMainAnalytics();
    }

    public ArticleStore getArticleStore()
    {
        return ((StoreBaseView)getOwner()).getArticleStore();
    }

    public PackageStorage getPackageStorage()
    {
        return ((StoreBaseView)getOwner()).getPackageStorage();
    }

    public MyBooksStorage getBooksStorage()
    {
        return ((StoreBaseView)getOwner()).getBooksStorage();
    }

    public StoreFileStorage getFileStorage()
    {
        return ((StoreBaseView)getOwner()).getFileStorage();
    }

    public BookcaseStorage getBookcaseStorage()
    {
        return ((StoreBaseView)getOwner()).getBookcaseStorage();
    }

    public RecentBookList getRecentBooks()
    {
        return ((StoreBaseView)getOwner()).getRecentBooks();
    }

    public ReadingNoteList getReadingNotes()
    {
        return ((StoreBaseView)getOwner()).getReadingNotes();
    }

    public ReadingHistory getReadingHistory()
    {
        return ((StoreBaseView)getOwner()).getReadingHistory();
    }

    public PlaylistStorage getPlaylistStorage()
    {
        return ((StoreBaseView)getOwner()).getPlaylistStorage();
    }

    public WishList getWishList()
    {
        return ((StoreBaseView)getOwner()).getWishList();
    }

    public AppSettings getAppSettings()
    {
        return ((StoreBaseView)getOwner()).getAppSettings();
    }

    public UserSettings getUserSettings()
    {
        // UserSettings has no import, so it resolves to a class in this same package.
        return ((StoreBaseView)getOwner()).getUserSettings();
    }

    public SharedPreferences getUserDefaults()
    {
        // The owner's user defaults are returned as Android SharedPreferences.
        return ((StoreBaseView)getOwner()).getUserDefaults();
    }

    public BKScriptRuntime getScriptRuntime()
    {
        return ((StoreBaseView)getOwner()).getScriptRuntime();
    }

    public ReadingSeries getReadingSeries()
    {
        return ((StoreBaseView)getOwner()).getReadingSeries();
    }

    public String getAppID()
    {
        // The app identifier also comes from the owner, so it is available only once an owner is
        // set.
        return ((StoreBaseView)getOwner()).getAppID();
    }

    //--------------------------------------------------------------------------

    private static HashMap<String,Class> sClassMap = null;
}
