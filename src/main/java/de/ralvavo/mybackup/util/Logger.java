/*
 * Writes log messages to logcat under the tag MyBackup and, once logToFile has set a file, also
 * appends them there with a timestamp and level name. The file is held in one static field, so
 * logToFile and stopLogToFile switch file output on and off for the whole process. Exceptions are
 * logged as their full stack trace text. emergency ignores this setting and writes a stack trace
 * to a fixed file on external storage.
 */
package de.ralvavo.mybackup.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	public static final int DEBUG = 0;
	public static final int WARNING = 1;
	public static final int NOTICE = 2;
	public static final int CRITICAL = 3;
	
	private static String[] typePrefixes = {"DEBUG", "WARNING", "NOTICE", "CRITICAL"};
	
	private static File logFile;
	
	public Logger() {
		Log.d("MyBackup", "Starting logger");
		// Constructing a Logger clears the shared file field, turning file output off for every
		// caller.
		Logger.logFile = null;
	}
	
	public static void logToFile(String logFileName) {
		Log.d("MyBackup", "Logging to file [" + logFileName + "]");		
		try {
			// The field is set before createNewFile, so it stays set even when creating the file
			// fails.
			Logger.logFile = new File(logFileName);
			if (!Logger.logFile.exists()) {
				Logger.logFile.createNewFile();
			}
		} catch (IOException e) {
			Log.d("MyBackup", e.toString());
		}
	}
	
	public static void stopLogToFile() {
		Logger.logFile = null;
	}
	
	public static void debug(String message) {
		Logger.doLog(Logger.DEBUG, message);
	}
	public static void debug(Exception e) {
		Logger.doLog(Logger.DEBUG, e);
	}
	public static void warn(String message) {
		Logger.doLog(Logger.WARNING, message);		
	}
	public static void warn(Exception e) {
		Logger.doLog(Logger.WARNING, e);		
	}
	public static void notice(String message) {
		Logger.doLog(Logger.NOTICE, message);		
	}
	public static void notice(Exception e) {
		Logger.doLog(Logger.NOTICE, e);		
	}
	public static void crit(String message) {
		Logger.doLog(Logger.CRITICAL, message);		
	}	
	public static void crit(Exception e) {
		Logger.doLog(Logger.CRITICAL, e);		
	}
	public static void doLog(int level, Exception e) {
		StringWriter stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));
		doLog(level, stackTrace.toString());
				
	}
	/**
	 * Log with level level with message message
	 * 
	 * @param level Log level
	 * @param message Message to log
	 */
	public static void doLog(int level, String message) {
		// level must be one of the four constants, since it indexes typePrefixes; a file line
		// reads like [yyyy-MM-dd HH:mm:ss] WARNING: message.
		try {
			if (Logger.logFile != null) {
				// Opened in append mode and closed on every call, so each line reaches the file
				// before the method returns.
				FileWriter fileWriter = new FileWriter(Logger.logFile, true);
				BufferedWriter out = new BufferedWriter(fileWriter);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				out.append(String.format("[%s] %s: ", sdf.format(new Date()), Logger.typePrefixes[level]));
				out.append(message);
				out.newLine();
				
				out.close();
				fileWriter.close();
			}
			
			// An IOException while writing the file skips this logcat output and logs only the
			// exception; NOTICE and CRITICAL both go out at error priority.
			switch(level) {
				case Logger.DEBUG:
					Log.d("MyBackup", message);
					break;
				case Logger.WARNING:
					Log.w("MyBackup", message);
					break;
				case Logger.NOTICE:
					Log.e("MyBackup", message);
					break;
				case Logger.CRITICAL:
					Log.e("MyBackup", message);
					break;
			}
		} catch (IOException e) {
			Log.v("MyBackup", e.toString());
		}		
	}
	
	public static void emergency(Exception e) {
		StringWriter stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));
		// Logcat gets only the exception's one-line text; the file below gets the full trace.
		Log.v("MyBackup", e.toString());
		
		try {
			// Written even when file logging is off, and always labelled CRITICAL.
			File emergencyFile = new File(Environment.getExternalStorageDirectory().toString() + "/MyBackup-EMERGENCY.log");
			if (!emergencyFile.exists()) {
				emergencyFile.createNewFile();
			}
			FileWriter fileWriter = new FileWriter(emergencyFile, true);
			BufferedWriter out = new BufferedWriter(fileWriter);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			out.append(String.format("[%s] %s: ", sdf.format(new Date()), Logger.typePrefixes[Logger.CRITICAL]));
			out.append(stackTrace.toString());
			out.newLine();
			
			out.close();
			fileWriter.close();

		} catch(IOException ex) {
			Log.v("MyBackup", ex.toString());
		}
	}
}
