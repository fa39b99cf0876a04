/*
 * Assembles a whole "Document" command from settings, device sections and raw bytes in one
 * contents list. Each setting call inserts its entry at topContentsIndex and advances it. Settings
 * therefore stay ahead of everything else, in the order they were given, whenever they are called.
 * The add methods append a section builder's parameters map, or a Raw.Send entry, to the end of
 * the same list. The result is settings first, then sections and raw data in call order.
 */
package com.starmicronics.stario10.starxpandcommand

import android.util.Base64
import com.starmicronics.stario10.starxpandcommand.printer.BlackMarkParameter
import com.starmicronics.stario10.starxpandcommand.printer.HoldPrintParameter
import com.starmicronics.stario10.starxpandcommand.printer.LabelParameter

/**
 * DocumentBuilder is helper class for build StarXpand Command.
 */
class DocumentBuilder {
    /**
     * Top-level map for the "Document" category; its contents list mixes single setting entries
     * with whole section maps.
     */
    internal val parameters: LinkedHashMap<String, Any> =
        linkedMapOf(
            "category" to "Document",
            "contents" to mutableListOf<Map<String, Any>>()
        )
    // settings are inserted before all other contents, in the order they were added
    private var topContentsIndex: Int = 0

    /**
     * For example, addPrinter(p), then settingTopMargin(5.0), then settingLabel(l) puts the margin
     * at index 0 and then the label at index 1. The list becomes [TopMargin, Label, printer
     * section].
     */
    fun settingTopMargin(height: Double): DocumentBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            topContentsIndex, linkedMapOf(
                "method" to "Setting.TopMargin",
                "parameter" to linkedMapOf(
                    "height" to height
                )
            )
        )
        // Advancing the index after each insert keeps settings in call order; without it each new
        // setting would land before the previous one.
        topContentsIndex += 1
        return this
    }

    /**
     * The position is converted through StarXpandCommandParameterConverter, while enable is stored
     * as given.
     */
    fun settingBlackMark(parameter: BlackMarkParameter): DocumentBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            topContentsIndex, linkedMapOf(
                "method" to "Setting.BlackMark",
                "parameter" to linkedMapOf(
                    "enable" to parameter.enable,
                    "position" to StarXpandCommandParameterConverter.convert(parameter.position)
                )
            )
        )

        topContentsIndex += 1
        return this
    }

    fun settingLabel(parameter: LabelParameter): DocumentBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            topContentsIndex, linkedMapOf(
                "method" to "Setting.Label",
                "parameter" to linkedMapOf(
                    "enable" to parameter.enable
                )
            )
        )
        topContentsIndex += 1
        return this
    }

    fun settingHoldPrint(parameter: HoldPrintParameter): DocumentBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            topContentsIndex, linkedMapOf(
                "method" to "Setting.HoldPrint",
                "parameter" to linkedMapOf(
                    "enable" to parameter.enable
                )
            )
        )
        topContentsIndex += 1
        return this
    }

    fun settingPrintableArea(width: Double): DocumentBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            topContentsIndex, linkedMapOf(
                "method" to "Setting.PrintableArea",
                "parameter" to linkedMapOf(
                    "width" to width
                )
            )
        )
        topContentsIndex += 1
        return this
    }

    /**
     * toMap copies the builder's top-level map at this moment, but any nested values, such as a
     * contents list, are the same objects the builder still holds.
     */
    fun addPrinter(builder: PrinterBuilder): DocumentBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        // Appending at the end leaves topContentsIndex valid, because no entry before it moves.
        updateContents.add(builder.parameters.toMap())
        return this
    }

    fun addDrawer(builder: DrawerBuilder): DocumentBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(builder.parameters.toMap())
        return this
    }

    fun addBuzzer(builder: BuzzerBuilder): DocumentBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        // BuzzerBuilder's contents list is shared by this copy, so actionDrive calls made after
        // addBuzzer still appear in the entry added here.
        updateContents.add(builder.parameters.toMap())
        return this
    }

    fun addMelodySpeaker(builder: MelodySpeakerBuilder): DocumentBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(builder.parameters.toMap())
        return this
    }

    fun addDisplay(builder: DisplayBuilder): DocumentBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        // The same sharing applies to DisplayBuilder: later style or action calls on it change the
        // contents list inside this entry.
        updateContents.add(builder.parameters.toMap())
        return this
    }

    fun addRaw(content: List<Byte>): DocumentBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        // Bytes are Base64-encoded with NO_WRAP, so the content string contains no line breaks;
        // the entry is appended after any settings, like the sections.
        updateContents.add(
            linkedMapOf(
                "method" to "Raw.Send",
                "parameter" to linkedMapOf(
                    "content" to Base64.encodeToString(content.toByteArray(), Base64.NO_WRAP)
                )
            )
        )
        return this
    }
}
