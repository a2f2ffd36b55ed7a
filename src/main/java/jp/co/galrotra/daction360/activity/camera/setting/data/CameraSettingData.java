package jp.co.galrotra.daction360.activity.camera.setting.data;

import java.io.Serializable;
import java.util.List;

/**
 * What the option list screen reads from one setting: its option labels, their descriptions and
 * keys (index by index), the label of the current value and the title resource. It travels as an
 * Intent extra, so it is Serializable.
 */
public interface CameraSettingData extends Serializable {

    List<String> getTitles();

    List<String> getDescriptions();

    List<String> getKeys();

    String getSelectedTitle();

    int getTitleResId();
}
