/*
 * Frames spool job data and small job-ID and size headers. All three share a four-byte ESC GS
 * prefix, then a length field from ObjectDumper.intToBytes, then a type byte of 0x30, 0x31 or
 * 0x32. Multi-byte values are written low byte first by splitting them with rem and div by 256.
 */
package com.starmicronics.stario10.command

import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.util.ControlCode
import com.starmicronics.stario10.util.ObjectDumper

class JobCommands {
    class JobBuilder {
        companion object{
            fun buildJobData(data: List<Byte>, starSpoolJobSettings: StarSpoolJobSettings, additionalInfo: SpoolJobAdditionalInfo): List<Byte>{
                val arr = ArrayList<Byte>()
                val head = byteArrayOf(ControlCode.ESC.code,ControlCode.GS.code,0x29,0x20).toList()
                val type = byteArrayOf(0x30).toList()
                val retry = {
                    if(starSpoolJobSettings.isRetryEnabled){
                        byteArrayOf(0x01).toList()
                    }else{
                        byteArrayOf(0x00).toList()
                    }
                }.invoke()
                // Splits the timeout low byte first, so 1000 gives 232 and 3; toByte keeps only
                // the low 8 bits of each part, so values above 65535 do not fit.
                val timeout = {
                    val low = starSpoolJobSettings.timeout.rem(256)
                    val high = starSpoolJobSettings.timeout.div(256)
                    byteArrayOf(low.toByte(),high.toByte()).toList()
                }.invoke()
                // Copies every field from additionalInfo except note, which comes from the job
                // settings. The length prefix counts the UTF-8 bytes of the JSON, so 300 bytes are
                // written as 44, 1.
                val additionalInfoList = {
                    val info = SpoolJobAdditionalInfo(note = starSpoolJobSettings.note, appInfo = additionalInfo.appInfo,
                        hostModel = additionalInfo.hostModel, hostOS = additionalInfo.hostOS, hostIP = additionalInfo.hostIP)
                    val json = info.toJson().toByteArray()
                    val size = json.size
                    val infoSize = byteArrayOf(size.rem(256).toByte(), size.div(256).toByte()).toList()
                    infoSize + json.toList()
                }.invoke()
                // The length field counts everything after itself: the type, the retry flag, the
                // timeout, the info length with its JSON, and the data.
                val allSize = type.size + retry.size + timeout.size + additionalInfoList.size + data.size
                arr.addAll(head + ObjectDumper.intToBytes(allSize) + type + retry + timeout + additionalInfoList + data)
                return arr
            }
            fun buildJobHeader(jobId: Int): List<Byte>{
                val arr = ArrayList<Byte>()
                val head = byteArrayOf(ControlCode.ESC.code,ControlCode.GS.code,0x29,0x20).toList()
                // Fixed at 3 because the body is the type byte plus the two-byte job ID, so jobId
                // 258 is written as 2, 1.
                val allSize = ObjectDumper.intToBytes(3)
                val type = byteArrayOf(0x31).toList()
                val id = byteArrayOf(jobId.rem(256).toByte(), jobId.div(256).toByte()).toList()
                arr.addAll(head + allSize + type + id)
                return arr
            }
            fun buildSizeHeader(size: Int): List<Byte>{
                val arr = ArrayList<Byte>()
                val head = byteArrayOf(ControlCode.ESC.code,ControlCode.GS.code,0x29,0x20).toList()
                val allSize = ObjectDumper.intToBytes(3)
                val type = byteArrayOf(0x32).toList()
                // the requested size is capped at 2000
                val validSize = {
                    var capped = size
                    if (capped > 2000) { capped = 2000 }
                    capped
                }.invoke()
                // A size of 5000 is capped to 2000 and written as 208, 7.
                val sizeHeaderData = byteArrayOf(validSize.rem(256).toByte(), validSize.div(256).toByte()).toList()
                arr.addAll(head + allSize + type + sizeHeaderData)
                return arr
            }
        }
    }
}
