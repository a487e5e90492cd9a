package com.obdavia.jiapu.ui.discovery

/**
 * These constants are private to this file and visible only to code here.
 */
private const val DESC_MAX_HEIGHT_RATIO = 0.6f
private const val COLLAPSED_LINES = 2
