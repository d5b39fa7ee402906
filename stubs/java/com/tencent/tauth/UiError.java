/*
 * Plain stand-in for the QQ open SDK (com.tencent.tauth), written from the app's calls: the error
 * passed to IUiListener.onError.
 */
package com.tencent.tauth;

public class UiError {
}
