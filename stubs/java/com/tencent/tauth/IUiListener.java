// Stand-in for the Tencent open SDK (QQ sign-in): a plain stand-in, not the real SDK.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
