/*
 * Receives the result of AacEncoder: the output path or the caught exception.
 */
package jp.co.galrotra.daction360.audio;

/**
 * AAC変換の状態通知用リスナー
 */
public interface EncodeListener {

	public abstract void onSuccess(String outFileName);
	public abstract void onError(Exception e);

}
