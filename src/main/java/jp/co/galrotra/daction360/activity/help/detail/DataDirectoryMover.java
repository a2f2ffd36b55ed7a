/*
 * Moves one recorded video from a source data directory to a destination and registers it again in
 * the database. addDataDirectory first picks a name that does not clash with names already
 * recorded. It then loads the video's record into the static currentVideoInfo and calls
 * moveVideoToDirectory, which renames the file in its source folder, moves it into the same-named
 * folder under the destination, and inserts a fresh record. Afterwards removeDuplicateVideo
 * deletes the records under the old name. The shared static field ties these steps together, so
 * calls must not overlap.
 */
package jp.co.galrotra.daction360.activity.help.detail;

import java.io.File;
import java.util.List;

import jp.co.galrotra.daction360.util.device.AppLog;

public class DataDirectoryMover {
	
	private static final String TAG = "j";
	
	private static VideoRecordInfo currentVideoInfo;
	
	/**
	 * Checks candidates against the names returned by
	 * VideoManagementDatabase.getExternalFileNames. While a candidate is in that list, the counter
	 * in parentheses is placed between FileUtils.removeExtension's result and the text from the
	 * last dot. For example, with "a.mp4" taken and removeExtension yielding "a", the result is
	 * "a(1).mp4". With no clash, or a null list, the argument itself (the same object) is
	 * returned.
	 */
	private static String makeUniqueFileName(String sourcePath, String currentFileName) {
		
		List<String> fName = VideoManagementDatabase.getExternalFileNames(sourcePath);
		
		if (fName == null) return currentFileName;
		
		String changedFileExt = "";
		
		boolean isLoop = true;
		String changedFileName = currentFileName;
		int cnt = 0;
		
		while (isLoop) {
			
			// cnt counts every pass, including the final one that finds no clash, so it is 1 when
			// the original name is free.
			cnt += 1;
			
			if (fName.contains(changedFileName)) {
				
				// ファイルの拡張子取得
				int extPos = changedFileName.lastIndexOf(".");
				changedFileExt = changedFileName.substring(extPos);
				
				changedFileName = FileUtils.removeExtension(changedFileName);
				changedFileName = changedFileName + "(" + cnt + ")" + changedFileExt;
				
			} else {
				isLoop = false;
			}
		}
	
		// More than 999999 passes yields the marker "InvalidNumber", which addDataDirectory checks
		// before moving anything.
		if (cnt > 999999) {
			changedFileName = "InvalidNumber";
	    }
		
		return changedFileName;
	}
	
	public static void addDataDirectory(final String currentFileName, String sourcePath, String distPath) throws Exception {
	
	   try {
		
		AppLog.info(TAG, "[ChangeAppDataDirectoryFragment] addDataDirectory: " + currentFileName);
		
		String changedFileName = DataDirectoryMover.makeUniqueFileName(distPath, currentFileName);
		
		// When the marker is returned, no file is moved, but removeDuplicateVideo below still
		// runs.
		if (changedFileName != "InvalidNumber") {
			currentVideoInfo = VideoManagementDatabase.findVideoManagement(currentFileName);
			
			// When no record has this file name, nothing is moved.
			if (currentVideoInfo != null) {
				AppLog.info(TAG, "[ChangeAppDataDirectoryFragment] videoManagementDataInfo folderName: " + currentVideoInfo.folderName);
				moveVideoToDirectory(currentFileName, changedFileName, sourcePath, distPath);
			}
		}
		
		VideoManagementDatabase.removeDuplicateVideo(currentFileName, sourcePath);
		
	   } catch(Exception ex) {  
		   ex.printStackTrace();
		   throw ex;
	   }
	}
	
	/**
	 * Order matters here. The rename inside the source folder comes first, so the move looks for
	 * the new name. The record is inserted only after the move returns without throwing, and only
	 * then is currentVideoInfo cleared.
	 */
	private static void moveVideoToDirectory(String currentFileName, String changedFileName, String sourcePath, String distPath) throws Exception {
	
	   try {
		String changedMP4FileName = renameVideoFile(currentFileName, changedFileName, sourcePath);
		String videoPath = sourcePath + "/" + currentVideoInfo.folderName;
		String newVideoPath = distPath + "/" + currentVideoInfo.folderName;
		moveVideoFiles(changedMP4FileName, videoPath, newVideoPath);
		VideoManagementDatabase.insertVideoManagement(distPath, currentVideoInfo);
		currentVideoInfo = null;
		
	   } catch(Exception ex) {  
		   ex.printStackTrace();
		   throw ex;
	   }
	}
	
	private static void moveVideoFiles(String fullFileName, String fromPath, String toPath) {
	    
	    File fromPathFolder = new File(fromPath);
	    File toPathFolder = new File(toPath);
	    
        Boolean isSuccess = true;
	    
	    if (!toPathFolder.exists()) {
	        isSuccess = toPathFolder.mkdirs();
        }

        if (isSuccess) {
            isSuccess = FileUtils.moveFile(fullFileName, fromPath, toPath);
        } else {
            isSuccess = false;
        }
	    
	    // The result is logged; a failed move stops the record from being inserted.
	    AppLog.info(TAG, "[ChangeAppDataDirectoryFragment] moveVideoFiles: " + isSuccess);
	    if (!isSuccess) {
	        throw new IllegalStateException("moveVideoFiles failed: " + fullFileName);
	    }
	}
	
	/**
	 * Returns early when the chosen name is the same object as the old name, which is what
	 * makeUniqueFileName hands back when there is no clash. Otherwise it renames the file inside
	 * the record's folder under videoPath and stores the new name in currentVideoInfo, so the
	 * record inserted afterwards carries that name.
	 */
	private static String renameVideoFile(String name, String recentName, String videoPath) {
		
		AppLog.info(TAG, "[ChangeAppDataDirectoryFragment] oldName: " + name + ", newName?: " + recentName);
		
	    if (name == recentName) {
	    	return name;
	    }
	    
	    FileUtils.renameFile(name, recentName, videoPath + "/" + currentVideoInfo.folderName);
	    currentVideoInfo.fileName = recentName;
	    
	    return recentName;
	}
}
