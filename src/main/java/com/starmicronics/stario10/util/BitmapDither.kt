/*
 * Converts an Android bitmap into a one-bit raster and returns it as Base64. The constructor
 * copies each pixel's ARGB channels into a row-major grid. dither or applyThreshold then overwrite
 * each grid entry with the shared black or white pixel, and toBase64 packs that grid into bytes,
 * eight pixels per byte. The bitmap itself is never modified. Both conversions work in place on
 * the same grid, so a second call acts on pixels that are already converted.
 */
package com.starmicronics.stario10.util

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64

internal class BitmapDither(private val image: Bitmap) {

    private val pixels: Array<Array<Pixel>>

    init {
        val collection = mutableListOf<Array<Pixel>>()

        val size = image.width * image.height

        val pixels = IntArray(size)
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)

        val list = mutableListOf<Pixel>()

        var count = 0
        // getPixels fills the array row by row with a stride of width, so each run of width values
        // closes one row of the grid.
        for (i in 0 until size) {
            val color = pixels[i]

            list.add(Pixel(alpha = Color.alpha(color), red = Color.red(color), green = Color.green(color), blue = Color.blue(color)))
            count++

            if (image.width <= count) {
                collection.add(list.toTypedArray())
                list.clear()
                count = 0
            }
        }

        this.pixels = collection.toTypedArray()
    }

    val width: Int get() = image.width
    val height: Int get() = image.height

    /**
     * Processes row y from left to right. Each pixel's darkness, 0xFF minus its luminance, is
     * added to the error already carried into that cell, and the running total decides black or
     * white; the map is mutated in place and returned.
     */
    private fun diffuseForward(levelMap: Array<IntArray>, y: Int): Array<IntArray> {
        for (x in 0 until image.width) {
            levelMap[y][x] += 0xFF - pixels[y][x].getLuminance()

            // A total of 0xFF or more prints black and keeps the excess as error, while a smaller
            // total leaves the pixel white and carries the whole total on; for example darkness
            // 0x80 plus a carried 0x90 gives 0x110, which prints black and leaves 0x11.
            if (levelMap[y][x] >= 0xFF) {
                pixels[y][x] = Pixel.black
                levelMap[y][x] -= 0xFF
            } else {
                pixels[y][x] = Pixel.white
            }

            // The leftover is split in sixteenths: 7 to the right, 5 below, 3 below-left and 1
            // below-right. Integer division drops the remainder, so a leftover of 100 gives level
            // 6 and passes on only 96.
            val level = levelMap[y][x] / 16

            if (x < image.width - 1) {
                levelMap[y + 0][x + 1] += level * 7
            }

            if (y < image.height - 1) {
                levelMap[y + 1][x + 0] += level * 5

                if (x > 0) {
                    levelMap[y + 1][x - 1] += level * 3
                }

                if (x < image.width - 1) {
                    levelMap[y + 1][x + 1] += level * 1
                }
            }
        }

        return levelMap
    }

    /**
     * Mirror of diffuseForward for right-to-left rows: the 7/16 share goes to the left neighbour
     * and the diagonal weights swap sides.
     */
    private fun diffuseBackward(levelMap: Array<IntArray>, y: Int): Array<IntArray> {
        for (x in image.width - 1 downTo 0) {
            levelMap[y][x] += 0xFF - pixels[y][x].getLuminance()

            if (levelMap[y][x] >= 0xFF) {
                pixels[y][x] = Pixel.black
                levelMap[y][x] -= 0xFF
            } else {
                pixels[y][x] = Pixel.white
            }

            val level = levelMap[y][x] / 16

            if (x > 0) {
                levelMap[y][x - 1] += level * 7
            }

            if (y < image.height - 1) {
                levelMap[y + 1][x + 0] += level * 5

                if (x < image.width - 1) {
                    levelMap[y + 1][x + 1] += level * 3
                }

                if (x > 0) {
                    levelMap[y + 1][x - 1] += level * 1
                }
            }
        }

        return levelMap
    }

    // Packs each row into bytes of 8 pixels, leftmost pixel in the highest bit; black pixels set their bit.
    private fun toRasterBytes(): ByteArray {
        val bytes = mutableListOf<Byte>()

        for (y in 0 until image.height) {
            for (x in 0 until image.width step 8) {
                var byte = 0x00
                val bitMasks = intArrayOf(0b0000_0001, 0b0000_0010, 0b0000_0100, 0b0000_1000, 0b0001_0000, 0b0010_0000, 0b0100_0000, 0b1000_0000)

                for (index in bitMasks.indices) {
                    // Pixels beyond the right edge are skipped, so padding bits stay zero; at
                    // width 10 the second byte of each row holds pixels 8 and 9 in bits 0x80 and
                    // 0x40. Only pixels equal to opaque black set a bit, so an unconverted gray
                    // pixel reads as white.
                    if (x + 7 - index <= image.width - 1 && pixels[y][x + 7 - index].sameAs(Pixel.black)) {
                        byte += bitMasks[index]
                    }
                }

                bytes.add(byte.toByte())
            }
        }

        return bytes.toByteArray()
    }

    fun applyThreshold(threshold: Int) {
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                // Pixels lighter than the threshold become white and the rest black.
                pixels[y][x] = if (pixels[y][x].isLighterThan(threshold)) Pixel.white else Pixel.black
            }
        }
    }

    // Error diffusion with the scan direction alternating from row to row.
    fun dither() {
        var map = Array(image.height) { IntArray(image.width) }
        for (y in 0 until image.height) {
            // Even rows run forward and odd rows backward, all sharing one error map, so each row
            // receives the error pushed down from the row above.
            map =
                if ((y and 0b0000_0001) == 0)
                    diffuseForward(map, y)
                else
                    diffuseBackward(map, y)
        }
    }

    fun toBase64(): String {
        // NO_WRAP keeps the encoded raster on one line with no newline characters.
        return Base64.encodeToString(toRasterBytes(), Base64.NO_WRAP)
    }
}
