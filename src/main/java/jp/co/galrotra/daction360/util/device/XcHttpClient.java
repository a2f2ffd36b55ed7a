/*
 * Builds HTTP request URLs for a camera's xaccma.cgi command interface and passes each one to a
 * method inherited from RemoteRequestBase. The host comes from getCameraHost, which reads stored
 * preferences every time a URL is built, so a changed preference applies from the next request on.
 * Three private builders produce the three query forms: command only, command with arg, and data
 * with arg. Most public methods are one-line wrappers that choose a command name and, for the
 * fixed-value setters, a literal argument. File fetches go through getFile to fetchData, firmware
 * goes through uploadFile to its own path, and everything else goes through requestXml.
 */
package jp.co.galrotra.daction360.util.device;

import android.content.Context;
import android.support.annotation.Keep;

import jp.co.galrotra.daction360.App;

/**
 * Holds no fields of its own. All state it relies on is the listener held by the base class and
 * the host preference read on each call.
 */
public class XcHttpClient extends RemoteRequestBase {

  /**
   * The listener goes to the base class, and the base request methods called below run inside it.
   * The context argument is not stored here.
   */
  public XcHttpClient(Context context, ResponseListener listener) {
    super(listener);
  }

  /**
   * The camera's address, "host" or "host:port". The preference "CameraHost" points the app at
   * another camera, such as a stand-in on this machine; without it the camera's own address is
   * used. Thumbnail URLs built outside this class read it here too.
   */
  public static String getCameraHost() {
    return StorageUtils.getPrefString(App.getAppContext(), "CameraHost", "192.168.0.1");
  }

  /**
   * Every URL builder in this class, and sendFirmwareFile, read the host through this method. That
   * routes each request through the preference lookup.
   */
  @Override
  public String getHost() {
    // Delegates to the static form so that code without an instance, such as thumbnail URL
    // builders, gets the same host.
    return getCameraHost();
  }

  /**
   * Builds xaccma.cgi command url.
   *
   * @param command command name.
   * @return built url.
   */
  private String buildCmdUrl(final String command) {
    return "http://" + getHost() + "/xaccma.cgi?cmd=" + command;
  }

  /**
   * Builds xaccma.cgi command url.
   *
   * @param command command name.
   * @param arg arguments.
   * @return built url.
   */
  private String buildArgUrl(final String command, final String arg) {
    return "http://" + getHost() + "/xaccma.cgi?cmd=" + command
        + "&arg=" + arg;
  }

  /**
   * Builds xaccma.cgi data url.
   *
   * @param data requested file.
   * @param arg arguments.
   * @return built url.
   */
  private String buildDataUrl(final String data, final String arg) {
    return "http://" + getHost() + "/xaccma.cgi?data=" + data
        + "&arg=" + arg;
  }

  @Keep
  public boolean abortDownload() {
    return super.requestXml(buildCmdUrl("AbortDownload"));
  }

  @Keep
  public boolean checkConnection() {
    return super.requestXml(buildCmdUrl("CheckConnection"));
  }

  @Keep
  public boolean controlMovieStreaming(final String arg) {
    // The pause and resume wrappers below differ only in the literal argument they pass here.
    return super.requestXml(buildArgUrl("ControlMovieStreaming", arg));
  }

  @Keep
  public boolean controlPauseMovieStreaming() {
    return controlMovieStreaming("Pause");
  }

  @Keep
  public boolean controlResumeMovieStreaming() {
    return controlMovieStreaming("Resume");
  }

  @Keep
  public boolean deleteFile(final String arg) {
    return super.requestXml(buildArgUrl("DeleteFile", arg));
  }

  @Keep
  public boolean formatSdCard() {
    // The method name and the command name differ: the camera command sent is FormatMedia.
    return super.requestXml(buildCmdUrl("FormatMedia"));
  }

  @Keep
  public boolean getCameraInfo() {
    return super.requestXml(buildCmdUrl("GetCameraInfo"));
  }

  @Keep
  public boolean getDateTime() {
    return super.requestXml(buildCmdUrl("GetDateTime"));
  }

  @Keep
  public boolean getDownloadState() {
    // The command string is GetDownloadStat, not GetDownloadState.
    return super.requestXml(buildCmdUrl("GetDownloadStat"));
  }

  @Keep
  public boolean getEventFileList(final String arg) {
    // The folder is prefixed and the whole string goes through getFileList, which keeps only the
    // first two comma parts. An arg of "0,10" becomes "/EVENT,0,10", and only "/EVENT,0" is sent.
    // An arg that holds its own comma is therefore cut short.
    return getFileList("/EVENT," + arg);
  }

  @Keep
  public boolean getEventFileListAll() {
    // "All" fills the second part, so getFileList's two-part check passes. The same pattern is
    // repeated for the LOGDATA, MANUAL, PARKING, PHOTO and VIDEO folders below.
    return getFileList("/EVENT,All");
  }

  @Keep
  public boolean getEventFileNumber() {
    // The folder path alone is the arg, with no second part and no splitting.
    return getFileNumber("/EVENT");
  }

  @Keep
  public boolean getEventFolderCapacity() {
    return getFolderCapacity("/EVENT");
  }

  @Keep
  public boolean getEventFolderRemaining() {
    return getFolderRemaining("/EVENT");
  }

  @Keep
  public boolean getEventRecordingSensitivity() {
    return super.requestXml(buildCmdUrl("GetAccSensitivity"));
  }

  @Keep
  public boolean getEventRecordingState() {
    return super.requestXml(buildCmdUrl("GetShockRecStat"));
  }

  @Keep
  public boolean getEventRecordingTime() {
    return super.requestXml(buildCmdUrl("GetShockRecTime"));
  }

  @Keep
  public boolean getExposure() {
    return super.requestXml(buildCmdUrl("GetExpoComp"));
  }

  @Keep
  public boolean getFile(final String arg) {
    // The expected form is "dataName,argument". String.split drops trailing empty strings, so "F,"
    // yields just ["F"].
    String[] params = arg.split(",");
    // With fewer than two parts, false is returned and no request is made. Both "F" and "F," end
    // here.
    if (params.length < 2) {
      return false;
    }

    // Any parts after the second are ignored. "F,Range_0_9,x" fetches data F with arg Range_0_9.
    // Unlike the other requests, this one uses fetchData instead of requestXml.
    return super.fetchData(buildDataUrl(params[0], params[1]));
  }

  @Keep
  public boolean getFileInfo(final String arg) {
    return super.requestXml(buildArgUrl("GetFileInfo", arg));
  }

  @Keep
  public boolean getFileList(final String arg) {
    // Same splitting rule as getFile. Every folder-specific list method reaches the camera through
    // here.
    String[] params = arg.split(",");
    if (params.length < 2) {
      return false;
    }

    // The string is rebuilt from only the first two parts. "/VIDEO,All,x" is sent as "/VIDEO,All".
    return super.requestXml(buildArgUrl("GetFileList", params[0] + "," + params[1]));
  }

  @Keep
  public boolean getFileNumber(final String arg) {
    return super.requestXml(buildArgUrl("GetFileNumber", arg));
  }

  @Keep
  public boolean getFolderCapacity(final String arg) {
    return super.requestXml(buildArgUrl("GetFolderCapacity", arg));
  }

  @Keep
  public boolean getFolderRemaining(final String arg) {
    return super.requestXml(buildArgUrl("GetFolderRemaining", arg));
  }

  @Keep
  public boolean getFullTimeRecordingState() {
    return super.requestXml(buildCmdUrl("GetFulltimeRecStat"));
  }

  @Keep
  public boolean getLang() {
    return super.requestXml(buildCmdUrl("GetLang"));
  }

  @Keep
  public boolean getLogDataFileList(final String arg) {
    return getFileList("/LOGDATA," + arg);
  }

  @Keep
  public boolean getLogDataFileListAll() {
    return getFileList("/LOGDATA,All");
  }

  @Keep
  public boolean getLogDataFileNumber() {
    return getFileNumber("/LOGDATA");
  }

  @Keep
  public boolean getLogDataFolderCapacity() {
    return getFolderCapacity("/LOGDATA");
  }

  @Keep
  public boolean getLogDataFolderRemaining() {
    return getFolderRemaining("/LOGDATA");
  }

  @Keep
  public boolean getManualFileList(final String arg) {
    return getFileList("/MANUAL," + arg);
  }

  @Keep
  public boolean getManualFileListAll() {
    return getFileList("/MANUAL,All");
  }

  @Keep
  public boolean getManualFileNumber() {
    return getFileNumber("/MANUAL");
  }

  @Keep
  public boolean getManualFolderCapacity() {
    return getFolderCapacity("/MANUAL");
  }

  @Keep
  public boolean getManualFolderRemaining() {
    return getFolderRemaining("/MANUAL");
  }

  @Keep
  public boolean getManualPreRecording() {
    return super.requestXml(buildCmdUrl("GetManualPreRec"));
  }

  @Keep
  public boolean getManualRecordingElapsedTime() {
    return super.requestXml(buildCmdUrl("GetRecElapsedTime"));
  }

  @Keep
  public boolean getManualRecordingResolution() {
    return super.requestXml(buildCmdUrl("GetVideoRes"));
  }

  @Keep
  public boolean getManualRecordingState() {
    return super.requestXml(buildCmdUrl("GetManualRecStat"));
  }

  @Keep
  public boolean getNetworkInfo() {
    return super.requestXml(buildCmdUrl("GetNetworkInfo"));
  }

  @Keep
  public boolean getOperationMode() {
    return super.requestXml(buildCmdUrl("GetOperationMode"));
  }

  @Keep
  public boolean getOriginalFile(final String arg) {
    // Appends the mode as the second comma part for getFile. An arg of "F" is requested as
    // data=F&arg=Original. If arg already contains a comma, its own second part is sent instead
    // and "Original" is dropped.
    return getFile(arg + ",Original");
  }

  @Keep
  public boolean getOriginalFileRange(final String arg, final String left, final String right) {
    // The two bounds are joined with underscores and not checked. Left "0" and right "1023" give
    // "F,Range_0_1023", which requests data=F&arg=Range_0_1023.
    return getFile(arg + ",Range_" + left + "_" + right);
  }

  @Keep
  public boolean getParkingFileList(final String arg) {
    return getFileList("/PARKING," + arg);
  }

  @Keep
  public boolean getParkingFileListAll() {
    return getFileList("/PARKING,All");
  }

  @Keep
  public boolean getParkingFileNumber() {
    return getFileNumber("/PARKING");
  }

  @Keep
  public boolean getParkingFolderCapacity() {
    return getFolderCapacity("/PARKING");
  }

  @Keep
  public boolean getParkingFolderRemaining() {
    return getFolderRemaining("/PARKING");
  }

  @Keep
  public boolean getParkingLEDMode() {
    return super.requestXml(buildCmdUrl("GetParkingLEDMode"));
  }

  @Keep
  public boolean getParkingRecordingResolution() {
    return super.requestXml(buildCmdUrl("GetParkingVideoRes"));
  }

  @Keep
  public boolean getParkingRecordingSensitivity() {
    return super.requestXml(buildCmdUrl("GetParkingSensitivity"));
  }

  @Keep
  public boolean getParkingRecordingState() {
    return super.requestXml(buildCmdUrl("GetParkingRecStat"));
  }

  @Keep
  public boolean getParkingRecordingSwitchTime() {
    return super.requestXml(buildCmdUrl("GetParkingSwitchTime"));
  }

  @Keep
  public boolean getParkingRecordingTime() {
    return super.requestXml(buildCmdUrl("GetParkingRecTime"));
  }

  @Keep
  public boolean getParkingRecordingWaitTime() {
    return super.requestXml(buildCmdUrl("GetParkingWaitTime"));
  }

  @Keep
  public boolean getParkingTemplateMode() {
    return super.requestXml(buildCmdUrl("GetParkingTemplateMode"));
  }

  @Keep
  public boolean getPartitionPattern() {
    return super.requestXml(buildCmdUrl("GetPartitionPattern"));
  }

  @Keep
  public boolean getPhotoFileList(final String arg) {
    return getFileList("/PHOTO," + arg);
  }

  @Keep
  public boolean getPhotoFileListAll() {
    return getFileList("/PHOTO,All");
  }

  @Keep
  public boolean getPhotoFileNumber() {
    return getFileNumber("/PHOTO");
  }

  @Keep
  public boolean getPhotoFolderCapacity() {
    return getFolderCapacity("/PHOTO");
  }

  @Keep
  public boolean getPhotoFolderRemaining() {
    return getFolderRemaining("/PHOTO");
  }

  @Keep
  public boolean getPhotoResolution() {
    return super.requestXml(buildCmdUrl("GetJpegRes"));
  }

  @Keep
  public boolean getRealTimeViewResolution() {
    return super.requestXml(buildCmdUrl("GetLiveViewImageQuality"));
  }

  @Keep
  public boolean getSoundLevel() {
    return super.requestXml(buildCmdUrl("GetBuzzerLevel"));
  }

  @Keep
  public boolean getSoundRecording() {
    return super.requestXml(buildCmdUrl("GetAudioMode"));
  }

  @Keep
  public boolean getStreamingState() {
    return super.requestXml(buildCmdUrl("GetStreamingStat"));
  }

  @Keep
  public boolean getThumbnailFile(String arg) {
    // Works like getOriginalFile, but the mode sent is "Thumbnail".
    return getFile(arg + ",Thumbnail");
  }

  @Keep
  public boolean getVideoFileList(final String arg) {
    return getFileList("/VIDEO," + arg);
  }

  @Keep
  public boolean getVideoFileListAll() {
    return getFileList("/VIDEO,All");
  }

  @Keep
  public boolean getVideoFileNumber() {
    return getFileNumber("/VIDEO");
  }

  @Keep
  public boolean getVideoFolderCapacity() {
    return getFolderCapacity("/VIDEO");
  }

  @Keep
  public boolean getVideoFolderRemaining() {
    return getFolderRemaining("/VIDEO");
  }

  @Keep
  public boolean getWideDynamicRange() {
    return super.requestXml(buildCmdUrl("GetWdrEna"));
  }

  @Keep
  public boolean getWideDynamicRangeForActionMode() {
    return super.requestXml(buildCmdUrl("GetWdrEnaAct"));
  }

  @Keep
  public boolean getWideDynamicRangeForDriveMode() {
    return super.requestXml(buildCmdUrl("GetWdrEnaDrv"));
  }

  @Keep
  public boolean getWideDynamicRangeForParkingMode() {
    return super.requestXml(buildCmdUrl("GetWdrEnaPrk"));
  }

  @Keep
  public boolean seekMovieStreaming(String arg) {
    return super.requestXml(buildArgUrl("SeekMovieStreaming", arg));
  }

  @Keep
  public boolean sendFirmwareFile(String path) {
    // The only request that does not use xaccma.cgi: the target is xaccma.firm on the same host.
    // The path argument goes to uploadFile as given.
    return super.uploadFile("http://" + getHost() + "/xaccma.firm", path);
  }

  @Keep
  public boolean sessionClose() {
    return super.requestXml(buildCmdUrl("SessionClose"));
  }

  @Keep
  public boolean sessionOpen(final String arg) {
    return super.requestXml(buildArgUrl("SessionOpen", arg));
  }

  @Keep
  public boolean setDateTime(final String arg) {
    return super.requestXml(buildArgUrl("SetDateTime", arg));
  }

  @Keep
  public boolean setEventRecordingSensitivity(final String arg) {
    return super.requestXml(buildArgUrl("SetAccSensitivity", arg));
  }

  @Keep
  public boolean setEventRecordingSensitivity_0_1() {
    // Each preset passes a fixed decimal string unchanged through buildArgUrl. This one sends
    // "...cmd=SetAccSensitivity&arg=0.1".
    return setEventRecordingSensitivity("0.1");
  }

  @Keep
  public boolean setEventRecordingSensitivity_0_2() {
    return setEventRecordingSensitivity("0.2");
  }

  @Keep
  public boolean setEventRecordingSensitivity_0_3() {
    return setEventRecordingSensitivity("0.3");
  }

  @Keep
  public boolean setEventRecordingSensitivity_0_4() {
    return setEventRecordingSensitivity("0.4");
  }

  @Keep
  public boolean setEventRecordingSensitivity_0_5() {
    return setEventRecordingSensitivity("0.5");
  }

  @Keep
  public boolean setEventRecordingSensitivity_0_7() {
    return setEventRecordingSensitivity("0.7");
  }

  @Keep
  public boolean setEventRecordingSensitivity_0_9() {
    return setEventRecordingSensitivity("0.9");
  }

  @Keep
  public boolean setEventRecordingSensitivity_1_2() {
    return setEventRecordingSensitivity("1.2");
  }

  @Keep
  public boolean setEventRecordingSensitivity_1_5() {
    return setEventRecordingSensitivity("1.5");
  }

  @Keep
  public boolean setEventRecordingSensitivity_2_0() {
    return setEventRecordingSensitivity("2.0");
  }

  @Keep
  public boolean setEventRecordingTime(final String arg) {
    return super.requestXml(buildArgUrl("SetShockRecTime", arg));
  }

  @Keep
  public boolean setEventRecordingTime10() {
    // The value is sent as text. The remaining presets of this kind follow the same one-literal
    // pattern.
    return setEventRecordingTime("10");
  }

  @Keep
  public boolean setEventRecordingTime30() {
    return setEventRecordingTime("30");
  }

  @Keep
  public boolean setEventRecordingTime50() {
    return setEventRecordingTime("50");
  }

  @Keep
  public boolean setExposure(final String arg) {
    return super.requestXml(buildArgUrl("SetExpoComp", arg));
  }

  @Keep
  public boolean setExposureMinus0_3() {
    // Negative presets carry a leading minus sign in the argument. The positive presets below have
    // no plus sign, and whole steps have no decimal part, for example "-1" and "2".
    return setExposure("-0.3");
  }

  @Keep
  public boolean setExposureMinus0_7() {
    return setExposure("-0.7");
  }

  @Keep
  public boolean setExposureMinus1() {
    return setExposure("-1");
  }

  @Keep
  public boolean setExposureMinus1_3() {
    return setExposure("-1.3");
  }

  @Keep
  public boolean setExposureMinus1_7() {
    return setExposure("-1.7");
  }

  @Keep
  public boolean setExposureMinus2() {
    return setExposure("-2");
  }

  @Keep
  public boolean setExposurePlus0_3() {
    return setExposure("0.3");
  }

  @Keep
  public boolean setExposurePlus0_7() {
    return setExposure("0.7");
  }

  @Keep
  public boolean setExposurePlus1() {
    return setExposure("1");
  }

  @Keep
  public boolean setExposurePlus1_3() {
    return setExposure("1.3");
  }

  @Keep
  public boolean setExposurePlus1_7() {
    return setExposure("1.7");
  }

  @Keep
  public boolean setExposurePlus2() {
    return setExposure("2");
  }

  @Keep
  public boolean setExposureZero() {
    return setExposure("0");
  }

  @Keep
  public boolean setLang(final String arg) {
    return super.requestXml(buildArgUrl("SetLang", arg));
  }

  @Keep
  public boolean setLangEnglish() {
    // The camera receives a three-letter code as arg, here "ENG".
    return setLang("ENG");
  }

  @Keep
  public boolean setLangJapanese() {
    return setLang("JPN");
  }

  @Keep
  public boolean setManualPreRecording(final String arg) {
    return super.requestXml(buildArgUrl("SetManualPreRec", arg));
  }

  @Keep
  public boolean setManualPreRecordingOff() {
    return setManualPreRecording("Off");
  }

  @Keep
  public boolean setManualPreRecordingOn() {
    return setManualPreRecording("On");
  }

  @Keep
  public boolean setManualRecordingResolution(final String arg) {
    return super.requestXml(buildArgUrl("SetVideoRes", arg));
  }

  @Keep
  public boolean setManualRecordingResolution1440_27p() {
    // The resolution token joins size and frame rate with a hyphen, as in "1440-27p".
    return setManualRecordingResolution("1440-27p");
  }

  @Keep
  public boolean setManualRecordingResolution2880_27p() {
    return setManualRecordingResolution("2880-27p");
  }

  @Keep
  public boolean setNetworkInfo(final String arg) {
    // Expects "first,second". Fewer than two comma parts returns false with no request, and any
    // parts after the second are dropped before sending.
    final String[] params = arg.split(",");
    if (params.length < 2) {
      return false;
    }

    return super.requestXml(buildArgUrl(
        "SetNetworkInfo", params[0] + "," + params[1]));
  }

  @Keep
  public boolean setParkingLEDMode() {
    // Sends only the command, with no arg, unlike the other setters here. The same applies to
    // setParkingTemplateMode.
    return super.requestXml(buildCmdUrl("SetParkingLEDMode"));
  }

  @Keep
  public boolean setParkingRecordingResolution(final String arg) {
    return super.requestXml(buildArgUrl("SetParkingVideoRes", arg));
  }

  @Keep
  public boolean setParkingRecordingResolution1440_27p() {
    return setParkingRecordingResolution("1440-27p");
  }

  @Keep
  public boolean setParkingRecordingResolution2880_27p() {
    return setParkingRecordingResolution("2880-27p");
  }

  @Keep
  public boolean setParkingRecordingSensitivity(final String arg) {
    return super.requestXml(buildArgUrl("SetParkingSensitivity", arg));
  }

  @Keep
  public boolean setParkingRecordingSensitivity_0_01() {
    // The parking presets use a finer scale than the event presets, running from 0.01 to 1.0.
    return setParkingRecordingSensitivity("0.01");
  }

  @Keep
  public boolean setParkingRecordingSensitivity_0_02() {
    return setParkingRecordingSensitivity("0.02");
  }

  @Keep
  public boolean setParkingRecordingSensitivity_0_05() {
    return setParkingRecordingSensitivity("0.05");
  }

  @Keep
  public boolean setParkingRecordingSensitivity_0_1() {
    return setParkingRecordingSensitivity("0.1");
  }

  @Keep
  public boolean setParkingRecordingSensitivity_0_15() {
    return setParkingRecordingSensitivity("0.15");
  }

  @Keep
  public boolean setParkingRecordingSensitivity_0_25() {
    return setParkingRecordingSensitivity("0.25");
  }

  @Keep
  public boolean setParkingRecordingSensitivity_0_35() {
    return setParkingRecordingSensitivity("0.35");
  }

  @Keep
  public boolean setParkingRecordingSensitivity_0_5() {
    return setParkingRecordingSensitivity("0.5");
  }

  @Keep
  public boolean setParkingRecordingSensitivity_0_7() {
    return setParkingRecordingSensitivity("0.7");
  }

  @Keep
  public boolean setParkingRecordingSensitivity_1_0() {
    return setParkingRecordingSensitivity("1.0");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime(final String arg) {
    return super.requestXml(buildArgUrl("SetParkingSwitchTime", arg));
  }

  @Keep
  public boolean setParkingRecordingSwitchTime0() {
    // The switch-time presets cover the whole numbers 0 to 16, one method per value. They are
    // listed in text order, so 10 to 16 appear before 2.
    return setParkingRecordingSwitchTime("0");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime1() {
    return setParkingRecordingSwitchTime("1");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime10() {
    return setParkingRecordingSwitchTime("10");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime11() {
    return setParkingRecordingSwitchTime("11");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime12() {
    return setParkingRecordingSwitchTime("12");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime13() {
    return setParkingRecordingSwitchTime("13");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime14() {
    return setParkingRecordingSwitchTime("14");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime15() {
    return setParkingRecordingSwitchTime("15");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime16() {
    return setParkingRecordingSwitchTime("16");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime2() {
    return setParkingRecordingSwitchTime("2");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime3() {
    return setParkingRecordingSwitchTime("3");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime4() {
    return setParkingRecordingSwitchTime("4");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime5() {
    return setParkingRecordingSwitchTime("5");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime6() {
    return setParkingRecordingSwitchTime("6");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime7() {
    return setParkingRecordingSwitchTime("7");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime8() {
    return setParkingRecordingSwitchTime("8");
  }

  @Keep
  public boolean setParkingRecordingSwitchTime9() {
    return setParkingRecordingSwitchTime("9");
  }

  @Keep
  public boolean setParkingRecordingTime(final String arg) {
    return super.requestXml(buildArgUrl("SetParkingRecTime", arg));
  }

  @Keep
  public boolean setParkingRecordingTime10() {
    return setParkingRecordingTime("10");
  }

  @Keep
  public boolean setParkingRecordingTime30() {
    return setParkingRecordingTime("30");
  }

  @Keep
  public boolean setParkingRecordingTime50() {
    return setParkingRecordingTime("50");
  }

  @Keep
  public boolean setParkingRecordingWaitTime(final String arg) {
    return super.requestXml(buildArgUrl("SetParkingWaitTime", arg));
  }

  @Keep
  public boolean setParkingRecordingWaitTime300() {
    // The wait-time presets are 60, 300 and 600, each sent as plain digits.
    return setParkingRecordingWaitTime("300");
  }

  @Keep
  public boolean setParkingRecordingWaitTime60() {
    return setParkingRecordingWaitTime("60");
  }

  @Keep
  public boolean setParkingRecordingWaitTime600() {
    return setParkingRecordingWaitTime("600");
  }

  @Keep
  public boolean setParkingTemplateMode() {
    return super.requestXml(buildCmdUrl("SetParkingTemplateMode"));
  }

  @Keep
  public boolean setPartitionPattern(final String arg) {
    return super.requestXml(buildArgUrl("SetPartitionPattern", arg));
  }

  @Keep
  public boolean setPartitionPatternBtoB() {
    // The partition pattern argument is one of the literal tokens BtoB, Default or Drive.
    return setPartitionPattern("BtoB");
  }

  @Keep
  public boolean setPartitionPatternDefault() {
    return setPartitionPattern("Default");
  }

  @Keep
  public boolean setPartitionPatternDrive() {
    return setPartitionPattern("Drive");
  }

  @Keep
  public boolean setPhotoResolution(final String arg) {
    return super.requestXml(buildArgUrl("SetJpegRes", arg));
  }

  @Keep
  public boolean setPhotoResolution1440() {
    return setPhotoResolution("1440");
  }

  @Keep
  public boolean setPhotoResolution2880() {
    return setPhotoResolution("2880");
  }

  @Keep
  public boolean setRealTimeViewResolution(final String arg) {
    return super.requestXml(buildArgUrl("SetLiveViewImageQuality", arg));
  }

  @Keep
  public boolean setRealTimeViewResolutionLow() {
    return setRealTimeViewResolution("Low");
  }

  @Keep
  public boolean setRealTimeViewResolutionNormal() {
    return setRealTimeViewResolution("Normal");
  }

  @Keep
  public boolean setSoundLevel(final String arg) {
    return super.requestXml(buildArgUrl("SetBuzzerLevel", arg));
  }

  @Keep
  public boolean setSoundLevelOff() {
    return setSoundLevel("Off");
  }

  @Keep
  public boolean setSoundLevelOn100() {
    return setSoundLevel("On100");
  }

  @Keep
  public boolean setSoundLevelOn50() {
    return setSoundLevel("On50");
  }

  @Keep
  public boolean setSoundRecording(final String arg) {
    return super.requestXml(buildArgUrl("SetAudioMode", arg));
  }

  @Keep
  public boolean setSoundRecordingOff() {
    return setSoundRecording("Off");
  }

  @Keep
  public boolean setSoundRecordingOn() {
    return setSoundRecording("On");
  }

  @Keep
  public boolean setStreamingPath(final String arg) {
    return super.requestXml(buildArgUrl("SetStreamingPath", arg));
  }

  @Keep
  public boolean setWideDynamicRange(final String arg) {
    return super.requestXml(buildArgUrl("SetWdrEna", arg));
  }

  @Keep
  public boolean setWideDynamicRangeForActionMode(final String arg) {
    return super.requestXml(buildArgUrl("SetWdrEnaAct", arg));
  }

  @Keep
  public boolean setWideDynamicRangeForActionModeHigh() {
    return setWideDynamicRangeForActionMode("High");
  }

  @Keep
  public boolean setWideDynamicRangeForActionModeLow() {
    return setWideDynamicRangeForActionMode("Low");
  }

  @Keep
  public boolean setWideDynamicRangeForActionModeOff() {
    return setWideDynamicRangeForActionMode("Off");
  }

  @Keep
  public boolean setWideDynamicRangeForDriveMode(final String arg) {
    return super.requestXml(buildArgUrl("SetWdrEnaDrv", arg));
  }

  @Keep
  public boolean setWideDynamicRangeForDriveModeHigh() {
    return setWideDynamicRangeForDriveMode("High");
  }

  @Keep
  public boolean setWideDynamicRangeForDriveModeLow() {
    return setWideDynamicRangeForDriveMode("Low");
  }

  @Keep
  public boolean setWideDynamicRangeForDriveModeOff() {
    return setWideDynamicRangeForDriveMode("Off");
  }

  @Keep
  public boolean setWideDynamicRangeForParkingMode(final String arg) {
    return super.requestXml(buildArgUrl("SetWdrEnaPrk", arg));
  }

  @Keep
  public boolean setWideDynamicRangeForParkingModeHigh() {
    return setWideDynamicRangeForParkingMode("High");
  }

  @Keep
  public boolean setWideDynamicRangeForParkingModeLow() {
    return setWideDynamicRangeForParkingMode("Low");
  }

  @Keep
  public boolean setWideDynamicRangeForParkingModeOff() {
    return setWideDynamicRangeForParkingMode("Off");
  }

  @Keep
  public boolean setWideDynamicRangeOff() {
    return setWideDynamicRange("Off");
  }

  @Keep
  public boolean setWideDynamicRangeOn() {
    return setWideDynamicRange("On");
  }

  @Keep
  public boolean startFullTimeRecording() {
    return super.requestXml(buildCmdUrl("StartFulltimeRec"));
  }

  @Keep
  public boolean startLiveView() {
    return super.requestXml(buildCmdUrl("StartLiveview"));
  }

  @Keep
  public boolean startManualRecording() {
    return super.requestXml(buildCmdUrl("StartRec"));
  }

  @Keep
  public boolean startMovieStreaming(final String arg) {
    return super.requestXml(buildArgUrl("StartMovieStreaming", arg));
  }

  @Keep
  public boolean startPlayerMode() {
    // All three mode switches share SetCameraMode and differ only in the arg: Play, Rec or Set.
    return super.requestXml(buildArgUrl("SetCameraMode", "Play"));
  }

  @Keep
  public boolean startRecordMode() {
    return super.requestXml(buildArgUrl("SetCameraMode", "Rec"));
  }

  @Keep
  public boolean startSettingMode() {
    return super.requestXml(buildArgUrl("SetCameraMode", "Set"));
  }

  @Keep
  public boolean stopFullTimeRecording() {
    return super.requestXml(buildCmdUrl("StopFulltimeRec"));
  }

  @Keep
  public boolean stopLiveView() {
    return super.requestXml(buildCmdUrl("StopLiveview"));
  }

  @Keep
  public boolean stopManualRecording() {
    return super.requestXml(buildCmdUrl("StopRec"));
  }

  @Keep
  public boolean stopMovieStreaming() {
    return super.requestXml(buildCmdUrl("StopMovieStreaming"));
  }

  @Keep
  public boolean stopPlayerMode() {
    // Sends the same request as startRecordMode, camera mode "Rec". Leaving player mode is the
    // same as entering record mode.
    return super.requestXml(buildArgUrl("SetCameraMode", "Rec"));
  }

  @Keep
  public boolean stopSettingMode() {
    // Identical to stopPlayerMode: leaving setting mode also sets the camera mode to "Rec".
    return super.requestXml(buildArgUrl("SetCameraMode", "Rec"));
  }

  @Keep
  public boolean systemReset() {
    // The command sent is SetDefault, with no argument.
    return super.requestXml(buildCmdUrl("SetDefault"));
  }

  @Keep
  public boolean takePicture() {
    // Taking a picture is a control request, S2Control with arg "On", not a separate capture
    // command.
    return super.requestXml(buildArgUrl("S2Control", "On"));
  }

}
