/*
 * Declares an activity in this app's wxapi package that inherits all of its behaviour from
 * AbsWXCallbackActivity.
 */
package com.calvelin.faimlyTree.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

/**
 * The body is empty, so any change in behaviour has to come from overriding superclass methods
 * here.
 */
public class WXEntryActivity extends AbsWXCallbackActivity {

}
