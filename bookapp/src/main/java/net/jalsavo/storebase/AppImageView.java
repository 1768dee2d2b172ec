/*
 * Image view that shows artwork for a store app, named directly by its "app" property or through a
 * "channel" whose first package under the view's sort properties supplies the app identifier.
 * Images come from the app catalog's resource loader cache when present, otherwise they are loaded
 * on a background thread and set on the main thread, each main-thread step first checking that the
 * view is not destroyed.
 */
package net.jalsavo.storebase;

import android.content.Context;

import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.StoreCatalog;

public class AppImageView extends StoreImageView {
  
  public AppImageView(Context context, Rect frame) {
    super(context, frame);
  }
  
  @Override
  public void setObject(PapyrusObject  object, PapyrusObjectHelper helper) {
    super.setObject(object, helper);
    
    // "app" wins over "channel" when both are set; with neither, nothing is loaded here.
    String identifier = valueForProperty("app", null);
    if (identifier != null) {
      String subtype = valueForProperty("subtype", "icon");
      loadImageForAppIdentifier(identifier, subtype);
    }
    else {
      String channel = valueForProperty("channel", null);
      if (channel != null) {
        String subtype = valueForProperty("subtype", "icon");
        loadImageForChannelIdentifier(channel, subtype);
      }
    }
  }
  
  protected void loadImageForAppIdentifier(String identifier, String subtype) {
    // An app's catalog identifier is its identifier plus ".MainApp", e.g. "reader" gives
    // "reader.MainApp".
    String catalogIdentifier = String.format("%s.MainApp", identifier);
    StoreCatalog catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
    PapyrusResourceLoader resourceLoader = catalog.getResourceLoader();
    // The catalog's data dict may map the subtype to a file name; otherwise "<subtype>.png" is
    // tried, so subtype "icon" with no entry tries "icon.png" and then "icon.jpg".
    String imageName = BKHashMap.getStringForKey(catalog.getDataDict(), subtype, String.format("%s.png", subtype));
    PapyrusImage image = resourceLoader.cachedImageNamed(imageName);
    
    if (image == null) {
      imageName = String.format("%s.jpg", subtype);
      image = resourceLoader.cachedImageNamed(imageName);
    }
    
    // Only a miss on both names goes to the background; a hit sets the image at once on the
    // calling thread.
    if (image == null) {
      BaseKit.performBlockInBackground(new Runnable() {
        @Override
        public void run() {
          // Repeats the same two-name order through loadImageNamed instead of the cache lookup.
          String imageName = BKHashMap.getStringForKey(catalog.getDataDict(), subtype, String.format("%s.png", subtype));
          PapyrusImage image = resourceLoader.loadImageNamed(imageName);
          
          if (image == null) {
            imageName = String.format("%s.jpg", subtype);
            image = resourceLoader.loadImageNamed(imageName);
          }
          
          if (image != null) {
            final PapyrusImage fImage = image;
            BaseKit.performBlockOnMainThread(new Runnable() {
              @Override
              public void run() {
                if (!AppImageView.this.destroyed()) {
                  setImage(fImage);
                }
              }
            });
            // Caches under whichever name loaded, so the next call takes the synchronous path;
            // this runs on the background thread, possibly before the posted setImage.
            resourceLoader.cacheImageForName(image, imageName);
          }
        }
      });
    }
    else {
      setImage(image);
    }
  }
  
  protected void loadImageForChannelIdentifier(final String identifier, final String subtype) {
    BaseKit.performBlockInBackground(new Runnable() {
      @Override
      public void run() {
        int numberOfPackages = getPackageStorage().getNumberOfPackagesForChannel(identifier);
        
        if (numberOfPackages > 0) {
          PackageSortRule sortRule = getSortRuleForChannel(identifier);
          
          // The package at index 0 under the sort rule decides whose image represents the channel;
          // the app path is then re-entered on the main thread, where its cache lookup runs.
          final PapyrusPackage papyrusPackage = getPackageStorage().getPackageAtIndexForChannelWithSortRule(0, identifier, sortRule);
          
          if (papyrusPackage != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
              @Override
              public void run() {
                if (!AppImageView.this.destroyed()) {
                  loadImageForAppIdentifier(papyrusPackage.getIdentifier(), subtype);
                }
              }
            });
          }
        }
      }
    });
  }
  
  protected PackageSortRule getSortRuleForChannel(String channel) {
    PackageSortRule sortRule = new PackageSortRule();
    // Both values come from this view's properties; the channel argument does not affect the rule.
    sortRule.sortType = sortTypeForValue(valueForProperty("sortkey"));
    sortRule.sortOrder = sortOrderForValue(valueForProperty("sortorder"));
    return sortRule;
  }
  
  protected PackageSortRule.PackageSortType sortTypeForValue(String value) {
    // Any value other than "install" or "running" falls back to TITLE.
    return value.equals("install") ?
        PackageSortRule.PackageSortType.INSTALL : value.equals("running")?
        PackageSortRule.PackageSortType.RUNNING : PackageSortRule.PackageSortType.TITLE;
  }
  
  protected PackageSortRule.PackageSortOrder sortOrderForValue(String value) {
    // Any string other than "ascending", "descending" or "random" gives NOORDER.
    return value.equals("ascending") ?
        PackageSortRule.PackageSortOrder.ASCENDING : value.equals("descending")?
        PackageSortRule.PackageSortOrder.DESCENDING : value.equals("random")?
        PackageSortRule.PackageSortOrder.RANDOM : PackageSortRule.PackageSortOrder.NOORDER;
  }
  
}
