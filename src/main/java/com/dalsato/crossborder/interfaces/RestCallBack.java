/*
 * Carries an asynchronous REST result: the parsed body, or the failure's throwable.
 */
package com.dalsato.crossborder.interfaces;

public interface RestCallBack<T> {
    void onSuccess(T response);
    void onFailure(Throwable e);
}
