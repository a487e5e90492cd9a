/*
 * Reuses the other package's WXPayEntryActivity unchanged under this package's name.
 */
package com.calvelin.faimlyTree.wxapi

class WXPayEntryActivity: com.obdavia.jiapu.wxapi.WXPayEntryActivity()
