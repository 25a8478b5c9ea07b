/*
 * Names the two compression quality levels a picker configuration can choose.
 */
package io.trtc.tuikit.albumpickercore.api

enum class CompressQuality {
    STANDARD,

    HIGH
}
