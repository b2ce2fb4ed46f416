// Stand-in for Google Play services' Task: a result that success listeners get once it is set.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnSuccessListener<? super T>> listeners = new ArrayList<>();
    private boolean done;
    private T result;

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (done) listener.onSuccess(result);
        else listeners.add(listener);
        return this;
    }

    /** Called by the stand-in that made the task. */
    public synchronized void complete(T value) {
        result = value;
        done = true;
        for (OnSuccessListener<? super T> listener : listeners) listener.onSuccess(value);
        listeners.clear();
    }
}
