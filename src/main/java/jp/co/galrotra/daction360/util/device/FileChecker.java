/*
 * check calls getTimestamp, then isBit1Set, on the given DeviceInfo, using neither result.
 */
package jp.co.galrotra.daction360.util.device;

public class FileChecker {

    public void check(DeviceInfo info) {
        info.getTimestamp();
        info.isBit1Set();
    }
}
