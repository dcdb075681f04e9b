package com.priletra.generic.android.mobile.tv.pix.vod

/**
 * 512 * 1024 = 524288.
 */
const val DEFAULT_BITMAP_CASH_SIZE = 512 * 1024
/**
 * 1000 ms is one second.
 */
const val DEFAULT_CONNECTION_TIMEOUT_MS = 1000  //ms
const val DEFAULT_READ_TIMEOUT_MS = 1000  //ms
