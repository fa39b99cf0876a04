package com.starmicronics.stario10.lan

import android.bluetooth.BluetoothAdapter
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarDeviceDiscoveryManagerFactory
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.standin.StandInLanPrinter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanDiscoveryTest {
    @Test
    fun lanPrinterIsReportedWithItsNicInformationNextToBluetooth() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // Bonding one device gives the Bluetooth side something to report next to the LAN printer.
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:62:00:00:01")))
        StandInLanPrinter("--model", "MCL32 (STR-001)", "--mac", "00:11:62:12:34:56").use {
            val found = CopyOnWriteArrayList<StarPrinter>()
            val finished = CountDownLatch(1)
            val manager = StarDeviceDiscoveryManagerFactory.create(listOf(InterfaceType.Lan, InterfaceType.Bluetooth),
                RuntimeEnvironment.getApplication())
            // This is in milliseconds; the finish callback must not come before the time has
            // passed, as the check after the latch confirms.
            manager.discoveryTime = 1500
            manager.callback = object : StarDeviceDiscoveryManager.Callback {
                override fun onPrinterFound(printer: StarPrinter) { found.add(printer) }
                override fun onDiscoveryFinished() = finished.countDown()
            }
            val start = System.currentTimeMillis()
            manager.startDiscovery()
            // Ten seconds bounds the wait, so a discovery that never finishes fails the test
            // instead of hanging it.
            assertTrue(finished.await(10, TimeUnit.SECONDS))
            assertTrue(System.currentTimeMillis() - start >= 1500)

            assertEquals(setOf(InterfaceType.Lan, InterfaceType.Bluetooth), found.map { it.connectionSettings.interfaceType }.toSet())
            val lan = found.first { it.connectionSettings.interfaceType == InterfaceType.Lan }
            // The identifier is the MAC given by --mac, without colons.
            assertEquals("001162123456", lan.connectionSettings.identifier)
            assertEquals(StarPrinterModel.mC_Label3, lan.information!!.model)
            assertEquals(StarPrinterEmulation.StarPRNT, lan.information!!.emulation)
            val reserved = lan.information!!.reserved
            assertEquals("001162123456", reserved["macAddress"])
            assertEquals("10.231.7.2", reserved["ipAddress"])
            assertEquals("MCL32 (STR-001)", reserved["deviceModel"])
        }
    }
}
