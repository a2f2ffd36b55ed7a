/*
 * Holds one selectable option as four strings (title, value, summary, code); they are set only by
 * the constructors.
 */
package jp.co.galrotra.daction360.activity.camera.setting;

public class CameraSettingOption {

    private String title;
    private String value;
    private String summary;
    private String code;

    @SuppressWarnings("unused")
    private CameraSettingOption() {
    }

    /**
     * The summary is copied from the value, so an option built here shows its raw value as the
     * summary.
     */
    public CameraSettingOption(String title_, String value_, String code_) {
        this.title = title_;
        this.value = value_;
        this.summary = value_;
        this.code = code_;
    }

    /**
     * Use this form when the displayed summary must differ from the value that is stored.
     */
    public CameraSettingOption(String title_, String value_, String summary_, String code_) {
        this.title = title_;
        this.value = value_;
        this.summary = summary_;
        this.code = code_;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

}
