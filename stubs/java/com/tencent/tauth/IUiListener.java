/*
 * Plain stand-in for the QQ open SDK (com.tencent.tauth), written from the app's calls: the callback
 * interface of sign-in, user info and share.
 */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
