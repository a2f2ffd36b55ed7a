/*
 * Positive-button handler of the Japan confirmation: saves the original movie using the file held
 * by the ShareChoiceListener.
 */
package jp.co.galrotra.daction360.activity;

import android.view.View;

class ShareFileListener implements View.OnClickListener {

    final ShareChoiceListener choiceListener;

    ShareFileListener(ShareChoiceListener listener) {
        this.choiceListener = listener;
    }

    @Override
    public void onClick(View v) {
        choiceListener.activity.saveOriginalMovie(choiceListener.file.getAbsolutePath());
    }
}
