/*
 * Page mode image settings: a Bitmap placed at x and y with an integer width. Threshold defaults
 * to 128 and diffusion to on, and each changes through a setter that returns this object.
 */
package com.starmicronics.stario10.starxpandcommand.printer

import android.graphics.Bitmap

class PageModeImageParameter(val image: Bitmap, val x: Double, val y: Double, val width: Int) {
    var threshold: Int = 128
        private set
    var effectDiffusion: Boolean = true
        private set

    fun setThreshold(threshold: Int): PageModeImageParameter = apply { this.threshold = threshold }
    fun setEffectDiffusion(effectDiffusion: Boolean): PageModeImageParameter = apply { this.effectDiffusion = effectDiffusion }
}
