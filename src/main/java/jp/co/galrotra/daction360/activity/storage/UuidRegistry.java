/*
 * Links a video file and its JPEG to one shared random UUID string. IDs are bound with bindKeys
 * and looked up with resolveId, which falls back to a fresh random ID that is never stored.
 */
package jp.co.galrotra.daction360.activity.storage;

import java.util.HashMap;
import java.util.UUID;

/**
 * UUID生成クラス
 */

public class UuidRegistry {
    private HashMap<String, String> keyToId = new HashMap<>();

    public UuidRegistry() {
    }

    /**
     * メディアアイテムのIDを生成する
     */
    public String resolveId(String mediaItem) {
        // A new random UUID is generated on every call. An unbound key therefore gets a different
        // ID each time it is resolved.
        String uuidStr = UUID.randomUUID().toString();
        if (keyToId != null && keyToId.size() > 0) {
            String id = keyToId.get(mediaItem);
            if (id == null) {
                return uuidStr;
            } else {
                return id;
            }
        } else {
            return uuidStr;
        }
    }

    public void bindKeys(String video, String jpeg) {
        // Both keys get the same new ID. Binding a key again overwrites its earlier ID, a null key
        // is skipped, and two nulls store nothing.
        String uuidStr = UUID.randomUUID().toString();
        if (video != null) {
            keyToId.put(video, uuidStr);
        }
        if (jpeg != null) {
            keyToId.put(jpeg, uuidStr);
        }
    }
}
