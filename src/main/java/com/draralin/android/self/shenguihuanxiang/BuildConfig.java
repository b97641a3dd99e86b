package com.draralin.android.self.shenguihuanxiang;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = true;
}
