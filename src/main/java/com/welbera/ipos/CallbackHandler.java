/*
 * Delivers IposController's outcomes to an IposCallBack on the Looper passed in, which
 * IposController gives as the main looper, so results produced on worker threads reach the
 * callback on that thread. Each message's what selects the callback, while arg1 and obj carry the
 * flag or error code and the payload or text.
 */
package com.welbera.ipos;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * 信息处理类
 *
 * 调用ipos的onReceive、onTimeout、onStopped、onError函数处理
 IposController类中的相应回调函数
 *
 */
public class CallbackHandler extends Handler {
	
	private static final String TAG = CallbackHandler.class.getSimpleName();
	/**
	 * Message what codes posted by IposController; each maps to the IposCallBack method of the
	 * same name.
	 */
	public static final int onReceive = 0;
	public static final int onTimeout = 1;
	public static final int onStopped = 2;
	public static final int onError = 3;
	public static final int onConfigured = 4;

	private IposCallBack iposCallBack;

	/**
	 * @param loop
	 * @param iposCallback
	 *            回调函数的处理
	 */
	public CallbackHandler(Looper loop, IposCallBack iposCallback) {
		super(loop);
		this.iposCallBack = iposCallback;
	}

	/**
	 * 消息发送函数改写，将结果传入到相应函数
	 * @param msg	要发送存储的数据
	 */
	@Override
	public void handleMessage(Message msg) {
		byte[] retData;
		switch (msg.what) {
		case onReceive:
			retData = (byte[]) msg.obj;
			int flag = msg.arg1;
			iposCallBack.onReceive(retData, flag);
			break;
		case onTimeout:
			iposCallBack.onTimeout();
			break;
		case onStopped:
			iposCallBack.onStopped();
			break;
		case onError:
			int errorCode = msg.arg1;
			// obj must be non-null here; every sendErrorMessage call passes a text.
			String message = msg.obj.toString();
			iposCallBack.onError(errorCode, message);
			break;
		case onConfigured:
			iposCallBack.onConfigured();
			break;
		default:
			Log.e(TAG, "there is no the method!");
			break;
		}
		super.handleMessage(msg);
	}
}
