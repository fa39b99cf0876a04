/*
 * Read-only view of a printer's detailed status, covering errors, paper, drawers, external devices
 * and notifications.
 */
package com.starmicronics.stario10

/**
 * Every property is a nullable val, so consumers cannot change a reported status through this type
 * and must handle null on each field.
 */
interface StarPrinterStatusDetail {
    val cutterError: Boolean?
    val paperSeparatorError: Boolean?
    val paperJamError: Boolean?
    val rollPositionError: Boolean?
    val paperPresent: Boolean?
    val drawerOpenError: Boolean?
    val printUnitOpen: Boolean?
    val drawer1OpenedMethod: DrawerOpenedMethod?
    val drawer1OpenCloseSignal: Boolean?
    val drawer2OpenedMethod: DrawerOpenedMethod?
    val drawer2OpenCloseSignal: Boolean?
    val externalDevice1Connected: Boolean?
    val externalDevice2Connected: Boolean?
    val partsReplacementNotification: Boolean?
    val cleaningNotification: Boolean?
    val detectedPaperWidth: Int?
}
