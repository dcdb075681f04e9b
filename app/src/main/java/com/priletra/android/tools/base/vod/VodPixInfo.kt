package com.priletra.android.tools.base.vod

/**
 * A title's pix info.json: the picture formats offered ("webp", "jpeg") and the picture sizes
 * ("Small", ...).
 */
data class VodPixInfo(
    val formats: List<String> = emptyList(),
    val size: List<Size> = emptyList()
) {
    data class Size(val name: String = "")
}
