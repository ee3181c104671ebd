/*
 * Runs queued actions on one worker thread and, when the queues are empty, scans for new files and
 * runs a report pass. Callers queue a target with a consumer through addAction or
 * addPriorityAction. The worker takes priority actions first, then normal ones in order, and tells
 * listeners once a batch has finished. When idle, it calls addNewFilesInAllStores and runReports,
 * then waits up to 5 seconds or until an add or stop wakes it. init must supply the DataStoreList
 * before start.
 */
package spry.filemanager;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Logger;

class StdfBackgroundProcessor {
	private static Vector<Long> keys = new Vector<>();
	private static StdfBackgroundProcessor instance = new StdfBackgroundProcessor();
	private DataStoreList dataStoreList;
	/**
	 * Normal queue, taken in first-in order by the worker.
	 */
	List<DataStoreAction<?>> actionList = Collections.synchronizedList(Lists.newArrayList());
	List<DataStoreAction<?>> priorityActionList = Collections.synchronizedList(Lists.newArrayList());
	List<BackgroundTaskListener> listeners = new ArrayList<>();
	Logger log = Logger.getLogger("spry.filemanager");
	/**
	 * While true, the worker sleeps 15 seconds per loop instead of working.
	 */
	private volatile boolean waitForUserAction = false;
	/**
	 * State of the current worker; null means none is running.
	 */
	private ActivationState activationState = null;
	
	public static StdfBackgroundProcessor getInstance() {
		return instance;
	}
	static {
		keys.add(Long.valueOf(553614283L));
	}
	private StdfBackgroundProcessor() {

	}
	
	public synchronized <T> void addAction(T f, Consumer<T> c) {
		synchronized (this) {
			DataStoreAction<T> a = new DataStoreAction<>();
			a.target = f;
			a.action = c;
			
			actionList.add(a);
			log.info("Added " + f + " to list");
			notify();
			log.fine("Notified");
		}
	}
	
	/**
	 * Queues the action ahead of normal ones and drops any normal action whose target is the same
	 * object, or an array whose first element equals f.
	 */
	public synchronized <T> void addPriorityAction(T f, Consumer<T> c) {
		synchronized (this) {
			DataStoreAction<T> ds = new DataStoreAction<>();
			ds.target = f;
			ds.action = c;
			priorityActionList.add(ds);
			try {
				ArrayList<DataStoreAction<?>> newActionList = Lists.newArrayList();
				actionList.forEach( oldAction -> {
					if (oldAction.target != null && 
							(oldAction.target == f || 
                            ((oldAction.target.getClass().isArray()) && 
                                    (((Object[]) oldAction.target)[0]).equals(f)))) {
						log.info("Remove from queue " + oldAction.target);
					} else {
						newActionList.add(oldAction);
					}
				});
				
				actionList = newActionList;
			} catch (Throwable e) {
				e.printStackTrace();
			}
			notify();
			log.fine("Notified in priority");
		}
	}
	
	public void init(DataStoreList ds){
		dataStoreList = ds;
	}
	
	public void setWaitForUserAction(boolean value) {
		waitForUserAction = value;
	}
	
	public void addListener(BackgroundTaskListener l) {
		listeners.add(l);
	}
	
	public synchronized void stop() {
		// The worker checks only its own state object, so a later start makes a fresh state and
		// thread rather than reviving this one.
		if (activationState != null) {
			activationState.keepRunning = false;
			activationState = null;
			notify();
		}
	}
	
	public synchronized void start() {
		if (activationState == null)
			runInBackground();
	}

	public synchronized void runInBackground() {
		ActivationState workerActivationState = new ActivationState();
		activationState = workerActivationState;
		Runnable sbpRun = () -> {
		   boolean changesMade = false;
		   ReportRunner reportRunner = ReportRunner.getReportRunner();
		   ActivationState thisWorkerState = workerActivationState;
		    while (thisWorkerState.keepRunning) {
		    	try {
		    	if (waitForUserAction) {
		    		log.info("WaitForUserAction");
		    		try {
						Thread.sleep(15000);
					} catch (InterruptedException e) {

					}
		    	} else {
		    		DataStoreAction nextAction = null;
	    			// Queues are read under the processor lock, the same one the add methods use
	    			// to notify.
	    			synchronized (this) {
		    			if (priorityActionList.size() > 0) {
		    				nextAction = priorityActionList.remove(0);
		    			} else if (actionList.size() > 0) {
		    				nextAction = actionList.remove(0);
		    			}
	    			}
		    		if (nextAction != null) {
		    			try {
			    			log.fine("Starting " + nextAction.target );
			    			nextAction.action.accept(nextAction.target);
			    			changesMade = true;
			    			log.info("Finished " + nextAction.target + 
			    					", " + (priorityActionList.size() + actionList.size()) + " actions remain in list");
		    			} catch (Throwable t) { t.printStackTrace(); }
		    		} else {
		    			try {
			    			if (changesMade) {
			    				listeners.forEach( l -> {
			    					log.fine("Notifying for updates");
			    					l.notifyUpdatesAreFinished();
			    				});
			    				changesMade = false;
			    			}
			    			
			    			// Checked again so a stop during notification skips the scan.
			    			if (thisWorkerState.keepRunning) {
				    			dataStoreList.addNewFilesInAllStores();
				    			int reportsMade = reportRunner.runReports(dataStoreList.getFileTableModel());
				    			listeners.forEach( l -> {
				    				if (reportsMade > 0) {
				    					l.notifyUpdatesAreFinished();
				    				}
				    			});
			    			}
		    			} catch (Throwable t) { t.printStackTrace(); }
			    		// Waits only if both queues are still empty; an add or stop wakes it
			    		// early.
			    		synchronized (this) {
			    			if (actionList.isEmpty() && priorityActionList.isEmpty()) {
					    		try {
					    			if (changesMade) {
					    				wait(2000);
					    			} else {
					    				wait(5000);
					    			}
					    		} catch (InterruptedException ie) {
					    			log.fine("Hit ie");
					    		}
					    		log.fine("Finished wait loop");
			    			}
			    		}
		    			
		    		}
		    	
		    	}
		    	} catch (Throwable th) {
		    		th.printStackTrace();
		    	}
		    }
		};

		Thread worker = new Thread(sbpRun);
		worker.start();
	}
	
	private class ActivationState {
		boolean keepRunning = true;
	}
}
