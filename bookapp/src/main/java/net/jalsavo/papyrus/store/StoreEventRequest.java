/*
 * Builds a POST that reports an action on a store event: the action becomes the path
 * "events/<action>", and the event id goes in the request values.
 */
package net.jalsavo.papyrus.store;

public class StoreEventRequest extends StoreDataRequest {

	private StoreEvent mEvent;
	private String mAction;
	
	public StoreEventRequest(StoreEvent event, String action) {
		mEvent = event;
		mAction = action;
		
		setValueForKey("event_id", event.getIdentifier());
		// The "meta" key is added only when the event has a submit dictionary, so a null one
		// leaves it out of the request entirely.
		if (event.getSubmitDict() != null) {
			setValueForKey("meta", event.getSubmitDict());
		}
	}
	
	public StoreEvent getEvent() {
		return mEvent;
	}
	
	public String getAction() {
		return mAction;
	}
	
	public String getPathForURL() {
		return String.format("events/%s", mAction);
	}
	
	public String getHttpMethod() {
		return "POST";
	}
}
