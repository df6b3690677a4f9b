/*
 * Writes a block of text, such as SQL commands that were run, to a file under the log folder of
 * the directory named by the archive.home system property.
 */
package archive;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class cleanCustom {
	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
	private static final String OUT_SUBDIR = "log";

	/**
	 * Write the commands (or list) to the file under ${archive.home}/log.
	 * @param pFileName
	 * @param pCommands
	 */
	public static void logDeleteCommand(String pFileName, StringBuilder pCommands) {
		// If archive.home is unset, getProperty returns null and the StringBuilder constructor
		// throws a NullPointerException here, outside the try, so the caller gets it.
		File tLogFile = new File(new StringBuilder(System.getProperty(PROPERTY_PATH_KEY_VALUE)).append("/")
				.append(OUT_SUBDIR).append("/").append(pFileName).toString());
		try {
			// Replaces any existing file of that name; a write error is only printed, not passed
			// on.
			FileUtils.writeStringToFile(tLogFile, pCommands.toString(), "UTF-8");
			System.out.println(new StringBuilder("Write commands to ").append(tLogFile.getPath()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
