/*
 * A common image-view base for the record buttons. It adds no state and only passes the four
 * constructor forms through. Each subclass must supply updateIcon, which changes its picture for a
 * given RecordingState.
 */
package jp.co.galrotra.daction360.activity.camera.RecButton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.co.galrotra.daction360.activity.settings.RecordingState;

/**
 * 各録画ボタン共通の抽象クラス
 */
public abstract class RecordButtonBase extends ImageView {
    public RecordButtonBase(Context context) {
        super(context);
    }

    public RecordButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordButtonBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RecordButtonBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void updateIcon(RecordingState state);
}
