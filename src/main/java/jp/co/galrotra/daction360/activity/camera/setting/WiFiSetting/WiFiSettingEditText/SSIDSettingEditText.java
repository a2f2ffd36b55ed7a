/*
 * SSID field for the camera's Wi-Fi setting, accepting 8 to 31 characters inclusive from the base
 * class's filtered set; the constructors only forward to the base.
 */
package jp.co.galrotra.daction360.activity.camera.setting.WiFiSetting.WiFiSettingEditText;

import android.content.Context;
import android.util.AttributeSet;

public class SSIDSettingEditText extends LengthLimitedEditText {
    public SSIDSettingEditText(Context context) {
        super(context);
    }

    public SSIDSettingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSIDSettingEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SSIDSettingEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getMinLength() {
        return 8;
    }

    /**
     * 32 characters sets outOfRange; 31 does not.
     */
    @Override
    protected int getMaxLength() {
        return 31;
    }

}
