/*
 * Receives the five outcomes that CallbackHandler dispatches from IposController's messages.
 */
package com.welbera.ipos;

/***
 *  回调函数接口
 *
 */
public interface IposCallBack {
    public void onConfigured();

    public void onTimeout();

    public void onStopped();

    public void onReceive(byte[] data, int flag);

    public void onError(int errorCode, String message);
}
