/*
 * Renders command parameter values as text tokens, mostly through one convert overload per
 * parameter type. Numbers go through Kotlin string templates, while strings and byte arrays are
 * escaped so that quotes, backslashes and control characters come out as backslash sequences. The
 * List<Int> overload wraps its items in square brackets through a private join helper. Each option
 * type has its own lookup that builds a small map on every call and reads it with !!, so a value
 * missing from that map throws a NullPointerException instead of yielding a token. No state is
 * kept between calls, so the methods can be called in any order.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.starxpandcommand.display.Contrast
import com.starmicronics.stario10.starxpandcommand.display.CursorState
import com.starmicronics.stario10.starxpandcommand.drawer.Channel
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.SoundStorageArea
import com.starmicronics.stario10.starxpandcommand.presenter.LedType
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeBarRatioLevel
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeSymbology
import com.starmicronics.stario10.starxpandcommand.printer.BlackMarkPosition
import com.starmicronics.stario10.starxpandcommand.printer.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.printer.CjkCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.FontType
import com.starmicronics.stario10.starxpandcommand.printer.InternationalCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.LineStyle
import com.starmicronics.stario10.starxpandcommand.printer.PageModePrintDirection
import com.starmicronics.stario10.starxpandcommand.printer.Pdf417Level
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeLevel
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeModel
import com.starmicronics.stario10.util.TextUtils

/**
 * All members live in the companion object, so callers go through the class name, as in
 * StarXpandCommandParameterConverter.convert(3); an instance carries nothing.
 */
class StarXpandCommandParameterConverter {
    companion object {
        /**
         * Applies the given converter to each item and joins the results with a comma and a space
         * inside square brackets: items 1, 2, 3 give "[1, 2, 3]", and an empty list gives "[]".
         * Items are not quoted here.
         */
        private fun <T> convert(values: List<T>, convert: (T) -> String): String {
            return "[${values.joinToString(", ", transform = convert)}]"
        }

        /**
         * Plain decimal form that keeps the sign: -5 becomes "-5" and 0 becomes "0".
         */
        fun convert(value: Int): String {
            return "$value"
        }

        /**
         * Uses the bracket helper with decimal items, so listOf(10, -2) gives "[10, -2]". A call
         * with only a list argument resolves here, because the private helper also needs the
         * converter lambda.
         */
        fun convert(values: List<Int>): String {
            return convert(values) { value -> "$value" }
        }

        /**
         * Uses Double's own text form, which writes 2.0 as "2.0", 0.5 as "0.5", ten million as
         * "1.0E7" and NaN as "NaN".
         */
        fun convert(value: Double): String {
            return "$value"
        }

        /**
         * Escapes text without adding surrounding quotes. Backslashes are doubled first; if that
         * step ran last, it would also double the backslashes that the later steps insert, turning
         * an escaped newline into "\\n". Line breaks are then replaced with a backslash and n by
         * TextUtils.replaceLineBreaks, after which each quote becomes backslash-quote and each tab
         * becomes backslash-t. Example: a"b<tab>c\d becomes a\"b\tc\\d. Empty input gives an empty
         * result.
         */
        fun convert(value: String): String {
            return value
                .replace("\\", "\\\\")
                .let { TextUtils.replaceLineBreaks(it, "\\n") }
                .replace("\"", "\\\"")
                .replace("\t", "\\t")
        }

        fun convert(values: ByteArray): String {
            // Printable ASCII other than the backslash is kept as is; any other byte becomes a \uXXXX
            // escape of its unsigned value, so a backslash byte is never read as the start of an escape
            return values.map { value -> if (value in 0x20..0x7E && value != '\\'.code.toByte()) "${value.toChar()}" else "\\u%04X".format(value) }
                .joinToString("")
                .replace("\"", "\\\"")
        }

        /**
         * Both Boolean values are keys in the map, so the !! below cannot throw; the result
         * matches value.toString().
         */
        fun convert(value: Boolean): String {
            val mapping = mapOf(
                true to "true",
                false to "false"
            )
            return mapping[value]!!
        }

        /**
         * Front and Back map to tokens spelled like the constants; any other BlackMarkPosition
         * value would make the lookup below throw.
         */
        fun convert(value: BlackMarkPosition): String {
            val mapping = mapOf(
                BlackMarkPosition.Front to "Front",
                BlackMarkPosition.Back to "Back"
            )
            return mapping[value]!!
        }

        /**
         * Three alignments, each mapped to its constant's spelling; like every option lookup here,
         * the map is rebuilt on each call.
         */
        fun convert(value: Alignment): String {
            val mapping = mapOf(
                Alignment.Left to "Left",
                Alignment.Center to "Center",
                Alignment.Right to "Right"
            )
            return mapping[value]!!
        }

        /**
         * Four print directions; a direction missing from the map throws a NullPointerException at
         * the !! lookup.
         */
        fun convert(value: PageModePrintDirection): String {
            val mapping = mapOf(
                PageModePrintDirection.BottomToTop to "BottomToTop",
                PageModePrintDirection.LeftToRight to "LeftToRight",
                PageModePrintDirection.RightToLeft to "RightToLeft",
                PageModePrintDirection.TopToBottom to "TopToBottom"
            )
            return mapping[value]!!
        }

        /**
         * Only fonts A and B are mapped.
         */
        fun convert(value: FontType): String {
            val mapping = mapOf(
                FontType.A to "A",
                FontType.B to "B"
            )
            return mapping[value]!!
        }

        /**
         * Printer version with 21 entries; the display variant further down maps only the first 14
         * of these names, stopping at Korea.
         */
        fun convert(value: InternationalCharacterType): String {
            val mapping = mapOf(
                InternationalCharacterType.Usa to "Usa",
                InternationalCharacterType.France to "France",
                InternationalCharacterType.Germany to "Germany",
                InternationalCharacterType.UK to "UK",
                InternationalCharacterType.Denmark to "Denmark",
                InternationalCharacterType.Sweden to "Sweden",
                InternationalCharacterType.Italy to "Italy",
                InternationalCharacterType.Spain to "Spain",
                InternationalCharacterType.Japan to "Japan",
                InternationalCharacterType.Norway to "Norway",
                InternationalCharacterType.Denmark2 to "Denmark2",
                InternationalCharacterType.Spain2 to "Spain2",
                InternationalCharacterType.LatinAmerica to "LatinAmerica",
                InternationalCharacterType.Korea to "Korea",
                InternationalCharacterType.Ireland to "Ireland",
                InternationalCharacterType.Slovenia to "Slovenia",
                InternationalCharacterType.Croatia to "Croatia",
                InternationalCharacterType.China to "China",
                InternationalCharacterType.Vietnam to "Vietnam",
                InternationalCharacterType.Arabic to "Arabic",
                InternationalCharacterType.Legal to "Legal"
            )
            return mapping[value]!!
        }

        /**
         * Unlike the List<Int> overload, this returns the tokens as a list instead of one
         * bracketed string, so any joining is left to the caller. Order and duplicates are kept:
         * Korean, Japanese, Korean gives ["Korean", "Japanese", "Korean"], and an empty list gives
         * an empty list. The map is rebuilt for each element.
         */
        fun convertCjkCharacterTypes(values: List<CjkCharacterType>): List<String> {
            return values.map { value ->
                val mapping = mapOf(
                    CjkCharacterType.Japanese to "Japanese",
                    CjkCharacterType.SimplifiedChinese to "SimplifiedChinese",
                    CjkCharacterType.TraditionalChinese to "TraditionalChinese",
                    CjkCharacterType.Korean to "Korean"
                )
                mapping[value]!!
            }
        }

        /**
         * Five encodings, with CodePage alongside the four CJK names; the display package has its
         * own type that maps to the same five tokens further down.
         */
        fun convert(value: CharacterEncodingType): String {
            val mapping = mapOf(
                CharacterEncodingType.Japanese to "Japanese",
                CharacterEncodingType.SimplifiedChinese to "SimplifiedChinese",
                CharacterEncodingType.TraditionalChinese to "TraditionalChinese",
                CharacterEncodingType.Korean to "Korean",
                CharacterEncodingType.CodePage to "CodePage"
            )
            return mapping[value]!!
        }

        /**
         * The four cut types, including the Direct variants, keep their constant spellings as
         * tokens.
         */
        fun convert(value: CutType): String {
            val mapping = mapOf(
                CutType.Full to "Full",
                CutType.Partial to "Partial",
                CutType.FullDirect to "FullDirect",
                CutType.PartialDirect to "PartialDirect"
            )
            return mapping[value]!!
        }

        /**
         * Jan8 and Ean8, and Jan13 and Ean13, stay separate tokens, so each symbology keeps its
         * own name in the output.
         */
        fun convert(value: BarcodeSymbology): String {
            val mapping = mapOf(
                BarcodeSymbology.UpcE to "UpcE",
                BarcodeSymbology.UpcA to "UpcA",
                BarcodeSymbology.Jan8 to "Jan8",
                BarcodeSymbology.Ean8 to "Ean8",
                BarcodeSymbology.Jan13 to "Jan13",
                BarcodeSymbology.Ean13 to "Ean13",
                BarcodeSymbology.Code39 to "Code39",
                BarcodeSymbology.Itf to "Itf",
                BarcodeSymbology.Code128 to "Code128",
                BarcodeSymbology.Code93 to "Code93",
                BarcodeSymbology.NW7 to "NW7"
            )
            return mapping[value]!!
        }

        /**
         * Three bar ratio tokens, from LevelPlus1 through Level0 to LevelMinus1.
         */
        fun convert(value: BarcodeBarRatioLevel): String {
            val mapping = mapOf(
                BarcodeBarRatioLevel.LevelPlus1 to "LevelPlus1",
                BarcodeBarRatioLevel.Level0 to "Level0",
                BarcodeBarRatioLevel.LevelMinus1 to "LevelMinus1"
            )
            return mapping[value]!!
        }

        /**
         * Error correction levels Ecc0 to Ecc8, nine entries in all.
         */
        fun convert(value: Pdf417Level): String {
            val mapping = mapOf(
                Pdf417Level.Ecc0 to "Ecc0",
                Pdf417Level.Ecc1 to "Ecc1",
                Pdf417Level.Ecc2 to "Ecc2",
                Pdf417Level.Ecc3 to "Ecc3",
                Pdf417Level.Ecc4 to "Ecc4",
                Pdf417Level.Ecc5 to "Ecc5",
                Pdf417Level.Ecc6 to "Ecc6",
                Pdf417Level.Ecc7 to "Ecc7",
                Pdf417Level.Ecc8 to "Ecc8"
            )
            return mapping[value]!!
        }

        /**
         * Two QR code models, Model1 and Model2.
         */
        fun convert(value: QRCodeModel): String {
            val mapping = mapOf(
                QRCodeModel.Model1 to "Model1",
                QRCodeModel.Model2 to "Model2"
            )
            return mapping[value]!!
        }

        /**
         * Four QR error correction levels, each written as a single letter.
         */
        fun convert(value: QRCodeLevel): String {
            val mapping = mapOf(
                QRCodeLevel.L to "L",
                QRCodeLevel.M to "M",
                QRCodeLevel.Q to "Q",
                QRCodeLevel.H to "H"
            )
            return mapping[value]!!
        }

        /**
         * Drawer channel: unlike the other lookups, the token is not the constant's spelling,
         * since No1 becomes "No.1" with a dot.
         */
        fun convert(value: Channel): String {
            val mapping = mapOf(
                Channel.No1 to "No.1",
                Channel.No2 to "No.2"
            )
            return mapping[value]!!
        }

        /**
         * Buzzer channel, a separate type from the drawer Channel imported above and therefore
         * written out in full; it yields the same dotted tokens "No.1" and "No.2".
         */
        fun convert(value: com.starmicronics.stario10.starxpandcommand.buzzer.Channel): String {
            val mapping = mapOf(
                com.starmicronics.stario10.starxpandcommand.buzzer.Channel.No1 to "No.1",
                com.starmicronics.stario10.starxpandcommand.buzzer.Channel.No2 to "No.2"
            )
            return mapping[value]!!
        }

        /**
         * Two storage areas for the melody speaker, Area1 and Area2.
         */
        fun convert(value: SoundStorageArea): String {
            val mapping = mapOf(
                SoundStorageArea.Area1 to "Area1",
                SoundStorageArea.Area2 to "Area2"
            )
            return mapping[value]!!
        }

        /**
         * Display variant of the international character type, named in full so it does not clash
         * with the printer type imported above. It maps 14 values and has no entries for Ireland
         * through Legal, which the printer map has.
         */
        fun convert(value: com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType): String {
            val mapping = mapOf(
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Usa to "Usa",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.France to "France",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Germany to "Germany",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.UK to "UK",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Denmark to "Denmark",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Sweden to "Sweden",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Italy to "Italy",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Spain to "Spain",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Japan to "Japan",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Norway to "Norway",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Denmark2 to "Denmark2",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Spain2 to "Spain2",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.LatinAmerica to "LatinAmerica",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Korea to "Korea"
            )
            return mapping[value]!!
        }

        /**
         * Display character encoding, written in full; it yields the same five tokens as the
         * printer version.
         */
        fun convert(value: com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType): String {
            val mapping = mapOf(
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.Japanese to "Japanese",
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.SimplifiedChinese to "SimplifiedChinese",
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.TraditionalChinese to "TraditionalChinese",
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.Korean to "Korean",
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.CodePage to "CodePage"
            )
            return mapping[value]!!
        }

        /**
         * Three cursor states: On, Blink and Off.
         */
        fun convert(value: CursorState): String {
            val mapping = mapOf(
                CursorState.On to "On",
                CursorState.Blink to "Blink",
                CursorState.Off to "Off"
            )
            return mapping[value]!!
        }

        /**
         * Seven contrast steps from Plus3 down to Minus3, with Default in the middle.
         */
        fun convert(value: Contrast): String {
            val mapping = mapOf(
                Contrast.Plus3 to "Plus3",
                Contrast.Plus2 to "Plus2",
                Contrast.Plus1 to "Plus1",
                Contrast.Default to "Default",
                Contrast.Minus1 to "Minus1",
                Contrast.Minus2 to "Minus2",
                Contrast.Minus3 to "Minus3"
            )
            return mapping[value]!!
        }

        /**
         * Single and Double line styles.
         */
        fun convert(value: LineStyle): String {
            val mapping = mapOf(
                LineStyle.Single to "Single",
                LineStyle.Double to "Double"
            )
            return mapping[value]!!
        }

        /**
         * Presenter LED type, the one imported above.
         */
        fun convert(value: LedType): String {
            val mapping = mapOf(
                LedType.Holding to "Holding",
                LedType.Error to "Error",
                LedType.Idle to "Idle"
            )
            return mapping[value]!!
        }

        /**
         * Bezel LED type, a separate type written in full; it yields the same three tokens as the
         * presenter version.
         */
        fun convert(value: com.starmicronics.stario10.starxpandcommand.bezel.LedType): String {
            val mapping = mapOf(
                com.starmicronics.stario10.starxpandcommand.bezel.LedType.Holding to "Holding",
                com.starmicronics.stario10.starxpandcommand.bezel.LedType.Error to "Error",
                com.starmicronics.stario10.starxpandcommand.bezel.LedType.Idle to "Idle"
            )
            return mapping[value]!!
        }
    }

}
