/*
 * A job record holding a name, an arbitrary context object, a dispatch delay and the queue that
 * holds it. finish and cancel forward to that queue and do nothing when the queue reference is
 * null, which is the case before the job is queued and after the queue finishes it.
 */
package net.jalsavo.papyrus.basekit;

public class BKJob
{
	/*
	 * BKJob's job property
	 */
	private String mName;
	private Object mContext;
	private long mDispatchDelay;
	
	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
	
	public void setContext(Object context) {
		mContext = context;
	}

	public Object getContext() {
		return mContext;
	}
	
	public void setDispatchDelay(long dispatchDelay) {
		mDispatchDelay = dispatchDelay;
	}

	public long getDispatchDelay() {
		return mDispatchDelay;
	}
	
	
	/*
	 * BKJobQueue-related method
	 */
	private BKJobQueue mQueue;
	
	public void setQueue(BKJobQueue queue) {
		mQueue = queue;
	}
	
	public BKJobQueue getQueue() {
		return mQueue;
	}

	
	/*
	 * Job operation
	 */
	public void finish() {
		if (mQueue != null) {
			mQueue.finishJob(this);
		}
	}
	
	public void cancel() {
		if (mQueue != null) {
			mQueue.cancelJob(this);
		}
	}
}
