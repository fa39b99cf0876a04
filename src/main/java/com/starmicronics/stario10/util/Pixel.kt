package com.starmicronics.stario10.util

internal class Pixel(
    var alpha: Int = 0xFF,
    var red: Int,
    var green: Int,
    var blue: Int) {

    // Brightened average of the color channels, capped at 0xFF; fully transparent counts as white.
    fun getLuminance(): Int {
        val factor = 1.5f

        if (alpha == 0) {
            return 0xFF
        }

        // Example: channels 100, 100, 100 give 100 * 1.5 = 150; channels of 170 or more all reach
        // the 0xFF cap.
        val value = ((red + green + blue) / 3.0).toFloat() * factor
        val luminance = value.toInt()

        return if (luminance > 0xFF) 0xFF else luminance
    }

    /**
     * Compares the channel sum against threshold * 3 scaled by opacity; a fully transparent pixel
     * counts as lighter than any threshold.
     */
    fun isLighterThan(threshold: Int): Boolean {
        val alphaWeighted = (alpha / 0xFF.toDouble()) * threshold * 3.0
        val rgbWeighted = red + green + blue

        return alphaWeighted <= rgbWeighted
    }

    fun isBlack() = sameAs(black)
    fun isWhite() = sameAs(white)
    fun sameAs(pixel: Pixel) = alpha == pixel.alpha && red == pixel.red && green == pixel.green && blue == pixel.blue

    companion object {
        val black: Pixel = Pixel(alpha = 0xFF, red = 0x00, green = 0x00, blue = 0x00)
        val white: Pixel = Pixel(alpha = 0xFF, red = 0xFF, green = 0xFF, blue = 0xFF)
    }
}
