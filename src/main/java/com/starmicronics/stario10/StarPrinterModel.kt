package com.starmicronics.stario10

/**
 * The type of the model of the printer.
 */
enum class StarPrinterModel {
    /**
     * Unknown model.
     */
    Unknown,
    /**
     * TSP650II series.
     */
    TSP650II,
    /**
     * TSP700II series.
     */
    TSP700II,
    /**
     * TSP800II series.
     */
    TSP800II,
    /**
     * FVP 10 series.
     */
    FVP10,
    /**
     * TSP100U series.
     */
    TSP100U,
    /**
     * TSP100GT series.
     */
    TSP100GT,
    /**
     * TSP100ECO series.
     */
    TSP100ECO,
    /**
     * TSP100IIU+ series.
     */
    TSP100IIU_Plus,
    /**
     * TSP100LAN series.
     */
    TSP100LAN,
    /**
     * TSP100IIIW series.
     */
    TSP100IIIW,
    /**
     * TSP100IIILAN series.
     */
    TSP100IIILAN,
    /**
     * TSP100IIIBI series.
     */
    TSP100IIIBI,
    /**
     * TSP100IIIU series.
     */
    TSP100IIIU,
    /**
     * TSP100IV SK series.
     */
    TSP100IV_SK,
    /**
     * TSP100IV series.
     */
    TSP100IV,
    /**
     * mPOP series.
     */
    mPOP,
    /**
     * mC-Print2 series.
     */
    mC_Print2,
    /**
     * mC-Print3 series.
     */
    mC_Print3,
    /**
     * mC-Label3 series.
     */
    mC_Label3,
    /**
     * SM-S210i series.
     */
    SM_S210i,
    /**
     * SM-S230i series.
     */
    SM_S230i,
    /**
     * SM-T300 series.
     */
    SM_T300,
    /**
     * SM-T300i series.
     */
    SM_T300i,
    /**
     * SM-T400i series.
     */
    SM_T400i,
    /**
     * SM-L200 series.
     */
    SM_L200,
    /**
     * SM-L300 series.
     */
    SM_L300,
    /**
     * BSC10 series.
     */
    BSC10,
    /**
     * TSP043 series.
     */
    TSP043,
    /**
     * SP700 series.
     */
    SP700,
    /**
     * TUP500 series.
     */
    TUP500,
    /**
     * SK1-2xx series.
     */
    SK1_2xx,
    /**
     * SK1-3xx series.
     */
    SK1_3xx,
}
