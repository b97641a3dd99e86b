/*
 * IWPublicTips calls one of these callbacks when its sure or cancel button is tapped.
 */
package com.jallemex.providers.dialog;

public abstract class IWTipsAction {
	public abstract void actionSure();
	public abstract void actionCancle();
}
