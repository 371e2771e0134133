/*
 * Stand-in for the Play services Task, which can't be had here: a task that is already complete,
 * with its result or its exception, and tells each listener so at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        // Returns the result even on failure, unlike Play services, which throws then.
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
