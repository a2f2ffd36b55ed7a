/*
 * Turns an XML reply string into a Response by pull parsing. parse walks to the output element and
 * hands each result child to parseResult, which stores the status text. Each operation child goes
 * to parseOperation, which records the operation name and passes every argument child to
 * parseArgument, whose parseValue calls fill the shared currentValues map. The parser holds one
 * Response and never resets it, so repeated parse calls add to the same argument lists. Response
 * getters check the recorded operation name before reading arguments, returning an empty string or
 * null otherwise.
 */
package jp.co.galrotra.daction360.util.device;

import android.util.Pair;
import android.util.Xml;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.activity.settings.DateFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlResponseParser {
	/**
	 * Refreshed from the stored date-format preference on each parse call; getDateTime returns an
	 * empty string while it is null.
	 */
	private DateFormat dateFormat;
	/**
	 * Created once with the parser, so parse fills and returns this same instance every time.
	 */
	private Response response = new Response();

	/**
	 * status is the result text and operation is the operation element's first attribute.
	 * argumentNames lists argument names in document order, and arguments maps each name to the
	 * value maps stored under it.
	 */
	public class Response {
		String status = "";
		String operation = "";
		List<String> argumentNames = new ArrayList<String>();
		Multimap<String, Map<String, String>> arguments = ArrayListMultimap.create();

		/**
		 * Takes the first value map stored for the i-th name and returns its "0" entry, the first
		 * value without a name attribute. For <argument name="Level"><value>3</value></argument>
		 * the map is {"0"="3"} and the result is "3"; an index past the list gives "".
		 */
		private String getArgumentValue(int i) {
			if (i >= argumentNames.size()) return "";

			String name = argumentNames.get(i);
			HashMap<String, String> item = (HashMap<String, String>)arguments.get(name).toArray()[0];
			return item.get("0");
		}

		/**
		 * Cuts a name at its first dot and drops the directory part only when the last slash lies
		 * past index 0, so "G_00000010.MP4" becomes "G_00000010".
		 */
		private String stripPath(String v) {
			String value = v;
			
			if (value.lastIndexOf("/") > 0) {
				value = value.substring(value.lastIndexOf("/") + 1, value.length() - 1);
			}
			if (value.indexOf(".") > 0) {
				value = value.substring(0, value.indexOf("."));
			}

			return value;
		}
		
		/**
		 * Sorts in place and returns the same list, comparing names as numbers after stripPath and
		 * dropping "G_", larger first, so "G_00000010.MP4" precedes "00000009.MP4". A name that is
		 * not all digits makes Long.parseLong throw NumberFormatException.
		 */
		private ArrayList<String> sortByNumber(ArrayList<String> list) {
			// Descending by the numeric file name
			Collections.sort(list, new Comparator<String>() {
			    @Override
			    public int compare(String lhs, String rhs) {
			    	int result = 0;
			    	String a = stripPath(lhs);
			    	String b = stripPath(rhs);
			    	if (a.startsWith("G_")) a = a.substring(2);
			    	if (b.startsWith("G_")) b = b.substring(2);
			    	if (Long.parseLong(a) == Long.parseLong(b)) result = 0;
			    	else if (Long.parseLong(a) > Long.parseLong(b)) result = -1;
			    	else if (Long.parseLong(a) < Long.parseLong(b)) result = 1;
			    	else result = a.compareTo(b);
			    	return result;
			    }
			});
			
			return list;
		}

		/**
		 * True only when every character from startIndex on is a digit and the whole string,
		 * prefix included, is eight characters long: "12345678" and "G_123456" pass, while
		 * "G_12345678" and "1234567" fail.
		 */
		private boolean isDigitsOnly(String v, int startIndex) {
			boolean result = false;
			boolean x = true;

			for (int i = startIndex; i < v.length(); i++) {
				if (Character.isDigit(v.charAt(i))) continue;
				x = false;
				break;
			}
			if (v.length() == 8 && x) result = true;

			return result;
		}

		Response() {

		}

		/**
		 * Like the other single-setting getters here, returns the first argument's first unnamed
		 * value when the operation matches, else an empty string.
		 */
		public String getLiveViewImageQuality() {
			return (operation.equals("GetLiveViewImageQuality")? getArgumentValue(0) : "");
		}

		/**
		 * Copies so the parsed order of getFileList is kept; getFileList gives null for other
		 * operations and copying null throws NullPointerException, so call this only on a
		 * GetFileList reply.
		 */
		public List<String> getSortedFileList() {
			ArrayList<String> result = new ArrayList<>(getFileList());
			sortByNumber(result);

			return result;
		}

		public String getBuzzerLevel(){
			return (operation.equals("GetBuzzerLevel")? getArgumentValue(0) : "");
		}

		public String getAudioMode(){
			return (operation.equals("GetAudioMode")? getArgumentValue(0) : "");
		}

		public Multimap<String, Map<String, String>> getArguments(){
			return arguments;
		}

		public String getWdrEna(){
			return (operation.equals("GetWdrEna")? getArgumentValue(0) : "");
		}

		public String getWdrEnaAct(){
			return (operation.equals("GetWdrEnaAct")? getArgumentValue(0) : "");
		}

		public String getWdrEnaDrv(){
			return (operation.equals("GetWdrEnaDrv")? getArgumentValue(0) : "");
		}

		public String getWdrEnaPrk(){
			return (operation.equals("GetWdrEnaPrk")? getArgumentValue(0) : "");
		}

		/**
		 * Only a status text exactly equal to "OK" counts; getError returns the raw status
		 * otherwise.
		 */
		public boolean isOk() {
			return status.equals("OK");
		}

		public String getError() {
			return (isOk() ? "" : status);
		}

		public List<String> getArgumentNames() {
			return argumentNames;
		}

		/**
		 * Reads the first argument without a bounds check, so a GetCameraInfo reply with no
		 * argument throws IndexOutOfBoundsException; getCameraSerial reads the second argument the
		 * same way.
		 */
		public String getCameraModel() {
			String modelName = "";

			if (operation.equals("GetCameraInfo")) {
				String s = argumentNames.get(0);
				HashMap<String, String> i = (HashMap<String, String>)arguments.get(s).toArray()[0];
				modelName = i.get("0").toString();
			}

			return modelName;
		}

		public boolean isConnectionChecked() {
			return operation.equals("CheckConnection");
		}

		public String getDateTime() {
			String d = "";

			if (operation.equals("GetDateTime")) {
				// Removing the "T" between date and time leaves the fourteen digits the pattern
				// expects; dateFormat then picks the output order of day, month and year.
				String s = getArgumentValue(0).replace("T", "");
				Date date = AppUtil.parseDate(s, "yyyyMMddHHmmss");
				String fmt = "";

				if (dateFormat == null) return d;

				switch (dateFormat) {
				case YYYYMMDD:
					fmt = "yyyy/MM/dd HH:mm:ss";
					break;

				case MMDDYYYY:
					fmt = "MM/dd/yyyy HH:mm:ss";
					break;

				case DDMMYYYY:
					fmt = "dd/MM/yyyy HH:mm:ss";
					break;

				default:
					return d;
				}

				d = AppUtil.formatLocal(date, fmt);
			}

			return d;
		}

		public String getAccSensitivity() {
			return (operation.equals("GetAccSensitivity")? getArgumentValue(0) : "");
		}

		public String getShockRecTime() {
			return (operation.equals("GetShockRecTime")? getArgumentValue(0) : "");
		}

		public String getExpoComp() {
			return (operation.equals("GetExpoComp")? getArgumentValue(0) : "");
		}

		/**
		 * Returns the first argument's whole value map, keyed by each value's name attribute or
		 * position, or null for other operations.
		 */
		public HashMap<String, String> getFileInfo() {

			if (operation.equals("GetFileInfo")) {
				return (HashMap<String, String>)arguments.get(argumentNames.get(0)).toArray()[0];
			}

			return null;
		}

		public List<String> getFileList() {
			ArrayList<String> fileList = null;

			if (operation.equals("GetFileList")) {
				fileList = new ArrayList<>();
				// Values are looked up by positions 0 to size-1, so they must be unnamed;
				// parseValue formats its keys with the same default locale, so the keys match.
				HashMap<String, String> fileMap = (HashMap<String, String>)arguments.get("FileList").toArray()[0];
				for (int x = 0; x < fileMap.size(); x++) {
					String s = fileMap.get(String.format(Locale.getDefault(),"%d", x));
					// Keeps the text after the last slash and cuts it at the last dot; a name with
					// no dot makes substring throw StringIndexOutOfBoundsException.
					String fn = s.substring(s.lastIndexOf("/") + 1, s.length());
					fn = fn.substring(0, fn.lastIndexOf("."));

					int start;
					if (fn.startsWith("G_")) {
						start = 2;
					}
					else {
						start = 0;
					}

					// Adds the full path, not the trimmed name, only when the name is eight
					// characters of digits after an optional "G_".
					if (isDigitsOnly(fn, start)) fileList.add(s);
				}
			}

			return fileList;
		}

		public String getCameraSerial() {
			String serial = "";

			if (operation.equals("GetCameraInfo")) {
				String s = argumentNames.get(1);
				HashMap<String, String> i = (HashMap<String, String>)arguments.get(s).toArray()[0];
				serial = i.get("0").toString();
			}

			return serial;
		}

		public String getLang(){
			return (operation.equals("GetLang")? getArgumentValue(0) : "");
		}

		public String getManualPreRec(){
			return (operation.equals("GetManualPreRec")? getArgumentValue(0) : "");
		}

		public String getRecElapsedTime(){
			return (operation.equals("GetRecElapsedTime")? getArgumentValue(0) : "");
		}

		public String getVideoRes(){
			return (operation.equals("GetVideoRes")? getArgumentValue(0) : "");
		}

		public String getManualRecStat(){
			return (operation.equals("GetManualRecStat")? getArgumentValue(0) : "");
		}

		/**
		 * Pairs the first unnamed values of the first two arguments, using "" for a missing
		 * argument, or returns null for other operations.
		 */
		public Pair<String, String> getNetworkInfo(){
			Pair<String, String> info = null;

			if (operation.equals("GetNetworkInfo")) {
				info = new Pair<String, String>(getArgumentValue(0), getArgumentValue(1));
			}

			return info;
		}

		public String getOperation(){
			return operation;
		}

		public String getOperationMode(){
			return (operation.equals("GetOperationMode")? getArgumentValue(0) : "");
		}

		public String getParkingVideoRes(){
			return (operation.equals("GetParkingVideoRes")? getArgumentValue(0) : "");
		}

		public String getParkingSensitivity(){
			return (operation.equals("GetParkingSensitivity")? getArgumentValue(0) : "");
		}

		public String getParkingRecTime(){
			return (operation.equals("GetParkingRecTime")? getArgumentValue(0) : "");
		}

		public String getParkingSwitchTime(){
			return (operation.equals("GetParkingSwitchTime")? getArgumentValue(0) : "");
		}

		public String getParkingWaitTime() {
			return (operation.equals("GetParkingWaitTime")? getArgumentValue(0) : "");
		}

		public String getPartitionPattern() {
			return (operation.equals("GetPartitionPattern")? getArgumentValue(0) : "");
		}

		public String getJpegRes() {
			return (operation.equals("GetJpegRes")? getArgumentValue(0) : "");
		}
	}

	/**
	 * The operation name is the first attribute, whatever it is called. The loop stops at the
	 * first tag that is not an argument, and the final require throws unless that tag ends the
	 * operation.
	 */
	private void parseOperation(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "operation");
		if (parser.getAttributeCount() > 0) response.operation = parser.getAttributeValue(0);
		while (true) {
			parser.nextTag();
			if (!parser.getName().equals("argument")) break;
			parseArgument(parser);
		}
		parser.require(XmlPullParser.END_TAG, null, "operation");
	}

	/**
	 * readText consumes one event: with text inside, the parser stands on the text and nextTag
	 * reaches the end tag; for an empty result it already stands on the end tag, so status stays
	 * "" and nextTag is skipped.
	 */
	private void parseResult(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "result");
		response.status = readText(parser);
		if (parser.getEventType() != XmlPullParser.END_TAG) parser.nextTag();
		parser.require(XmlPullParser.END_TAG, null, "result");
	}

	/**
	 * Advances exactly one event and returns its text only when it is a text event.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
		}
		return result;
	}
	
	/**
	 * Value map of the argument being parsed; parseArgument creates it and parseValue fills it, so
	 * parseValue works only inside parseArgument.
	 */
	private Map<String, String> currentValues;

	private void parseArgument(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "argument");
		if (parser.getAttributeCount() > 0) response.argumentNames.add(parser.getAttributeValue(0));
		currentValues = new HashMap<String, String>();
		// An argument without an attribute adds no name, so its values go under the previous
		// argument's name, and with no earlier name get(-1) throws.
		String argName = response.argumentNames.get(response.argumentNames.size() - 1);
		while (true) {
			parser.nextTag();
			if (!parser.getName().equals("value")) break;
			parseValue(parser);
		}
		// ArrayListMultimap keeps duplicates, so a repeated argument name adds a second map after
		// the first, and getArgumentValue reads only the first.
		response.arguments.put(argName, currentValues);
		parser.require(XmlPullParser.END_TAG, null, "argument");
	}

	private void parseValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "value");
		// Unnamed values are keyed by their position
		String argIndex = String.format(Locale.getDefault(),"%d", currentValues.keySet().size());
		String name = argIndex;
		if (parser.getAttributeCount() > 0) {
			String s = parser.getAttributeValue(0);
			name = s;
		}
		String value = readText(parser);
		currentValues.put(name, value);
		if (parser.getEventType() != XmlPullParser.END_TAG) parser.nextTag();
		parser.require(XmlPullParser.END_TAG, null, "value");
	}
	
	public Response parse(String s) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(s));
		// The first nextTag reaches the root start tag and the second its first child, which the
		// require below demands be output.
		parser.nextTag();
		parser.nextTag();
		dateFormat = DateFormat.fromValue(StorageUtils.getPrefInt(App.getAppContext(), "SelectedFormatDate"));

		parser.require(XmlPullParser.START_TAG, null, "output");
		// Each handler consumes its element through its end tag, so the next END_TAG seen here is
		// output's own; any other child element ends the loop at its own end tag and the require
		// after the loop throws.
		while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("result")) {
			    parseResult(parser);
			}
			else if (name.equals("operation")) {
                parseOperation(parser);
            }
		}
		parser.require(XmlPullParser.END_TAG, null, "output");
		return response;
	}
}
