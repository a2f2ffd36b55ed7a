/*
 * Receives the outcome of the mux chain: the output path on success, or the failure from any
 * stage.
 */
package jp.co.galrotra.daction360.audio;

/** Videoファイルに音声をMuxする際受け取るリスナー */
public interface MuxListener{
    public void onSuccess(String outputPath);
    public void onError(Exception e);
}
