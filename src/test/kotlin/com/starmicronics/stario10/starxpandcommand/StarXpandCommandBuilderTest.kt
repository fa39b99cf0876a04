/*
 * Checks that StarXpandCommandBuilder turns a tree of builders into JSON text holding every added
 * setting and action in the expected order. It also checks that StarXpandCommandParser and
 * StarXpandCommandParameterConverter handle that text. flatten walks the parsed JSON into
 * key=value strings. The main test then looks for its expected list as a subsequence, so entries
 * between expected ones do not fail it. A second test checks that converted raw bytes read back
 * unchanged inside a JSON string.
 */
package com.starmicronics.stario10.starxpandcommand

import android.graphics.Bitmap
import android.graphics.Color
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.starxpandcommand.buzzer.DriveParameter
import com.starmicronics.stario10.starxpandcommand.display.CursorState
import com.starmicronics.stario10.starxpandcommand.drawer.Channel
import com.starmicronics.stario10.starxpandcommand.drawer.OpenParameter
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.DriveRegisteredSoundParameter
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.SoundStorageArea
import com.starmicronics.stario10.starxpandcommand.presenter.ModeParameter
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeSymbology
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeAreaParameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeLevel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StarXpandCommandBuilderTest {
    /** The parsed JSON's values as "key=value", in document order. */
    private fun flatten(value: Any, out: MutableList<String>, key: String = "") {
        // An array's elements are listed under the key that held it; objects use their own keys.
        // Example: {"a":[1,2]} gives a=1 then a=2.
        when (value) {
            is JSONObject -> value.keys().forEach { flatten(value.get(it), out, it) }
            is JSONArray -> (0 until value.length()).forEach { flatten(value.get(it), out, key) }
            else -> out.add("$key=$value")
        }
    }

    @Test
    fun documentIsWrittenInOrderAndParsedByTheNativeParser() {
        // A 16 by 8 all-black bitmap. The image action's width and height are checked below.
        val black = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val builder = StarXpandCommandBuilder()
        // The pre-setting is set separately from the document.
        builder.preSetting = PreSettingBuilder().addPresenterSetting(PresenterSettingBuilder().settingMode(ModeParameter(true, false, true, 3)))
        builder.addDocument(DocumentBuilder()
            .addPrinter(PrinterBuilder()
                .styleAlignment(Alignment.Center)
                .actionPrintText("Total\t\"5\"\n")
                .actionPrintBarcode(BarcodeParameter("0123", BarcodeSymbology.Code128).setPrintHri(true))
                .actionPrintQRCode(QRCodeParameter("qr").setLevel(QRCodeLevel.H).setCellSize(4))
                .actionPrintImage(ImageParameter(black, 16).setEffectDiffusion(false))
                .addPageMode(PageModeAreaParameter(1.0, 2.0, 48.0, 30.0), PageModeBuilder().actionPrintText("page"))
                .actionCut(CutType.Partial))
            .addDisplay(DisplayBuilder().actionSetCursorState(CursorState.Blink).actionShowText("shown"))
            .addDrawer(DrawerBuilder().actionOpen(OpenParameter(Channel.No2).setOnTime(100)))
            .addBuzzer(BuzzerBuilder().actionDrive(DriveParameter(com.starmicronics.stario10.starxpandcommand.buzzer.Channel.No1, 2)))
            .addMelodySpeaker(MelodySpeakerBuilder().actionDriveRegisteredSound(DriveRegisteredSoundParameter(SoundStorageArea.Area2, 7, 12)))
            .settingTopMargin(2.5))

        val json = builder.getCommands()

        // Settings come ahead of the content added before them; the pre-setting comes ahead of the document.
        val values = mutableListOf<String>()
        flatten(JSONObject(json), values)
        // Search start in values. Each expected part must appear at or after it.
        var from = 0
        listOf(
            "category=PreSetting", "category=Presenter", "method=Mode", "loop=true", "hold=false", "retract=true", "hold_time=3",
            "category=Document", "method=Setting.TopMargin", "height=2.5", "category=Printer",
            "method=Style.Alignment", "position=Center", "method=Action.Print.Text", "content=Total\t\"5\"\n",
            "method=Action.Print.Barcode", "content=0123", "symbology=Code128", "print_hri=true",
            "method=Action.Print.QRCode", "content=qr", "level=H", "cell_size=4", "method=Action.Print.Image", "source=/////////////////////w==", "width=16", "height=8",
            "category=PageMode", "method=Style.PageMode.Area", "x=1.0", "y=2.0", "width=48.0", "height=30.0", "content=page",
            "method=Action.Cut", "type=Partial", "category=Display", "method=Action.Set.CursorState", "value=Blink", "content=shown",
            "category=Drawer", "method=Action.Open", "channel=No.2", "on_time=100",
            "category=Buzzer", "method=Action.Drive", "channel=No.1", "repeat=2", "category=MelodySpeaker",
            "method=Action.Drive.RegisteredSound", "area=Area2", "number=7", "volume=12"
        ).forEach { part ->
            val at = values.subList(from, values.size).indexOf(part)
            // at is relative to from, so the next search starts just past the match. Example: with
            // from=3 and a match at 2 in the sublist, values[5] matched and from becomes 6.
            assertTrue("$part after $from in\n$values", at >= 0)
            from += at + 1
        }

        // The stand-in parser hands back the command text's UTF-8 bytes.
        val bytes = StarXpandCommandParser(StarPrinterEmulation.StarPRNT, StarPrinterModel.TSP650II).parse(json)
        // Compared as a List of bytes, so the parser's result must equal the whole text's encoding
        // in order.
        assertEquals(json.toByteArray(Charsets.UTF_8).toList(), bytes)
    }

    @Test
    fun rawBytesReadBackAsTheyWere() {
        // A backslash followed by n stays two bytes; it is not read as a line break.
        val text = StarXpandCommandParameterConverter.convert(byteArrayOf(0x5C, 0x6E, 0x0A, 0x22))
        // The converted text is placed inside a JSON string literal and parsed. getString must
        // give back exactly the four input bytes as characters.
        assertEquals("\\n\n\"", JSONObject("{\"v\": \"$text\"}").getString("v"))
    }
}
