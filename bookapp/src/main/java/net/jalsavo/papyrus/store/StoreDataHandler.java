/*
 * Keeps eleven independent registries of callbacks, each mapping an identifier string to the list
 * of RunBlock handlers registered under it. Every registry offers the same four operations: append
 * a handler, copy out the list, test for presence and drop the whole list. Each operation locks
 * only the map it touches, so work on one registry never waits on another. Nothing removes entries
 * on its own: a list grows with every set call until reset drops it.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreDataHandler {
	/**
	 * Product handlers by identifier; each list keeps handlers in registration order and allows
	 * duplicates, since add never checks for an existing entry.
	 */
	private HashMap<String, ArrayList<RunBlock>> mProductHandlers = new HashMap<String, ArrayList<RunBlock>>();
	/**
	 * Series registry with the same rules as the product map but its own lock.
	 */
	private HashMap<String, ArrayList<RunBlock>> mSeriesHandler = new HashMap<String, ArrayList<RunBlock>>();
	private HashMap<String, ArrayList<RunBlock>> mItemHandlers = new HashMap<String, ArrayList<RunBlock>>();
	private HashMap<String, ArrayList<RunBlock>> mMembershipHandlers = new HashMap<String, ArrayList<RunBlock>>();
	/**
	 * Points and points-info handlers live in separate maps, so an identifier set in one is
	 * invisible to the other's has and get calls.
	 */
	private HashMap<String, ArrayList<RunBlock>> mPointsHandlers = new HashMap<String, ArrayList<RunBlock>>();
	private HashMap<String, ArrayList<RunBlock>> mEventHandlers = new HashMap<String, ArrayList<RunBlock>>();
	private HashMap<String, ArrayList<RunBlock>> mAppHandlers = new HashMap<String, ArrayList<RunBlock>>();
	private HashMap<String, ArrayList<RunBlock>> mAdHandlers = new HashMap<String, ArrayList<RunBlock>>();
	private HashMap<String, ArrayList<RunBlock>> mNotificationHandlers = new HashMap<String, ArrayList<RunBlock>>();
	private HashMap<String, ArrayList<RunBlock>> mSubscriptionInfoHandlers = new HashMap<String, ArrayList<RunBlock>>();
	private HashMap<String, ArrayList<RunBlock>> mPointsInfoHandlers = new HashMap<String, ArrayList<RunBlock>>();
	
	//////////////////////////////////////////////////////////////////////////////
	// Product handlers.
	//////////////////////////////////////////////////////////////////////////////
	
	public void setProductHandler(RunBlock block, String identifier) {
		// Lookup and creation run under the map's lock so two threads registering the first
		// handler for one identifier cannot each create a list and lose one.
		synchronized (mProductHandlers) {
			ArrayList<RunBlock> handlers = mProductHandlers.get(identifier);
			// The first handler for an identifier creates its list; later calls append, so
			// registering A then B for "x" yields [A, B].
			if (handlers == null) {
				handlers = new ArrayList<RunBlock>();
				mProductHandlers.put(identifier, handlers);
			}
			handlers.add(block);
		}
	}
	
	/**
	 * Precondition: check hasProductHandlersForIdentifier first; for an identifier with no entry,
	 * get returns null and copying it throws NullPointerException.
	 */
	public ArrayList<RunBlock> getProductHandlersForIdentifier(String identifier) {
		synchronized (mProductHandlers) {
			// A copy is returned, so later set or reset calls do not change the list the caller
			// holds.
			return new ArrayList<RunBlock>(mProductHandlers.get(identifier));
		}
	}
	
	/**
	 * containsKey is enough here because a list is only ever inserted together with its first
	 * handler, so a present entry is never empty.
	 */
	public boolean hasProductHandlersForIdentifier(String identifier) {
		synchronized (mProductHandlers) {
			return mProductHandlers.containsKey(identifier)? true : false;
		}
	}
	
	/**
	 * Drops every handler for the identifier at once; a missing identifier changes nothing.
	 */
	public void resetProductHandlersForIdentifier(String identifier) {
		synchronized (mProductHandlers) {
			mProductHandlers.remove(identifier);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Series handlers.
	//////////////////////////////////////////////////////////////////////////////

	public void setSeriesHandler(RunBlock block, String identifier) {
		// Same append-or-create step as for products, locked on the series map alone.
		synchronized (mSeriesHandler) {
			ArrayList<RunBlock> handlers = mSeriesHandler.get(identifier);
			if (handlers == null) {
				handlers = new ArrayList<RunBlock>();
				mSeriesHandler.put(identifier, handlers);
			}
			handlers.add(block);
		}
	}

	public ArrayList<RunBlock> getSeriesHandlersForIdentifier(String identifier) {
		synchronized (mSeriesHandler) {
			// Needs a prior true from hasSeriesHandlersForIdentifier, as a missing key gives a
			// null list and the copy constructor throws.
			return new ArrayList<RunBlock>(mSeriesHandler.get(identifier));
		}
	}

	public boolean hasSeriesHandlersForIdentifier(String identifier) {
		synchronized (mSeriesHandler) {
			// Stays true until reset, since no method removes a single handler.
			return mSeriesHandler.containsKey(identifier)? true : false;
		}
	}

	public void resetSeriesHandlersForIdentifier(String identifier) {
		synchronized (mSeriesHandler) {
			// After this, the next setSeriesHandler for the identifier starts a fresh list.
			mSeriesHandler.remove(identifier);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// Item handlers.
	//////////////////////////////////////////////////////////////////////////////
	
	public void setItemHandler(RunBlock block, String identifier) {
		// Registering the same block twice for "i1" stores it twice, and the fetched copy then
		// holds it twice.
		synchronized (mItemHandlers) {
			ArrayList<RunBlock> handlers = mItemHandlers.get(identifier);
			if (handlers == null) {
				handlers = new ArrayList<RunBlock>();
				mItemHandlers.put(identifier, handlers);
			}
			handlers.add(block);
		}
	}
	
	public ArrayList<RunBlock> getItemHandlersForIdentifier(String identifier) {
		synchronized (mItemHandlers) {
			// The copy is taken under the lock; handlers added after it returns do not appear in
			// the caller's list.
			return new ArrayList<RunBlock>(mItemHandlers.get(identifier));
		}
	}
	
	public boolean hasItemHandlersForIdentifier(String identifier) {
		synchronized (mItemHandlers) {
			return mItemHandlers.containsKey(identifier)? true : false;
		}
	}
	
	public void resetItemHandlersForIdentifier(String identifier) {
		synchronized (mItemHandlers) {
			// Removes the list object itself, so a copy handed out earlier stays intact.
			mItemHandlers.remove(identifier);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// Membership handlers.
	//////////////////////////////////////////////////////////////////////////////
	
	public void setMembershipHandler(RunBlock block, String identifier) {
		synchronized (mMembershipHandlers) {
			// Locks the membership map only, independent of the other ten registries.
			ArrayList<RunBlock> handlers = mMembershipHandlers.get(identifier);
			if (handlers == null) {
				handlers = new ArrayList<RunBlock>();
				mMembershipHandlers.put(identifier, handlers);
			}
			handlers.add(block);
		}
	}
	
	public ArrayList<RunBlock> getMembershipHandlersForIdentifier(String identifier) {
		synchronized (mMembershipHandlers) {
			// Same null-list precondition as the other getters: confirm presence with
			// hasMembershipHandlersForIdentifier first.
			return new ArrayList<RunBlock>(mMembershipHandlers.get(identifier));
		}
	}
	
	public boolean hasMembershipHandlersForIdentifier(String identifier) {
		synchronized (mMembershipHandlers) {
			// Identifiers are matched with String equality, so "M1" and "m1" are separate entries.
			return mMembershipHandlers.containsKey(identifier)? true : false;
		}
	}
	
	public void resetMembershipHandlersForIdentifier(String identifier) {
		synchronized (mMembershipHandlers) {
			// Clearing an identifier that was never set is harmless.
			mMembershipHandlers.remove(identifier);
		}
	}
    
    //////////////////////////////////////////////////////////////////////////////
    // Points handlers.
    //////////////////////////////////////////////////////////////////////////////
    
    public void setPointsHandler(RunBlock block, String identifier) {
        synchronized (mPointsHandlers) {
            // A null identifier is accepted as a key, because HashMap allows one null key.
            ArrayList<RunBlock> handlers = mPointsHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mPointsHandlers.put(identifier, handlers);
            }
            handlers.add(block);
        }
    }
    
    public ArrayList<RunBlock> getPointsHandlersForIdentifier(String identifier) {
        synchronized (mPointsHandlers) {
            // Copies the list under the points lock; throws if nothing was registered for the
            // identifier.
            return new ArrayList<RunBlock>(mPointsHandlers.get(identifier));
        }
    }
    
    public boolean hasPointsHandlersForIdentifier(String identifier) {
        synchronized (mPointsHandlers) {
            // Reflects only the points map, never the points-info map.
            return mPointsHandlers.containsKey(identifier)? true : false;
        }
    }
    
    public void resetPointsHandlersForIdentifier(String identifier) {
        synchronized (mPointsHandlers) {
            // Removes all points handlers for the identifier in one step.
            mPointsHandlers.remove(identifier);
        }
    }
	
	//////////////////////////////////////////////////////////////////////////////
	// Event handlers.
	//////////////////////////////////////////////////////////////////////////////
	
	public void setEventHandler(RunBlock block, String identifier) {
		synchronized (mEventHandlers) {
			// Event handlers follow the same append-or-create rule, guarded by the event map's
			// lock.
			ArrayList<RunBlock> handlers = mEventHandlers.get(identifier);
			if (handlers == null) {
				handlers = new ArrayList<RunBlock>();
				mEventHandlers.put(identifier, handlers);
			}
			handlers.add(block);
		}
	}
	
	public ArrayList<RunBlock> getEventHandlersForIdentifier(String identifier) {
		synchronized (mEventHandlers) {
			// Caller must first see true from hasEventHandlersForIdentifier, or the copy of a null
			// list throws.
			return new ArrayList<RunBlock>(mEventHandlers.get(identifier));
		}
	}
	
	public boolean hasEventHandlersForIdentifier(String identifier) {
		synchronized (mEventHandlers) {
			// True from the first setEventHandler until resetEventHandlersForIdentifier.
			return mEventHandlers.containsKey(identifier)? true : false;
		}
	}
	
	public void resetEventHandlersForIdentifier(String identifier) {
		synchronized (mEventHandlers) {
			// The next setEventHandler after this starts again from an empty list.
			mEventHandlers.remove(identifier);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// App handlers.
	//////////////////////////////////////////////////////////////////////////////
	
	public void setAppHandler(RunBlock block, String identifier) {
		synchronized (mAppHandlers) {
			// App handlers for one identifier accumulate in call order under the app map's lock.
			ArrayList<RunBlock> handlers = mAppHandlers.get(identifier);
			if (handlers == null) {
				handlers = new ArrayList<RunBlock>();
				mAppHandlers.put(identifier, handlers);
			}
			handlers.add(block);
		}
	}
	
	public ArrayList<RunBlock> getAppHandlersForIdentifier(String identifier) {
		synchronized (mAppHandlers) {
			// Returns an independent copy; editing it does not touch the registry.
			return new ArrayList<RunBlock>(mAppHandlers.get(identifier));
		}
	}
	
	public boolean hasAppHandlersForIdentifier(String identifier) {
		synchronized (mAppHandlers) {
			// containsKey alone decides presence here.
			return mAppHandlers.containsKey(identifier)? true : false;
		}
	}
	
	public void resetAppHandlersForIdentifier(String identifier) {
		synchronized (mAppHandlers) {
			// Removes the app entry; other registries keep theirs for the same identifier.
			mAppHandlers.remove(identifier);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// Ad handlers.
	//////////////////////////////////////////////////////////////////////////////
	
	public void setAdHandler(RunBlock block, String identifier) {
		synchronized (mAdHandlers) {
			// Ad registry: same append-or-create step, under its own lock.
			ArrayList<RunBlock> handlers = mAdHandlers.get(identifier);
			if (handlers == null) {
				handlers = new ArrayList<RunBlock>();
				mAdHandlers.put(identifier, handlers);
			}
			handlers.add(block);
		}
	}
	
	public ArrayList<RunBlock> getAdHandlersForIdentifier(String identifier) {
		synchronized (mAdHandlers) {
			// Throws on an unregistered identifier, as the copy constructor rejects a null list;
			// guard with hasAdHandlersForIdentifier.
			return new ArrayList<RunBlock>(mAdHandlers.get(identifier));
		}
	}
	
	public boolean hasAdHandlersForIdentifier(String identifier) {
		synchronized (mAdHandlers) {
			// Reports presence of any ad handler for the identifier.
			return mAdHandlers.containsKey(identifier)? true : false;
		}
	}
	
	public void resetAdHandlersForIdentifier(String identifier) {
		synchronized (mAdHandlers) {
			// Discards all ad handlers for the identifier together.
			mAdHandlers.remove(identifier);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// Notification handlers.
	//////////////////////////////////////////////////////////////////////////////
	public void setNotificationHandler(RunBlock block, String identifier) {
		synchronized (mNotificationHandlers) {
			// Notification handlers are appended per identifier; duplicates are kept.
			ArrayList<RunBlock> handlers = mNotificationHandlers.get(identifier);
			if (handlers == null) {
				handlers = new ArrayList<RunBlock>();
				mNotificationHandlers.put(identifier, handlers);
			}
			handlers.add(block);
		}
	}
	
	public ArrayList<RunBlock> getNotificationHandlersForIdentifier(String identifier) {
		synchronized (mNotificationHandlers) {
			// Copy made while holding the notification lock; absent identifiers throw.
			return new ArrayList<RunBlock>(mNotificationHandlers.get(identifier));
		}
	}
	
	public boolean hasNotificationHandlersForIdentifier(String identifier) {
		synchronized (mNotificationHandlers) {
			// Presence check for the notification registry only.
			return mNotificationHandlers.containsKey(identifier)? true : false;
		}
	}
	
	public void resetNotificationHandlersForIdentifier(String identifier) {
		synchronized (mNotificationHandlers) {
			// Clears the notification entry so presence reads false again.
			mNotificationHandlers.remove(identifier);
		}
	}
	
    //////////////////////////////////////////////////////////////////////////////
    // SubscriptionInfo handlers.
    //////////////////////////////////////////////////////////////////////////////
    public void setSubscriptionInfoHandler(RunBlock block, String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            // Subscription-info handlers accumulate per identifier under the subscription-info
            // map's lock.
            ArrayList<RunBlock> handlers = mSubscriptionInfoHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mSubscriptionInfoHandlers.put(identifier, handlers);
            }
            handlers.add(block);
        }
    }
    
    public ArrayList<RunBlock> getSubscriptionInfoHandlersForIdentifier(String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            // Returns a snapshot copy; requires a registered identifier, otherwise the copy
            // throws.
            return new ArrayList<RunBlock>(mSubscriptionInfoHandlers.get(identifier));
        }
    }
    
    public boolean hasSubscriptionInfoHandlersForIdentifier(String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            // True from the first registration until reset.
            return mSubscriptionInfoHandlers.containsKey(identifier)? true : false;
        }
    }
    
    public void resetSubscriptionInfoHandlersForIdentifier(String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            // Removing the entry is the only way to empty this registry for an identifier.
            mSubscriptionInfoHandlers.remove(identifier);
        }
    }
	
	//////////////////////////////////////////////////////////////////////////////
    // Points Info handlers.
    //////////////////////////////////////////////////////////////////////////////
    
    public void setPointsInfoHandler(RunBlock block, String identifier) {
        synchronized (mPointsInfoHandlers) {
            // Points-info handlers use the same append-or-create step as every other registry.
            ArrayList<RunBlock> handlers = mPointsInfoHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mPointsInfoHandlers.put(identifier, handlers);
            }
            handlers.add(block);
        }
    }
    
    public ArrayList<RunBlock> getPointsInfoHandlersForIdentifier(String identifier) {
        synchronized (mPointsInfoHandlers) {
            // Snapshot of the points-info list; check presence first, since a missing key throws.
            return new ArrayList<RunBlock>(mPointsInfoHandlers.get(identifier));
        }
    }
    
    public boolean hasPointsInfoHandlersForIdentifier(String identifier) {
        synchronized (mPointsInfoHandlers) {
            // Looks only at the points-info map, not the points map.
            return mPointsInfoHandlers.containsKey(identifier)? true : false;
        }
    }
    
    public void resetPointsInfoHandlersForIdentifier(String identifier) {
        synchronized (mPointsInfoHandlers) {
            // Drops the points-info list for the identifier; the points map is untouched.
            mPointsInfoHandlers.remove(identifier);
        }
    }
}
