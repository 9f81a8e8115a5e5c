package com.brinerex.hedaplatform.unity;

import com.lidroid.xutils.http.callback.RequestCallBack;

/**
 * 项目内请求回调的共同父类。
 */
public abstract class RequestCallBackImpl<T> extends RequestCallBack<T> {
}
