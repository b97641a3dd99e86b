// Stand-in for the Tencent open SDK (QQ sign-in): a plain stand-in, not the real SDK.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
	public NetworkUnavailableException(String message) {
		super(message);
	}
}
