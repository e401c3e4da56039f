/*
 * Delivers a task's lifecycle events to a callback on the main thread. The notify methods can be
 * called from any thread. Each posts a Message to a Handler bound to the main looper, and
 * handleMessage dispatches it by its what code to onStart, onProgress, onSuccess or onError. The
 * callback is held weakly, so a running task does not keep it alive. Events that arrive after the
 * callback is collected are dropped, and a Disposable payload is disposed.
 */
package ru.raltenor.base.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import ru.raltenor.base.mvp.Disposable;

public class ResultHandler<Progress, Result> implements Handler.Callback {
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever thread calls
     * notify.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);
    private WeakReference<TaskCallback<Progress, Result>> callbackRef;

    public ResultHandler(TaskCallback<Progress, Result> callback) {
        callbackRef = new WeakReference<TaskCallback<Progress, Result>>(callback);
    }

    public void notifyStart() {
        // The what codes must match the cases in handleMessage: 1 is start, 3 is result and 4 is
        // error.
        sendMessage(1, null);
    }

    public void notifyResult(Result r) {
        sendMessage(3, r);
    }

    public void notifyError(ReasonException e) {
        sendMessage(4, e);
    }

    private Message createMessage(int what, Object obj) {
        // Message.obtain takes a pooled message, and the looper recycles it after dispatch.
        Message message = Message.obtain();
        message.obj = obj;
        message.what = what;
        return message;
    }

    private void sendMessage(int what, Object obj) {
        handler.sendMessage(createMessage(what, obj));
    }

    protected TaskCallback<Progress, Result> getCallback() {
        return callbackRef.get();
    }

    @Override
    public final boolean handleMessage(Message msg) {
        boolean handled = false;
        TaskCallback<Progress, Result> callback;
        switch (msg.what) {
            case 1: // start
                callback = callbackRef.get();
                if (callback != null) {
                    callback.onStart();
                } else {
                    notifyUnhandled(msg.obj);
                }
                handled = true;
                break;
            case 2: // progress
                callback = callbackRef.get();
                if (callback != null) {
                    callback.onProgress((Progress) msg.obj);
                } else {
                    notifyUnhandled(msg.obj);
                }
                handled = true;
                break;
            case 3: // result
                callback = callbackRef.get();
                if (callback != null) {
                    callback.onSuccess((Result) msg.obj);
                } else {
                    notifyUnhandled(msg.obj);
                }
                handled = true;
                break;
            case 4: // error
                callback = callbackRef.get();
                if (callback != null) {
                    callback.onError((ReasonException) msg.obj);
                } else {
                    notifyUnhandled(msg.obj);
                }
                handled = true;
                break;
            case 5: // nested message
                // Code 5 carries another Message as its payload and hands it on unchanged.
                handled = handleMessageExtra((Message) msg.obj);
                break;
            case 6: // extra object
                handled = handleExtra(msg.obj);
                break;
        }
        return handled;
    }

    /**
     * Frees a payload that no callback will receive, such as a Disposable result arriving after
     * the callback was collected. Other payloads are simply dropped.
     */
    private void notifyUnhandled(Object obj) {
        if (obj instanceof Disposable){
            ((Disposable)obj).dispose();
        }
    }

    public boolean handleMessageExtra(Message msg){
        return false;
    }

    public boolean handleExtra(Object obj){
        return false;
    }
}
