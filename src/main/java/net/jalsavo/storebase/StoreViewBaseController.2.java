package net.jalsavo.storebase;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * This controller stacks store screens over the root view. Catalog and page views go on
 * mContainerStack, at most one popup is held in mPopupView, and detail views go on the topmost
 * container's own detail stack.
 */
public class StoreViewBaseController extends SubViewController implements
        MainStore.StoreObserver,
        MainCloud.CloudObserver,
        MyBooksStorage.Delegate,
        StoreFileStorage.Delegate,
        StoreBaseView.Delegate,
        BKAudioPlayer.Delegate,
        BKAudioRecorder.Delegate,
        BKTouchResponder,
        StoreViewBaseControllerExport {

    protected StoreCatalogBaseView mCatalogView;
    protected StorePopupBaseView mPopupView;
    /**
     * The last entry is the topmost container. Present methods push to it and dismiss methods pop
     * from it, so each dismiss expects a view of its own kind on top.
     */
    protected ArrayList<StoreContainerView> mContainerStack;
    protected boolean mPresentingGuidePopup;
    protected boolean mFlipsDetailView;
    /**
     * This is set when a popup is presented and cleared when it is dismissed.
     */
    protected StoreObjectView mActionOwner;
    protected PapyrusActionDispatcher mActionDispatcher;


    public void presentCatalogViewForCategory(final DisplayUnit category, final StoreCatalog catalog) {
        final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BaseKit.loadFromXmlForClass(getClassForCatalogView());
        // The view starts exactly one root width to the right, off screen, and slides to x = 0.
        // For example, with a width of 1080 it moves from (1080, 0, 1080, h) to (0, 0, 1080, h).
        catalogView.setFrame(new Rect(BKView.getBounds(getRootView()).width, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
        catalogView.setDelegate(this);
        // The layout is copied from mCatalogView, so mCatalogView must be set before any view is
        // presented.
        catalogView.setLayout(mCatalogView.getLayout());
        catalogView.setPopupMode(true);
        getRootView().addView(catalogView);
        // The push comes before the tracking and update calls below, so they run with this view on
        // top of the stack.
        mContainerStack.add(catalogView);
        catalogView.setCategory(category, catalog);
        catalogView.didAppear();

        // Animation
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                catalogView.setFrame(new Rect(0.0f, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
            }
        });

        trackScreenForStoreView(catalogView);
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    /**
     * This matches the two-argument overload except that subcatalog is passed on to setCategory.
     */
    public void presentCatalogViewForCategory(final DisplayUnit category, final StoreCatalog catalog, String subcatalog) {
        final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BaseKit.loadFromXmlForClass(getClassForCatalogView());
        catalogView.setFrame(new Rect(BKView.getBounds(getRootView()).width, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
        catalogView.setDelegate(this);
        catalogView.setLayout(mCatalogView.getLayout());
        catalogView.setPopupMode(true);
        getRootView().addView(catalogView);
        mContainerStack.add(catalogView);
        catalogView.setCategory(category, catalog, subcatalog);
        catalogView.didAppear();

        // Animation
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                catalogView.setFrame(new Rect(0.0f, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
            }
        });

        trackScreenForStoreView(catalogView);
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    public void dismissCatalogView() {
        // The last container is cast to a catalog view, so this may only be called when a catalog
        // view is on top.
        final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BKArrayList.getLastObject(mContainerStack);
        // The off-screen target uses the root bounds read when dismiss is called, not when the
        // animation ends.
        final float x = BKView.getBounds(getRootView()).width;
        final float y = 0.0f;
        final float w = BKView.getBounds(getRootView()).width;
        final float h = BKView.getBounds(getRootView()).height;

        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                catalogView.setFrame(new Rect(x, y, w, h));
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                catalogView.didDisappear();
                catalogView.removeFromSuperview();
                catalogView.release();
            }
        });
        // The view is popped at once while it is still sliding out; only removal and release wait
        // for the animation. This lets the restore calls below work on the view underneath
        // straight away.
        BKArrayList.removeLastObject(mContainerStack);

        // popup 이하의 views 복구
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    public void presentPageViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
        final StorePageBaseView pageView = (StorePageBaseView) BaseKit.loadFromXmlForClass(getClassForPageView());
        // With no action dispatcher, the page has no host view.
        StoreBaseView hostView = (mActionDispatcher != null ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null);
        pageView.setDelegate(this);
        pageView.setHostView(hostView);
        pageView.setLayout(mCatalogView.getLayout());
        pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object unused) {
                pageView.setFrame(new Rect(BKView.getBounds(getRootView()).width, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
                // This runs before the page is pushed, so the current view here is still the one
                // being covered.
                suspendObjectsOnCurrentView();
                getRootView().addView(pageView);
                mContainerStack.add(pageView);
                pageView.setDisplayUnit(displayUnit, catalog);
                pageView.didAppear();

                // Animation
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        pageView.setFrame(new Rect(0.0f, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
                    }
                });

                trackScreenForStoreView(pageView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();

                unfreeze();
            }
        });

        // displayUnit에 catalog가 할당되어 있지 않은 경우
        if (pageView.getCatalog() == null) {
            String text = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
            freezeWithMessage(text);
        }
    }

    public void dismissPageView() {
        final StorePageBaseView pageView = (StorePageBaseView) BKArrayList.getLastObject(mContainerStack);
        final boolean statusBarVisible = !isStatusBarHidden();
        final float uStatusBarHeight = BaseKit.getStatusBarHeight();

        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                // When the status bar shows, the page slides right and up by the status-bar height
                // and grows by the same amount. For example, a 24 px bar gives the frame (w, -24,
                // w, h + 24).
                pageView.setFrame(new Rect(BKView.getBounds(getRootView()).width, (statusBarVisible ? -uStatusBarHeight : 0), BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height + (statusBarVisible ? uStatusBarHeight : 0)));
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                pageView.didDisappear();
                pageView.removeFromSuperview();
                pageView.release();
            }
        });
        // Popped before the animation ends, for the same reason as in dismissCatalogView.
        BKArrayList.removeLastObject(mContainerStack);

        // popup 이하의 views 복구
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    /**
     * Only one popup is kept. A new one replaces mPopupView and fades the previous one out. Popups
     * never enter mContainerStack.
     */
    public void presentPopupViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
        final StorePopupBaseView popupView = (StorePopupBaseView) BaseKit.loadFromXmlForClass(getClassForPopupView());
        final StoreBaseView hostView = getHostViewForActionDispatcher(mActionDispatcher);
        popupView.setDelegate(this);
        popupView.setHostView(hostView);
        popupView.setLayout(mCatalogView.getLayout());
        // The owner is taken right away, before the display unit is extended.
        mActionOwner = (hostView != null ? hostView.getOwner() : null);
        popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object unused) {
                popupView.setFrame(new Rect(0.0f, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
                popupView.setAlpha(0.0f);
                getRootView().addView(popupView);
                if (mPopupView != null) {
                    final StorePopupBaseView lastPopupView = mPopupView;
                    BKAnimator.animateWithDuration(300L, new Runnable() {
                        public void run() {
                            lastPopupView.setAlpha(0.0f);
                        }
                    }, new BKAnimator.AnimationHandler() {
                        public void onComplete() {
                            lastPopupView.removeFromSuperview();
                            lastPopupView.release();
                        }
                    });
                    // The replaced popup gets didDisappear at once, while its 300 ms fade-out is
                    // still running. Removal and release wait for the fade to finish.
                    lastPopupView.didDisappear();
                }
                suspendObjectsOnCurrentView();
                mPopupView = popupView;
                popupView.setDisplayUnit(displayUnit, catalog);
                popupView.didAppear();

                // Animation
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        popupView.setAlpha(1.0f);
                    }
                });

                trackScreenForStoreView(popupView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();

                unfreeze();
            }
        });

        // displayUnit에 catalog가 할당되어 있지 않은 경우
        if (popupView.getCatalog() == null) {
            String text = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
            freezeWithMessage(text);
        }
    }

    public void dismissPopupView() {
        // mPopupView must be non-null here; it is read without a check.
        final StorePopupBaseView popupView = mPopupView;

        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                popupView.setAlpha(0.0f);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                popupView.didDisappear();
                popupView.removeFromSuperview();
                popupView.release();
            }
        });

        // 가이드 팝업인 경우 display unit에 snooze 표시 후 showcase에 다시 저장
        if (mPresentingGuidePopup) {
            DisplayUnit displayUnit = popupView.getDisplayUnit();
            displayUnit.appendDataDict(new HashMap<String, Object>() {{
                put("snooze", "yes");
            }});
            popupView.getCatalog().setDisplayUnitInShowcaseOfName(displayUnit, displayUnit.getOwner());
        }

        // These are reset only after the guide check above has read mPresentingGuidePopup.
        mPresentingGuidePopup = false;
        mPopupView = null;
        mActionOwner = null;
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    public void presentDetailViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final View coverView) {
        final StoreDetailBaseView detailView = (StoreDetailBaseView) BaseKit.loadFromXmlForClass(getClassForDetailView());
        StoreBaseView hostView = (mActionDispatcher != null ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null);
        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());
        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object unused) {
                // The detail stack belongs to whichever container is topmost when the display unit
                // has been extended, not when this method was called.
                final StoreContainerView containerView = getTopmostContainerView();
                if (mFlipsDetailView) {
                    // In flip mode a full-screen dim view, transparent and ignoring touches at
                    // first, hosts the detail container. The container is placed at
                    // getDetailViewFrame and starts fully transparent.
                    containerView.getDimView().setFrame(BKView.getBounds(getRootView()));
                    containerView.getDimView().setBackgroundColor(Color.TRANSPARENT);
                    containerView.getDimView().setUserInteractionEnabled(false);
                    getRootView().addView(containerView.getDimView());
                    containerView.getDetailContainer().setFrame(getDetailViewFrame());
                    containerView.getDimView().addView(containerView.getDetailContainer());
                    containerView.getDetailContainer().setAlpha(0.0f);
                } else {
                    // In slide mode the container starts one root width to the right, off screen.
                    containerView.getDetailContainer().setFrame(new Rect(BKView.getBounds(getRootView()).width, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
                    getRootView().addView(containerView.getDetailContainer());
                }
                detailView.setFrame(containerView.getDetailContainer().getBounds());
                // On tablets the back button is hidden.
                detailView.setBackButtonHidden(BaseKit.isTablet());
                suspendObjectsOnCurrentView();
                containerView.getDetailContainer().addView(detailView);
                containerView.getDetailStack().add(detailView);
                detailView.setDisplayUnit(displayUnit, catalog);
                detailView.didAppear();

                // Animation
                if (mFlipsDetailView) {
                    BKAnimator.animateWithDuration(300L, new Runnable() {
                        public void run() {
                            containerView.getDetailContainer().setAlpha(1.0f);
                            // Alpha 179 of 255 gives a dim of about 70% black behind the flipped
                            // detail.
                            containerView.getDimView().setBackgroundColor(Color.argb(179, 0, 0, 0));
                        }
                    }, new BKAnimator.AnimationHandler() {
                        // Touches on the dim view are turned on only after the fade-in ends, and
                        // this controller then becomes its touch responder.
                        public void onComplete() {
                            containerView.getDimView().setUserInteractionEnabled(true);
                            containerView.getDimView().setTouchResponder(StoreViewBaseController.this);
                        }
                    });
                } else {
                    BKAnimator.animateWithDuration(300L, new Runnable() {
                        public void run() {
                            containerView.getDetailContainer().setFrame(new Rect(0.0f, 0.0f, BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
                        }
                    });
                }

                trackScreenForStoreView(detailView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();

                unfreeze();
            }
        });

        // displayUnit에 catalog가 할당되어 있지 않은 경우
        if (detailView.getCatalog() == null) {
            String text = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
            freezeWithMessage(text);
        }
    }

    public void dismissDetailView() {
        final StoreContainerView containerView = getTopmostContainerView();
        // The copy is needed because the detail stack is cleared below, before the completion
        // block runs. Without it, the non-flip completion would find an empty list and call
        // didDisappear on nothing.
        final ArrayList<StoreDetailBaseView> detailStack = new ArrayList<StoreDetailBaseView>(containerView.getDetailStack());

        if (mFlipsDetailView) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    containerView.getDetailContainer().setAlpha(0.0f);
                    containerView.getDimView().setBackgroundColor(Color.TRANSPARENT);
                }
            }, new BKAnimator.AnimationHandler() {
                public void onComplete() {
                    containerView.getDetailContainer().releaseChildren();
                    containerView.getDetailContainer().removeAllViews();
                    containerView.getDetailContainer().removeFromSuperview();
                    containerView.getDimView().removeFromSuperview();
                }
            });
        } else {
            final boolean statusBarVisible = !isStatusBarHidden();
            final float uStatusBarHeight = BaseKit.getStatusBarHeight();

            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    containerView.getDetailContainer().setFrame(new Rect(containerView.getDetailContainer().getBounds().width, (statusBarVisible ? -uStatusBarHeight : 0.0f), containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
                }
            }, new BKAnimator.AnimationHandler() {
                public void onComplete() {
                    for (StoreDetailBaseView detailView : detailStack) {
                        detailView.didDisappear();
                    }
                    containerView.getDetailContainer().releaseChildren();
                    containerView.getDetailContainer().removeAllViews();
                    containerView.getDetailContainer().removeFromSuperview();
                }
            });
        }
        // The stack is cleared at once, not when the animation ends, so the restore calls below
        // already see no detail views.
        containerView.getDetailStack().clear();

        // popup 이하의 views 복구
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    /**
     * Pushed details slide within the detail container's bounds, not the root view, on top of the
     * existing detail stack.
     */
    public void pushDetailViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
        final StoreDetailBaseView detailView = (StoreDetailBaseView) BaseKit.loadFromXmlForClass(getClassForDetailView());
        StoreBaseView hostView = (mActionDispatcher != null ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null);
        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());
        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            public void run(Object unused) {
                final StoreContainerView containerView = getTopmostContainerView();
                detailView.setFrame(new Rect(containerView.getDetailContainer().getBounds().width, 0.0f, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
                suspendObjectsOnCurrentView();
                containerView.getDetailContainer().addView(detailView);
                containerView.getDetailStack().add(detailView);
                detailView.setDisplayUnit(displayUnit, catalog);
                detailView.didAppear();

                // Animation
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        detailView.setFrame(new Rect(0.0f, 0.0f, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
                    }
                });

                trackScreenForStoreView(detailView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();

                unfreeze();
            }
        });

        // displayUnit에 catalog가 할당되어 있지 않은 경우
        if (detailView.getCatalog() == null) {
            String text = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
            freezeWithMessage(text);
        }
    }

    public void popDetailView() {
        final StoreContainerView containerView = getTopmostContainerView();
        // The detail stack must not be empty; its last entry is cast to a detail view.
        final StoreDetailBaseView detailView = (StoreDetailBaseView) BKArrayList.getLastObject(containerView.getDetailStack());

        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                detailView.setFrame(new Rect(containerView.getDetailContainer().getBounds().width, 0.0f, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                detailView.didDisappear();
                detailView.removeFromSuperview();
                detailView.release();
            }
        });
        // Popped at once; the detail view is removed from its superview and released only in the
        // completion block.
        BKArrayList.removeLastObject(containerView.getDetailStack());

        // popup 이하의 views 복구
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }


    /**
     * Subclasses override this to pick the catalog view class. The result is loaded from XML and
     * cast, so it must be a StoreCatalogBaseView.
     */
    public Class getClassForCatalogView() {
        return StoreCatalogBaseView.class;
    }

    /**
     * Subclasses override this to pick the page view class. The result must be a
     * StorePageBaseView.
     */
    public Class getClassForPageView() {
        return StorePageBaseView.class;
    }

}
