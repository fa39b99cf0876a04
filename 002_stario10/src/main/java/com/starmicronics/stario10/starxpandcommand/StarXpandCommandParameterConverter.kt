/*
 * Turns command parameters into text tokens: integers, doubles, booleans, strings, byte arrays,
 * integer lists and the enum options of the printer, display, drawer, buzzer and melody speaker
 * commands. Every conversion is a stateless function on the companion object, so calls need no
 * setup and can come in any order. Strings and byte arrays are escaped so that backslashes,
 * quotes, tabs and line breaks appear as backslash sequences, and integer lists come out bracketed
 * and comma-separated. The enum overloads use exhaustive when expressions, so adding a constant to
 * one of these enums stops compilation until a branch is added here.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.starxpandcommand.display.Contrast
import com.starmicronics.stario10.starxpandcommand.display.CursorState
import com.starmicronics.stario10.starxpandcommand.drawer.Channel
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.SoundStorageArea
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
import com.starmicronics.stario10.util.StringHelper

internal class StarXpandCommandParameterConverter {
    /**
     * Callers reach the overloads through the class name, and overload resolution on the
     * argument's static type picks the conversion; that is why same-named enums from different
     * packages each get their own overload.
     */
    companion object {
        /**
         * Inside this helper the lambda parameter named convert shadows the overloads, so
         * transform receives the caller's lambda. For [1, 2, 3] the result is "[1, 2, 3]", and an
         * empty list gives "[]".
         */
        private fun <T> convert(values: List<T>, convert: (T) -> String): String {
            return values.joinToString(separator = ", ", prefix = "[", postfix = "]", transform = convert)
        }

        /**
         * Plain decimal text; a negative value keeps its minus sign, so -5 gives "-5".
         */
        fun convert(value: Int): String {
            return value.toString()
        }

        /**
         * Delegates to the bracketing helper with a decimal conversion per element, so [7] gives
         * "[7]" and [-1, 0] gives "[-1, 0]".
         */
        fun convert(values: List<Int>): String {
            return convert(values) { it.toString() }
        }

        /**
         * Uses Kotlin's Double formatting, so 1.0 gives "1.0" rather than "1", and values of ten
         * million or more switch to exponent form such as "1.0E7".
         */
        fun convert(value: Double): String {
            return value.toString()
        }

        /**
         * Backslashes are doubled first, before the later replacements add backslashes of their
         * own; doing it afterwards would double those as well. Worked example: the text a\b"c
         * followed by a tab becomes a\\b\"c\t.
         */
        fun convert(value: String): String {
            // Line breaks are replaced by the shared helper with an escaped "\n".
            return StringHelper.replaceLineBreaks(value.replace("\\", "\\\\"), "\\n")
                .replace("\"", "\\\"")
                .replace("\t", "\\t")
        }

        fun convert(values: ByteArray): String {
            val s = values.joinToString(separator = "") {
                // Byte is signed, so any byte of 0x80 or above is negative here and always takes
                // the escape branch. A backslash takes it too, so it is never read as an escape.
                if (it in 0x20..0x7e && it != '\\'.code.toByte()) {
                    it.toChar().toString()
                } else {
                    "\\u%04X".format(it)
                }
            }
            return s.replace("\"", "\\\"")
        }

        /**
         * Spelled-out literals that give the same text as Boolean.toString.
         */
        fun convert(value: Boolean): String {
            return when (value) {
                true -> "true"
                false -> "false"
            }
        }

        /**
         * Like the other enum overloads below, each branch returns the constant's own name;
         * because the mapping is written out per constant, renaming a constant does not change the
         * emitted token.
         */
        fun convert(value: BlackMarkPosition): String {
            return when (value) {
                BlackMarkPosition.Front -> "Front"
                BlackMarkPosition.Back -> "Back"
            }
        }

        fun convert(value: Alignment): String {
            return when (value) {
                Alignment.Left -> "Left"
                Alignment.Center -> "Center"
                Alignment.Right -> "Right"
            }
        }

        fun convert(value: PageModePrintDirection): String {
            return when (value) {
                PageModePrintDirection.BottomToTop -> "BottomToTop"
                PageModePrintDirection.LeftToRight -> "LeftToRight"
                PageModePrintDirection.RightToLeft -> "RightToLeft"
                PageModePrintDirection.TopToBottom -> "TopToBottom"
            }
        }

        fun convert(value: FontType): String {
            return when (value) {
                FontType.A -> "A"
                FontType.B -> "B"
            }
        }

        /**
         * Printer character sets; this enum has 21 constants, more than the display variant
         * further down, which stops at Korea.
         */
        fun convert(value: InternationalCharacterType): String {
            return when (value) {
                InternationalCharacterType.Usa -> "Usa"
                InternationalCharacterType.France -> "France"
                InternationalCharacterType.Germany -> "Germany"
                InternationalCharacterType.UK -> "UK"
                InternationalCharacterType.Denmark -> "Denmark"
                InternationalCharacterType.Sweden -> "Sweden"
                InternationalCharacterType.Italy -> "Italy"
                InternationalCharacterType.Spain -> "Spain"
                InternationalCharacterType.Japan -> "Japan"
                InternationalCharacterType.Norway -> "Norway"
                InternationalCharacterType.Denmark2 -> "Denmark2"
                InternationalCharacterType.Spain2 -> "Spain2"
                InternationalCharacterType.LatinAmerica -> "LatinAmerica"
                InternationalCharacterType.Korea -> "Korea"
                InternationalCharacterType.Ireland -> "Ireland"
                InternationalCharacterType.Slovenia -> "Slovenia"
                InternationalCharacterType.Croatia -> "Croatia"
                InternationalCharacterType.China -> "China"
                InternationalCharacterType.Vietnam -> "Vietnam"
                InternationalCharacterType.Arabic -> "Arabic"
                InternationalCharacterType.Legal -> "Legal"
            }
        }

        /**
         * Unlike the other overloads this returns a list rather than a bracketed string, keeping
         * input order and duplicates; an empty input gives an empty list, and the caller decides
         * how to join it.
         */
        fun convertCjkCharacterTypes(values: List<CjkCharacterType>): List<String> {
            return values.map { value ->
                when (value) {
                    CjkCharacterType.Japanese -> "Japanese"
                    CjkCharacterType.SimplifiedChinese -> "SimplifiedChinese"
                    CjkCharacterType.TraditionalChinese -> "TraditionalChinese"
                    CjkCharacterType.Korean -> "Korean"
                }
            }
        }

        /**
         * Printer encodings; the display overload further down maps a separate enum with the same
         * five constant names to the same tokens.
         */
        fun convert(value: CharacterEncodingType): String {
            return when (value) {
                CharacterEncodingType.Japanese -> "Japanese"
                CharacterEncodingType.SimplifiedChinese -> "SimplifiedChinese"
                CharacterEncodingType.TraditionalChinese -> "TraditionalChinese"
                CharacterEncodingType.Korean -> "Korean"
                CharacterEncodingType.CodePage -> "CodePage"
            }
        }

        fun convert(value: CutType): String {
            return when (value) {
                CutType.Full -> "Full"
                CutType.Partial -> "Partial"
                CutType.FullDirect -> "FullDirect"
                CutType.PartialDirect -> "PartialDirect"
            }
        }

        fun convert(value: BarcodeSymbology): String {
            return when (value) {
                BarcodeSymbology.UpcE -> "UpcE"
                BarcodeSymbology.UpcA -> "UpcA"
                BarcodeSymbology.Jan8 -> "Jan8"
                BarcodeSymbology.Ean8 -> "Ean8"
                BarcodeSymbology.Jan13 -> "Jan13"
                BarcodeSymbology.Ean13 -> "Ean13"
                BarcodeSymbology.Code39 -> "Code39"
                BarcodeSymbology.Itf -> "Itf"
                BarcodeSymbology.Code128 -> "Code128"
                BarcodeSymbology.Code93 -> "Code93"
                BarcodeSymbology.NW7 -> "NW7"
            }
        }

        /**
         * The sign is spelled out in the token, so LevelMinus1 gives "LevelMinus1" rather than a
         * number.
         */
        fun convert(value: BarcodeBarRatioLevel): String {
            return when (value) {
                BarcodeBarRatioLevel.LevelPlus1 -> "LevelPlus1"
                BarcodeBarRatioLevel.Level0 -> "Level0"
                BarcodeBarRatioLevel.LevelMinus1 -> "LevelMinus1"
            }
        }

        fun convert(value: Pdf417Level): String {
            return when (value) {
                Pdf417Level.Ecc0 -> "Ecc0"
                Pdf417Level.Ecc1 -> "Ecc1"
                Pdf417Level.Ecc2 -> "Ecc2"
                Pdf417Level.Ecc3 -> "Ecc3"
                Pdf417Level.Ecc4 -> "Ecc4"
                Pdf417Level.Ecc5 -> "Ecc5"
                Pdf417Level.Ecc6 -> "Ecc6"
                Pdf417Level.Ecc7 -> "Ecc7"
                Pdf417Level.Ecc8 -> "Ecc8"
            }
        }

        fun convert(value: QRCodeModel): String {
            return when (value) {
                QRCodeModel.Model1 -> "Model1"
                QRCodeModel.Model2 -> "Model2"
            }
        }

        /**
         * Single-letter tokens, one per QR error correction level, in the order L, M, Q, H.
         */
        fun convert(value: QRCodeLevel): String {
            return when (value) {
                QRCodeLevel.L -> "L"
                QRCodeLevel.M -> "M"
                QRCodeLevel.Q -> "Q"
                QRCodeLevel.H -> "H"
            }
        }

        /**
         * Drawer channels map to "No.1" and "No.2", with a dot that the constant names lack, so
         * these tokens cannot be taken from the names.
         */
        fun convert(value: Channel): String {
            return when (value) {
                Channel.No1 -> "No.1"
                Channel.No2 -> "No.2"
            }
        }

        /**
         * Buzzer channels share the simple name Channel with the imported drawer enum, so the type
         * is written in full; both enums give the same tokens.
         */
        fun convert(value: com.starmicronics.stario10.starxpandcommand.buzzer.Channel): String {
            return when (value) {
                com.starmicronics.stario10.starxpandcommand.buzzer.Channel.No1 -> "No.1"
                com.starmicronics.stario10.starxpandcommand.buzzer.Channel.No2 -> "No.2"
            }
        }

        fun convert(value: SoundStorageArea): String {
            return when (value) {
                SoundStorageArea.Area1 -> "Area1"
                SoundStorageArea.Area2 -> "Area2"
            }
        }

        /**
         * Display character sets, written out in full because the printer enum of the same name is
         * imported; its 14 constants give the same tokens as their printer counterparts.
         */
        fun convert(value: com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType): String {
            return when (value) {
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Usa -> "Usa"
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.France -> "France"
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Germany -> "Germany"
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.UK -> "UK"
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Denmark -> "Denmark"
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Sweden -> "Sweden"
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Italy -> "Italy"
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Spain -> "Spain"
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Japan -> "Japan"
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Norway -> "Norway"
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Denmark2 -> "Denmark2"
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Spain2 -> "Spain2"
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.LatinAmerica -> "LatinAmerica"
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Korea -> "Korea"
            }
        }

        fun convert(value: com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType): String {
            return when (value) {
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.Japanese -> "Japanese"
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.SimplifiedChinese -> "SimplifiedChinese"
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.TraditionalChinese -> "TraditionalChinese"
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.Korean -> "Korean"
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.CodePage -> "CodePage"
            }
        }

        fun convert(value: CursorState): String {
            return when (value) {
                CursorState.On -> "On"
                CursorState.Blink -> "Blink"
                CursorState.Off -> "Off"
            }
        }

        /**
         * Contrast tokens keep the sign in words, so Minus2 gives "Minus2" and the middle setting
         * gives "Default" rather than zero.
         */
        fun convert(value: Contrast): String {
            return when (value) {
                Contrast.Plus3 -> "Plus3"
                Contrast.Plus2 -> "Plus2"
                Contrast.Plus1 -> "Plus1"
                Contrast.Default -> "Default"
                Contrast.Minus1 -> "Minus1"
                Contrast.Minus2 -> "Minus2"
                Contrast.Minus3 -> "Minus3"
            }
        }

        /**
         * Double here is a constant of LineStyle, not the Kotlin number type, and gives the token
         * "Double".
         */
        fun convert(value: LineStyle): String {
            return when (value) {
                LineStyle.Single -> "Single"
                LineStyle.Double -> "Double"
            }
        }
    }
}
