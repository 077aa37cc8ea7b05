/*
 * Owns one single-threaded executor and one Handler bound to the main Looper. execute queues work
 * on the worker, where tasks run one at a time in the order they were submitted. notifySuccess and
 * notifyError post the listener call to the main thread, so the listener runs later and never
 * inside the caller's stack. It must be created before any manager notifies through it, because
 * getInstance returns null until then.
 */
package com.w3i.gamesplatformsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background tasks on its own worker thread and hands their
 * outcome to the listeners on the main thread.
 * 
 */
public final class TaskManager {
    /**
     * Singleton's private constructor.
     */
    private TaskManager() {
	// With one worker thread, queued tasks never overlap.
	worker = Executors.newSingleThreadExecutor();
	// The handler is bound to the main Looper whichever thread creates the instance.
	mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the task manager singleton instance and its worker thread.
     */
    public static synchronized void createInstance() {
	if (taskManager == null) {
	    taskManager = new TaskManager();
	}
    }

    /**
     * Stops the worker thread and clears the singleton instance.
     */
    public static synchronized void destroyInstance() {
	if (taskManager != null) {
	    // shutdownNow interrupts the running task and drops queued ones. A reference to the old
	    // instance kept elsewhere cannot execute tasks afterwards.
	    taskManager.worker.shutdownNow();
	    taskManager = null;
	}
    }

    /**
     * Retrieves instance of the task manager.
     * 
     * @return Instance of the task manager.
     */
    public static TaskManager getInstance() {
	return taskManager;
    }

    /**
     * Runs a task off the caller's thread.
     * 
     * @param task
     *            Task to run.
     */
    public void execute(final Runnable task) {
	worker.execute(task);
    }

    /**
     * Runs a task on the main thread.
     * 
     * @param task
     *            Task to run.
     */
    public void runOnMainThread(final Runnable task) {
	// Posted tasks run on the main thread in the order they were posted.
	mainHandler.post(task);
    }

    /**
     * Tells the listener of a success on the main thread.
     * 
     * @param listener
     *            Listener instance to be notified.
     * @param result
     *            Result to hand on.
     */
    public void notifySuccess(final GamesPlatformListener listener,
	    final Object result) {
	runOnMainThread(new Runnable() {
	    public void run() {
		listener.onSuccess(result);
	    }
	});
    }

    /**
     * Tells the listener of an error on the main thread.
     * 
     * @param listener
     *            Listener instance to be notified.
     * @param error
     *            Description of the error.
     */
    public void notifyError(final GamesPlatformListener listener,
	    final String error) {
	// The error goes to Log.e on the calling thread before the listener call is posted.
	Log.e(error);
	runOnMainThread(new Runnable() {
	    public void run() {
		listener.onError(error);
	    }
	});
    }

    /** The worker thread. */
    private final ExecutorService worker;

    /** Handler of the main thread. */
    private final Handler mainHandler;

    /** Instance of the task manager. */
    private static TaskManager taskManager;
}
