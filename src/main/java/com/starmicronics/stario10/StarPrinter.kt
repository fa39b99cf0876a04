/*
 * Manages one printer connection through its life cycle. Opening can first try the interfaces
 * stored for the printer, then detects model and emulation, builds a PrinterPort and a
 * PrinterControl session, and starts status polling. Each public operation returns a Deferred from
 * a coroutine on this object's scope and runs under one shared Mutex. Inside that lock it checks
 * the opened flag, then calls a private helper that uses the session or port. openAsync must
 * complete before any print, status or configuration call, or those calls fail with
 * StarIO10InvalidOperationException.
 */
package com.starmicronics.stario10

import android.content.Context
import android.os.Build
import com.starmicronics.stario10.autoswitchinterface.ConnectionIdentifierStore
import com.starmicronics.stario10.autoswitchinterface.StarConnectionIdentifier
import com.starmicronics.stario10.command.SettingsMode
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.monitor.CommunicationErrorHandler
import com.starmicronics.stario10.monitor.StatusPoller
import com.starmicronics.stario10.printercontrol.PrinterControl
import com.starmicronics.stario10.printercontrol.PrinterControlFactory
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.printerport.PrinterPortFactory
import com.starmicronics.stario10.printerspec.EmulationResolver
import com.starmicronics.stario10.printerspec.PrinterConnectionFactory
import com.starmicronics.stario10.rawport.RawPort
import com.starmicronics.stario10.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandParser
import com.starmicronics.stario10.util.NetworkState
import com.starmicronics.stario10.util.Stopwatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StarPrinter(
    val connectionSettings: StarConnectionSettings,
    val context: Context
) {

    /**
     * Supplying information lets detectModel skip detection when model and emulation are already
     * known and not estimated. It also lets openPort reuse a fully set connectionIdentifier.
     */
    constructor(
        information: StarPrinterInformation?,
        connectionSettings: StarConnectionSettings,
        context: Context
    ) : this(connectionSettings, context) {
        this.information = information
    }

    /**
     * SupervisorJob keeps one failed async operation from cancelling the scope, so later calls can
     * still run.
     */
    private val job = SupervisorJob()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + job)
    /**
     * Created lazily by getMutex and handed to the StatusPoller, so the poller and the public
     * operations share one lock.
     */
    private var mutex: Mutex? = null

    /**
     * All timeouts are in milliseconds, because connect subtracts Stopwatch.elapsedMillis from
     * them. Each value is read when its operation's coroutine runs.
     */
    var openTimeout: Int = 10 * 1000

    var getStatusTimeout: Int = 5 * 1000

    var printTimeout: Int = 30 * 1000

    var starConfigurationTimeout: Int = 90 * 1000

    /**
     * Filled by the secondary constructor or by connect. detectModel updates the object in place,
     * so a caller-supplied instance also changes.
     */
    var information: StarPrinterInformation? = null
        private set

    var printerDelegate: PrinterDelegate? = null
        set(value) {
            field = value
            // Calling getMonitor here creates the StatusPoller on the first delegate assignment.
            // connect wires up only an existing monitor, so with no delegate set no polling
            // starts.
            getMonitor().printerDelegate = value
        }

    var drawerDelegate: DrawerDelegate? = null
        set(value) {
            field = value
            getMonitor().drawerDelegate = value
        }

    var inputDeviceDelegate: InputDeviceDelegate? = null
        set(value) {
            field = value
            getMonitor().inputDeviceDelegate = value
        }

    var displayDelegate: DisplayDelegate? = null
        set(value) {
            field = value
            getMonitor().displayDelegate = value
        }

    /**
     * Set in connect, cleared only when connect fails. close leaves port and session in place and
     * relies on opened being false.
     */
    private var port: PrinterPort? = null
    private var session: PrinterControl? = null
    private var monitor: StatusPoller? = null
    private var opened: Boolean = false

    /**
     * All steps share one time budget: each gets the timeout minus elapsed time. For example, with
     * openTimeout 10000, if opening takes 3000 ms, detectModel gets 7000 and later steps get
     * whatever remains.
     */
    private fun connect(timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()

        var port: RawPort? = null

        if (connectionSettings.autoSwitchInterface) {
            // Attempts to open at the specified interface, then at the other interfaces known for the printer.
            port = openPort(timeout - stopwatch.elapsedMillis.toInt(), context)
        }

        // openPort returns null only when no connection identifier was found, because failed
        // retries throw instead. So this fallback runs when auto-switch is off or no identifier
        // exists.
        if (port == null) {
            // Attempts to open at the interface type specified.
            port = PortRegistry.openPort(
                connectionSettings.interfaceType,
                connectionSettings.identifier,
                timeout - stopwatch.elapsedMillis.toInt(),
                context
            )
        }

        // Any failure after the raw port opens closes and unregisters it and clears this.port
        // before rethrowing, so opened stays false.
        try {
            val info = detectModel(port, timeout - stopwatch.elapsedMillis.toInt(), context)

            Logger.of(this@StarPrinter).log {
                Logger.formatArguments(info)
            }

            // Needed because detectModel skips detection when information already gives a model,
            // which may be unsupported.
            if (!EmulationResolver.isSupportedModel(info.model)) {
                val e = StarIO10UnsupportedModelException("Not supported model.")
                Logger.of(this@StarPrinter).log {
                    e.toString()
                }
                throw e
            }

            val printerPort = PrinterPortFactory.createPort(port, info.emulation, info.model)
            this@StarPrinter.port = printerPort

            printerPort.sendControl(timeout - stopwatch.elapsedMillis.toInt())

            // Queries the printer for its identifiers on every interface and tags them with the
            // identifier the caller used. It stores them so resolveConnectionIdentifier can find
            // this printer on a later open.
            if (EmulationResolver.supportsAutoSwitchInterface(info.model) && connectionSettings.autoSwitchInterface) {
                val newIdentifier = ConnectionIdentifierStore.fetchIdentifier(
                    printerPort, timeout - stopwatch.elapsedMillis.toInt()
                )
                newIdentifier.specifiedIdentifier = connectionSettings.identifier
                ConnectionIdentifierStore.upsertIdentifier(newIdentifier, context)
                info.connectionIdentifier = newIdentifier
            }

            this@StarPrinter.information = info

            session = PrinterControlFactory.create(printerPort, info.model)

            monitor?.port = printerPort
            // On a communication error the poller's handler launches a close on this scope without
            // waiting for it. That close clears opened and stops polling.
            monitor?.errorHandler = object : CommunicationErrorHandler() {
                override fun onCommunicationError(e: StarIO10Exception) {
                    scope.launch {
                        CloseAsyncCoroutine(this@StarPrinter).runSuspend()
                    }
                }
            }
            monitor?.model = info.model
            monitor?.startPolling()

            // Set last, so the printer counts as opened only after every step above has succeeded.
            opened = true

        } catch (e: Exception) {
            port.close()
            PortRegistry.unregister(port)
            this@StarPrinter.port = null
            throw e
        }
    }

    /**
     * Stops polling before closing the port so the poller does not use a closed port. The port is
     * released in PortRegistry, unlike the unregister call on a failed connect.
     */
    private fun close() {
        monitor?.stopPolling()
        port?.close()
        port?.let { PortRegistry.release(it) }
        opened = false
    }

    private fun writeRawData(data: List<Byte>, timeout: Int) {
        // A null session throws IllegalStateException. Public callers have already checked opened,
        // and opened is true only when connect created a session.
        session?.sendData(data, timeout) ?: throw IllegalStateException()
    }

    private fun spoolRawData(
        data: List<Byte>,
        spoolJobSettings: StarSpoolJobSettings,
        timeout: Int
    ): Int {
        // Returns the job id from the session. The job info carries the host OS, for example
        // "Android13" when the release is "13", and the app label, or the package name when the
        // app has no label resource.
        return session?.spool(
            data,
            spoolJobSettings,
            SpoolJobAdditionalInfo(
                note = "",
                hostOS = "Android${Build.VERSION.RELEASE}",
                hostModel = Build.MODEL,
                appInfo = context.applicationInfo.let {
                    if (it.labelRes != 0) context.getString(it.labelRes)
                    else it.packageName
                },
                hostIP =  if (connectionSettings.interfaceType == InterfaceType.Lan) {
                    port?.rawPort?.name?.let { name ->
                        NetworkState.getLocalAddressFor(name)
                    } ?: ""
                } else ""
            ),
            timeout
        ) ?: throw IllegalStateException()
    }

    private fun getStatus(timeout: Int): StarPrinterStatus {
        // Status is read through the port, not the session.
        return port?.getStatus(timeout) ?: throw IllegalStateException()
    }

    private fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus {
        return session?.getSpoolJobStatus(jobId, timeout) ?: throw IllegalStateException()
    }

    private fun getSpoolJobStatusList(size: Int, timeout: Int): List<StarSpoolJobStatus> {
        return session?.getSpoolJobStatuses(size, timeout) ?: throw IllegalStateException()
    }

    private fun setStarConfiguration(
        starConfiguration: String, timeout: Int
    ): StarConfigurationSetResult {
        return session?.applyConfiguration(
            starConfiguration, timeout
        ) ?: throw IllegalStateException()
    }

    private fun getStarConfiguration(
        settingsMode: SettingsMode, password: String?, timeout: Int
    ): String {
        return session?.getConfiguration(
            settingsMode, password, timeout
        ) ?: throw IllegalStateException()
    }

    /**
     * Uses the stored identifier only when every field is set; otherwise it looks one up in
     * ConnectionIdentifierStore. Returns null when none is found.
     */
    private fun openPort(timeout: Int, context: Context): RawPort? {
        var port: RawPort? = null

        val connectionIdentifier =
            if (information?.connectionIdentifier?.allIdentifierSet() == true) {
                information?.connectionIdentifier
            } else {
                resolveConnectionIdentifier(context)
            }

        if (connectionIdentifier != null) {
            port = openPortWithRetry(
                connectionSettings.interfaceType,
                connectionSettings.identifier,
                connectionIdentifier,
                timeout,
                context
            )
        }

        return port
    }

    /**
     * Tries again in rounds until a port opens or the budget runs out. Each round tries the base
     * interface, then USB, Bluetooth and LAN, skipping the base type and any missing identifier.
     * Exceptions from each attempt are swallowed.
     */
    private fun openPortWithRetry(
        baseInterfaceType: InterfaceType,
        baseIdentifier: String,
        connectionIdentifier: StarConnectionIdentifier,
        timeout: Int,
        context: Context
    ): RawPort {
        var port: RawPort? = null
        val stopwatch = Stopwatch()
        stopwatch.start()

        var counter = 0

        do {
            // Each round gets a longer per-attempt limit: 2000, 3000, 4000 ms and so on, cut to
            // the remaining budget. For example, with timeout 10000 and 9000 ms elapsed, an
            // attempt gets 1000 ms.
            val commTimeout = 2 * 1000 + (counter * 1000)

            // Attempts to open at the specified interface type.
            try {
                port = PortRegistry.openPort(
                    baseInterfaceType, baseIdentifier, if (stopwatch.elapsedMillis + commTimeout < timeout) commTimeout
                    else timeout - stopwatch.elapsedMillis.toInt(), context
                )
            } catch (ignore: Exception) {
            }

            // The same check follows each attempt, so a success returns at once and an exhausted
            // budget stops the loop mid-round.
            if (port != null || timeout < stopwatch.elapsedMillis) {
                break
            }

            // Attempts to open at USB.
            try {
                val usbSerialNumber = connectionIdentifier.usbSerialNumber
                if (baseInterfaceType != InterfaceType.Usb &&
                    usbSerialNumber != null
                ) {
                    port = PortRegistry.openPort(
                        InterfaceType.Usb, usbSerialNumber, if (stopwatch.elapsedMillis + commTimeout < timeout) commTimeout
                        else timeout - stopwatch.elapsedMillis.toInt(), context
                    )
                }
            } catch (ignore: Exception) {
            }

            if (port != null || timeout < stopwatch.elapsedMillis) {
                break
            }

            // Attempts to open at Bluetooth.
            try {
                val bluetoothAddress = connectionIdentifier.bluetoothAddress
                if (baseInterfaceType != InterfaceType.Bluetooth &&
                    bluetoothAddress != null
                ) {
                    port = PortRegistry.openPort(
                        InterfaceType.Bluetooth, bluetoothAddress, if (stopwatch.elapsedMillis + commTimeout < timeout) commTimeout
                        else timeout - stopwatch.elapsedMillis.toInt(), context
                    )
                }
            } catch (ignore: Exception) {
            }

            if (port != null || timeout < stopwatch.elapsedMillis) {
                break
            }

            // Attempts to open at Lan.
            try {
                val macAddress = connectionIdentifier.macAddress
                if (baseInterfaceType != InterfaceType.Lan &&
                    macAddress != null
                ) {
                    port = PortRegistry.openPort(
                        InterfaceType.Lan, macAddress, if (stopwatch.elapsedMillis + commTimeout < timeout) commTimeout
                        else timeout - stopwatch.elapsedMillis.toInt(), context
                    )
                }
            } catch (ignore: Exception) {
            }

            if (port != null || timeout < stopwatch.elapsedMillis) {
                break
            }
            // Counted only after a full round fails, which lengthens the next round's per-attempt
            // limit.
            counter++
        } while (true)


        // Reaching here means the time budget ran out, so open failure is reported as a
        // communication exception.
        if (port != null) {
            return port
        }

        val e = StarIO10CommunicationException("Open failed.")

        Logger.of(this@StarPrinter).log {
            e.toString()
        }

        throw e
    }

    /**
     * Detection talks to the printer only when model or emulation is Unknown or the earlier
     * detection was flagged as estimated. Otherwise the cached values are returned unchanged.
     */
    private fun detectModel(port: RawPort, timeout: Int, context: Context): StarPrinterInformation {
        val stopwatch = Stopwatch()
        stopwatch.start()

        // When information exists this is the same object, so the assignments below update it in
        // place.
        val information = information ?: StarPrinterInformation()

        val estimatedValue = information.modelDetectionInformation?.isEstimated ?: false
        if (information.model == StarPrinterModel.Unknown ||
            information.emulation == StarPrinterEmulation.Unknown || estimatedValue
        ) {
            val connection = PrinterConnectionFactory.create(port, context)

            connection.detect(timeout - stopwatch.elapsedMillis.toInt())

            // Detection that still yields Unknown is treated as an unsupported model, not as a
            // communication failure.
            if (connection.printerInfo.modelValue == StarPrinterModel.Unknown ||
                connection.emulation == StarPrinterEmulation.Unknown
            ) {
                val e = StarIO10UnsupportedModelException("Not supported model.")
                Logger.of(this@StarPrinter).log {
                    e.toString()
                }
                throw e
            }

            // Storing the detection result keeps its isEstimated flag, so an estimated result
            // causes detection again on the next open.
            information.modelDetectionInformation = connection.printerInfo
            information.model = connection.printerInfo.modelValue
            information.emulation = connection.emulation
        }

        return information
    }

    /**
     * First looks up the store using the identifier held in information. Failing that, it builds
     * an identifier from the connection settings, normalizes it with unifyFormat and searches the
     * store again. Returns null when neither lookup matches.
     */
    private fun resolveConnectionIdentifier(context: Context): StarConnectionIdentifier? {
        var connectionIdentifier: StarConnectionIdentifier? = null

        information?.let { information ->
            connectionIdentifier =
                ConnectionIdentifierStore.findIdentifier(information.connectionIdentifier, context)

            connectionIdentifier?.let {
                return it
            }
        }

        val newIdentifier = StarConnectionIdentifier()

        // Only LAN, Bluetooth and USB carry an identifier this can map; any other interface type
        // throws IllegalStateException.
        when (connectionSettings.interfaceType) {
            InterfaceType.Lan -> newIdentifier.macAddress = connectionSettings.identifier
            InterfaceType.Bluetooth -> newIdentifier.bluetoothAddress =
                connectionSettings.identifier
            InterfaceType.Usb -> newIdentifier.usbSerialNumber = connectionSettings.identifier
            else -> throw IllegalStateException()
        }

        newIdentifier.specifiedIdentifier = connectionSettings.identifier
        newIdentifier.unifyFormat()

        return ConnectionIdentifierStore.findIdentifier(newIdentifier, context)
    }

    /**
     * Creates the poller on first use with the shared mutex. Both delegate setters and connect use
     * the same instance.
     */
    private fun getMonitor(): StatusPoller {
        val mutex = getMutex()
        return monitor ?: StatusPoller(mutex).also { monitor = it }
    }

    /**
     * Synchronized so that concurrent first calls still create only one Mutex, which keeps all
     * operations on the same lock.
     */
    @Synchronized
    private fun getMutex(): Mutex {
        return mutex ?: Mutex().also { mutex = it }
    }

    /**
     * Errors, including a second open while already open, surface when the caller awaits the
     * Deferred, not when this method returns.
     */
    fun openAsync(): Deferred<Unit> {
        Logger.of(this@StarPrinter).log {
            Logger.formatArguments(connectionSettings)
        }

        return scope.async {
            getMutex().withLock {
                if (opened) {
                    val e = StarIO10InvalidOperationException("Already Opened.")
                    Logger.of(this).log {
                        e.toString()
                    }
                    throw e
                }
                connect(openTimeout)
            }
        }
    }

    /**
     * Closing a printer that is not open does nothing and does not raise an error.
     */
    fun closeAsync(): Deferred<Unit> {
        Logger.of(this@StarPrinter).log {
            Logger.formatArguments()
        }

        return scope.async {
            getMutex().withLock {
                if (opened) {
                    close()
                }
            }
        }
    }

    /**
     * Sends bytes unchanged through the session. Like every operation below, it checks opened
     * inside the lock, so a concurrent close is seen.
     */
    fun printRawDataAsync(data: List<Byte>): Deferred<Unit> {
        Logger.of(this@StarPrinter).log {
            Logger.formatArguments(data)
        }

        return scope.async {
            getMutex().withLock {
                if (!opened) {
                    val e = StarIO10InvalidOperationException("Not opened.")
                    Logger.of(this).log {
                        e.toString()
                    }
                    throw e
                }
                writeRawData(data, printTimeout)
            }
        }
    }

    fun printAsync(command: String): Deferred<Unit> {
        Logger.of(this@StarPrinter).log {
            Logger.formatArguments(command)
        }

        return scope.async {
            getMutex().withLock {
                if (!opened) {
                    val e = StarIO10InvalidOperationException("Not opened.")
                    Logger.of(this).log {
                        e.toString()
                    }
                    throw e
                }
                // Falls back to Unknown when information is absent. Normally information is set
                // whenever opened is true.
                val emulation = information?.emulation ?: StarPrinterEmulation.Unknown
                val model = information?.model ?: StarPrinterModel.Unknown
                // Translates StarXpand command text into bytes for the detected emulation and
                // model before sending.
                val rawData = StarXpandCommandParser(emulation, model).parse(command).toList()
                writeRawData(rawData, printTimeout)
            }
        }
    }

    /**
     * Builds data the same way as printAsync, but spools it as a job and returns the job id for
     * the spool-job status calls.
     */
    fun printAsync(command: String, starSpoolJobSettings: StarSpoolJobSettings): Deferred<Int> {
        Logger.of(this@StarPrinter).log {
            Logger.formatArguments(command)
        }

        return scope.async {
            getMutex().withLock {
                if (!opened) {
                    val e = StarIO10InvalidOperationException("Not opened.")
                    Logger.of(this).log {
                        e.toString()
                    }
                    throw e
                }
                val emulation = information?.emulation ?: StarPrinterEmulation.Unknown
                val model = information?.model ?: StarPrinterModel.Unknown
                val rawData = StarXpandCommandParser(emulation, model).parse(command).toList()
                spoolRawData(rawData, starSpoolJobSettings, printTimeout)
            }
        }
    }

    /**
     * Each read of this property starts a new status request, so store the Deferred to await one
     * result.
     */
    val statusAsync: Deferred<StarPrinterStatus>
        get() {
            Logger.of(this@StarPrinter).log {
                Logger.formatArguments()
            }

            return scope.async {
                getMutex().withLock {
                    if (!opened) {
                        val e = StarIO10InvalidOperationException("Not opened.")
                        Logger.of(this).log {
                            e.toString()
                        }
                        throw e
                    }
                    getStatus(getStatusTimeout)
                }
            }
        }

    /**
     * jobId is the value returned by the spooling printAsync.
     */
    fun getSpoolJobStatusAsync(jobId: Int): Deferred<StarSpoolJobStatus> {
        Logger.of(this@StarPrinter).log {
            Logger.formatArguments(jobId)
        }

        return scope.async {
            getMutex().withLock {
                if (!opened) {
                    val e = StarIO10InvalidOperationException("Not opened.")
                    Logger.of(this).log {
                        e.toString()
                    }
                    throw e
                }
                getSpoolJobStatus(jobId, getStatusTimeout)
            }
        }
    }

    /**
     * maxCount is passed on as the size limit of the returned list.
     */
    fun getSpoolJobStatusListAsync(maxCount: Int): Deferred<List<StarSpoolJobStatus>> {
        Logger.of(this@StarPrinter).log {
            Logger.formatArguments(maxCount)
        }

        return scope.async {
            getMutex().withLock {
                if (!opened) {
                    val e = StarIO10InvalidOperationException("Not opened.")
                    Logger.of(this).log {
                        e.toString()
                    }
                    throw e
                }
                getSpoolJobStatusList(maxCount, getStatusTimeout)
            }
        }
    }

    fun setStarConfigurationAsync(starConfiguration: String): Deferred<StarConfigurationSetResult> {
        Logger.of(this@StarPrinter).log {
            Logger.formatArguments()
        }

        return scope.async {
            getMutex().withLock {
                if (!opened) {
                    val e = StarIO10InvalidOperationException("Not opened.")
                    Logger.of(this).log {
                        e.toString()
                    }
                    throw e
                }
                setStarConfiguration(starConfiguration, starConfigurationTimeout)
            }
        }
    }

    /**
     * The starConfiguration argument is passed as the password argument, and the user settings are
     * read.
     */
    fun getStarConfigurationAsync(starConfiguration: String? = null): Deferred<String> {
        Logger.of(this@StarPrinter).log {
            Logger.formatArguments()
        }

        return scope.async {
            getMutex().withLock {
                if (!opened) {
                    val e = StarIO10InvalidOperationException("Not opened.")
                    Logger.of(this).log {
                        e.toString()
                    }
                    throw e
                }
                getStarConfiguration(
                    SettingsMode.User,
                    starConfiguration,
                    starConfigurationTimeout
                )
            }
        }
    }

    /**
     * Reads factory settings with no password. Like statusAsync, each read starts a new request.
     */
    val defaultStarConfigurationAsync: Deferred<String>
        get() {
            Logger.of(this@StarPrinter).log {
                Logger.formatArguments()
            }

            return scope.async {
                getMutex().withLock {
                    if (!opened) {
                        val e = StarIO10InvalidOperationException("Not opened.")
                        Logger.of(this).log {
                            e.toString()
                        }
                        throw e
                    }
                    getStarConfiguration(SettingsMode.Factory, null, starConfigurationTimeout)
                }
            }
        }

    /**
     * Lists timeouts, settings and printer information for logging. starConfigurationTimeout is
     * not included.
     */
    override fun toString(): String {
        return "openTimeout : $openTimeout, " +
                "getStatusTimeout : $getStatusTimeout, " +
                "printTimeout : $printTimeout, " +
                "connectionSettings : {$connectionSettings}, " +
                "information : {$information}"
    }
}
