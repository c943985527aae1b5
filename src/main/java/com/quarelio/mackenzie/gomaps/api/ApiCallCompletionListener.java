package com.quarelio.mackenzie.gomaps.api;

/**
 * Notify the caller when an API call finishes
 */
public interface ApiCallCompletionListener<T> {
    /**
     * e is set only by vote when it cannot read "status"; response is null when no reply came.
     */
    void onComplete(boolean success, Exception e, T response);
}
