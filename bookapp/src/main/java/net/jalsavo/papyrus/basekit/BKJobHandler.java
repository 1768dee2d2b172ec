package net.jalsavo.papyrus.basekit;

/**
 * Takes jobs from a BKJobQueue: each handler in turn is offered a job until one claims it.
 */
public interface BKJobHandler {
	/**
	 * True when this handler claimed the job; it then calls job.finish() when done.
	 */
	public boolean handleJob(BKJob job);
}
