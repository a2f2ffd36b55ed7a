/*
 * Callbacks for render progress in percent, merge start, the final file and render failure.
 */
package jp.co.galrotra.daction360.audio;

import java.io.File;

public interface RecordListener {
	public abstract void onProgress(double progress);
	public abstract void onStart();
	public abstract void onFinished(File file);
	public abstract void onError(Exception e);
}
