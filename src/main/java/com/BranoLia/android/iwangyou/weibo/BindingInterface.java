/*
 * Single callback with no arguments; implementers put their success handling in verifySucc.
 */
package com.BranoLia.android.iwangyou.weibo;

/**
 * 授权验证成功的回调
 */
public interface BindingInterface {
	void verifySucc();
}
