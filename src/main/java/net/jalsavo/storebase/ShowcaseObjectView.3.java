package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * Showcase store view that passes reload, label, media, time and lookup calls on to its header,
 * footer, toolbar, empty view, search intro view and visible cells.
 */
public class ShowcaseObjectView extends StoreObjectView
		implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {
		
	protected ShowcaseObjectViewImpl mImpl;
	
	protected ShowcaseToolbarView mToolbarView;
	protected ShowcaseEmptyView mEmptyView;
	protected ShowcaseSearchIntroView mSearchIntroView;
	
	protected BKGeometry.BKGravity mToolbarPosition;
	private boolean mAnimatesToolbar;
	protected long mToolbarAnimateDuration;
	
	@Override
	public void reloadMyBooksView() {
		// instanceof also guards against a null header, so a missing or foreign header view is
		// skipped.
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.reloadMyBooksView();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.reloadMyBooksView();
		}
		// The toolbar refreshes only its expiry labels here, not its my-books content.
		if ( mToolbarView != null ) {
			mToolbarView.updateExpiryLabels();
		}
		if ( mEmptyView != null ) {
			mEmptyView.reloadMyBooksView();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.reloadMyBooksView();
		}
		// Every visible cell must be a ShowcaseViewCell; any other view here throws
		// ClassCastException. The same holds for each walk below that casts without an instanceof
		// check.
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.reloadMyBooksView();
		}
	}

	@Override
	public void reloadReadingsView() {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.reloadReadingsView();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.reloadReadingsView();
		}
		// As in reloadMyBooksView, the toolbar only refreshes expiry labels.
		if ( mToolbarView != null ) {
			mToolbarView.updateExpiryLabels();
		}
		if ( mEmptyView != null ) {
			mEmptyView.reloadReadingsView();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.reloadReadingsView();
		}
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.reloadReadingsView();
		}
	}
	
	@Override
	public void reloadPurchasesView() {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.reloadPurchasesView();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.reloadPurchasesView();
		}
		// As in reloadMyBooksView, the toolbar only refreshes expiry labels.
		if ( mToolbarView != null ) {
			mToolbarView.updateExpiryLabels();
		}
		if ( mEmptyView != null ) {
			mEmptyView.reloadPurchasesView();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.reloadPurchasesView();
		}
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.reloadPurchasesView();
		}
	}
	
	@Override
	public void updateExpiryLabels() {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.updateExpiryLabels();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.updateExpiryLabels();
		}
		if ( mToolbarView != null ) {
			mToolbarView.updateExpiryLabels();
		}
		if ( mEmptyView != null ) {
			mEmptyView.updateExpiryLabels();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.updateExpiryLabels();
		}
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.updateExpiryLabels();
		}
	}
	
	@Override
	public void updateDateLabels() {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.updateDateLabels();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.updateDateLabels();
		}
		if ( mToolbarView != null ) {
			mToolbarView.updateDateLabels();
		}
		if ( mEmptyView != null ) {
			mEmptyView.updateDateLabels();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.updateDateLabels();
		}
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.updateDateLabels();
		}
	}
	
	@Override
	public void updateMediaViews() {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.updateMediaViews();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.updateMediaViews();
		}
		if ( mToolbarView != null ) {
			mToolbarView.updateMediaViews();
		}
		if ( mEmptyView != null ) {
			mEmptyView.updateMediaViews();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.updateMediaViews();
		}
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.updateMediaViews();
		}
	}
	
	@Override
	public void updateTimeViews() {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			headerView.updateTimeViews();
		}
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			footerView.updateTimeViews();
		}
		if ( mToolbarView != null ) {
			mToolbarView.updateTimeViews();
		}
		if ( mEmptyView != null ) {
			mEmptyView.updateTimeViews();
		}
		if ( mSearchIntroView != null ) {
			mSearchIntroView.updateTimeViews();
		}
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
			viewCell.updateTimeViews();
		}
	}
	
	/**
	 * Slides the toolbar to its resting edge and keeps its x, width and height. With bounds height
	 * 800 and toolbar height 50, a bottom toolbar lands at y 750 and a top one at y 0.
	 */
	@Override
	public void showToolbarAnimated( boolean animated ) {
		if ( mToolbarView != null ) {
			boolean onTop = BKGeometry.BKGravity.isTop(mToolbarPosition);
			
			float x = mToolbarView.getFrame().x;
			float y = onTop ? 0 : (getBounds().height - mToolbarView.getBounds().height);
			float w = mToolbarView.getBounds().width;
			float h = mToolbarView.getBounds().height;
			
			// Both the caller's flag and mAnimatesToolbar must be set to animate; otherwise the
			// frame jumps at once.
			if ( animated && mAnimatesToolbar ) {
				// The frame values are captured when this is called, so later bounds changes do
				// not affect a running animation.
				BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {

					@Override
					public void run() {
						mToolbarView.setFrame(new Rect(x, y, w, h));
					}
					
				});
			} else {
				mToolbarView.setFrame(new Rect(x, y, w, h));
			}
		}
	}
	
	/**
	 * Moves the toolbar just outside the view: y -50 for a top toolbar of height 50, or y 800 for
	 * a bottom one in a view 800 tall. Only the frame changes.
	 */
	@Override
	public void hideToolbarAnimated( boolean animated ) {
		if ( mToolbarView != null ) {
			boolean onTop = BKGeometry.BKGravity.isTop(mToolbarPosition);
			
			float x = mToolbarView.getFrame().x;
			float y = onTop ? -mToolbarView.getBounds().height : getBounds().height;
			float w = mToolbarView.getBounds().width;
			float h = mToolbarView.getBounds().height;
			
			if ( animated && mAnimatesToolbar ) {
				BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {

					@Override
					public void run() {
						mToolbarView.setFrame(new Rect(x, y, w, h));
					}
					
				});
			} else {
				mToolbarView.setFrame(new Rect(x, y, w, h));
			}
		}
	}
	
	/**
	 * Reports the toolbar's own visibility flag. Show and hide above only move the frame, so a
	 * toolbar slid off screen can still count as visible.
	 */
	@Override
	public boolean isToolbarVisible() {
		return ((mToolbarView != null) && mToolbarView.isVisible());
	}
	
	/**
	 * Same first-match order as getObjectViewForIdentifier: header, footer, toolbar, empty view,
	 * search intro, visible cells, then super. A null from one child means "not mine" and the
	 * search continues.
	 */
	@Override
	public HashMap<String, Object> getFormDataForIdentifier( String identifier ) {
		HashMap<String, Object> formData = null;
		
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			formData = headerView.getFormDataForIdentifier(identifier);
			
			if ( formData != null ) {
				return formData;
			}
		}
		
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			formData = footerView.getFormDataForIdentifier(identifier);
			
			if ( formData != null ) {
				return formData;
			}
		}
		
		if ( mToolbarView != null ) {
			formData = mToolbarView.getFormDataForIdentifier(identifier);
			
			if ( formData != null ) {
				return formData;
			}
		}
		
		if ( mEmptyView != null ) {
			formData = mEmptyView.getFormDataForIdentifier(identifier);
			
			if ( formData != null ) {
				return formData;
			}
		}
		
		if ( mSearchIntroView != null ) {
			formData = mSearchIntroView.getFormDataForIdentifier(identifier);
			
			if ( formData != null ) {
				return formData;
			}
		}
		
		// Only cells currently on screen are searched, so form data held by a scrolled-off cell is
		// not found here.
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item; 
			formData = viewCell.getFormDataForIdentifier(identifier);
			
			if ( formData != null ) {
				return formData;
			}
		}
		
		return super.getFormDataForIdentifier(identifier);
	}
	
	/**
	 * Validation stops at the first child that returns false, so later children are not validated
	 * at all. The super check runs only when every child passes.
	 */
	@Override
	public boolean validateFormDataForIdentifier( String identifier ) {
		if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
			
			if ( headerView.validateFormDataForIdentifier(identifier) == false ) {
				return false;
			}
		}
		
		if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
			ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
			
			if ( footerView.validateFormDataForIdentifier(identifier) == false ) {
				return false;
			}
		}
		
		if ( mToolbarView != null ) {
			if ( mToolbarView.validateFormDataForIdentifier(identifier) == false ) {
				return false;
			}
		}
		
		if ( mEmptyView != null ) {
			if ( mEmptyView.validateFormDataForIdentifier(identifier) == false ) {
				return false;
			}
		}
		
		if ( mSearchIntroView != null ) {
			if ( mSearchIntroView.validateFormDataForIdentifier(identifier) == false ) {
				return false;
			}
		}
		
		for ( View item : mImpl.getVisibleCells() ) {
			ShowcaseViewCell viewCell = (ShowcaseViewCell) item; 
			
			if ( viewCell.validateFormDataForIdentifier(identifier) == false ) {
				return false;
			}
		}
		
		return super.validateFormDataForIdentifier(identifier);
	}
	
	/**
	 * Searches children in a fixed order: header, footer, toolbar, empty view, search intro, then
	 * visible cells, and returns the first non-null match. If two children share an identifier,
	 * the earlier one in this order wins. Only the child search holds the lock; the fallback to
	 * super runs after it is released.
	 */
	@Override
	public PapyrusObjectView getObjectViewForIdentifier( String identifier ) {
		synchronized ( this ) {
			PapyrusObjectView result = null;
			
			if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
				ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
				result = headerView.getObjectViewForIdentifier(identifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
				ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
				result = footerView.getObjectViewForIdentifier(identifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mToolbarView != null ) {
				result = mToolbarView.getObjectViewForIdentifier(identifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mEmptyView != null ) {
				result = mEmptyView.getObjectViewForIdentifier(identifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mSearchIntroView != null ) {
				result = mSearchIntroView.getObjectViewForIdentifier(identifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			for ( View item : mImpl.getVisibleCells() ) {
				ShowcaseViewCell viewCell = (ShowcaseViewCell) item; 
				result = viewCell.getObjectViewForIdentifier(identifier);
				
				if ( result != null ) {
					return result;
				}
			}
		}
		
		return super.getObjectViewForIdentifier(identifier);
	}
	
	/**
	 * Adds child results to the list returned by super, so that list is extended rather than
	 * copied. Super is called outside the lock; only the child walk is synchronized. Duplicates
	 * are not removed.
	 */
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForGroup( String groupName ) {
		ArrayList<PapyrusObjectView> result = super.getObjectViewsForGroup(groupName);
		
		synchronized ( this ) {
			if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
				ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
				result.addAll(headerView.getObjectViewsForGroup(groupName));
			}
			
			if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
				ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
				result.addAll(footerView.getObjectViewsForGroup(groupName));
			}
			
			if ( mToolbarView != null ) {
				result.addAll(mToolbarView.getObjectViewsForGroup(groupName));
			}
			
			if ( mEmptyView != null ) {
				result.addAll(mEmptyView.getObjectViewsForGroup(groupName));
			}
			
			if ( mSearchIntroView != null ) {
				result.addAll(mSearchIntroView.getObjectViewsForGroup(groupName));
			}
			
			for ( View item : mImpl.getVisibleCells() ) {
				// Non-cell views among the visible cells are skipped here, while the other walks
				// cast every visible view to ShowcaseViewCell.
				if ( item instanceof ShowcaseViewCell ) {
					ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
					result.addAll(viewCell.getObjectViewsForGroup(groupName));
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Same shape as getObjectViewsForGroup: the super list comes first and child matches are
	 * appended in header, footer, toolbar, empty view, search intro, cell order.
	 */
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForOwner( String ownerIdentifier ) {
		ArrayList<PapyrusObjectView> result = super.getObjectViewsForOwner(ownerIdentifier);
		
		synchronized ( this ) {
			if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
				ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
				result.addAll(headerView.getObjectViewsForOwner(ownerIdentifier));
			}
			
			if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
				ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
				result.addAll(footerView.getObjectViewsForOwner(ownerIdentifier));
			}
			
			if ( mToolbarView != null ) {
				result.addAll(mToolbarView.getObjectViewsForOwner(ownerIdentifier));
			}
			
			if ( mEmptyView != null ) {
				result.addAll(mEmptyView.getObjectViewsForOwner(ownerIdentifier));
			}
			
			if ( mSearchIntroView != null ) {
				result.addAll(mSearchIntroView.getObjectViewsForOwner(ownerIdentifier));
			}
			
			for ( View item : mImpl.getVisibleCells() ) {
				if ( item instanceof ShowcaseViewCell ) {
					ShowcaseViewCell viewCell = (ShowcaseViewCell) item;
					result.addAll(viewCell.getObjectViewsForOwner(ownerIdentifier));
				}
			}
			
			return result;
		}
	}
	
	/**
	 * First non-null store view wins, in the same order as getObjectViewForIdentifier. The lock
	 * covers only the child search.
	 */
	@Override
	public StoreBaseView getStoreViewForIdentifier( String storeIdentifier ) {
		synchronized ( this ) {
			StoreBaseView result = null;
			
			if ( mImpl.getHeaderView() instanceof ShowcaseHeaderView ) {
				ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
				result = headerView.getStoreViewForIdentifier(storeIdentifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mImpl.getFooterView() instanceof ShowcaseFooterView ) {
				ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
				result = footerView.getStoreViewForIdentifier(storeIdentifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mToolbarView != null ) {
				result = mToolbarView.getStoreViewForIdentifier(storeIdentifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mEmptyView != null ) {
				result = mEmptyView.getStoreViewForIdentifier(storeIdentifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			if ( mSearchIntroView != null ) {
				result = mSearchIntroView.getStoreViewForIdentifier(storeIdentifier);
				
				if ( result != null ) {
					return result;
				}
			}
			
			for ( View item : mImpl.getVisibleCells() ) {
				ShowcaseViewCell viewCell = (ShowcaseViewCell) item; 
				result = viewCell.getStoreViewForIdentifier(storeIdentifier);
				
				if ( result != null ) {
					return result;
				}
			}
		}
		
		return super.getStoreViewForIdentifier(storeIdentifier);
	}
	
	/**
	 * Callbacks for cell display, selection, long press and cell update requests, keyed by cell
	 * index.
	 */
	public interface Delegate extends BKScrollView.Delegate {
		public void showcaseViewWillDisplayCellAtIndex( ShowcaseObjectView showcaseView, int cellIndex );
		public void showcaseViewDidSelectCellAtIndex( ShowcaseObjectView showcaseView, int cellIndex );
		public void showcaseViewDidLongPressCellAtIndex( ShowcaseObjectView showcaseView, int cellIndex );
		public void showcaseViewDidRequestToUpdateCell( ShowcaseObjectView showcaseView, ShowcaseViewCell viewCell, DisplayUnit displayUnit );
	}

	/**
	 * Supplies the subviews for a display unit. The cell factory also receives the cell index.
	 */
	public interface DataSource {
		public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit( ShowcaseObjectView showcaseView, DisplayUnit displayUnit );

		public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit( ShowcaseObjectView showcaseView, DisplayUnit displayUnit );
		public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit( ShowcaseObjectView showcaseView, DisplayUnit displayUnit );
		public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit( ShowcaseObjectView showcaseView, DisplayUnit displayUnit );
		public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit( ShowcaseObjectView showcaseView, DisplayUnit displayUnit );
		public ShowcaseViewCell showcaseViewGetCellForDisplayUnit( ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int cellIndex );
	}
}
