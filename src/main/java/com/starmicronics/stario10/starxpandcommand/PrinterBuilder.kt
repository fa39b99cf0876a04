/*
 * Collects printer commands into one ordered map that is later serialized as a printer entry.
 * Every style and action method passes the shared parameters map to PrinterBaseBuilder and returns
 * the same builder, so calls chain and reach the helper in the order they are made. The two
 * nested-builder methods append a copy of another builder's map to this builder's contents list,
 * so printer and page-mode sections can nest inside one another.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.printer.CjkCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.FontType
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.InternationalCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.LogoParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeAreaParameter
import com.starmicronics.stario10.starxpandcommand.printer.Pdf417Parameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.RuledLineParameter

/**
 * The builder for Printer Command.
 */
class PrinterBuilder {
    /**
     * A linked map keeps insertion order, so category is written before contents and any later
     * keys follow them. The contents entry must stay a mutable list because add and addPageMode
     * cast it and append to it. The map is internal so other code in the module can read it.
     */
    internal val parameters = linkedMapOf<String, Any>("category" to "Printer", "contents" to mutableListOf<Any>())

    /**
     * Commands for Style
     **/

    fun styleAlignment(position: Alignment): PrinterBuilder {
        PrinterBaseBuilder.styleAlignment(parameters, position)
        // Returning this allows chained calls such as styleBold(true).actionPrintText(text), and
        // every method below follows the same pattern.
        return this
    }

    fun styleFont(type: FontType): PrinterBuilder {
        PrinterBaseBuilder.styleFont(parameters, type)
        return this
    }

    fun styleBold(enable: Boolean): PrinterBuilder {
        PrinterBaseBuilder.styleBold(parameters, enable)
        return this
    }

    fun styleInvert(enable: Boolean): PrinterBuilder {
        PrinterBaseBuilder.styleInvert(parameters, enable)
        return this
    }

    fun styleUnderLine(enable: Boolean): PrinterBuilder {
        PrinterBaseBuilder.styleUnderLine(parameters, enable)
        return this
    }

    fun styleMagnification(parameter: MagnificationParameter): PrinterBuilder {
        PrinterBaseBuilder.styleMagnification(parameters, parameter)
        return this
    }

    fun styleCharacterSpace(width: Double): PrinterBuilder {
        PrinterBaseBuilder.styleCharacterSpace(parameters, width)
        return this
    }

    fun styleLineSpace(height: Double): PrinterBuilder {
        PrinterBaseBuilder.styleLineSpace(parameters, height)
        return this
    }

    fun styleHorizontalPositionTo(position: Double): PrinterBuilder {
        PrinterBaseBuilder.styleHorizontalPositionTo(parameters, position)
        return this
    }

    fun styleHorizontalPositionBy(position: Double): PrinterBuilder {
        PrinterBaseBuilder.styleHorizontalPositionBy(parameters, position)
        return this
    }

    fun styleHorizontalTabPositions(positions: List<Int>): PrinterBuilder {
        PrinterBaseBuilder.styleHorizontalTabPositions(parameters, positions)
        return this
    }

    fun styleInternationalCharacter(type: InternationalCharacterType): PrinterBuilder {
        PrinterBaseBuilder.styleInternationalCharacter(parameters, type)
        return this
    }

    fun styleSecondPriorityCharacterEncoding(types: CharacterEncodingType): PrinterBuilder {
        PrinterBaseBuilder.styleSecondPriorityCharacterEncoding(parameters, types)
        return this
    }

    fun styleCjkCharacterPriority(types: List<CjkCharacterType>): PrinterBuilder {
        PrinterBaseBuilder.styleCjkCharacterPriority(parameters, types)
        return this
    }

    /**
     * Commands for Action
     **/

    fun actionCut(type: CutType): PrinterBuilder {
        PrinterBaseBuilder.actionCut(parameters, type)
        return this
    }

    fun actionFeed(height: Double): PrinterBuilder {
        PrinterBaseBuilder.actionFeed(parameters, height)
        return this
    }

    fun actionFeedLine(lines: Int): PrinterBuilder {
        PrinterBaseBuilder.actionFeedLine(parameters, lines)
        return this
    }

    fun actionPrintText(content: String): PrinterBuilder {
        PrinterBaseBuilder.actionPrintText(parameters, content)
        return this
    }

    fun actionPrintLogo(parameter: LogoParameter): PrinterBuilder {
        PrinterBaseBuilder.actionPrintLogo(parameters, parameter)
        return this
    }

    fun actionPrintBarcode(parameter: BarcodeParameter): PrinterBuilder {
        PrinterBaseBuilder.actionPrintBarcode(parameters, parameter)
        return this
    }

    fun actionPrintPdf417(parameter: Pdf417Parameter): PrinterBuilder {
        PrinterBaseBuilder.actionPrintPdf417(parameters, parameter)
        return this
    }

    fun actionPrintQRCode(parameter: QRCodeParameter): PrinterBuilder {
        PrinterBaseBuilder.actionPrintQRCode(parameters, parameter)
        return this
    }

    fun actionPrintImage(parameter: ImageParameter): PrinterBuilder {
        PrinterBaseBuilder.actionPrintImage(parameters, parameter)
        return this
    }

    fun actionPrintRuledLine(parameter: RuledLineParameter): PrinterBuilder {
        PrinterBaseBuilder.actionPrintRuledLine(parameters, parameter)
        return this
    }

    /**
     * Nested builders
     **/

    @Suppress("UNCHECKED_CAST")
    fun add(builder: PrinterBuilder): PrinterBuilder {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())
        // The entry appended above comes from toMap, which makes a new map, so keys the child
        // builder gains after this call are not seen here. It is a shallow copy, though: the
        // child's contents list object is shared, so commands appended to the child later still
        // show up in this builder's output.
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun addPageMode(parameter: PageModeAreaParameter, builder: PageModeBuilder): PrinterBuilder {
        // The area parameter is written into the page-mode builder's own map before that map is
        // copied, so the copy carries it. The passed builder is changed as well, and adding the
        // same builder again applies the area call to it a second time.
        PrinterBaseBuilder.stylePageModeArea(builder.parameters, parameter)
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())
        // As with add, the appended entry is a shallow copy, so the page-mode builder's contents
        // list stays shared with it.
        return this
    }
}
