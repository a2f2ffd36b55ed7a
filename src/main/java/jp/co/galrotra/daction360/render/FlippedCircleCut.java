/*
 * Circle view that starts rotated half a turn, π radians.
 */
package jp.co.galrotra.daction360.render;

/**
 * 反転 回転円映像生成クラス
 */

public class FlippedCircleCut extends CircleCut {
    public FlippedCircleCut() {
        rotation = (float) Math.PI;
    }
}
