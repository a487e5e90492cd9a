/*
 * Stand-in for io.dcloud.feature.payment.weixin.AbsWXCallbackActivity (uni-app's WeChat payment
 * callback screen), which no registry here serves. The app only extends it
 * (com.calvelin.faimlyTree.wxapi.WXEntryActivity) and calls none of its members, so it is a plain
 * public Activity.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
