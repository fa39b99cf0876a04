/*
 * Builds the "Display" command section as an ordered list of method entries. Every style or action
 * call appends one map to the shared contents list in the order the calls are made. The map holds
 * a method name and its parameter map. Each call returns the builder so calls can be chained.
 * Enum-like inputs and text go through StarXpandCommandParameterConverter before being stored.
 * actionShowImage is the only method that transforms its input: it scales and processes the
 * bitmap, then stores it as a Base64 source with a width and height.
 */
package com.starmicronics.stario10.starxpandcommand

import android.graphics.Bitmap
import com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.display.Contrast
import com.starmicronics.stario10.starxpandcommand.display.CursorState
import com.starmicronics.stario10.starxpandcommand.display.ImageParameter
import com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType
import com.starmicronics.stario10.starxpandcommand.display.PositionParameter
import com.starmicronics.stario10.util.BitmapDither

/**
 * DisplayBuilder is helper class for build StarXpand Command.
 * This builder is specified for Display Command.
 *
 * @see DocumentBuilder
 */
class DisplayBuilder {
    /**
     * Category plus the contents list each method appends to; DocumentBuilder.addDisplay places a
     * copy of this top-level map into a document.
     */
    internal val parameters: LinkedHashMap<String, Any> =
        linkedMapOf(
            "category" to "Display",
            "contents" to mutableListOf<Map<String, Any>>()
        )

    fun styleInternationalCharacter(type: InternationalCharacterType): DisplayBuilder {
        // The cast holds because the initializer stores a mutable list under "contents"; the same
        // cast is repeated in every method.
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            linkedMapOf(
                "method" to "Style.InternationalCharacter",
                "parameter" to linkedMapOf(
                    "type" to StarXpandCommandParameterConverter.convert(type)
                )
            )
        )
        return this
    }

    fun styleCharacterEncoding(type: CharacterEncodingType): DisplayBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            linkedMapOf(
                "method" to "Style.CharacterEncoding",
                "parameter" to linkedMapOf(
                    "type" to StarXpandCommandParameterConverter.convert(type)
                )
            )
        )
        return this
    }

    /**
     * x and y are copied from the PositionParameter as they are, with no range check in this
     * builder.
     */
    fun styleCursorPositionTo(parameter: PositionParameter): DisplayBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            linkedMapOf(
                "method" to "Style.CursorPositionTo",
                "parameter" to linkedMapOf(
                    "x" to parameter.x,
                    "y" to parameter.y
                )
            )
        )

        return this
    }

    /**
     * Clear actions take no arguments, so the entry still carries a "parameter" key, bound to an
     * empty map, rather than leaving the key out.
     */
    fun actionClearLine(): DisplayBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            linkedMapOf(
                "method" to "Action.Clear.Line",
                "parameter" to mutableMapOf<String, Any>()
            )
        )
        return this
    }

    fun actionClearAll(): DisplayBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            linkedMapOf(
                "method" to "Action.Clear.All",
                "parameter" to mutableMapOf<String, Any>()
            )
        )
        return this
    }

    /**
     * The back light flag is stored as a plain Boolean under "on", without conversion.
     */
    fun actionSetBackLightState(on: Boolean): DisplayBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            linkedMapOf(
                "method" to "Action.Set.BackLightState",
                "parameter" to linkedMapOf(
                    "on" to on
                )
            )
        )
        return this
    }

    /**
     * Unlike the style methods, the converted cursor state is stored under the key "value", not
     * "type".
     */
    fun actionSetCursorState(state: CursorState): DisplayBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            linkedMapOf(
                "method" to "Action.Set.CursorState",
                "parameter" to linkedMapOf(
                    "value" to StarXpandCommandParameterConverter.convert(state)
                )
            )
        )
        return this
    }

    fun actionSetContrast(value: Contrast): DisplayBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            linkedMapOf(
                "method" to "Action.Set.Contrast",
                "parameter" to linkedMapOf(
                    "value" to StarXpandCommandParameterConverter.convert(value)
                )
            )
        )
        return this
    }

    /**
     * The text is run through the converter before being stored; repeated calls append separate
     * Show.Text entries in call order.
     */
    fun actionShowText(text: String): DisplayBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            linkedMapOf(
                "method" to "Action.Show.Text",
                "parameter" to linkedMapOf(
                    "content" to StarXpandCommandParameterConverter.convert(text)
                )
            )
        )
        return this
    }

    fun actionShowImage(parameter: ImageParameter): DisplayBuilder {
        // The image is scaled to exactly 160 by 40 pixels with filtering, ignoring the source
        // aspect ratio. It is then copied to a mutable ARGB_8888 bitmap, so BitmapDither receives
        // a writable image in a known pixel format.
        val image =
            Bitmap.createScaledBitmap(parameter.image, 160, 40, true)
                .copy(Bitmap.Config.ARGB_8888, true)
        val imageConverter = BitmapDither(image)
        // effectDiffusion selects dithering; otherwise the threshold is applied.
        // parameter.threshold has no effect when dithering is chosen.
        if (parameter.effectDiffusion) {
            imageConverter.dither()
        } else {
            imageConverter.applyThreshold(parameter.threshold)
        }

        // The Base64 source is taken after the dither or threshold step, so it reflects the
        // processed image, not the original pixels.
        val source = imageConverter.toBase64()
        // width is rounded up to a multiple of 8
        val width = if ((imageConverter.width % 8) == 0) {
            imageConverter.width
        } else {
            imageConverter.width + (8 - (imageConverter.width % 8))
        }
        // Height is passed through as is; only the width is rounded.
        val height = imageConverter.height
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            linkedMapOf(
                "method" to "Action.Show.Image",
                "parameter" to linkedMapOf(
                    "source" to source,
                    "width" to width,
                    "height" to height
                )
            )
        )

        return this
    }
}
