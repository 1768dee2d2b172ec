/*
 * Shows a chart inside a store view and fills its datasets from catalog data. Every service getter
 * forwards to the owner, which must be a StoreBaseView or the cast throws. setObject picks the
 * catalog that loadChartData later reads, so it must run first. loadChartData takes the chart data
 * the parent builds and replaces the "data" list of each matching dataset with integers read from
 * the display units of a named collection.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusChartView;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StoreChartView extends PapyrusChartView {

  /**
   * Catalog chosen in setObject; loadChartData reads every collection from it.
   */
  private StoreCatalog mCatalog;

  public StoreChartView(Context context, Rect frame) {
    super(context, frame);
  }

  /**
   * Like each getter below, casts the owner to StoreBaseView on every call, so it throws
   * ClassCastException when the owner is another kind of view.
   */
  public MainStore getMainStore() {
    return ((StoreBaseView) getOwner()).getMainStore();
  }

  public MainCloud getMainCloud() {
    return ((StoreBaseView) getOwner()).getMainCloud();
  }

  public MainTracker getMainTracker() {
    return ((StoreBaseView) getOwner()).getMainTracker();
  }

  public MainAnalytics getMainAnalytics() {
    return ((StoreBaseView) getOwner()).getMainAnalytics();
  }

  public ArticleStore getArticleStore() {
    return ((StoreBaseView) getOwner()).getArticleStore();
  }

  public PackageStorage getPackageStorage() {
    return ((StoreBaseView) getOwner()).getPackageStorage();
  }

  public MyBooksStorage getBooksStorage() {
    return ((StoreBaseView) getOwner()).getBooksStorage();
  }

  public StoreFileStorage getFileStorage(){
    return ((StoreBaseView) getOwner()).getFileStorage();
  }

  public BookcaseStorage getBookcaseStorage() {
    return ((StoreBaseView) getOwner()).getBookcaseStorage();
  }

  public RecentBookList getRecentBooks() {
    return ((StoreBaseView) getOwner()).getRecentBooks();
  }

  public ReadingNoteList getReadingNotes() {
    return ((StoreBaseView) getOwner()).getReadingNotes();
  }

  public ReadingHistory getReadingHistory() {
    return ((StoreBaseView) getOwner()).getReadingHistory();
  }

  public PlaylistStorage getPlaylistStorage(){
    return ((StoreBaseView) getOwner()).getPlaylistStorage();
  }

  public WishList getWishList() {
    return ((StoreBaseView) getOwner()).getWishList();
  }

  public AppSettings getAppSettings() {
    return ((StoreBaseView) getOwner()).getAppSettings();
  }

  public UserSettings getUserSettings() {
    return ((StoreBaseView) getOwner()).getUserSettings();
  }

  public SharedPreferences getUserDefaults() {
    return ((StoreBaseView) getOwner()).getUserDefaults();
  }

  public BKScriptRuntime getScriptRuntime() {
    return ((StoreBaseView) getOwner()).getScriptRuntime();
  }

  public ReadingSeries getReadingSeries() {
    return ((StoreBaseView) getOwner()).getReadingSeries();
  }

  public String getAppID() {
    return ((StoreBaseView) getOwner()).getAppID();
  }

  @Override
  public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
    super.setObject(object, helper);

    // The "catalog" property, when set, replaces the owner's catalog; when it is absent the value
    // from getDefaultCatalog stays.
    String catalog = valueForProperty("catalog", null);
    mCatalog = getDefaultCatalog();
    if (catalog != null) {
      mCatalog = this.getCatalogForIdentifier(catalog);
    }
  }

  @Override
  public HashMap<String, Object> loadChartData() {
    HashMap<String, Object> chartData = super.loadChartData();

    // Each "data-N" property is "label;collection;key"
    for (int i = 1; ; ++ i) {
      // Indexes start at 1 and stop at the first missing one: with data-1 and data-2 set but
      // data-3 absent, the loop ends after data-2 and a data-4 is never read.
      String dataKey
          = String.format("data-%d", i);
      String dataValue
          = valueForProperty(dataKey, null);
      if (dataValue == null)
        break;

      String[] dataValueTokens
          = dataValue.split(";");
      // A value that does not split into exactly three parts is skipped, not fatal; "a;b" or
      // "a;b;c;d" leaves the datasets untouched and the next index is still read.
      if (dataValueTokens.length != 3)
        continue;

      // Counts the collection first so the range spans every unit, from 0 up to count.
      int count = mCatalog.getNumberOfDisplayUnitsInCollectionOfName(dataValueTokens[1]);
      ArrayList<DisplayUnit> units = mCatalog.getDisplayUnitsAtRangeInCollectionOfName(new Range(0L, count), dataValueTokens[1]);

      ArrayList<Object> datasetData = new ArrayList<>();
      for (DisplayUnit unit : units) {
        // One entry per unit keeps positions aligned with the units: a missing or empty value
        // becomes null instead of being dropped, so a gap in the data stays a gap in the chart.
        String value = BKHashMap.getStringForKey(unit.getDataDict(), dataValueTokens[2]);
        if (value != null && value.length() > 0) {
          datasetData.add(BKString.getIntegerValue(value));
        } else {
          datasetData.add(null);
        }
      }

      // Every dataset whose label equals the first part gets the same list; datasets with other
      // labels keep what the parent loaded, and if no label matches the values are discarded.
      for (Object data : BKHashMap.getArrayForKey(chartData, "datasets")) {
        HashMap<String, Object> dataset = (HashMap<String, Object>) data;
        String datasetName = BKHashMap.getStringForKey(dataset, "label");
        if (dataValueTokens[0].equals(datasetName)) {
          dataset.put("data", datasetData);
        }
      }
    }

    return chartData;
  }

  public StoreCatalog getCatalogForIdentifier(String identifier) {
    StoreBaseView ownerView = (StoreBaseView) getOwner();
    return ownerView.getMainStore().getCatalogForIdentifier(identifier);
  }

  public StoreCatalog getDefaultCatalog() {
    StoreBaseView ownerView = (StoreBaseView) getOwner();
    return ownerView.getCatalog();
  }

  @Override
  public void release() {
    super.release();

    // Releases the inner chart view after the parent's own release.
    mChartView.release();
  }
}
