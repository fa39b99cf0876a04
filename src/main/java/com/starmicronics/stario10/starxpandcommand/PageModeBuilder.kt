package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.starxpandcommand.printer.BarcodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.printer.CjkCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.FontType
import com.starmicronics.stario10.starxpandcommand.printer.InternationalCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.PageModeAreaParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModePrintDirection
import com.starmicronics.stario10.starxpandcommand.printer.PageModeRectangleParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeRuledLineParameter
import com.starmicronics.stario10.starxpandcommand.printer.Pdf417Parameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter

/**
 * Class builder to issue the StarXpand commands for Page Mode.
 */
class PageModeBuilder {
    /**
     * Every style and action call appends an entry to "contents" through PrinterBaseBuilder, so
     * the order of calls is the order of commands, and a style affects only the entries that come
     * after it.
     */
    internal val parameters: LinkedHashMap<String, Any> = linkedMapOf(
        "category" to "PageMode",
        "contents" to arrayListOf<Map<String, Any>>()
    )

    /**
     * Set the Page Mode Printer Styles (PageModePrintDirection).
     *
     * @param direction PageModePrintDirection.
     * @return Current instance receiver.
     */
    fun stylePrintDirection(direction: PageModePrintDirection): PageModeBuilder {
        // The shared helper takes the map itself rather than a copy, so the entry it writes lands
        // in this builder's contents.
        PrinterBaseBuilder.stylePrintDirection(parameters, direction)
        return this
    }

    /**
     * Set the Page Mode Printer Styles (FontType).
     *
     * @param type FontType speciﬁed to be used.
     * @return Current instance receiver.
     */
    fun styleFont(type: FontType): PageModeBuilder {
        PrinterBaseBuilder.styleFont(parameters, type)
        return this
    }

    /**
     * Bold PageModePrinter Styles (ON/OFF).
     *
     * @param enable Flag indicates that either it's ON or OFF (true = Bold ON, false = Bold OFF).
     * @return Current instance receiver.
     */
    fun styleBold(enable: Boolean): PageModeBuilder {
        PrinterBaseBuilder.styleBold(parameters, enable)
        return this
    }

    /**
     * Invert Page Mode Printer Styles (ON/OFF).
     *
     * @param enable Flag indicates that either it's ON or OFF (true = Invert ON, false = Invert OFF).
     * @return Current instance receiver.
     */
    fun styleInvert(enable: Boolean): PageModeBuilder {
        PrinterBaseBuilder.styleInvert(parameters, enable)
        return this
    }

    /**
     * Underline Page Mode Printer Styles (ON/OFF).
     *
     * @param enable Flag indicates that either it's ON or OFF (true = Underline ON, false = Underline OFF).
     * @return Current instance receiver.
     */
    fun styleUnderLine(enable: Boolean): PageModeBuilder {
        PrinterBaseBuilder.styleUnderLine(parameters, enable)
        return this
    }

    /**
     * Set magnification factor of characters.
     *
     * @param parameter Width or height of multiplier.
     * @return Current instance receiver.
     */
    fun styleMagnification(parameter: MagnificationParameter): PageModeBuilder {
        // The magnification entry is added at this point in the list, so text printed before this
        // call keeps its earlier size.
        PrinterBaseBuilder.styleMagnification(parameters, parameter)
        return this
    }

    /**
     * Set character space.
     *
     * @param width Space.
     * @return Current instance receiver.
     */
    fun styleCharacterSpace(width: Double): PageModeBuilder {
        PrinterBaseBuilder.styleCharacterSpace(parameters, width)
        return this
    }

    /**
     * Set line space.
     *
     * @param height Space.
     * @return Current instance receiver.
     */
    fun styleLineSpace(height: Double): PageModeBuilder {
        PrinterBaseBuilder.styleLineSpace(parameters, height)
        return this
    }

    /**
     * Set vertical print position (absolute).
     *
     * @param position Specify a print position.
     * @return Current instance receiver.
     */
    fun styleVerticalPositionTo(position: Double): PageModeBuilder {
        // Absolute and relative position calls are kept as separate entries, so a later "By" call
        // moves from wherever the previous position commands left off.
        PrinterBaseBuilder.styleVerticalPositionTo(parameters, position)
        return this
    }

    /**
     * Set vertical print position (relative).
     *
     * @param position Specify a print position.
     * @return Current instance receiver.
     */
    fun styleVerticalPositionBy(position: Double): PageModeBuilder {
        PrinterBaseBuilder.styleVerticalPositionBy(parameters, position)
        return this
    }

    /**
     * Set horizontal print position (absolute).
     *
     * @param position Specify a print position.
     * @return Current instance receiver.
     */
    fun styleHorizontalPositionTo(position: Double): PageModeBuilder {
        PrinterBaseBuilder.styleHorizontalPositionTo(parameters, position)
        return this
    }

    /**
     * Set horizontal print position (relative).
     *
     * @param position Specify a print position.
     * @return Current instance receiver.
     */
    fun styleHorizontalPositionBy(position: Double): PageModeBuilder {
        PrinterBaseBuilder.styleHorizontalPositionBy(parameters, position)
        return this
    }

    /**
     * Set horizontal tab stops positions.
     *
     * @param positions List of positions.
     * @return Current instance receiver.
     */
    fun styleHorizontalTabPositions(positions: List<Int>): PageModeBuilder {
        // The list of positions is handed on as given; it is neither sorted nor checked here.
        PrinterBaseBuilder.styleHorizontalTabPositions(parameters, positions)
        return this
    }

    /**
     * Set separated International Character Set.
     *
     * @param type InternationalCharacterType to be used.
     * @return Current instance receiver.
     */
    fun styleInternationalCharacter(type: InternationalCharacterType): PageModeBuilder {
        PrinterBaseBuilder.styleInternationalCharacter(parameters, type)
        return this
    }

    /**
     * Set second priority character encoding.
     *
     * @param type CharacterEncodingType to be used.
     * @return Current instance receiver.
     */
    fun styleSecondPriorityCharacterEncoding(type: CharacterEncodingType): PageModeBuilder {
        PrinterBaseBuilder.styleSecondPriorityCharacterEncoding(parameters, type)
        return this
    }

    /**
     * Set Cjk character priority.
     *
     * @param types List of CjkCharacterType to be used.
     * @return Current instance receiver.
     */
    fun styleCjkCharacterPriority(types: List<CjkCharacterType>): PageModeBuilder {
        // The order of the list gives the order of CJK priority.
        PrinterBaseBuilder.styleCjkCharacterPriority(parameters, types)
        return this
    }

    /**
     * Print text.
     *
     * @param content The text to be printed.
     * @return Current instance receiver.
     */
    fun actionPrintText(content: String): PageModeBuilder {
        // Text is appended as given, with no line break added here.
        PrinterBaseBuilder.actionPrintText(parameters, content)
        return this
    }

    /**
     * Print barcodes (1D).
     *
     * @param parameter Parameter of actionPrintBarcode.
     * @return Current instance receiver.
     */
    fun actionPrintBarcode(parameter: BarcodeParameter): PageModeBuilder {
        PrinterBaseBuilder.actionPrintBarcode(parameters, parameter)
        return this
    }

    /**
     * Print PDF417 (2D).
     *
     * @param parameter Parameter of actionPrintPdf417.
     * @return Current instance receiver.
     */
    fun actionPrintPdf417(parameter: Pdf417Parameter): PageModeBuilder {
        PrinterBaseBuilder.actionPrintPdf417(parameters, parameter)
        return this
    }

    /**
     * Print QR Code (2D).
     *
     * @param parameter Parameter of actionPrintQRCode.
     * @return Current instance receiver.
     */
    fun actionPrintQRCode(parameter: QRCodeParameter): PageModeBuilder {
        PrinterBaseBuilder.actionPrintQRCode(parameters, parameter)
        return this
    }

    /**
     * Print an image.
     *
     * @param parameter Parameter of actionPrintImage.
     * @return Current instance receiver.
     */
    fun actionPrintImage(parameter: PageModeImageParameter): PageModeBuilder {
        // The image parameter is the page-mode variant, which differs from the one used by the
        // general printer builder.
        PrinterBaseBuilder.actionPrintImage(parameters, parameter)
        return this
    }

    /**
     * Draw vertical and horizontal lines.
     *
     * @param parameter Parameter of actionPrintRuledLine.
     * @return Current instance receiver.
     */
    fun actionPrintRuledLine(parameter: PageModeRuledLineParameter): PageModeBuilder {
        PrinterBaseBuilder.actionPrintRuledLine(parameters, parameter)
        return this
    }

    /**
     * Draw rectangles.
     *
     * @param parameter Parameter of actionPrintRectangle.
     * @return Current instance receiver.
     */
    fun actionPrintRectangle(parameter: PageModeRectangleParameter): PageModeBuilder {
        PrinterBaseBuilder.actionPrintRectangle(parameters, parameter)
        return this
    }

    /**
     * Add a PageModeBuilder.
     *
     * @param builder PageModeBuilder to be added into contents.
     * @return Current instance receiver.
     */
    @Suppress("UNCHECKED_CAST")
    fun add(builder: PageModeBuilder): PageModeBuilder {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())

        // toMap takes a shallow snapshot of the child's top-level keys, but its "contents" list is
        // still the same object, so actions added to the child later also show up here.
        return this
    }

    /**
     * Add a PageModeBuilder with given PageModeAreaParameter.
     *
     * @param parameter Page Mode area that be used to print.
     * @param builder  PageModeBuilder to be added into contents.
     * @return Current instance receiver.
     */
    @Suppress("UNCHECKED_CAST")
    fun addPageMode(parameter: PageModeAreaParameter, builder: PageModeBuilder): PageModeBuilder {
        // This writes the area entry into the child builder's own parameters before the snapshot
        // is taken, so the child is changed too; adding the same child twice writes the area into
        // it twice.
        PrinterBaseBuilder.stylePageModeArea(builder.parameters, parameter)

        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())

        // The child becomes a single entry in this builder's contents, so a nested page-mode block
        // stays grouped under its own category.
        return this
    }
}
