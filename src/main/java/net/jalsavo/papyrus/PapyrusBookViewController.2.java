package net.jalsavo.papyrus;

import android.view.View;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Coordinates the book reader's overlays: title bar, toolbar, media bars, search, settings,
 * contents, thumbnails, marks, memo, share and popup views. Most overlays are shown and hidden by
 * fading alpha over 300 ms, and their visibility checks test alpha for exactly 1.0.
 */
public class PapyrusBookViewController extends BKViewController implements
        PapyrusBookView.DataSource,
        PapyrusBookView.Delegate,
        PapyrusBookViewToolbar.Delegate,
        PapyrusContentsView.Delegate,
        PapyrusThumbnailsView.Delegate,
        PapyrusMarksView.Delegate,
        PapyrusBookViewMediaBar.Delegate,
        PapyrusBookViewVideoBar.Delegate,
        PapyrusAudioPlayerView.Delegate,
        PapyrusBookPopupView.Delegate,
        PapyrusSbmlPopupView.Delegate,
        PapyrusBalloonView.DataSource,
        PapyrusMemoView.Delegate,
        PapyrusShareView.Delegate,
        PapyrusSearchView.DataSource,
        PapyrusSearchView.Delegate,
        BKSearchBarView.Delegate,
        PapyrusTextSearcher.Delegate,
        PapyrusBookSettingsView.Delegate,
        BKAudioSession.AudioSessionObserver {

    // Book and delegate
    protected PapyrusBook mBook;
    protected Delegate mDelegate;

    // User interface elements
    protected PapyrusBookView mBookView;
    protected PapyrusBookViewTitleBar mTitleBar;
    protected PapyrusBookViewToolbar mToolbar;
    protected PapyrusBookViewPointsBar mPointsBar;
    protected PapyrusBookViewExamBar mExamBar;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusBookViewVideoBar mVideoBar;
    protected PapyrusSearchView mSearchView;
    protected PapyrusContentsView mContentsView;
    protected PapyrusThumbnailsView mThumbnailsView;
    protected PapyrusMarksView mMarksView;
    protected PapyrusMemoView mMemoView;
    protected PapyrusShareView mShareView;
    protected PapyrusBookPopupView mPopupView;
    protected PapyrusBookSettingsView mSettingsView;

    // Media bar
    protected PapyrusBookViewMediaBar mVisibleMediaBar;

    // Marks
    protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;

    protected long getLocationForEpisode(String episodeIdentifier) {
        // A null identifier or an unknown episode gives location 0.
        PapyrusEpisodeSection section = episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null;
        return section != null ? section.getLocation() : 0;
    }

    protected long getVolumeForEpisode(String episodeIdentifier) {
        PapyrusEpisodeSection section = episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null;
        // The end of an episode is its start plus its length. For example, location 1200 and
        // length 300 give 1500. Without a section, the end is the whole book's volume.
        return section != null ? section.getLocation() + section.getLength() : mBook.getVolume();
    }

    protected String getTitleForEpisode(String episodeIdentifier) {
        PapyrusEpisodeSection section = episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null;
        // Falls back to the book title when there is no section or the section has no title.
        return (section != null && section.getTitle() != null) ? section.getTitle() : mBook.getTitle();
    }

    public boolean hasActiveUserInterfaceElements() {
        return (isAnyMenuViewVisible() || isAnyMediaBarVisible() || mBookView.isFootnoteVisible());
    }

    public void hideAllUserInterfaceElementsAnimated(boolean animated) {
        setStatusBarVisible(false, animated);
        hideAllMenuViewsAnimated(animated);
        hideAllMediaBarsAnimated(animated);
        // The footnote is always hidden without animation, whatever the animated flag says.
        mBookView.hideFootnoteAnimated(false);
    }

    public boolean isAnyMenuViewVisible() {
        return (isToolbarVisible() || isSettingsViewVisible() || isSearchViewVisible());
    }

    public void hideAllMenuViewsAnimated(boolean animated) {
        setToolbarVisible(false, animated);
        setSettingsViewVisible(false, animated);
        setSearchViewVisible(false, animated);
    }

    public boolean isAnyMediaBarVisible() {
        return (isAudioBarVisible() || isVideoBarVisible());
    }

    public void hideAllMediaBarsAnimated(boolean animated) {
        setAudioBarVisible(false, animated);
        setVideoBarVisible(false, animated);
    }

    /**
     * Presents the contents view over the book view.
     */
    public void presentContentsView() {
        // Contents view
        mContentsView.reloadContents();
        // The view is sized to the book view's bounds before the fade-in.
        mContentsView.setFrame(mBookView.getBounds());
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                mContentsView.setAlpha(1.0f);
            }
        });

        // Status bar
        setStatusBarVisible(true, true);

        // User interface
        hideAllMenuViewsAnimated(true);
    }

    /**
     * Dismisses the contents view animated or not.
     */
    public void dismissContentsViewAnimated(boolean animated) {
        // Contents view
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    mContentsView.setAlpha(0);
                }
            });
        } else {
            mContentsView.setAlpha(0);
        }

        // Status bar
        setStatusBarVisible(false, animated);

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    public void presentThumbnailsView() {
        // Thumbnails
        mThumbnailsView.reloadContents();
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                mThumbnailsView.setAlpha(1.0f);
            }
        });

        // Status Bar
        setStatusBarVisible(true, true);

        // User interface
        hideAllMenuViewsAnimated(true);
    }


    public void dismissThumbnailsViewAnimated(boolean animated) {
        // Thumbnails
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    mThumbnailsView.setAlpha(0);
                }
            });
        } else {
            mThumbnailsView.setAlpha(0);
        }

        // Status Bar
        setStatusBarVisible(false, animated);

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    public void presentMarksViewWithViewMode(PapyrusMarksView.PapyrusMarksViewMode viewMode) {
        // Marks view
        mMarksView.reloadMarks();
        // The mode is applied without animation before the view fades in.
        mMarksView.setViewMode(viewMode, false);
        mMarksView.setFrame(mBookView.getBounds());
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                mMarksView.setAlpha(1.0f);
            }
        });

        // Status Bar
        setStatusBarVisible(true, true);

        // User interface
        hideAllMenuViewsAnimated(true);
    }

    public void dismissMarksViewAnimated(boolean animated) {
        // Marks View
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    mMarksView.setAlpha(0);
                }
            });
        } else {
            mMarksView.setAlpha(0);
        }
        // The marks view mode is saved when the view is dismissed, in mLastMarksMode.
        mLastMarksMode = mMarksView.getViewMode();

        // Status Bar
        setStatusBarVisible(false, animated);

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    public void presentMemoViewWithHighlight(PapyrusHighlight theHilite) {
        // Memo view
        mMemoView = PapyrusMemoView.loadFromXmlWithHighlight(theHilite);
        mMemoView.setDelegate(this);
        mMemoView.getPreviewView().setText(mBook.getTextInRange(theHilite.getRange()));
        mMemoView.getShareButton().setVisibility(mBook.isShareable() ? View.INVISIBLE : View.VISIBLE);
        mMemoView.setFrame(BKView.getBounds(getView()));
        mMemoView.setTheme(getThemeInBookSettings());
        getView().addView(mMemoView);

        // Place the memo content below the bottom edge, then slide it to the center (animated)
        float x = mMemoView.getBounds().width - BKView.getBounds(mMemoView.getContentView()).width / 2.0f;
        float y = mMemoView.getBounds().height;
        float w = BKView.getBounds(mMemoView.getContentView()).width;
        float h = BKView.getBounds(mMemoView.getContentView()).height;
        BKView.setFrame(mMemoView.getContentView(), new Rect(x, y, w, h));
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                BKView.setCenter(mMemoView.getContentView(), mMarksView.getCenter());
            }
        });

        // Start editing when the note is empty
        if (theHilite.getNoteText().length() == 0) {
            mMemoView.becomeFirstResponder();
        }

        // Status Bar
        setStatusBarVisible(true, true);

        // User interface
        hideAllMenuViewsAnimated(true);
    }

    public void dismissMemoViewAnimated(boolean animated) {
        // Memo view
        float x = BKView.getFrame(mMemoView.getContentView()).x;
        float y = mMemoView.getBounds().height;
        float w = BKView.getBounds(mMemoView.getContentView()).width;
        float h = BKView.getBounds(mMemoView.getContentView()).height;
        if (animated == true) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    BKView.setFrame(mMemoView.mContentView, new Rect(x, y, w, h));
                }
            }, new BKAnimator.AnimationHandler() {
                // With animation, the memo view is detached and released only after the slide
                // finishes. Without animation, that happens just below.
                public void onComplete() {
                    mMemoView.removeFromSuperview();
                    mMemoView = null;
                }
            });
        }
        mMemoView.resignFirstResponder();
        if (!animated) {
            mMemoView.removeFromSuperview();
            mMemoView = null;
        }

        // Status Bar
        setStatusBarVisible(false, animated);

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    public void presentShareViewWithText(String theText) {
        // A new share view is built on every present. Dismissal detaches it and clears the field.
        mShareView = PapyrusShareView.loadFromXmlWithText(theText);
        mShareView.setDelegate(this);
        mShareView.setFrame(BKView.getBounds(getView()));
        mShareView.setAlpha(0);
        mShareView.setTheme(getThemeInBookSettings());
        getView().addView(mShareView);
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                mShareView.setAlpha(1.0f);
            }
        });

        // Status Bar
        setStatusBarVisible(true, true);

        // User interface
        hideAllMenuViewsAnimated(true);
    }

    private void dismissShareViewAnimated(boolean animated) {
        // Share view
        if (animated) {
            BKAnimator.animateWithDuration(300L,
                    new Runnable() {
                        public void run() {
                            mShareView.setAlpha(0);
                        }
                    }, new BKAnimator.AnimationHandler() {
                        public void onComplete() {
                            mShareView.removeFromSuperview();
                            mShareView = null;
                        }
                    }
            );
        } else {
            mShareView.removeFromSuperview();
            mShareView = null;
        }

        // Book view
        mBookView.cancelSelection();

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    private void presentPopupView(final PapyrusBookPopupView popupView) {
        // Popup View
        popupView.setFrame(BKView.getBounds(getRootView()));
        popupView.setDelegate(this);
        popupView.setAlpha(0);
        popupView.setOrientation(mBook.getOrientation());
        popupView.setTheme(getThemeInBookSettings());
        getRootView().addView(popupView);
        BKAnimator.animateWithDuration(300L, new Runnable() {
            public void run() {
                popupView.setAlpha(1.0f);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                // The popup is activated only once the fade-in has finished.
                popupView.activate();
            }
        });
        // Only one popup is tracked at a time; dismissPopupViewAnimated acts on this field.
        mPopupView = popupView;

        // Status Bar
        setStatusBarVisible(true, true);

        // User interface
        hideAllMenuViewsAnimated(true);
    }

    protected void dismissPopupViewAnimated(boolean animated) {
        // Popup view
        final PapyrusBookPopupView popupView = mPopupView;
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    popupView.setAlpha(0);
                }
            }, new BKAnimator.AnimationHandler() {
		public void onComplete() {
		    // At the end of the fade-out, the popup is deactivated before it is detached.
		    popupView.deactivate();
		    popupView.removeFromSuperview();
		}
            });
        } else {
	    popupView.removeFromSuperview();
        }
        mPopupView = null;

        // Status Bar
        setStatusBarVisible(false, true);

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    public void fixBookmarkVisibleAnimated(boolean animated) {
        boolean visible = hasBookmarkInVisiblePages();
        mBookView.setBookmarkVisible(visible, animated);
    }

    public void toggleCurrentPageBookmark() {
        if (hasBookmarkInVisiblePages()) {
            // Remove bookmark
            removeBookmarksInVisiblePages();
            mBookView.setBookmarkVisible(false, true);
        } else {
            // Add bookmark
            int pageIndex = mBookView.getCurrentPage() + mBookView.getFirstPage();
            // The bookmark is stored at the location where this page starts.
            long location = mBook.getLocationOfPageAtIndex(pageIndex);
            PapyrusBookmark bookmark = mBook.getBookmarkAtLocation(location);
            mBook.setBookmarkAtLocation(location);
            mBookView.setBookmarkVisible(true, true);
            mDelegate.bookViewControllerDidSaveMark(this, bookmark);
        }
    }

    protected boolean hasBookmarkInVisiblePages() {
        // The absolute page index is the book view's current page offset by its first page.
        int pageIndex = mBookView.getCurrentPage() + mBookView.getFirstPage();
        // On two-sided books, the facing page (index + 1) is also checked.
        return (mBook.hasBookmarkInPageAtIndex(pageIndex) || (mBook.isTwoSided() && mBook.hasBookmarkInPageAtIndex(pageIndex + 1)));
    }

    protected void removeBookmarksInVisiblePages() {
        int pageIndex = mBookView.getCurrentPage();
        mBook.removeBookmarksInPageAtIndex(pageIndex);
        // The facing page is touched only when its index is below the page count.
        if (mBook.isTwoSided() && (pageIndex + 1) < mBook.getNumberOfPages()) {
            mBook.removeBookmarksInPageAtIndex((pageIndex + 1));
        }
    }

    /**
     * Sets hidden (and the navigation bar's hidden) for the specified value, animated.
     */
    protected void setStatusBarVisible(boolean visible, boolean animated) {
        // The navigation bar, when there is one, is hidden and shown together with the status bar.
        setStatusBarHidden(!visible, animated);
        if (hasNavigationBar()) {
            setNavigationBarHidden(!visible, animated);
        }
    }

    /**
     * Returns YES if the status bar is visible.
     *
     * @see #setStatusBarVisible
     */
    protected boolean isStatusBarVisible() {
        return !isStatusBarHidden();
    }

    /**
     * Sets the visibility of the audio bar.
     */
    public void setAudioBarVisible(boolean visible, boolean animated) {
        setVisibleForMediaBar(visible, mAudioBar, animated);
    }

    /**
     * Returns YES if the audio bar is visible.
     *
     * @see #setAudioBarVisible
     */
    public boolean isAudioBarVisible() {
        return isMediaBarVisible(mAudioBar);
    }

    /**
     * Sets the visibility of the video bar.
     */
    public void setVideoBarVisible(boolean visible, boolean animated) {
        setVisibleForMediaBar(visible, mVideoBar, animated);
    }

    /**
     * Returns YES if the video bar is visible.
     *
     * @see #setVideoBarVisible
     */
    public boolean isVideoBarVisible() {
        return isMediaBarVisible(mVideoBar);
    }

    /**
     * Shows or hides a media bar by sliding it into or out of the top edge.
     */
    public void setVisibleForMediaBar(boolean visible, final PapyrusBookViewMediaBar mediaBar, boolean animated) {
        // Check the current state
        if (isMediaBarVisible(mediaBar) == visible) {
            // Return early when the bar is already in the requested state. This keeps
            // putMediaBarBackInPlace and the mVisibleMediaBar update from running again.
            return;
        }
        // Make the frame
        final float x, y, w, h;
        x = mediaBar.getFrame().x;
        // The bar stays at its x and keeps its size; only y changes. For example, a 44-high bar
        // shows at y = 0 and hides at y = -44, just above the top edge.
        y = (visible ? 0 : -mediaBar.getBounds().height);
        w = mediaBar.getBounds().width;
        h = mediaBar.getBounds().height;
        // Put media bar back to where it was if necessary
        if (visible) {
            // The bar must be back in place before the frame changes, so it slides in from the
            // right spot.
            putMediaBarBackInPlace(mediaBar);
        }
        // Perform frame changing
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                public void run() {
                    mediaBar.setFrame(new Rect(x, y, w, h));
                }
            });
        } else {
            mediaBar.setFrame(new Rect(x, y, w, h));
        }
        // Update visibleMediaBar
        if (visible) {
            // This is set only on show and never cleared on hide, so it holds the last bar shown.
            // setToolbarVisible attaches and fades that bar together with the toolbar.
            mVisibleMediaBar = mediaBar;
        }
    }

    /**
     * Returns YES if the specified media bar is visible correctly.
     *
     * @see #setVisibleForMediaBar
     */
    public boolean isMediaBarVisible(PapyrusBookViewMediaBar mediaBar) {
        // A media bar counts as visible only when it is not hidden, is attached to a parent, and
        // sits exactly at y = 0. A hidden bar is parked at y = -height, so a bar anywhere else,
        // such as partway through a slide, counts as not visible.
        return (!mediaBar.isHidden() && mediaBar.getParent() != null) && (mediaBar.getFrame().y == 0);
    }

    /**
     * Sets the visibility of toolbar, hiding not only the toolbar itself but title bar and points bar.
     */
    public void setToolbarVisible(final boolean visible, boolean animated) {
        // The fades run only when the state changes, but suspendOrResumeVisibleObjects below runs
        // on every call.
        if (isToolbarVisible() != visible) {
            if (mVisibleMediaBar != null && visible) {
                // The media bar is attached to the title bar only when showing, before the fade
                // starts, so both fade in together.
                attachMediaBarToTitleBar(mVisibleMediaBar);
            }
            if (animated) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        mTitleBar.setAlpha(visible ? 1.0f : 0);
                        mToolbar.setAlpha(visible ? 1.0f : 0);
                        // The page info view follows the toolbar here. setSettingsViewVisible sets
                        // it to the inverse of the settings view's alpha.
                        BKView.setAlpha(mToolbar.getPageInfoView(), visible ? 1.0f : 0);
                        mPointsBar.setAlpha(visible ? 1.0f : 0);
                        mExamBar.setAlpha(visible ? 1.0f : 0);
                        if (mVisibleMediaBar != null) {
                            mVisibleMediaBar.setAlpha(visible ? 1.0f : 0);
                        }
                    }
                });
            } else {
                mTitleBar.setAlpha(visible ? 1.0f : 0);
                mToolbar.setAlpha(visible ? 1.0f : 0);
                BKView.setAlpha(mToolbar.getPageInfoView(), visible ? 1.0f : 0);
                mPointsBar.setAlpha(visible ? 1.0f : 0);
                mExamBar.setAlpha(visible ? 1.0f : 0);
                if (mVisibleMediaBar != null) {
                    mVisibleMediaBar.setAlpha(visible ? 1.0f : 0);
                }
            }
        }

        // Media elements
        suspendOrResumeVisibleObjects();
    }

    /**
     * Returns whether the reader toolbar is visible or not.
     *
     * @see #setToolbarVisible(boolean, boolean)
     */
    protected boolean isToolbarVisible() {
        // Any alpha other than exactly 1.0 reads as hidden, including a value in the middle of a
        // fade.
        return (mToolbar.getAlpha() == 1.0f);
    }

    /**
     * Sets visible and animated for book settings view.
     */
    public void setSettingsViewVisible(final boolean visible, boolean animated) {
        if (isSettingsViewVisible() != visible) {
            if (animated) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        mSettingsView.setAlpha(visible ? 1.0f : 0);
                        BKView.setAlpha(mToolbar.getPageInfoView(), visible ? 0 : 1.0f);
                    }
                });
            } else {
                mSettingsView.setAlpha(visible ? 1.0f : 0);
                BKView.setAlpha(mToolbar.getPageInfoView(), visible ? 0 : 1.0f);
            }
            // On phones, showing settings also fades out the title bar. Hiding settings does not
            // bring the title bar back.
            if (!BaseKit.isTablet() && visible) {
                if (animated) {
                    BKAnimator.animateWithDuration(300L, new Runnable() {
                        public void run() {
                            mTitleBar.setAlpha(0);
                        }
                    });
                } else {
                    mTitleBar.setAlpha(0);
                }
            }
        }
    }

    /**
     * Returns whether the book settings view is visible or not.
     *
     * @see #setSettingsViewVisible(boolean, boolean)
     */
    public boolean isSettingsViewVisible() {
        return (mSettingsView.getAlpha() == 1.0f);
    }

    /**
     * Sets the visibility of search view.
     * <p/>
     * When hiding it on phones, all other user interface elements are hidden as well.
     */
    public void setSearchViewVisible(final boolean visible, boolean animated) {
        if (isSearchViewVisible() != visible) {
            if (animated) {
                // show first (if visible)
                mSearchView.setHidden(!visible);
                // The fade takes 500 ms when showing and 300 ms when hiding.
                BKAnimator.animateWithDuration((visible ? 500 : 300), new Runnable() {
                    public void run() {
                        mSearchView.setAlpha(visible ? 1.0f : 0);
                    }
                }, new BKAnimator.AnimationHandler() {
                    public void onComplete() {
                        mSearchView.setHidden(!visible);
                    }
                });
            } else {
                mSearchView.setAlpha(visible ? 1.0f : 0);
                mSearchView.setHidden(!visible);
            }

            // Hide other UI elements on phones when hiding
            if (!visible) {
                if (!BaseKit.isTablet()) {
                    // This goes through hideAllMenuViewsAnimated, which calls
                    // setSearchViewVisible(false, false) again.
                    hideAllUserInterfaceElementsAnimated(false);
                }
                mSearchView.resignFirstResponder();
            }

            // Focus on search bar
            if (!visible) {
                if (mSearchView.getSearchBar().getKeywordField().isInEditMode()) {
                    mSearchView.getSearchBar().getKeywordField();
                }
            } else {
                // The keyword field takes focus only when there is no keyword yet. An existing
                // search term is left as it is.
                if (mSearchView.getSearchBar().getKeyword() == null || mSearchView.getSearchBar().getKeyword().length() == 0) {
                    mSearchView.becomeFirstResponder();
                }
            }
        }
    }

    /**
     * Returns whether the search view is visible or not.
     *
     * @see #setSearchViewVisible(boolean, boolean)
     */
    public boolean isSearchViewVisible() {
        return (mSearchView.getAlpha() == 1.0f);
    }

    /**
     * Sets the visibility of thumbnail view.
     */
    public void setThumbnailsViewVisible(final boolean visible, boolean animated) {
        if (isThumbnailsViewVisible() != visible) {
            final boolean _visible = visible;
            if (animated) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                        mThumbnailsView.setAlpha(_visible ? 1.0f : 0);
                    }
                });
            } else {
                mThumbnailsView.setAlpha(_visible ? 1.0f : 0);
            }
            if (visible) {
                // The thumbnails are moved to the reader's current page before reloading, and only
                // when showing.
                mThumbnailsView.setCurrentPage(mBookView.getCurrentPage());
                mThumbnailsView.reloadContents();
            }
        }
    }

    /**
     * Returns whether the thumbnail view is visible or not.
     *
     * @see #setThumbnailsViewVisible(boolean, boolean)
     */
    public boolean isThumbnailsViewVisible() {
        return (mThumbnailsView.getAlpha() == 1.0f);
    }

}
