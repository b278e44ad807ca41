package org.lordevia;

/**
 * 콜백 함수 interface
 */

public interface ResultCallback<T> {
    /**
     * ReadTask passes the decoded file text, empty if reading failed early.
     */
    void onResult(T results);
}
