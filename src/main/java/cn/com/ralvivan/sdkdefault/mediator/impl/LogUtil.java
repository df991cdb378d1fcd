/*
 * Sends log messages to Android logcat and, when file copying is on, also appends them to rotating
 * files under external storage. Each public method compares the static LEVEL with its own constant
 * and sends the message to the matching Log call under a bracketed tag. If IS_SYNS is set, it then
 * hands the message to LogFile. LogFile picks the target file through getFile, which shares the
 * rotation state (IF_START_NEWLOG, CURRENT_LOG_NAME, FILE_LOG_COUNT) with startNewLog under the
 * LogUtil class lock. File writing is off until setSyns(true) is called, and setLogFilePath or
 * setDefaultFilePath chooses the directory.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {
	/**
	 * Highest possible level: the print methods test LEVEL <= P, which holds for any int, so they
	 * always reach logcat.
	 */
	private static final int P = Integer.MAX_VALUE;
	/**
	 * A method logs when LEVEL is at or below its constant. With LEVEL = 3, i (3<=3), d (3<=4) and
	 * e (3<=5) log, while v (3<=1) and w (3<=2) stay silent; with the default P none of these five
	 * log.
	 */
	public static final int V = 1;
	public static final int W = 2;
	public static final int I = 3;
	public static final int D = 4;
	public static final int E = 5;
	private static final String _L = "[";
	private static final String _R = "]";

	// default level is Print
	public static int LEVEL = P;

	// 默认不同步写日志文件
	private static boolean IS_SYNS = false;
	/**
	 * getFile returns null when this is null or empty, and each file write then only reports an
	 * error to logcat.
	 */
	private static String LOG_FILE_DIR = Environment.getExternalStorageDirectory() + "/SenterVer";
	private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
	/**
	 * True when the next write must open a new file; getFile clears it once a file is created and
	 * CURRENT_LOG_NAME holds that file's path.
	 */
	private static boolean IF_START_NEWLOG = true;
	private static String CURRENT_LOG_NAME = "";
	private static int FILE_LOG_COUNT = 0;
	/**
	 * Rotation threshold of 6 * 1024 * 1024 = 6,291,456 bytes; once the current file reaches it,
	 * getFile opens a new one.
	 */
	private static int LOG_MAX_SIZE = 6 * 1024 * 1024;

	/**
	 * Today's date as yyyyMMdd, used only for the fallback file name in getFile.
	 */
	private static String getCurrTimeDir() {
		return sdf.format(new Date());
	}

	private static class SDcardUtil {
		@SuppressWarnings("deprecation")
		public static String getPath() {
			String sdDir = null;
			boolean sdCardExist = isMounted();
			if (sdCardExist) {
				sdDir = Environment.getExternalStorageDirectory().getPath();
			} else {
				LogFile.print("please check if sd card is not mounted");
				sdDir = "";
			}
			return sdDir;
		}

		public static boolean isMounted() {
			return Environment.isExternalStorageEmulated();
		}
	}

	private static class LogFile {
		/**
		 * Returns the file to append to, or null when no directory is set. Rotation state is read
		 * and changed under the LogUtil class lock, the same lock that startNewLog and setSyns
		 * take.
		 */
		private final static File getFile() {
			if (TextUtils.isEmpty(LOG_FILE_DIR)) {
				return null;
			} else {
				File file = null;
				synchronized (LogUtil.class) {
					if (!IF_START_NEWLOG) {
						file = new File(CURRENT_LOG_NAME);
						// The current file is full, so this raises the flag and recurses once into
						// the new-file branch.
						if (file.length() >= LOG_MAX_SIZE) {
							IF_START_NEWLOG = true;
							return getFile();
						}
					} else {
						File dir = new File(LOG_FILE_DIR);
						if (dir.exists() == false) {
							dir.mkdirs();
						}
						// Names are stamped to the second, so a second new file within the same
						// second finds the name taken and goes to the else branch.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss", Locale.getDefault());
						file = new File(dir.getAbsolutePath() + File.separator + sdf.format(new Date()) + ".log");
						if (file.exists() == false) {
							try {
								file.createNewFile();
								FILE_LOG_COUNT = 0;
								IF_START_NEWLOG = false;
								CURRENT_LOG_NAME = file.getAbsolutePath();
							} catch (IOException e) {
								print("createFile error , " + e.getMessage());
							}
						} else {
							// Fallback name yyyyMMdd_N.log, where N counts up on each collision;
							// FileWriter creates the file on the first write. IF_START_NEWLOG
							// stays true and CURRENT_LOG_NAME is unchanged, so the next call tries
							// a fresh timestamped name again.
							if (IF_START_NEWLOG) {
								FILE_LOG_COUNT++;
								file = new File(dir.getAbsolutePath() + File.separator + getCurrTimeDir() + "_" + FILE_LOG_COUNT + ".log");
							}
						}
					}
				}
				return file;
			}
		}

		private static void print(String msg) {
			// Internal errors always go to logcat at error level, with the message itself used as
			// the bracketed tag.
			if (LEVEL <= P) {
				Log.e(getTag(msg), msg);
			}
		}

		/**
		 * Appends the full stack trace, unlike getMessage, which keeps only two frames for logcat.
		 * Closing the PrintWriter also closes the FileWriter.
		 */
		public static synchronized void writeLog(String tag, Exception exp) {
			File file = getFile();
			if (file != null) {
				FileWriter fileWriter = null;
				PrintWriter printWriter = null;
				try {
					fileWriter = new FileWriter(file, true);
					printWriter = new PrintWriter(fileWriter);
					printWriter.append("\n");// newline
					printWriter.append("[" + tag + "] ");
					exp.printStackTrace(printWriter);
					printWriter.flush();
				} catch (IOException e) {
					print("writeLog error, " + e.getMessage());
				} finally {
					if (printWriter != null) printWriter.close();
				}
			} else {
				print("writeLog error, due to the file dir is error");
			}
		}

		public static synchronized void writeLog(String tag, String message) {
			File file = getFile();
			if (file != null) {
				// cache
				FileWriter fileWriter = null;
				BufferedWriter bufferedWriter = null;
				try {
					fileWriter = new FileWriter(file, true);
					bufferedWriter = new BufferedWriter(fileWriter);
					bufferedWriter.append("\r\n");// newline
					// Each entry is a line break, then "yyyy-MM-dd HH:mm:ss [tag] message", then
					// another line break.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.getDefault());
					bufferedWriter.append(sdf.format(new Date()));
					bufferedWriter.append("[" + tag + "] ");
					bufferedWriter.append(message);
					bufferedWriter.append("\r\n");
					bufferedWriter.flush();
				} catch (IOException e) {
					print("writeLog error, " + e.getMessage());
				} finally {
					try {
						if (bufferedWriter != null) bufferedWriter.close();
					} catch (IOException e) {
						print("writeLog error, " + e.getMessage());
					}
				}
			} else {
				print("writeLog error, due to the file dir is error");
			}
		}
	}

	/**
	 * Builds a short logcat body: the exception's toString, then at most two frames as
	 * Class.method[line], then the cause's message. For frames a.B.run:10, a.B.go:4 and a.C.x:1,
	 * only "a.B.run[10]" and "a.B.go[4]" are kept.
	 */
	private static String getMessage(Exception exp) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] element = exp.getStackTrace();
		int i = 0;
		sb.append("\n");
		sb.append(exp.toString());
		sb.append("\n");
		for (StackTraceElement trace : element) {
			sb.append(trace.getClassName());
			sb.append(".");
			sb.append(trace.getMethodName());
			sb.append("[");
			sb.append(trace.getLineNumber());
			sb.append("]");
			sb.append("\n");
			if (++i >= 2) break;
		}
		if (exp.getCause() != null) {
			sb.append("Caused by: ");
			sb.append(exp.getCause().getMessage());
		}
		return sb.toString();
	}

	/**
	 * Wraps the tag in brackets, so "Net" becomes "[Net]". A null or empty tag uses the simple
	 * class name of the caller of the logging method instead.
	 */
	private static String getTag(String msg) {
		String tag;
		// frame 0 is getTag, 1 the logging method, 2 its caller
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (TextUtils.isEmpty(msg) && stack.length > 2) {
			String name = stack[2].getClassName();
			tag = _L + name.substring(name.lastIndexOf(".") + 1) + _R;
		} else {
			tag = _L + msg + _R;
		}
		return tag;
	}

	/**
	 * Logs at error level whatever LEVEL is, since LEVEL <= P always holds.
	 */
	public static final void print(String tag, Exception exp) {
		if (LEVEL <= P) {
			Log.e(getTag(tag), getMessage(exp));
			// The file copy gets the raw tag and writeLog adds its own brackets, so an empty tag
			// is written as "[]" instead of the caller's class name.
			if (IS_SYNS) {
				LogFile.writeLog(tag, exp);
			}
		}
	}

	public static final void print(String tag, String message) {
		if (LEVEL <= P) {
			Log.e(getTag(tag), message);
			if (IS_SYNS) {
				LogFile.writeLog(tag, message);
			}
		}
	}

	public static final void setDefaultFilePath(Context context) {
		// Turns the package name into a path under external storage, so "com.a.b" becomes "<sd>/com/a/b".
		String pkName = context.getPackageName().replaceAll("\\.", "\\/");
		setLogFilePath(Environment.getExternalStorageDirectory() + "/" + pkName);
	}

	public static final void setLogFilePath(String dir) {
		LOG_FILE_DIR = dir;
	}

	/**
	 * Turns file copies on or off for all later log calls; logcat output is not affected.
	 */
	public static final void setSyns(boolean isSyns) {
		synchronized (LogUtil.class) {
			IS_SYNS = isSyns;
		}
	}

	/**
	 * Forces the next file write to open a new file instead of appending to CURRENT_LOG_NAME.
	 */
	public static final void startNewLog() {
		synchronized (LogUtil.class) {
			IF_START_NEWLOG = true;
		}
	}

	public static final void v(String tag, Exception exp) {
		if (LEVEL <= V) {
			Log.v(getTag(tag), getMessage(exp));
			if (IS_SYNS) {
				LogFile.writeLog(tag, exp);
			}
		}
	}

	public static final void v(String tag, String message) {
		if (LEVEL <= V) {
			Log.v(getTag(tag), message);
			if (IS_SYNS) {
				LogFile.writeLog(tag, message);
			}
		}
	}

	public static final void d(String tag, Exception exp) {
		if (LEVEL <= D) {
			Log.d(getTag(tag), getMessage(exp));
			if (IS_SYNS) {
				LogFile.writeLog(tag, exp);
			}
		}
	}

	public static final void d(String tag, String message) {
		if (LEVEL <= D) {
			Log.d(getTag(tag), message);
			if (IS_SYNS) {
				LogFile.writeLog(tag, message);
			}
		}
	}

	public static final void i(String tag, Exception exp) {
		if (LEVEL <= I) {
			Log.i(getTag(tag), getMessage(exp));
			if (IS_SYNS) {
				LogFile.writeLog(tag, exp);
			}
		}
	}

	public static final void i(String tag, String message) {
		if (LEVEL <= I) {
			Log.i(getTag(tag), message);
			if (IS_SYNS) {
				LogFile.writeLog(tag, message);
			}
		}
	}

	public static final void w(String tag, Exception exp) {
		if (LEVEL <= W) {
			Log.w(getTag(tag), getMessage(exp));
			if (IS_SYNS) {
				LogFile.writeLog(tag, exp);
			}
		}
	}

	public static final void w(String tag, String message) {
		if (LEVEL <= W) {
			Log.w(getTag(tag), message);
			if (IS_SYNS) {
				LogFile.writeLog(tag, message);
			}
		}
	}

	public static final void e(String tag, Exception exp) {
		if (LEVEL <= E) {
			Log.e(getTag(tag), getMessage(exp));
			if (IS_SYNS) {
				LogFile.writeLog(tag, exp);
			}
		}
	}

	/**
	 * Error level is the widest of the five: it logs for any LEVEL up to 5.
	 */
	public static final void e(String tag, String message) {
		if (LEVEL <= E) {
			Log.e(getTag(tag), message);
			if (IS_SYNS) {
				LogFile.writeLog(tag, message);
			}
		}
	}
}
