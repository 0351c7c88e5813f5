/*
 * Routes the WebView's file chooser requests to a ChooserCallback, which must later deliver the
 * chosen files through the passed callback.
 */
package com.ralnozo.sdkdemo.work;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Forwards file chooser requests of the page to a {@link ChooserCallback}.
 */

public class FileChooserChromeClient extends WebChromeClient {

	private ChooserCallback chooserCallback;

	public FileChooserChromeClient(ChooserCallback chooserCallback) {
		this.chooserCallback = chooserCallback;
	}

	public interface ChooserCallback {

		void openFileChooser(ValueCallback<Uri[]> uploadMsg, String acceptType);
	}

	public void openFileChooser(ValueCallback<Uri[]> uploadMsg,
			String acceptType) {
		chooserCallback.openFileChooser(uploadMsg, acceptType);
	}

	@Override
	public boolean onShowFileChooser(WebView webView,
			ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		// The chooser params are dropped and the accept type sent is empty; returning true tells
		// the WebView the callback will be answered.
		openFileChooser(filePathCallback, "");
		return true;
	}

}
