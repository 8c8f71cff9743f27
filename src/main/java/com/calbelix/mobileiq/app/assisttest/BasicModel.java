package com.calbelix.mobileiq.app.assisttest;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.controller.Controller;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The base model that can work in async mode, It will create a Handler for
 * processing the messages.
 * <p>
 * By default, all messages will be processed in Model Thread. If you'd like to
 * execute some task must be processed in UI-Thread, you should post Message
 * with a callback {@link Message#setCallback(Runnable)}.
 * <p>
 * You should implement the method
 * {@link #onMessage(android.os.Message)} for process messages, and you can
 * post result message to callback
 * handler {@link #getCallbackHandler()} for UI-Thread processing.
 *
 */
public abstract class BasicModel implements Controller {

    private static final String TAG = "BasicModel";

    private boolean released = false;

    /**
     * No thread pool, other tasks will be processed in main/UI-Thread.
     */
    public static final int MODE_NONE = -1;
    /**
     * Mode for cache-able thread pool.
     */
    public static final int MODE_CACHED = 0;
    /**
     * Mode for single worker thread.
     */
    public static final int MODE_SINGLE = 1;

    private ExecutorService executor;
    private Handler mainHandler;
    private Handler callbackHandler;

    private Dispatcher.EventReceiver listener;

    @Override
    public Object request(int what, Bundle args) {
        // Not implement
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Create a model with a single worker thread, messages will be processed by
     * single-worker-thread.
     */
    public BasicModel() {
        this(MODE_SINGLE);
    }

    /**
     * The messages will be processed with a specific worker thread, which can
     * decide by yourself.
     *
     * @param workerAmount The amount of worker thread. {@link #MODE_NONE}, {@link #MODE_CACHED},
     *                     {@link #MODE_SINGLE} will be special for work mode. You have to put a value
     *                     which is larger than zero when want to specify the worker amount.
     */
    public BasicModel(int workerAmount) {
        super();
        // -1 leaves the executor null so onMessage runs on the main thread; 0 and 1 pick the
        // cached and single pools, and any other value is a fixed pool of that many threads.
        // Executors.newFixedThreadPool throws IllegalArgumentException for a count below 1, so
        // values under -1 fail here.
        if (workerAmount != MODE_NONE) {
            if (workerAmount == MODE_CACHED) {
                // Cached thread pool.
                executor = Executors.newCachedThreadPool();
            } else if (workerAmount == MODE_SINGLE) {
                // Single thread pool.
                executor = Executors.newSingleThreadExecutor();
            } else {
                // Fixed thread pool.
                executor = Executors.newFixedThreadPool(workerAmount);
            }
        }
        // Both handlers are bound to the main looper, so this constructor may run on any thread.
        mainHandler = new MainHandler();
        callbackHandler = new CallbackHandler();
    }

    @Override
    public void dispatch(Dispatcher.EventReceiver listener, int what, Bundle args) {
        // Not implement
    }

    @Override
    public void setReceiver(Dispatcher.EventReceiver listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    /**
     * The released flag makes repeated calls harmless. shutdownNow interrupts running tasks, and
     * getMainHandler and getCallbackHandler return null from here on.
     */
    @Override
    public void onDestroy() {
        if (!released) {
            released = true;
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
            mainHandler = null;
            callbackHandler = null;
        }
    }

    /**
     * Callback method, if you want to execute some task must be processed in
     * main/UI-Thread, you should create a new message then
     * {@link Message#setCallback(Runnable)}.
     * <p>
     * The message has a callback then this method will not be called.
     *
     * @param msg Message to be processed.
     */
    protected abstract void onMessage(Message msg);

    /**
     * Handle the message which been called from {@link #getCallbackHandler()}).
     * In-process the message for updating UI.
     */
    protected void onUiMessage(Message msg) {
        // Just implement our self.
    }

    /**
     * Get receiver of this controller.
     */
    protected Dispatcher.EventReceiver getListener() {
        return listener;
    }

    /**
     * Every message posted here arrives on the main looper and is then either handled inline (no
     * executor) or handed to the executor.
     */
    private class MainHandler extends Handler {

        public MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Drops messages still queued on the main looper when the model is destroyed.
            if (released) return;
            if (executor == null) {
                // Without an executor, Handler runs a message's callback if it has one, otherwise
                // handleMessage and so onMessage, all on the main thread.
                super.dispatchMessage(msg);
            } else {
                if (msg.getCallback() != null) {
                    // With an executor, a message callback is passed to the pool as is, so it runs
                    // on a worker thread.
                    executor.execute(msg.getCallback());
                } else {
                    // The Looper recycles msg as soon as dispatchMessage returns, so the worker
                    // gets its own copy; MessageTask recycles that copy.
                    executor.execute(new MessageTask(Message.obtain(msg)));
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    }

    /**
     * Runs one copied message on a worker and owns that copy until run ends.
     */
    private class MessageTask implements Runnable {

        private Message message;

        MessageTask(Message msg) {
            this.message = msg;
        }

        @Override
        public void run() {
            // The model may be destroyed between queueing and running. The copy is recycled in
            // both cases.
            if (!released) {
                onMessage(message);
            }
            message.recycle();
        }
    }

    /**
     * Handler what will be used to handle
     * {@link #onUiMessage(android.os.Message)} for in-processing message and
     * update
     * UI in main/UI-Thread.
     *
     */
    private class CallbackHandler extends Handler {

        public CallbackHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            onUiMessage(msg);
        }

    }

    /**
     * Get the main handler that will be used as a worker handler, By default,
     * all messages will be
     * processed in worker-thread. If you'd like to execute some task must be
     * processed in UI-Thread, you should post the message
     * 'setCallback(Runnable)' with a callback.
     *
     * @return A handler that will be processed the message in worker thread.
     */
    protected Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Get the handler which can be post while you have a message want to
     * in-process for update UI via UI-Thread.
     * <p>
     * The handler will be created as a mainLooper-Handler, it may response
     * {@link #onUiMessage(android.os.Message)} in UI-Thread. If you want to
     * process a
     * specific message, you should creating that by yourself with your
     * callback.
     *
     * @return The handler that need send whether you need update UI.
     */
    protected Handler getCallbackHandler() {
        return callbackHandler;
    }

    /**
     * A convenient method for checking a specific environment of your model,
     * It could be true after this model had been {@link #onDestroy()}.
     *
     * @return true when this model has been destroyed, otherwise false
     * returned.
     */
    protected boolean isReleased() {
        return released;
    }

}
