package net.jalsavo.storebase;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * Base controller for store views. It carries out the action handlers that read
 * PapyrusActionParams: audio playback and recording, catalog categories, form submission, display
 * units and analytics.
 */
public class StoreViewBaseController extends SubViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, BKTouchResponder, StoreViewBaseControllerExport {
    protected StoreCatalog mCatalog;

    /**
     * Picks the StoreBaseView that contains the dispatcher's view. If there is no dispatcher, or
     * its view is not inside a store view, it falls back to the topmost content view.
     */
    protected StoreBaseView getHostViewForActionDispatcher(PapyrusActionDispatcher actionDispatcher) {
        StoreBaseView hostView = null;
        if (actionDispatcher != null) {
            hostView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
        }
        if (hostView == null) {
            hostView = getTopmostContentView();
        }
        return hostView;
    }

    //-------------------------------
    // Action handlers (Base)
    //-------------------------------
    protected BKAudioPlayer mAudioPlayer;
    protected BKAudioRecorder mAudioRecorder;

    protected void playAudioWithParams(PapyrusActionParams params) {
        Uri url = getURLForAudioWithParams(params, false);
        if (params.boolValueForProperty("toggle", false) == true && mAudioPlayer.isPlaying() == false && (url == null || url.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.pause();
            String message = params.valueForProperty("message-when-pause");
            if (message != null) {
                showMessage(message);
            }
        } else if (mAudioPlayer.isPaused() && (url == null || url.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.play();
            String message = params.valueForProperty("message-when-play");
            if (message != null) {
                showMessage(message);
            }
        } else if (url != null) {
            // Starts from the media time given in the params. With no resolvable URL and nothing
            // paused to resume, the call does nothing and shows no message.
            mAudioPlayer.playWithURL(url, getMediaTimeForParams(params));
            String message = params.valueForProperty("message-when-play");
            if (message != null) {
                showMessage(message);
            }
        }
    }

    protected void recordAudioWithParams(PapyrusActionParams params) {
        Uri url = getURLForAudioWithParams(params, true);
        // With "toggle", a recorder that is not stopped on the same URL is paused instead of
        // restarted, so repeating the same action alternates pause and resume.
        if (params.boolValueForProperty("toggle", false) == true && mAudioRecorder.isStopped() == false && (url == null || url.equals(mAudioRecorder.getURL()))) {
            mAudioRecorder.pause();
            String message = params.valueForProperty("message-when-pause");
            if (message != null) {
                showMessage(message);
            }
        } else if (mAudioRecorder.isPaused() && (url == null || url.equals(mAudioRecorder.getURL()))) {
            mAudioRecorder.record();
            String message = params.valueForProperty("message-when-record");
            if (message != null) {
                showMessage(message);
            }
        } else if (url != null) {
            // Starts a new recording at the resolved path. Without a URL, nothing happens.
            mAudioRecorder.recordWithURL(url, getMediaTimeForParams(params));
            String message = params.valueForProperty("message-when-record");
            if (message != null) {
                showMessage(message);
            }
        }
    }

    /**
     * The player is checked first. The recorder is paused only when the player is not playing a
     * matching URL, so one action never pauses both.
     */
    protected void pauseAudioWithParams(PapyrusActionParams params) {
        Uri url = getURLForAudioWithParams(params, false);
        if (mAudioPlayer.isPlaying() && (url == null || url.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.pause();
            String message = params.valueForProperty("message-when-pause");
            if (message != null) {
                showMessage(message);
            }
        } else {
            // The URL is resolved again with recording=true because that resolution skips the
            // catalog and resource fallbacks and can yield a different path than the playback
            // lookup.
            url = getURLForAudioWithParams(params, true);
            if (mAudioRecorder.isRecording() && (url == null || url.equals(mAudioRecorder.getURL()))) {
                mAudioRecorder.pause();
                String message = params.valueForProperty("message-when-pause");
                if (message != null) {
                    showMessage(message);
                }
            }
        }
    }

    /**
     * Same precedence as pauseAudioWithParams: a matching non-stopped player is stopped, and only
     * otherwise the recorder.
     */
    protected void stopAudioWithParams(PapyrusActionParams params) {
        Uri url = getURLForAudioWithParams(params, false);
        if (mAudioPlayer.isStopped() == false && (url == null || url.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.stop();
            String message = params.valueForProperty("message-when-stop");
            if (message != null) {
                showMessage(message);
            }
        } else {
            url = getURLForAudioWithParams(params, true);
            if (mAudioRecorder.isStopped() == false && (url == null || url.equals(mAudioRecorder.getURL()))) {
                mAudioRecorder.stop();
                String message = params.valueForProperty("message-when-stop");
                if (message != null) {
                    showMessage(message);
                }
            }
        }
    }

    /**
     * Resolves the audio location in this order: the "url" property, then "filename", then "path".
     * Returns null when none of them is set. For "filename" it tries recorded data first. When
     * playing and no recording exists, it tries the catalog's base path and then the bundled
     * "Audios" resources.
     */
    protected Uri getURLForAudioWithParams(PapyrusActionParams params, boolean recording) {
        Uri url = params.URLForProperty("url");
        if (url == null) {
            StoreBaseView storeView = getTopmostStoreView();
            PapyrusResourceLoader resourceLoader = storeView.getResourceLoader();
            String filename = params.valueForProperty("filename");
            if (filename != null) {
                // Recorded data
                String filepath = resourceLoader.getDataPathWithName(filename, "Records");
                // Recorded audio is always stored as m4a, whatever extension the filename carries.
                // For example, "memo.wav" resolves to ".../Records/memo.m4a".
                filepath = BKString.getStringByDeletingPathExtension(filepath);
                filepath = BKString.getStringByAppendingPathExtension(filepath, "m4a");
                // Catalog files
                if (recording == false && BKFileManager.fileExistsAtPath(filepath) == false) {
                    String basepath = getBasePathForCatalogWithParams(mCatalog, params);
                    // The catalog lookup uses the filename as given, without the m4a rewrite
                    // applied to recorded data.
                    filepath = BKString.getStringByAppendingPathComponent(basepath, filename);
                    // Resources
                    if (BKFileManager.fileExistsAtPath(filepath) == false) {
                        filepath = resourceLoader.getResourcePathWithName(filename, "Audios");
                    }
                }
                if (filepath != null) {
                    url = URLUtils.getFileURLWithPath(filepath);
                }
            } else {
                String filepath = params.valueForProperty("path");
                if (filepath != null) {
                    url = URLUtils.getFileURLWithPath(filepath);
                }
            }
        }
        return url;
    }

    protected void playVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
    }

    protected void recordVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, true);
    }

    protected void pauseVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
        getURLForVideoWithParams(params, true);
    }

    protected void stopVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
        getURLForVideoWithParams(params, true);
    }

    /**
     * Same lookup order as getURLForAudioWithParams, except that the Records path keeps the
     * filename's own extension and the resource fallback uses "Videos".
     */
    protected Uri getURLForVideoWithParams(PapyrusActionParams params, boolean recording) {
        Uri url = params.URLForProperty("url");
        if (url == null) {
            StoreBaseView storeView = getTopmostStoreView();
            PapyrusResourceLoader resourceLoader = storeView.getResourceLoader();
            String filename = params.valueForProperty("filename");
            if (filename != null) {
                // Recorded data
                String filepath = resourceLoader.getDataPathWithName(filename, "Records");
                // Catalog files
                if (recording == false && BKFileManager.fileExistsAtPath(filepath) == false) {
                    String basepath = getBasePathForCatalogWithParams(mCatalog, params);
                    filepath = BKString.getStringByAppendingPathComponent(basepath, filename);
                    // Resources
                    if (BKFileManager.fileExistsAtPath(filepath) == false) {
                        filepath = resourceLoader.getResourcePathWithName(filename, "Videos");
                    }
                }
                if (filepath != null) {
                    url = URLUtils.getFileURLWithPath(filepath);
                }
            } else {
                String filepath = params.valueForProperty("path");
                if (filepath != null) {
                    url = URLUtils.getFileURLWithPath(filepath);
                }
            }
        }
        return url;
    }

    protected void saveImageWithParams(PapyrusActionParams params) {
    }

    /**
     * Only the "clipboard" target is handled; any other target value does nothing. Missing text
     * copies an empty string and still shows the confirmation message.
     */
    protected void copyTextWithParams(PapyrusActionParams params) {
        String text = params.valueForProperty("text", "");
        String target = params.valueForProperty("target", "clipboard");
        if (target.equals("clipboard")) {
            ClipboardManager clipboard = (ClipboardManager)BaseKit.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, text);
            clipboard.setPrimaryClip(clip);
            String message = BKResources.getLocalizedString(R.string.msg_data_006, "클립보드에 복사되었습니다.");
            showMessage(message);
        }
    }

    //-------------------------------
    // Action handlers (Catalog)
    //-------------------------------
    protected void addCategoriesForCatalogWithParams(ArrayList<String> categories, StoreCatalog catalog, PapyrusActionParams params) {
        String name = params.valueForProperty("display-unit");
        if (name != null) {
            catalog.addCategoriesForIdentifier(categories, name);
        } else {
            name = params.valueForProperty("collection");
            if (name != null) {
                String category = params.valueForProperty("category");
                if (category != null) {
                    catalog.addCategoriesInCollectionOfNameForCategory(categories, name, category);
                } else {
                    catalog.addCategoriesInCollectionOfName(categories, name);
                }
            } else {
                name = params.valueForProperty("showcase");
                if (name != null) {
                    String category = params.valueForProperty("category");
                    if (category != null) {
                        catalog.addCategoriesInShowcaseOfNameForCategory(categories, name, category);
                    } else {
                        catalog.addCategoriesInShowcaseOfName(categories, name);
                    }
                } else {
                    name = params.valueForProperty("panes");
                    if (name != null) {
                        String category = params.valueForProperty("category");
                        if (category != null) {
                            catalog.addCategoriesInPanesOfNameForCategory(categories, name, category);
                        } else {
                            catalog.addCategoriesInPanesOfName(categories, name);
                        }
                    } else {
                        name = params.valueForProperty("banner");
                        if (name != null) {
                            String category = params.valueForProperty("category");
                            if (category != null) {
                                catalog.addCategoriesInBannerOfNameForCategory(categories, name, category);
                            } else {
                                catalog.addCategoriesInBannerOfName(categories, name);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Uses the same selector precedence as addCategoriesForCatalogWithParams, so an add and a
     * remove with the same params address the same target.
     */
    protected void removeCategoriesForCatalogWithParams(ArrayList<String> categories, StoreCatalog catalog, PapyrusActionParams params) {
        String name = params.valueForProperty("display-unit");
        if (name != null) {
            catalog.removeCategoriesForIdentifier(categories, name);
        } else {
            name = params.valueForProperty("collection");
            if (name != null) {
                String category = params.valueForProperty("category");
                if (category != null) {
                    catalog.removeCategoriesInCollectionOfNameForCategory(categories, name, category);
                } else {
                    catalog.removeCategoriesInCollectionOfName(categories, name);
                }
            } else {
                name = params.valueForProperty("showcase");
                if (name != null) {
                    String category = params.valueForProperty("category");
                    if (category != null) {
                        catalog.removeCategoriesInShowcaseOfNameForCategory(categories, name, category);
                    } else {
                        catalog.removeCategoriesInShowcaseOfName(categories, name);
                    }
                } else {
                    name = params.valueForProperty("panes");
                    if (name != null) {
                        String category = params.valueForProperty("category");
                        if (category != null) {
                            catalog.removeCategoriesInPanesOfNameForCategory(categories, name, category);
                        } else {
                            catalog.removeCategoriesInPanesOfName(categories, name);
                        }
                    } else {
                        name = params.valueForProperty("banner");
                        if (name != null) {
                            String category = params.valueForProperty("category");
                            if (category != null) {
                                catalog.removeCategoriesInBannerOfNameForCategory(categories, name, category);
                            } else {
                                catalog.removeCategoriesInBannerOfName(categories, name);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same selector precedence as the add and remove handlers. Returns false when no selector
     * property is present.
     */
    protected boolean hasCategoriesForCatalogWithParams(ArrayList<String> categories, StoreCatalog catalog, PapyrusActionParams params) {
        boolean result = false;
        String name = params.valueForProperty("display-unit");
        if (name != null) {
            result = catalog.hasCategoriesForIdentifier(categories, name);
        } else {
            name = params.valueForProperty("collection");
            if (name != null) {
                String category = params.valueForProperty("category");
                if (category != null) {
                    result = catalog.hasCategoriesInCollectionOfNameForCategory(categories, name, category);
                } else {
                    result = catalog.hasCategoriesInCollectionOfName(categories, name);
                }
            } else {
                name = params.valueForProperty("showcase");
                if (name != null) {
                    String category = params.valueForProperty("category");
                    if (category != null) {
                        result = catalog.hasCategoriesInShowcaseOfNameForCategory(categories, name, category);
                    } else {
                        result = catalog.hasCategoriesInShowcaseOfName(categories, name);
                    }
                } else {
                    name = params.valueForProperty("panes");
                    if (name != null) {
                        String category = params.valueForProperty("category");
                        if (category != null) {
                            result = catalog.hasCategoriesInPanesOfNameForCategory(categories, name, category);
                        } else {
                            result = catalog.hasCategoriesInPanesOfName(categories, name);
                        }
                    } else {
                        name = params.valueForProperty("banner");
                        if (name != null) {
                            String category = params.valueForProperty("category");
                            if (category != null) {
                                result = catalog.hasCategoriesInBannerOfNameForCategory(categories, name, category);
                            } else {
                                result = catalog.hasCategoriesInBannerOfName(categories, name);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    //-------------------------------
    // Action handlers (Forms)
    //-------------------------------
    protected boolean mSubmittingToCloud;
    protected boolean mSubmittingToURL;
    protected PapyrusActionParams mParamsForSubmitting;

    /**
     * Requires "display-unit" as the cloud identifier; without it nothing is saved and the UI is
     * not frozen.
     */
    protected void submitFormDataToCloudWithParams(HashMap<String, Object> formData, PapyrusActionParams params) {
        String name = params.valueForProperty("display-unit");
        if (name != null) {
            // (메시지) - "등록 중..."
            String message = BKResources.getLocalizedString(R.string.info_registering, "등록 중...");
            // The view is frozen before the save starts. mSubmittingToCloud marks that a save is
            // pending.
            freezeWithMessage(message);
            getMainCloud().saveUserDataForIdentifier(formData, name);
            mSubmittingToCloud = true;
        }
    }

    /**
     * Like the cloud variant, this requires "display-unit". The params are kept in
     * mParamsForSubmitting while mSubmittingToURL is set.
     */
    protected void submitFormDataToURLWithParams(HashMap<String, Object> formData, Uri url, PapyrusActionParams params) {
        String name = params.valueForProperty("display-unit");
        if (name != null) {
            // (메시지) - "등록 중..."
            String message = BKResources.getLocalizedString(R.string.info_registering, "등록 중...");
            freezeWithMessage(message);
            getMainStore().submitDataToURL(formData, url);
            mSubmittingToURL = true;
            mParamsForSubmitting = params;
        }
    }

    /**
     * Here "display-unit" is the identifier of the new unit, not a selector. The container is
     * chosen in this order: "collection", "showcase", "panes", "banner".
     */
    protected void submitFormDataForCatalogWithParams(HashMap<String, Object> formData, StoreCatalog catalog, PapyrusActionParams params) {
        String name = params.valueForProperty("collection");
        if (name != null) {
            // Without "display-unit", every submission to any collection uses the same fixed
            // identifier. The same holds for the other container types below.
            String identifier = params.valueForProperty("display-unit", "__COLLECTION__");
            HashMap<String, Object> data = getDataDictForFormData(formData, params);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", name, data);
            // The unit is placed in its container first and then cached.
            catalog.setDisplayUnitInCollectionOfName(displayUnit, name);
            catalog.cacheDisplayUnit(displayUnit);
        } else {
            name = params.valueForProperty("showcase");
            if (name != null) {
                String identifier = params.valueForProperty("display-unit", "__SHOWCASE__");
                HashMap<String, Object> data = getDataDictForFormData(formData, params);
                DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", name, data);
                catalog.setDisplayUnitInShowcaseOfName(displayUnit, name);
                catalog.cacheDisplayUnit(displayUnit);
            } else {
                name = params.valueForProperty("panes");
                if (name != null) {
                    String identifier = params.valueForProperty("display-unit", "__PANES__");
                    HashMap<String, Object> data = getDataDictForFormData(formData, params);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", name, data);
                    catalog.setDisplayUnitInPanesOfName(displayUnit, name);
                    catalog.cacheDisplayUnit(displayUnit);
                } else {
                    name = params.valueForProperty("banner");
                    if (name != null) {
                        String identifier = params.valueForProperty("display-unit", "__BANNER__");
                        HashMap<String, Object> data = getDataDictForFormData(formData, params);
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", name, data);
                        catalog.setDisplayUnitInBannerOfName(displayUnit, name);
                        catalog.cacheDisplayUnit(displayUnit);
                    }
                }
            }
        }
    }

    /**
     * Within the chosen container, "category" takes precedence over "display-unit". When both are
     * absent, every unit in the container is removed.
     */
    protected void removeDisplayUnitsForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String name = params.valueForProperty("collection");
        if (name != null) {
            String category = params.valueForProperty("category");
            if (category != null) {
                catalog.removeDisplayUnitsInCollectionOfNameForCategory(name, category);
            } else {
                String identifier = params.valueForProperty("display-unit");
                if (identifier != null) {
                    catalog.removeDisplayUnitForIdentifierInCollectionOfName(identifier, name);
                } else {
                    catalog.removeDisplayUnitsInCollectionOfName(name);
                }
            }
        } else {
            name = params.valueForProperty("showcase");
            if (name != null) {
                String category = params.valueForProperty("category");
                if (category != null) {
                    catalog.removeDisplayUnitsInShowcaseOfNameForCategory(name, category);
                } else {
                    String identifier = params.valueForProperty("display-unit");
                    if (identifier != null) {
                        catalog.removeDisplayUnitForIdentifierInShowcaseOfName(identifier, name);
                    } else {
                        catalog.removeDisplayUnitsInShowcaseOfName(name);
                    }
                }
            } else {
                name = params.valueForProperty("panes");
                if (name != null) {
                    String category = params.valueForProperty("category");
                    if (category != null) {
                        catalog.removeDisplayUnitsInPanesOfNameForCategory(name, category);
                    } else {
                        String identifier = params.valueForProperty("display-unit");
                        if (identifier != null) {
                            catalog.removeDisplayUnitForIdentifierInPanesOfName(identifier, name);
                        } else {
                            catalog.removeDisplayUnitsInPanesOfName(name);
                        }
                    }
                } else {
                    name = params.valueForProperty("banner");
                    if (name != null) {
                        String category = params.valueForProperty("category");
                        if (category != null) {
                            catalog.removeDisplayUnitsInBannerOfNameForCategory(name, category);
                        } else {
                            String identifier = params.valueForProperty("display-unit");
                            if (identifier != null) {
                                catalog.removeDisplayUnitForIdentifierInBannerOfName(identifier, name);
                            } else {
                                catalog.removeDisplayUnitsInBannerOfName(name);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only "display-unit" is consulted; container properties are ignored. Returns false when it is
     * absent.
     */
    protected boolean hasDisplayUnitForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        boolean result = false;
        String identifier = params.valueForProperty("display-unit");
        if (identifier != null) {
            result = catalog.hasDisplayUnitForIdentifier(identifier);
        }
        return result;
    }

    //-------------------------------
    // Action handlers (Analytics)
    //-------------------------------
    protected void sendToAnalyticsWithParams(PapyrusActionParams params) {
        HashMap<String, Object> event = params.paramsForProperty("event");
        // An empty event map sends nothing. "value" is passed through as a number looked up from
        // the same map.
        if (event.size() > 0) {
            String category = BKHashMap.getStringForKey(event, "category");
            String action = BKHashMap.getStringForKey(event, "action");
            String label = BKHashMap.getStringForKey(event, "label");
            getMainAnalytics().sendEventForCategory(category, action, label, BKHashMap.getNumberForKey(event, "value"));
        }
    }

    /**
     * A screen is tracked only when the view has both a screen name and a display unit.
     */
    protected void trackScreenForStoreView(StoreBaseView storeView) {
        StoreCatalog catalog = storeView.getCatalog();
        String screenName = storeView.getScreenName();
        DisplayUnit displayUnit = storeView.getDisplayUnit();
        if (screenName != null && displayUnit != null) {
            getMainAnalytics().trackScreen(catalog, screenName, displayUnit);
        }
    }
}
