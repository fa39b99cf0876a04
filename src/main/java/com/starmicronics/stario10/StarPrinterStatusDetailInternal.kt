/*
 * Holds one printer status snapshot: every field starts as null and can be assigned only from
 * inside this module, while other code reads the values that the StarPrinterStatusDetail interface
 * exposes.
 */
package com.starmicronics.stario10

internal class StarPrinterStatusDetailInternal : StarPrinterStatusDetail {
    /**
     * Null is the default until a value is assigned, which keeps an unset reading separate from a
     * reported false.
     */
    public override var cutterError: Boolean? = null
        internal set
    public override var paperSeparatorError: Boolean? = null
        internal set
    public override var paperJamError: Boolean? = null
        internal set
    public override var rollPositionError: Boolean? = null
        internal set
    public override var paperPresent: Boolean? = null
        internal set
    public override var drawerOpenError: Boolean? = null
        internal set
    public override var printUnitOpen: Boolean? = null
        internal set
    /**
     * Each drawer has its own opened-method value, and either one stays null when it is not
     * assigned.
     */
    public override var drawer1OpenedMethod: DrawerOpenedMethod? = null
        internal set
    public override var drawer2OpenedMethod: DrawerOpenedMethod? = null
        internal set
    public override var drawer1OpenCloseSignal: Boolean? = null
        internal set
    public override var drawer2OpenCloseSignal: Boolean? = null
        internal set
    public override var partsReplacementNotification: Boolean? = null
        internal set
    public override var cleaningNotification: Boolean? = null
        internal set
    public override var detectedPaperWidth: Int? = null
        internal set
    public override var externalDevice1Connected: Boolean? = null
        internal set
    public override var externalDevice2Connected: Boolean? = null
        internal set

    /**
     * These readings are not members of StarPrinterStatusDetail, so callers can reach them only
     * through this concrete internal type.
     */
    var printHeadOverTemperature: Boolean? = null
        internal set
    var unrecoverableError: Boolean? = null
        internal set
    var printHeadThermistorError: Boolean? = null
        internal set
    var receiveBufferOverflow: Boolean? = null
        internal set
    var etbCounter: Int? = null
        internal set
    var boardOverTemperature: Boolean? = null
        internal set
    var flashAccessError: Boolean? = null
        internal set
    var eepromAccessError: Boolean? = null
        internal set
    var sramAccessError: Boolean? = null
        internal set
    var boardThermistorError: Boolean? = null
        internal set
    var sensorAdjustmentError: Boolean? = null
        internal set
    /**
     * Stored as a raw Int with no mapping in this class, so callers must interpret the value
     * themselves.
     */
    var connectedInterface: Int? = null
        internal set
    var version: Int? = null
        internal set
}
