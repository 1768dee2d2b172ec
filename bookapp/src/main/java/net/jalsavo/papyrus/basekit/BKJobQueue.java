package net.jalsavo.papyrus.basekit;

import android.util.Log;

import java.util.ArrayList;

/**
 * A serial queue: only the head job is ever dispatched. The next job waits until the head is
 * finished, or canceled before dispatch.
 */
public class BKJobQueue {
	/*
	 * Singleton.
	 */
	private static BKJobQueue sDefaultQueue = null;
	
	/**
	 * Lazily created with no locking, so call it from a single thread.
	 */
	public static BKJobQueue getDefaultQueue() {
		if(sDefaultQueue == null) {
			sDefaultQueue = new BKJobQueue();
		}
		
		return sDefaultQueue;
	}
	
	
	/*
	 * An queue for multiple BKJobs.
	 */
	protected ArrayList<BKJob> mJobs;
	
	/*
	 * Handlers that are asked to handle dispatched jobs.
	 */
	protected ArrayList<BKJobHandler> mHandlers;
	
	/*
	 * Whether the first job has been dispatched and is waiting
	 * to be finished.
	 */
	protected boolean mWaiting;
	
	/*
	 * Creates the BKJobQueue instance.
	 */
	public BKJobQueue() {
		mJobs = new ArrayList<BKJob>();
		mHandlers = new ArrayList<BKJobHandler>();
	}

	/*
	 * Add new job to queue.
	 */
	public void addJobNamed(String name) {
		this.addJobNamed(name, null);
	}
	
	public void addJobNamed(String name, Object context) {
		this.addJobNamed(name, context, 0);
	}
	
	public void addJobNamed(String name, Object context, long dispatchDelay) {
		BKJob job = new BKJob();
		job.setName(name);
		job.setContext(context);
		job.setDispatchDelay(dispatchDelay);
		
		this.addJob(job);
	}
	
	public void addJob(BKJob job) {
		// The same job instance must not be queued twice. This is checked only when assertions are
		// enabled.
		assert(mJobs.indexOf(job) == -1);
		
		mJobs.add(job);
		job.setQueue(this);
		Log.d("BKJobQueue", String.format("BKJob \"%s\" added", job.getName()));
		
		// Only adding to an empty queue starts a dispatch. Later jobs are dispatched from
		// finishJob or cancelJob.
		if(mJobs.size() == 1) {
			assert(mWaiting == false);
			this.dispatchJob();
		}
	}
	
	/*
	 * Call these methods in handler to operate jobs in queue.
	 */
	public boolean finishJob(BKJob job) {
		boolean finished = false;
		
		// Only the dispatched head job can be finished. Otherwise this returns false, including
		// when called before the dispatch delay has passed.
		if(mWaiting == false) {
			// no job has been dispatched, nothing to finish
		}
		else if(mJobs.size() > 0 && mJobs.get(0) == job) {
			Log.d("BKJobQueue", String.format("BKJob \"%s\" removed", job.getName()));
			
			job.setQueue(null);
			mJobs.remove(0);
			
			if(mJobs.size() == 0) {
				Log.d("BKJobQueue", "BKJobQueue empty");
			}
			
			// Must be cleared before dispatchJob, which asserts it is false.
			mWaiting = false;
			
			if(mJobs.size() > 0) {
				this.dispatchJob();
			}
			
			finished = true;
		}
		
		return finished;
	}
	
	public boolean cancelJob(BKJob job) {
		int index = mJobs.indexOf(job);
		boolean canceled = false;
		
		if(index != -1) {
			if(index == 0) {
				// A head job already handed to a handler cannot be canceled; it has to be
				// finished.
				if(mWaiting) {
					// already dispatched, cannot be canceled
					return false;
				}
				else {
					Log.d("BKJobQueue", String.format("BKJob \"%s\" canceled", job.getName()));
					mJobs.remove(0);
					
					if(mJobs.size() > 0) {
						this.dispatchJob();
					}	
				}
			}
			else {
				Log.d("BKJobQueue", String.format("BKJob \"%s\" canceled", job.getName()));
				mJobs.remove(index);
			}
			
			canceled = true;
		}
		
		return canceled;
	}

	/*
	 * Register and unregister job handlers.
	 */
	public void addJobHandler(BKJobHandler handler) {
		// Registering the same handler again is ignored.
		if(mHandlers.indexOf(handler) == -1) {
			mHandlers.add(handler);
		}
	}
	
	public void removeJobHandler(BKJobHandler handler) {
		mHandlers.remove(handler);
	}
	
	/*
	 * Schedules the first job to be dispatched after its delay.
	 */
	private void dispatchJob() {
		final BKJobQueue self = this;
		
		assert(mWaiting == false);
		assert(mJobs.size() > 0);
		
		// find first job
		final BKJob job = mJobs.get(0);
		
		// Waits at least 100 ms even for a zero delay, so dispatch never happens inside addJob.
		long delay = Math.max(job.getDispatchDelay(), 100);
		BaseKit.performBlockAfterDelay(delay, new Runnable() {
									@Override public void run() {
										// Skip if the job was canceled or another dispatch took over.
										if(self.mWaiting == false && self.mJobs.size() > 0 && self.mJobs.get(0) == job) {
											self.__dispatch__();
										}
									}
								});
	}
	
	private void __dispatch__() {
		assert(mWaiting == false);
		assert(mJobs.size() > 0);
		
		mWaiting = true;
		
		// find first job
		BKJob job = mJobs.get(0);
		
		// find handler that can handle the job
		boolean handled = false;
		
		// Handlers are asked in registration order. The first to return true owns the job and must
		// finish it.
		for(BKJobHandler handler : mHandlers) {
			if(handler.handleJob(job)) {
				handled = true;
				break;
			}
		}
		
		// Log something when job cannot handled.
		if(handled == false) {
			Log.d("BKJobQueue", String.format("No handler found for job (\"%s\")", job.getName()));
			job.finish();
		}
	}
}
