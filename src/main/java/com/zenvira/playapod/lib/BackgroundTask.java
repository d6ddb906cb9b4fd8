/*
 * Runs Runnables off the main thread and reports their start and completion on it. run posts to a
 * main-looper Handler, calls onTaskStarting there, then hands the task to the given executor or to
 * a shared single-thread one. Once the task returns, onTaskCompleted is posted back to the main
 * thread.
 */
package com.zenvira.playapod.lib;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundTask {

    public interface TaskListener {
        void onTaskCompleted();
        void onTaskStarting();
    }

    public static final String TAG = "BackgroundTask";
    private static Handler _mainHandler = null;
    private static ExecutorService _executor = null;

    public static void cancelAsyncTask(AsyncTask<?, ?, ?> asyncTask) {
        if(asyncTask == null) {
            return;
        }

        final AsyncTask.Status status = asyncTask.getStatus();
        // Only pending or running tasks that are not already cancelled get cancelled, with
        // interruption allowed.
        if((status == AsyncTask.Status.PENDING || status == AsyncTask.Status.RUNNING) && !asyncTask.isCancelled()) {
            asyncTask.cancel(true);
        }
    }

    public static void cancelTasks() {
        final ExecutorService service = getDefaultExecutor();
        if(service != null) {
            Log.d(TAG, "Shutting down BackgroundTask executor.");
            // Drops queued tasks and interrupts the running one, so their completion callbacks
            // never fire. The next run builds a fresh executor.
            service.shutdownNow();
        }
    }

    private static void execute(ExecutorService service, final Runnable task, final TaskListener listener) {

        if(service == null) {
            service = getDefaultExecutor();
        }

        service.execute(new Thread(new Runnable() {

            @Override
            public void run() {
                // If the task throws, the completion callback is not posted.
                task.run();
                if(listener != null) {
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTaskCompleted();
                        }
                    });
                }
            }

        }));
    }

    private static ExecutorService getDefaultExecutor() {

        if(_executor == null || _executor.isShutdown()) {
            // A single thread, so default tasks run one at a time in submission order; it is
            // recreated after a shutdown.
            _executor = Executors.newSingleThreadExecutor();
        }

        return _executor;
    }

    private static Handler getMainHandler() {
        if (_mainHandler == null) {
            _mainHandler = new Handler(Looper.getMainLooper());
        }
        return _mainHandler;
    }

    public static void run(Runnable task) {
        run(null, task, null);
    }

    public static void run(ExecutorService executor, Runnable task) {
        run(executor, task, null);
    }

    public static void run(Runnable task, TaskListener listener) {
        run(null, task, listener);
    }

    public static void run(final ExecutorService executor, final Runnable task, final TaskListener listener) {

        if (task == null) {
            Log.e(TAG, "Ignoring invalid task.");
            return;
        }

        final Handler mainHandler = getMainHandler();
        // Posting first means onTaskStarting always runs on the main thread before the task is
        // queued, even when run is called from a worker thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onTaskStarting();
                }
                execute(executor, task, listener);
            }
        });

    }

}
