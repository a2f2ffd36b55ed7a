/*
 * Names the five image cut modes, from ORIGINAL to NOCUT.
 */
package jp.co.galrotra.daction360.activity.settings;

public enum CutMode {
    ORIGINAL(0),
    TWINCUT(1),
    PANORAMACUT(2),
    ANGLECUT(3),
    NOCUT(4),
    ;

    CutMode(int value){ }
}
