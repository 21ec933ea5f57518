/*
 * Keeps one shared list of ResultCallback listeners and passes a result string with an error code
 * to each of them, in the order they were added. The instance is created on the first getInstance
 * call.
 */
package com.elriza.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallbackRegistry {
    public static CallbackRegistry getInstance() {
        if (instance == null)
            instance = new CallbackRegistry();

        return instance;
    }

    public static CallbackRegistry instance;
    private List<ResultCallback> listeners = new CopyOnWriteArrayList<ResultCallback>();

    public void addListener(ResultCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(ResultCallback listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    public void notifyListeners(String result, int errcode) {
        // The list is a CopyOnWriteArrayList, so this loop walks the array as it was when
        // iteration began. A listener that adds or removes itself inside onResult does not disturb
        // the loop.
        for (ResultCallback listener : listeners)
            listener.onResult(result, errcode);
    }
}
