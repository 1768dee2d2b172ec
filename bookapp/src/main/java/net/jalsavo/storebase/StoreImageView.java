/*
 * An image view for store screens that reaches the app's shared services through the object that
 * owns it. Every accessor fetches the owner on each call, casts it to StoreBaseView and returns
 * that view's matching service. The view keeps no references of its own, so it always sees the
 * owner's current objects. It must be owned by a StoreBaseView before any accessor is used.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;

import net.jalsavo.papyrus.PapyrusImageView;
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

/**
 * Adds no drawing behaviour to PapyrusImageView; its only additions are the forwarding accessors
 * below, which let code holding this view reach store, cloud, library and settings objects without
 * a separate handle on the owner.
 */
public class StoreImageView extends PapyrusImageView {

    /**
     * Passes context and frame straight to the parent; nothing here sets the owner that the
     * accessors depend on.
     */
    public StoreImageView(Context context, Rect frame) {
        super(context, frame);
    }

    public MainStore getMainStore() {
        // The cast throws ClassCastException if the owner is any other view type, and a null owner
        // makes the call throw NullPointerException; the same holds for every accessor below.
        return ((StoreBaseView) this.getOwner()).getMainStore();
    }

    public MainCloud getMainCloud() {
        return ((StoreBaseView) this.getOwner()).getMainCloud();
    }

    public MainTracker getMainTracker() {
        return ((StoreBaseView) this.getOwner()).getMainTracker();
    }

    public MainAnalytics getMainAnalytics() {
        return ((StoreBaseView) this.getOwner()).getMainAnalytics();
    }

    public ArticleStore getArticleStore() {
        return ((StoreBaseView) this.getOwner()).getArticleStore();
    }

    public PackageStorage getPackageStorage() {
        return ((StoreBaseView) this.getOwner()).getPackageStorage();
    }

    public MyBooksStorage getBooksStorage() {
        return ((StoreBaseView) this.getOwner()).getBooksStorage();
    }

    public StoreFileStorage getFileStorage() {
        return ((StoreBaseView) this.getOwner()).getFileStorage();
    }

    public BookcaseStorage getBookcaseStorage() {
        return ((StoreBaseView) this.getOwner()).getBookcaseStorage();
    }

    public RecentBookList getRecentBooks() {
        return ((StoreBaseView) this.getOwner()).getRecentBooks();
    }

    public ReadingNoteList getReadingNotes() {
        return ((StoreBaseView) this.getOwner()).getReadingNotes();
    }

    public ReadingHistory getReadingHistory() {
        return ((StoreBaseView) this.getOwner()).getReadingHistory();
    }

    public PlaylistStorage getPlaylistStorage() {
        return ((StoreBaseView) this.getOwner()).getPlaylistStorage();
    }

    public WishList getWishList() {
        return ((StoreBaseView) this.getOwner()).getWishList();
    }

    public AppSettings getAppSettings() {
        return ((StoreBaseView) this.getOwner()).getAppSettings();
    }

    public UserSettings getUserSettings() {
        return ((StoreBaseView) this.getOwner()).getUserSettings();
    }

    /**
     * Despite the name, this returns the owner's SharedPreferences, a different type from the
     * UserSettings returned just above.
     */
    public SharedPreferences getUserDefaults() {
        return ((StoreBaseView) this.getOwner()).getUserDefaults();
    }

    public BKScriptRuntime getScriptRuntime() {
        return ((StoreBaseView) this.getOwner()).getScriptRuntime();
    }

    public ReadingSeries getReadingSeries() {
        return ((StoreBaseView) this.getOwner()).getReadingSeries();
    }

    /**
     * Returns whatever string the owner reports, looked up afresh on each call rather than stored.
     */
    public String getAppID() {
        return ((StoreBaseView) this.getOwner()).getAppID();
    }

}
