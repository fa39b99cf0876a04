/*
 * Builds a list of printer command entries: each function appends one entry, a linked map holding
 * a "method" name and a "parameter" map, to the mutable list stored under "contents" in the map
 * the caller passes in. Entries therefore stay in call order, except that stylePageModeArea puts
 * its entry at the front. Enum and text arguments go through StarXpandCommandParameterConverter,
 * while numbers, flags and lists are stored as given. Before an image entry is added, the bitmap
 * is scaled, padded to a width that is a multiple of 8, reduced to black and white by BitmapDither
 * and encoded as Base64. Every function needs "contents" to already hold a mutable list; if it
 * does not, the cast throws.
 */
package com.starmicronics.stario10.starxpandcommand

import android.graphics.Bitmap
import android.graphics.Canvas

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
import com.starmicronics.stario10.starxpandcommand.printer.PageModeImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModePrintDirection
import com.starmicronics.stario10.starxpandcommand.printer.PageModeRectangleParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeRuledLineParameter
import com.starmicronics.stario10.starxpandcommand.printer.Pdf417Parameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.RuledLineParameter
import com.starmicronics.stario10.util.BitmapDither

/**
 * Holds no state: all functions live in the companion object and change only the map passed to
 * them, so callers own the list and its order.
 */
class PrinterBaseBuilder {
    companion object {
        /**
         * Appends at the end of "contents", so the entry follows everything added before it;
         * linkedMapOf keeps the keys in insertion order.
         */
        fun styleAlignment(parameters: MutableMap<String, Any>, position: Alignment) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.Alignment",
                    "parameter" to linkedMapOf<String, Any?>(
                        "position" to StarXpandCommandParameterConverter.convert(position),
                    )
                )
            )
        }

        /**
         * Inserts at index 0 instead of appending, so the area entry comes before all existing
         * entries whenever it is called. For example, contents [Text, Cut] becomes [Area, Text,
         * Cut]. Calling it twice leaves the later area first. The four values are copied from the
         * parameter with no conversion or range check.
         */
        fun stylePageModeArea(parameters: MutableMap<String, Any>, parameter: PageModeAreaParameter) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                0,
                linkedMapOf(
                    "method" to "Style.PageMode.Area",
                    "parameter" to linkedMapOf<String, Any?>(
                        "x" to parameter.x,
                        "y" to parameter.y,
                        "width" to parameter.width,
                        "height" to parameter.height,
                    )
                )
            )
        }

        /**
         * The direction enum is converted before it is stored; the entry is appended, so it
         * affects only its position in the list, not earlier entries.
         */
        fun stylePrintDirection(parameters: MutableMap<String, Any>, direction: PageModePrintDirection) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.PrintDirection",
                    "parameter" to linkedMapOf<String, Any?>(
                        "direction" to StarXpandCommandParameterConverter.convert(direction),
                    )
                )
            )
        }

        /**
         * Stores an absolute vertical position as the raw Double; compare styleVerticalPositionBy,
         * which uses the same key with a relative method name.
         */
        fun styleVerticalPositionTo(parameters: MutableMap<String, Any>, position: Double) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.VerticalPositionTo",
                    "parameter" to linkedMapOf<String, Any?>(
                        "position" to position,
                    )
                )
            )
        }

        /**
         * Same shape as styleVerticalPositionTo; only the method name differs, so the receiver of
         * the list must tell the two apart by name.
         */
        fun styleVerticalPositionBy(parameters: MutableMap<String, Any>, position: Double) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.VerticalPositionBy",
                    "parameter" to linkedMapOf<String, Any?>(
                        "position" to position,
                    )
                )
            )
        }

        /**
         * The font type is converted to its command value; the other style flags below pass their
         * Boolean straight through.
         */
        fun styleFont(parameters: MutableMap<String, Any>, type: FontType) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.Font",
                    "parameter" to linkedMapOf<String, Any?>(
                        "type" to StarXpandCommandParameterConverter.convert(type),
                    )
                )
            )
        }

        /**
         * Stores the flag as given; turning bold off needs its own entry with enable set to false.
         */
        fun styleBold(parameters: MutableMap<String, Any>, enable: Boolean) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.Bold",
                    "parameter" to linkedMapOf<String, Any?>(
                        "enable" to enable,
                    )
                )
            )
        }

        /**
         * Like styleBold, a false value adds an entry rather than removing an earlier one.
         */
        fun styleInvert(parameters: MutableMap<String, Any>, enable: Boolean) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.Invert",
                    "parameter" to linkedMapOf<String, Any?>(
                        "enable" to enable,
                    )
                )
            )
        }

        /**
         * Same pattern as styleBold and styleInvert, under the "Style.UnderLine" method name.
         */
        fun styleUnderLine(parameters: MutableMap<String, Any>, enable: Boolean) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.UnderLine",
                    "parameter" to linkedMapOf<String, Any?>(
                        "enable" to enable,
                    )
                )
            )
        }

        /**
         * Width and height are read from the parameter object and stored without conversion or
         * bounds checks.
         */
        fun styleMagnification(parameters: MutableMap<String, Any>, parameter: MagnificationParameter) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.Magnification",
                    "parameter" to linkedMapOf<String, Any?>(
                        "width" to parameter.width,
                        "height" to parameter.height,
                    )
                )
            )
        }

        /**
         * The width Double is stored unchanged; no unit conversion happens here.
         */
        fun styleCharacterSpace(parameters: MutableMap<String, Any>, width: Double) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.CharacterSpace",
                    "parameter" to linkedMapOf<String, Any?>(
                        "width" to width,
                    )
                )
            )
        }

        /**
         * The height Double is stored unchanged, in the same way as styleCharacterSpace.
         */
        fun styleLineSpace(parameters: MutableMap<String, Any>, height: Double) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.LineSpace",
                    "parameter" to linkedMapOf<String, Any?>(
                        "height" to height,
                    )
                )
            )
        }

        /**
         * Absolute horizontal counterpart of styleVerticalPositionTo, using the same "position"
         * key.
         */
        fun styleHorizontalPositionTo(parameters: MutableMap<String, Any>, position: Double) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.HorizontalPositionTo",
                    "parameter" to linkedMapOf<String, Any?>(
                        "position" to position,
                    )
                )
            )
        }

        /**
         * Relative horizontal move; the value is stored as passed, so a negative number goes
         * through unchanged.
         */
        fun styleHorizontalPositionBy(parameters: MutableMap<String, Any>, position: Double) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.HorizontalPositionBy",
                    "parameter" to linkedMapOf<String, Any?>(
                        "position" to position,
                    )
                )
            )
        }

        /**
         * The positions list is placed in the entry as passed, with no copying, sorting or
         * de-duplication here.
         */
        fun styleHorizontalTabPositions(parameters: MutableMap<String, Any>, positions: List<Int>) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.HorizontalTabPositions",
                    "parameter" to linkedMapOf<String, Any?>(
                        "positions" to positions,
                    )
                )
            )
        }

        /**
         * The type enum is converted before it is stored.
         */
        fun styleInternationalCharacter(parameters: MutableMap<String, Any>, type: InternationalCharacterType) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.InternationalCharacter",
                    "parameter" to linkedMapOf<String, Any?>(
                        "type" to StarXpandCommandParameterConverter.convert(type),
                    )
                )
            )
        }

        /**
         * The encoding type is converted before it is stored, in the same way as
         * styleInternationalCharacter.
         */
        fun styleSecondPriorityCharacterEncoding(parameters: MutableMap<String, Any>, type: CharacterEncodingType) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.SecondPriorityCharacterEncoding",
                    "parameter" to linkedMapOf<String, Any?>(
                        "type" to StarXpandCommandParameterConverter.convert(type),
                    )
                )
            )
        }

        /**
         * The whole list is converted in one call, so the order of types the caller gave is what
         * the converter receives.
         */
        fun styleCjkCharacterPriority(parameters: MutableMap<String, Any>, types: List<CjkCharacterType>) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Style.CjkCharacterPriority",
                    "parameter" to linkedMapOf<String, Any?>(
                        "types" to StarXpandCommandParameterConverter.convertCjkCharacterTypes(types),
                    )
                )
            )
        }

        /**
         * The cut type is converted; this is one of the "Action." entries, which sit in the same
         * list as the style entries and keep their relative order.
         */
        fun actionCut(parameters: MutableMap<String, Any>, type: CutType) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Action.Cut",
                    "parameter" to linkedMapOf<String, Any?>(
                        "type" to StarXpandCommandParameterConverter.convert(type),
                    )
                )
            )
        }

        /**
         * Feeds by a Double height under "Action.Feed.Unit", unlike actionFeedLine, which counts
         * whole lines.
         */
        fun actionFeed(parameters: MutableMap<String, Any>, height: Double) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Action.Feed.Unit",
                    "parameter" to linkedMapOf<String, Any?>(
                        "height" to height,
                    )
                )
            )
        }

        /**
         * Stores an Int line count under "Action.Feed.Line".
         */
        fun actionFeedLine(parameters: MutableMap<String, Any>, lines: Int) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Action.Feed.Line",
                    "parameter" to linkedMapOf<String, Any?>(
                        "lines" to lines,
                    )
                )
            )
        }

        /**
         * The text passes through the converter before it is stored, unlike the numeric values,
         * which are stored as they are.
         */
        fun actionPrintText(parameters: MutableMap<String, Any>, content: String) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Action.Print.Text",
                    "parameter" to linkedMapOf<String, Any?>(
                        "content" to StarXpandCommandParameterConverter.convert(content),
                    )
                )
            )
        }

        /**
         * Only the key code is taken from the parameter, and it is converted before storage under
         * the snake_case key "key_code".
         */
        fun actionPrintLogo(parameters: MutableMap<String, Any>, parameter: LogoParameter) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Action.Print.Logo",
                    "parameter" to linkedMapOf<String, Any?>(
                        "key_code" to StarXpandCommandParameterConverter.convert(parameter.keyCode),
                    )
                )
            )
        }

        /**
         * Content, symbology and bar ratio level are converted; bar dots, height and the HRI flag
         * are copied as they are.
         */
        fun actionPrintBarcode(parameters: MutableMap<String, Any>, parameter: BarcodeParameter) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Action.Print.Barcode",
                    "parameter" to linkedMapOf<String, Any?>(
                        "content" to StarXpandCommandParameterConverter.convert(parameter.content),
                        "symbology" to StarXpandCommandParameterConverter.convert(parameter.symbology),
                        "bar_dots" to parameter.barDots,
                        "bar_ratio_level" to StarXpandCommandParameterConverter.convert(parameter.barRatioLevel),
                        "height" to parameter.height,
                        "print_hri" to parameter.printHri,
                    )
                )
            )
        }

        /**
         * Content and level are converted; column, line, module and aspect are stored raw.
         */
        fun actionPrintPdf417(parameters: MutableMap<String, Any>, parameter: Pdf417Parameter) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Action.Print.Pdf417",
                    "parameter" to linkedMapOf<String, Any?>(
                        "content" to StarXpandCommandParameterConverter.convert(parameter.content),
                        "column" to parameter.column,
                        "line" to parameter.line,
                        "module" to parameter.module,
                        "aspect" to parameter.aspect,
                        "level" to StarXpandCommandParameterConverter.convert(parameter.level),
                    )
                )
            )
        }

        /**
         * Content, model and level are converted; the cell size is stored raw under "cell_size".
         */
        fun actionPrintQRCode(parameters: MutableMap<String, Any>, parameter: QRCodeParameter) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Action.Print.QRCode",
                    "parameter" to linkedMapOf<String, Any?>(
                        "content" to StarXpandCommandParameterConverter.convert(parameter.content),
                        "model" to StarXpandCommandParameterConverter.convert(parameter.model),
                        "level" to StarXpandCommandParameterConverter.convert(parameter.level),
                        "cell_size" to parameter.cellSize,
                    )
                )
            )
        }

        /**
         * Produces the Base64 image data plus the final width and height used by both
         * actionPrintImage overloads. Returns null when the requested width is not positive, and
         * the callers then add nothing.
         */
        private fun createAdjustedImageInfo(parameter: ImageParameter): Triple<String, Int, Int>? {
            if (parameter.width <= 0) {
                return null
            }

            val originalWidth = parameter.width
            var newWidth = originalWidth
            // Keeps the aspect ratio. A 600x300 image asked to be 203 wide gives (300 * (203 /
            // 600.0)).toInt() = 101.5 truncated to 101.
            val newHeight = (parameter.image.height * (newWidth.toDouble() / parameter.image.width)).toInt()
            // Filtering is off, so Android scales without bilinear smoothing before the image is
            // reduced to black and white.
            var newImage = Bitmap.createScaledBitmap(parameter.image, newWidth, newHeight, false)

            // Pad the width up to a multiple of 8 dots
            val additionalWidth = originalWidth % 8
            // With width 203, 203 % 8 = 3, so the width grows by 5 to 208; widths already
            // divisible by 8 skip this copy.
            if (additionalWidth != 0) {
                newWidth += 8 - additionalWidth
                // A new ARGB_8888 bitmap starts fully transparent, and the scaled image is drawn
                // at the top-left corner, so the added columns on the right stay transparent.
                val bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawBitmap(newImage, 0f, 0f, null)
                newImage = bitmap
            }

            // The mutable ARGB_8888 copy gives the converter its own bitmap, separate from
            // newImage.
            val converter = BitmapDither(newImage.copy(Bitmap.Config.ARGB_8888, true))
            // The effectDiffusion flag chooses dithering; otherwise the parameter's threshold
            // value is used instead.
            if (parameter.effectDiffusion) {
                converter.dither()
            } else {
                converter.applyThreshold(parameter.threshold)
            }
            // The returned width is the padded width, such as 208 rather than 203, and the height
            // is the scaled height.
            val data = converter.toBase64()
            return Triple(data, newWidth, newHeight)
        }

        /**
         * The elvis return leaves "contents" unchanged when the width is not positive. Otherwise
         * the stored width is the padded one, not the width the caller asked for.
         */
        fun actionPrintImage(parameters: MutableMap<String, Any>, parameter: ImageParameter) {
            val (source, resultWidth, resultHeight) = createAdjustedImageInfo(parameter) ?: return
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Action.Print.Image",
                    "parameter" to linkedMapOf<String, Any?>(
                        "source" to source,
                        "width" to resultWidth,
                        "height" to resultHeight,
                    )
                )
            )
        }

        /**
         * Wraps the page-mode fields in an ImageParameter so the same scaling, padding and
         * black-and-white conversion apply, copying threshold and effectDiffusion over explicitly.
         */
        fun actionPrintImage(parameters: MutableMap<String, Any>, pageModeParameter: PageModeImageParameter) {
            // The x and y values are not part of ImageParameter; they are read later straight from
            // pageModeParameter.
            val (source, resultWidth, resultHeight) = createAdjustedImageInfo(ImageParameter(pageModeParameter.image, pageModeParameter.width)
                .setThreshold(pageModeParameter.threshold)
                .setEffectDiffusion(pageModeParameter.effectDiffusion)) ?: return
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Action.Print.PageModeImage",
                    "parameter" to linkedMapOf<String, Any?>(
                        "source" to source,
                        "x" to pageModeParameter.x,
                        "y" to pageModeParameter.y,
                        "width" to resultWidth,
                        "height" to resultHeight,
                    )
                )
            )
        }

        /**
         * The keys here are camelCase ("lineStyle") while other entries use snake_case, so the key
         * names must stay exactly as written; only the line style is converted.
         */
        fun actionPrintRuledLine(parameters: MutableMap<String, Any>, parameter: RuledLineParameter) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Action.Print.RuledLine",
                    "parameter" to linkedMapOf<String, Any?>(
                        "x" to parameter.x,
                        "width" to parameter.width,
                        "thickness" to parameter.thickness,
                        "lineStyle" to StarXpandCommandParameterConverter.convert(parameter.lineStyle),
                    )
                )
            )
        }

        /**
         * Page-mode overload chosen by parameter type: it describes the line by start and end
         * points instead of x and width, and uses its own method name.
         */
        fun actionPrintRuledLine(parameters: MutableMap<String, Any>, parameter: PageModeRuledLineParameter) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Action.Print.PageModeRuledLine",
                    "parameter" to linkedMapOf<String, Any?>(
                        "xStart" to parameter.xStart,
                        "yStart" to parameter.yStart,
                        "xEnd" to parameter.xEnd,
                        "yEnd" to parameter.yEnd,
                        "thickness" to parameter.thickness,
                        "lineStyle" to StarXpandCommandParameterConverter.convert(parameter.lineStyle),
                    )
                )
            )
        }

        /**
         * Only lineStyle is converted; the roundCorner flag and cornerRadius are stored as given,
         * with no check that they agree with each other.
         */
        fun actionPrintRectangle(parameters: MutableMap<String, Any>, parameter: PageModeRectangleParameter) {
            (parameters["contents"] as MutableList<Map<String, Any>>).add(
                linkedMapOf(
                    "method" to "Action.Print.PageModeRectangle",
                    "parameter" to linkedMapOf<String, Any?>(
                        "x" to parameter.x,
                        "y" to parameter.y,
                        "width" to parameter.width,
                        "height" to parameter.height,
                        "thickness" to parameter.thickness,
                        "lineStyle" to StarXpandCommandParameterConverter.convert(parameter.lineStyle),
                        "roundCorner" to parameter.roundCorner,
                        "cornerRadius" to parameter.cornerRadius,
                    )
                )
            )
        }
    }
}
