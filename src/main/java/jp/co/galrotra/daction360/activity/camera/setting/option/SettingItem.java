/*
 * Base for camera setting items. The constructor stores the selected key and copies the subclass's
 * createOptions result into three insertion-ordered maps, each keyed by the option's getTitle().
 * Every list getter reads these maps, so index i refers to the same option in every list.
 * getSelectedTitle and getSelectedSubtitle look up the selected key in the maps.
 */
package jp.co.galrotra.daction360.activity.camera.setting.option;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.galrotra.daction360.activity.camera.setting.CameraSettingOption;
import jp.co.galrotra.daction360.activity.camera.setting.data.CameraSettingData;
import jp.co.galrotra.daction360.activity.camera.setting.items.SettingDisplayItem;

/**
 * 設定項目
 */
public abstract class SettingItem implements Serializable, CameraSettingData, SettingDisplayItem {

    /**
     * Stored as given and never checked against the map keys, so it may match no option.
     */
    private String selectedKey;
    /**
     * Maps each option's getTitle() to its getValue(). A repeated getTitle() keeps its first
     * position but takes the later option's value.
     */
    private Map<String, String> titles;
    private Map<String, String> subtitles;
    private Map<String, String> descriptions;

    private SettingItem() {
    }

    public SettingItem(String selectedKey) {
        this.selectedKey = selectedKey;
        // createOptions runs here, inside the superclass constructor and before any subclass field
        // initializers. Overrides must not depend on subclass instance fields.
        initMaps();
    }

    private void initMaps() {
        titles = new LinkedHashMap<>();
        subtitles = new LinkedHashMap<>();
        descriptions = new LinkedHashMap<>();
        List<CameraSettingOption> options = createOptions();

        // 選択肢を持たない項目（値のみ）
        if (options == null) {
            // The maps stay empty, so every list getter returns an empty list and the inherited
            // selected lookups return null.
            return;
        }
        // LinkedHashMap keeps the options in insertion order, which gives the list getters their
        // order.
        for (CameraSettingOption option : options) {
            titles.put(option.getTitle(), option.getValue());
            subtitles.put(option.getTitle(), option.getSummary());
            descriptions.put(option.getTitle(), option.getCode());
        }
    }

    protected abstract List<CameraSettingOption> createOptions();

    public abstract int getTitleResId();

    public abstract int getValueViewId();

    /**
     * The option labels, in option order, so they line up with getKeys and getDescriptions.
     */
    public List<String> getTitles() {
        return new ArrayList<>(titles.values());
    }

    public List<String> getSubtitles() {
        List<String> descriptionList = new ArrayList<>();
        for (Map.Entry<String, String> entry : subtitles.entrySet()) {
            descriptionList.add(entry.getValue());
        }
        return descriptionList;
    }

    public List<String> getDescriptions() {
        List<String> descriptionList = new ArrayList<>();
        for (Map.Entry<String, String> entry : descriptions.entrySet()) {
            descriptionList.add(entry.getValue());
        }
        return descriptionList;
    }

    public String getSelectedTitle() {
        // Returns null when the selected key is not an option key or when the item has no options.
        return titles.get(selectedKey);
    }

    public String getSelectedSubtitle() {
        return subtitles.get(selectedKey);
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public List<String> getKeys() {
        List<String> titleList = new ArrayList<>();
        for (Map.Entry<String, String> entry : titles.entrySet()) {
            titleList.add(entry.getKey());
        }
        return titleList;
    }
}
