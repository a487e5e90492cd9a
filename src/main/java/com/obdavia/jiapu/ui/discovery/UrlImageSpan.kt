/*
 * An image span aligned to the text baseline that also carries its source URL.
 */
package com.obdavia.jiapu.ui.discovery

import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

class UrlImageSpan(drawable: Drawable, val url: String) : ImageSpan(drawable, ALIGN_BASELINE)
