/*
 * Receives the outcome of a WAV conversion: the WAV path with the sample rate and channel count on
 * success, or the failure.
 */
package jp.co.galrotra.daction360.audio;

/** 音声のWAV変換の結果を受け取るリスナー */
public interface ConversionListener {
    public void onError(Exception e);
    public void onConverted(String wavPath, int sampleRate, short channel);
}
