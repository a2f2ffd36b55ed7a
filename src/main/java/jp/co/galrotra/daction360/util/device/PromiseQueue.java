/*
 * Runs a list of reflective method calls in order, one per runNext call. addPromise looks up a
 * public method on the target by name, taking either no arguments or one String, and appends it.
 * runNext removes the head entry and invokes it, while a call on an empty queue runs finish, which
 * discards the list and reports onFinished. The queue never advances by itself, so each later
 * entry runs only when something calls runNext again. Lookup and invocation failures go to the
 * listener's onError, so setListener should be called before addPromise.
 */
package jp.co.galrotra.daction360.util.device;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class PromiseQueue {
    private static final String TAG = "e";
    
    public interface PromiseListener {
        void onFinished();
        void onError(Exception e);
    }

    private ArrayList<PromisePair> promises = null;
    private PromiseListener listener = null;

    public PromiseQueue() {
        promises = new ArrayList<PromisePair>();
    }

    /**
     * Nulling the list makes hasPromise false and getNextPromise return null until addPair creates
     * a new list.
     */
    private void finish() {
        promises = null;
        if (listener != null) {
            listener.onFinished();
        }
    }

    public void runNext() {
        if (promises != null && promises.size() > 0) {
            Method method = promises.get(0).first;
            Object self = promises.get(0).second;
            String arg = promises.get(0).getArgument();
            // The entry is removed before it is invoked, so a called method that calls runNext
            // again reaches the next entry instead of repeating itself. A failed call also stays
            // removed, and the queue does not move on by itself.
            promises.remove(0);
            try {
                if (arg == null) {
                    method.invoke(self);
                } else {
                    method.invoke(self, arg);
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(e);
                }
            }
        } else {
            finish();
        }
    }

    public void addPromise(Object target, String method) {
        addPromiseWithArg(target, method, null);
    }

    public void addPromise(Object target, String method, String arg) {
        addPromiseWithArg(target, method, arg);
    }

    /**
     * getMethod finds only public methods; a null arg selects the no-argument overload, and any
     * other value selects the overload taking a single String.
     */
    public void addPromiseWithArg(Object target, String method, String arg) {
        try {
            if (arg == null) {
                addPair(new PromisePair(target.getClass().getMethod(method), target));
            } else {
                addPair(new PromisePair(target.getClass().getMethod(method, String.class), target, arg));
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    public void setListener(PromiseListener listener) {
        this.listener = listener;
    }

    public void addPair(PromisePair pair) {
        if (promises == null) {
            promises = new ArrayList<PromisePair>();
        }
        AppLog.info(TAG, "addPromisePair: " + pair.first.getName());
        promises.add(pair);
    }

    public String getNextPromise() {
        if (promises != null && promises.size() > 0) {
            Method method = promises.get(0).first;
            AppLog.info(TAG, "getNextPromise: " + method.getName());
            return method.getName();
        }
        return null;
    }

    public boolean hasPromise() {
        return (promises != null && promises.size() > 0);
    }

    /**
     * Empties the list but keeps it, and calls neither finish nor the listener.
     */
    public void removeAllPromises() {
        if (promises != null) {
            AppLog.info(TAG, "removeAllPromise");
            promises.clear();
            while (promises.size() > 0) {
                promises.remove(0);
            }
        }
    }

    /**
     * Like runNext on an empty queue, this calls finish when there is nothing left to remove.
     */
    public void removeNextPromise() {
        if (promises != null && promises.size() > 0) {
            AppLog.info(TAG, "removeNextPromise: " + promises.get(0).first.getName());
            promises.remove(0);
        } else {
            finish();
        }
    }

}
