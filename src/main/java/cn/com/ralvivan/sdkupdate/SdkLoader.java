/*
 * Finds, for a requested interface, a class that implements it, taken either from a downloaded jar
 * stored on the device or from four built-in default reader classes, and can fetch newer jars from
 * a server in the background. Storage sits under an app-private directory with a "0" staging area
 * and a "1" area that holds numbered version folders, each containing a class-name list "a" and
 * "a.jar". On first use, loadClassOf keeps only the highest-numbered valid folder, loads the
 * classes it lists through a DexClassLoader and records that folder in system properties, which
 * loadSoAs reads to locate native libraries. A download holds a file lock on "1/x", compares the
 * remote and local version numbers, unzips into "-1" and then renames that folder to the version
 * number, so an instance that has already filled its class list keeps using it.
 */
package cn.com.ralvivan.sdkupdate;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.com.ralvivan.sdkdefault.mediator.BCardRead;
import cn.com.ralvivan.sdkdefault.mediator.NCardRead;
import cn.com.ralvivan.sdkdefault.mediator.OCardRead;
import cn.com.ralvivan.sdkdefault.mediator.SPCardRead;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SdkLoader {

	/**
	 * Created eagerly, so getInstance never returns null and all callers share one class list and
	 * cache.
	 */
	private static SdkLoader singlton = new SdkLoader();

	public static final synchronized SdkLoader getInstance() {
		return singlton;
	}

	private SdkLoader() {
	}

	/**
	 * Precedence makes the check (loadedClasses == null && context == null) || inteface == null,
	 * so context may be null only after a first successful call. The result is the first class, in
	 * list order, whose directly declared interfaces include inteface. Interfaces inherited from a
	 * superclass are not seen.
	 */
	public synchronized Class<?> loadClassOf(Context context, Class<?> inteface) {
		if (loadedClasses == null && context == null || inteface == null) {
			throw new IllegalArgumentException();
		}
		if (loadedClasses == null) {
			try {
				// The root must be resolved first, because the "0" and "1" paths are built from
				// the cached root; the second call returns the same cached "1" directory.
				confirmPathFile_Root(context);
				confirmPathFile_Root_Downloading();
				confirmPathFile_Root_Downloaded();
				File sdkDownloadedFilePath = confirmPathFile_Root_Downloaded();
				List<Class<?>> clazz = null;
				try {
					clazz = loadClassesOnLocal(context, sdkDownloadedFilePath);
					if (clazz != null) {
						// A null list means no usable version folder exists. A listed class that
						// cannot be found throws ClassNotFoundException instead, and either way
						// execution falls through to the defaults.
						loadedClasses = clazz;
						if (Settings.allowLog)
							Log.e(TAG, "load download");
					}
				} catch (ClassNotFoundException e) {
					if (Settings.allowLog)
						e.printStackTrace();
				}
			} catch (IOException e) {
				if (Settings.allowLog)
					e.printStackTrace();
			}

			// The built-in classes are used only when nothing was loaded from disk, and their
			// order decides which one wins if two of them implement the same interface.
			if (loadedClasses == null) {
				loadedClasses = new ArrayList<Class<?>>();
				loadedClasses.add(NCardRead.class);
				loadedClasses.add(OCardRead.class);
				loadedClasses.add(BCardRead.class);
				loadedClasses.add(SPCardRead.class);
				if (Settings.allowLog)
					Log.e(TAG, "current using default implementation");
			}
		}

		// Only hits are cached; a miss returns null and rescans the list on every later call.
		if (loadedClassesCache.get(inteface) == null) {
			for (int i = 0; i < loadedClasses.size(); i++) {
				Class<?> aClass = loadedClasses.get(i);
				for (Class<?> eleInterface : aClass.getInterfaces()) {
					if (eleInterface.equals(inteface)) {
						loadedClassesCache.put(inteface, aClass);
						return aClass;
					}
				}
			}
			return null;
		} else {
			return loadedClassesCache.get(inteface);
		}
	}

	private List<Class<?>> loadedClasses;
	/**
	 * Maps each requested interface to the class found for it; it is filled lazily and never
	 * cleared.
	 */
	private HashMap<Class<?>, Class<?>> loadedClassesCache = new HashMap<Class<?>, Class<?>>();

	/**
	 * 加载特化其他sdk的库文件 返回值true表示已加载完毕
	 */
	public boolean loadSoAs(String dirShortName, String soShortName) {
		if (Settings.allowLog)
			Log.e(TAG, dirShortName + soShortName);

		// Tracks, per directory name, which library names have already been loaded, so that a
		// repeat call returns true without touching the disk.
		if (loadedSos.get(dirShortName) == null) {
			loadedSos.put(dirShortName, new HashSet<String>());
		}
		if (loadedSos.get(dirShortName).contains(soShortName)) {
			if (Settings.allowLog)
				Log.e(TAG, "return true");
			return true;
		}
		boolean result = false;
		try {
			// The base path comes from the property set in loadClassesOnLocal, so without a loaded
			// downloaded version this returns false. Example: base "/d/1/5", dir "arm", name "x"
			// gives "/d/1/5/arm/libx.so".
			String libPathName = System.getProperty(System_Property_CurrentSdk_FullPath);
			if (libPathName != null && libPathName.length() == 0) {
				libPathName = null;
			}

			if (libPathName != null) {
				libPathName = libPathName + "/" + dirShortName + "/" + "lib" + soShortName + ".so";
			}
			if (Settings.allowLog)
				Log.e(TAG, libPathName);
			if (libPathName == null || !new File(libPathName).exists()) {
				libPathName = null;
			}
			if (libPathName != null) {
				if (Settings.allowLog)
					Log.v("SdkLoader", "will load so form " + libPathName);
				// The name is recorded only after System.load returns, so a load that fails with
				// UnsatisfiedLinkError is caught, returns false and is retried on the next call.
				System.load(libPathName);
				loadedSos.get(dirShortName).add(soShortName);
				result = true;
			} else {
				result = false;
			}

		} catch (Exception | UnsatisfiedLinkError e) {
			if (Settings.allowLog)
				e.printStackTrace();
		}
		return result;
	}

	private final HashMap<String, HashSet<String>> loadedSos = new HashMap<String, HashSet<String>>();

	// 下载

	void tryDownloadNewSdk2Local(Context context, final String ip, final int normalPort) {
		if (Settings.allowLog)
			Log.e(TAG, "tryDownloadNewSdk2Local");
		// The flag is static and never reset, so only the first call in a process starts a
		// download, even if that attempt later fails.
		if (!syncDownload_downloaded.compareAndSet(false, true)) {
			if (Settings.allowLog)
				Log.e(TAG, "tryDownloadNewSdk2Local return");
			return;
		}

		Thread thread = new Thread() {
			public void run() {
				try {
					if (Settings.allowLog)
						Log.e(TAG, "tryDownloadNewSdk2Local run");
					// confirmPathFile_Root has to run before the other two, since it is what sets
					// the root they are built on.
					confirmPathFile_Root(context);
					confirmPathFile_Root_Downloading();
					confirmPathFile_Root_Downloaded();
					if (Settings.allowLog)
						Log.e(TAG, "tryDownloadNewSdk2Local run 1");
					File sdkAllPathFile = confirmPathFile_Root(context);
					URL urlVersion = Settings.urlOfSdkVersion(ip, normalPort);
					URL urlSdk = Settings.urlOfSdk(ip, normalPort);
					if (Settings.allowLog)
						Log.e(TAG, "tryDownloadNewSdk2Local run2");
					loadClassesFromServer(context, sdkAllPathFile, urlVersion, urlSdk);
				} catch (IOException e) {
					if (Settings.allowLog)
						e.printStackTrace();
				} catch (InterruptedException e) {
					if (Settings.allowLog)
						e.printStackTrace();
				} catch (Exception e) {
					if (Settings.allowLog)
						e.printStackTrace();
				}
			};
		};
		// A daemon thread, so a download still running does not keep the VM alive.
		thread.setDaemon(true);
		thread.start();

	}

	private List<Class<?>> loadClassesOnLocal(Context context, File sdkDownloadedPath)
			throws IOException, ClassNotFoundException {
		File ultraFilePath = loadClassesOnLocal_clearAndGetTheFilePath(sdkDownloadedPath);
		if (ultraFilePath == null) {
			return null;
		}

		File ultraScription = new File(ultraFilePath, SdkPathName_Downloaded_ASdk_ScriptrionFileName);
		File ultraJar = new File(ultraFilePath, SdkPathName_Downloaded_ASdk_JarFileName);

		FileInputStream ultraScriptionContent = new FileInputStream(ultraScription);
		// The whole list file is read into one buffer, and the loop repeats because a single read
		// may return fewer bytes than requested.
		byte[] tmp = new byte[(int) ultraScription.length()];
		try {
			int c = 0;
			while (c < tmp.length)
				c += ultraScriptionContent.read(tmp, c, tmp.length - c);
		} finally {
			ultraScriptionContent.close();
		}
		ultraScriptionContent = null;
		// The character class splits on any run of CR, LF or a literal '|'. A leading line break
		// leaves an empty first element, which is skipped further down.
		String[] classNames = new String(tmp).split("[\r|\n]+");
		tmp = null;
		for (int i = 0; i < classNames.length; i++) {
			if (classNames[i] != null) {
				classNames[i] = classNames[i].trim();
			}
		}
		// The optimized-dex directory is wiped and recreated on every load, so stale output from
		// earlier jars is never reused.
		File optimizedDexOutputPath = new File(ultraFilePath, SdkPathName_Downloaded_ASdk_optimizedDexOutputPath);
		delete(optimizedDexOutputPath);
		optimizedDexOutputPath.mkdirs();
		if (!optimizedDexOutputPath.exists())
			throw new IOException("op files cannt create");

		// The jar's own folder serves as the native-library search path, and the app's class
		// loader is the parent.
		DexClassLoader cl = new DexClassLoader(ultraJar.getAbsolutePath(), optimizedDexOutputPath.getAbsolutePath(),
				ultraJar.getParentFile().getAbsolutePath(), context.getClassLoader());

		ArrayList<Class<?>> retRaw = new ArrayList<Class<?>>();
		for (int i = 0; i < classNames.length; i++) {
			if (classNames[i] != null && classNames[i].length() != 0) {
				// One unresolvable name throws and discards the whole list, not just that entry.
				Class<?> clazz = cl.loadClass(classNames[i]);
				if (clazz != null) {
					retRaw.add(clazz);
				}
			}
		}

		// The properties are written only while no list has been loaded yet, which keeps loadSoAs
		// pointed at the version actually in use.
		if (loadedClasses == null) {
			if (Settings.allowLog)
				Log.e(TAG, "search out the implementation :" + ultraFilePath.getName());
			System.setProperty(System_Property_CurrentSdk_FullPath, ultraFilePath.getAbsolutePath());
			System.setProperty(System_Property_CurrentSdk_FullPathName, ultraJar.getAbsolutePath());
		}

		return Collections.unmodifiableList(retRaw);
	}

	/**
	 * Returns null either when the directory had to be created or when it was empty. Otherwise it
	 * deletes stray files, folders with non-numeric names and numeric folders that lack "a" or
	 * "a.jar", then keeps only the highest version.
	 */
	private File loadClassesOnLocal_clearAndGetTheFilePath(File sdkDownloadedPath) throws IOException {
		if (sdkDownloadedPath.exists() && !sdkDownloadedPath.isDirectory()) {
			if (Settings.allowLog)
				Log.e(TAG, sdkDownloadedPath.toString() + " is not a Directory,delete it");
			delete(sdkDownloadedPath);
		}

		if (!sdkDownloadedPath.exists()) {
			sdkDownloadedPath.mkdirs();
			if (!sdkDownloadedPath.exists()) {
				throw new FileNotFoundException(sdkDownloadedPath.toString() + " no exists");
			}
		} else {
			File[] fs = sdkDownloadedPath.listFiles();
			if (fs == null || fs.length == 0) {
				return null;
			}
			ArrayList<File> files = new ArrayList<File>();
			for (int i = 0; i < fs.length; i++) {
				files.add(fs[i]);
			}
			// After each removal, i is decremented so the element that shifts into slot i is not
			// skipped.
			for (int i = 0; i < files.size(); i++) {
				File f = files.get(i);
				String fn = f.getName();
				// The staging folder "-1" and the lock file "x" are left on disk and simply
				// excluded from the candidates.
				if (fn.equals(SdkPathName_Downloaded_NewSdk)) {
					files.remove(i);
					i = i - 1;
					continue;
				}
				if (fn.equals(SdkPathName_Downloaded_LockFile)) {
					files.remove(i);
					i = i - 1;
					continue;
				}

				if (!f.isDirectory()) {
					// 不是文件夹
					delete(f);
					files.remove(i);
					i = i - 1;
					continue;
				} else {
					// 是 文件夹，名称不是纯粹数字
					try {
						Long.valueOf(fn);
					} catch (Exception e) {
						delete(f);
						files.remove(i);
						i = i - 1;
						continue;
					}
					// 名称为纯粹数字
					File fScription = new File(f, SdkPathName_Downloaded_ASdk_ScriptrionFileName);
					File fJar = new File(f, SdkPathName_Downloaded_ASdk_JarFileName);
					if (!fScription.exists() || !fJar.exists()) {
						delete(f);
						files.remove(i);
						i = i - 1;
						continue;
					} else {
						continue;
					}
				}
			}

			// Sorts by numeric value rather than by text, so "9" comes before "10".
			Collections.sort(files, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					long vcl = Long.valueOf(lhs.getName());
					long vch = Long.valueOf(rhs.getName());
					return vcl == vch ? 0 : (vcl > vch ? 1 : -1);
				}
			});
			// 只保留版本号最高的一个
			while (files.size() > 1) {
				delete(files.remove(0));
			}
			File returnFile = null;
			if (files.size() > 0) {
				returnFile = files.remove(0);// 名称为数字的文件夹，包含读配置文件和jar
			}
			return returnFile;
		}
		return null;
	}

	private final boolean loadClassesFromServer(Context context, File sdkAllFolder, URL urlVersion, URL urlSdk)
			throws IOException, InterruptedException {

		if (Settings.allowLog)
			Log.e(TAG, "loadClassesFromServer get in");
		File downloadingZone = confirmPathFile_Root_Downloading();
		File downloadedSdks = confirmPathFile_Root_Downloaded();
		loadClassesFromServer_0checkAndConfirmDirectories(downloadingZone, downloadedSdks);
		File lockFile = confirmPathFile_Root_Downloaded_xLockFile();

		// lock() blocks until the lock is granted, so concurrent downloads serialise on "x" even
		// across processes.
		FileOutputStream fops = new FileOutputStream(lockFile);
		FileLock fl = fops.getChannel().lock();
		try {
			// Clears leftovers from an interrupted run: everything in "0" and any partial "-1"
			// folder.
			loadClassesFromServer_1clearFiles(downloadingZone, downloadedSdks);
			String versionCode = loadClassesFromServer_2getRemoteVersion(urlVersion);
			if (Settings.allowLog)
				Log.e(TAG, "loadClassesFromServer get version on server as " + versionCode);

			try {
				// A remote version that does not parse as a long ends the attempt with false.
				long versionCodeLong = Long.valueOf(versionCode);// remote
				File[] fsFiles = downloadedSdks.listFiles();
				// Any local entry whose numeric name is at least the remote version stops the
				// update. Example: local "5" with remote "5" returns false, while remote "6"
				// continues. The lock file "x" fails to parse and is skipped.
				for (int i = 0; i < fsFiles.length; i++) {
					try {
						String fileName = fsFiles[i].getName();
						if (Settings.allowLog)
							Log.e(TAG, "loadClassesFromServer local versions: " + fileName);
						Long ver = Long.valueOf(fileName);
						if (versionCodeLong <= ver) {
							if (Settings.allowLog)
								Log.e(TAG, "loadClassesFromServer 服务器版本不高于本地版本,无须更新,本地版本:" + fileName);
							return false;
						}
					} catch (Exception e) {
						if (Settings.allowLog)
							if (e != null)
								e.printStackTrace();
					}
				}
				if (Settings.allowLog)
					Log.e(TAG, "find new implementation on server " + versionCodeLong);
			} catch (Exception e) {
				if (Settings.allowLog)
					e.printStackTrace();
				return false;
			}
			File targetPathFile = new File(downloadedSdks, versionCode);
			File targetPathFileTmp = new File(downloadedSdks, SdkPathName_Downloaded_NewSdk);
			if (targetPathFile.exists()) {
				// 该版本已存在
				return false;
			}
			// The archive lands in a temp file inside "0", which the next run's clearing removes.
			File tmpFile = File.createTempFile("000", "000", downloadingZone);
			HttpDownloader.downloadTo2File(urlSdk, tmpFile);
			try {
				// Extracting into "-1" and renaming afterwards means a half-written tree never has
				// a numeric name that the local loader would accept.
				loadClassesFromServer_3ExtZip2(tmpFile.getAbsolutePath(), targetPathFileTmp.getAbsolutePath(),
						false);
				// The version string is stored in the default shared preferences under
				// "SOFTJARVER" as soon as extraction succeeds, before the rename.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putString("SOFTJARVER", versionCode).commit();
				if (Settings.allowLog)
					Log.e(TAG, "download zip ok1");
			} catch (Exception e) {
				if (Settings.allowLog)
					e.printStackTrace();
				delete(tmpFile);
				delete(targetPathFileTmp);
				return false;
			}
			// If the rename fails, an IOException propagates to the thread's catch after the lock
			// is released; the "-1" folder stays until the next clearing.
			if (!targetPathFileTmp.renameTo(targetPathFile)) {
				throw new IOException(targetPathFileTmp.toString() + " cannot be renamed to " + targetPathFile.toString());
			}
			if (Settings.allowLog)
				Log.e(TAG, "loadClassesFromServer complete successfully");
		} finally {
			try {
				fl.release();
			} catch (Exception e) {
				if (Settings.allowLog)
					e.printStackTrace();
			}
			try {
				fops.close();
			} catch (Exception e) {
				if (Settings.allowLog)
					e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Cleanup failures are swallowed so that the download can still proceed.
	 */
	private void loadClassesFromServer_1clearFiles(File downloadingZone, File downloadedSdks) {
		try {
			deleteChildren(downloadingZone);
			File tmpFilePath = new File(downloadedSdks, SdkPathName_Downloaded_NewSdk);
			if (tmpFilePath.exists())
				delete(tmpFilePath);
		} catch (Exception e) {
			if (Settings.allowLog)
				e.printStackTrace();
		}
	}

	private void loadClassesFromServer_0checkAndConfirmDirectories(File downloadingZone, File downloadedSdks)
			throws IOException {
		if (!downloadingZone.exists()) {
			downloadingZone.mkdirs();
			if (!downloadingZone.exists() || !downloadingZone.isDirectory())
				throw new IOException("无法创建SDK下载目录");
		}
		{// 检查时随手确保下载目录存在
			if (!downloadedSdks.exists()) {
				if (Settings.allowLog)
					Log.w(TAG, "sdk下载目录不存在，将尝试创建");
				downloadedSdks.mkdirs();
				if (!downloadedSdks.exists() || !downloadedSdks.isDirectory()) {
					throw new IOException("无法创建已下载SDK目录");
				}
			}
		}
	}

	/**
	 * The response body is decoded with the platform default charset and trimmed, so a trailing
	 * newline does not break Long.valueOf.
	 */
	private final String loadClassesFromServer_2getRemoteVersion(URL urlVersion)
			throws MalformedURLException, InterruptedException, IOException {
		byte[] bs = HttpDownloader.downloadBytesFrom(urlVersion);
		return new String(bs).trim();
	}

	/**
	 * Children are deleted first, because File.delete only removes a directory once it is empty. A
	 * failure is logged but not thrown.
	 */
	private static final void delete(File file) {
		if (file == null || !file.exists())
			return;
		if (file.isDirectory()) {
			File[] fs = file.listFiles();
			if (fs != null)
				for (File f : fs) {
					delete(f);
				}
		}
		file.delete();
		if (file.exists() && Settings.allowLog)
			Log.e(TAG, "文件" + file.toString() + "失败");
		return;
	}

	/**
	 * Empties the directory but keeps the directory itself; a path that is a plain file is
	 * rejected with IllegalArgumentException.
	 */
	private static final void deleteChildren(File path) {
		if (path == null || !path.exists())
			return;
		if (!path.isDirectory())
			throw new IllegalArgumentException(path.toString() + "不是一个目录");

		File[] fs = path.listFiles();
		if (fs == null || fs.length == 0)
			return;
		for (File f : fs) {
			delete(f);
		}
	}

	@SuppressWarnings("unchecked")
	private void loadClassesFromServer_3ExtZip2(String zipFilePath, String unzipFilePath, boolean includeZipFileName)
			throws Exception {
		File zipFile = new File(zipFilePath);
		if (includeZipFileName) {
			// 获取文件名 不带 .
			String fileName = zipFile.getName();
			// Strips the text after the last dot; a name with no dot, or with its only dot at
			// index 0, is kept whole.
			fileName = fileName.substring(0, fileName.lastIndexOf(".") > 0 ? fileName.lastIndexOf(".") : fileName.length());
			// 组合，带上文件名的全路径
			unzipFilePath = unzipFilePath + File.separator + fileName;
		}
		// 创建目录
		File unzipFileDir = new File(unzipFilePath);
		if (!unzipFileDir.exists() || !unzipFileDir.isDirectory()) {
			unzipFileDir.mkdirs();
		}
		// 开始解压
		byte[] buffer = new byte[1024];

		ZipFile zip = new ZipFile(zipFile);
		try {
		// Each entry's canonical path must equal the target or lie beneath it, so an entry such as
		// "../x" aborts the whole extraction.
		String unzipCanonicalPath = unzipFileDir.getCanonicalPath();
		for (Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zip.entries(); entries.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();
			String entryFilePath = unzipFilePath + File.separator + entry.getName();
			String entryCanonicalPath = new File(entryFilePath).getCanonicalPath();
			if (!entryCanonicalPath.equals(unzipCanonicalPath)
					&& !entryCanonicalPath.startsWith(unzipCanonicalPath + File.separator)) {
				zip.close();
				throw new IOException("zip entry outside of target directory: " + entry.getName());
			}
			// 如果指定文件的目录不存在,则创建之.
			int index = entryFilePath.lastIndexOf(File.separator);
			String entryDirPath;
			if (index != -1) {
				entryDirPath = entryFilePath.substring(0, index);
			} else {
				entryDirPath = "";
			}
			File entryDir = new File(entryDirPath);
			if (!entryDir.exists() || !entryDir.isDirectory()) {
				entryDir.mkdirs();
			}
			if (entry.isDirectory()) {
				// 是文件夹 暂无动作
			} else {
				// 非文件夹,写文件
				File entryFile = new File(entryFilePath);
				// 如果文件已经存在,删除它
				if (entryFile.exists()) {
					SecurityManager sm = new SecurityManager();
					sm.checkDelete(entryFilePath);
					entryFile.delete();
				}
				// 写入文件
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(entryFile));
				try {
					BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry));
					int readedBytes;
					while ((readedBytes = bis.read(buffer, 0, 1024)) != -1) {
						bos.write(buffer, 0, readedBytes);
					}
					bos.flush();
				} finally {
					bos.close();
				}
				// Readable and executable for all users, not just the owner.
				entryFile.setReadable(true, false);
				entryFile.setExecutable(true, false);
			}
		}
		} finally {
			zip.close();
		}
	}

	// static
	/**
	 * 动态加载Sdk存放在总目录名称
	 */
	private static final String SdkPathName = "StIDCard";
	/**
	 * 下载目录的加锁文件，用于协同
	 */
	private static final String SdkPathName_Downloaded_LockFile = "x";
	/**
	 * 下载中间过程使用的，解压完毕后重命名为版本号
	 */
	private static final String SdkPathName_Downloaded_NewSdk = "-1";
	/**
	 * 动态加载下载SDK存放的总目录名称
	 */
	private static final String SdkPathName_Downloading = "0";
	/**
	 * 动态加载已下载SDK存放的总目录名称
	 */
	private static final String SdkPathName_Downloaded = "1";
	/**
	 * 动态可加载jar的读配置文件名字
	 */
	private static final String SdkPathName_Downloaded_ASdk_ScriptrionFileName = "a";
	/**
	 * 动态可加载jar的名字
	 */
	private static final String SdkPathName_Downloaded_ASdk_JarFileName = "a.jar";
	/**
	 * SDK优化 dex文件存储目录名
	 */
	private static final String SdkPathName_Downloaded_ASdk_optimizedDexOutputPath = "b";

	/**
	 * Set by loadClassesOnLocal to the chosen version folder; loadSoAs builds library paths from
	 * it.
	 */
	private static final String System_Property_CurrentSdk_FullPath = "idcard.sdk.current.fullpath";
	private static final String System_Property_CurrentSdk_FullPathName = "idcard.sdk.current.fullpathname";

	/**
	 * Static, so the single-download limit holds for the whole process.
	 */
	private static final AtomicBoolean syncDownload_downloaded = new AtomicBoolean(false);

	private static File sdkPathFile_Root = null;

	/**
	 * Synchronized and lazily cached; the first call needs a non-null context to resolve the
	 * private directory.
	 */
	private static final synchronized File confirmPathFile_Root(Context context) throws IOException {
		if (Settings.allowLog)
			Log.e(TAG, "confirmPathFile_Root");
		if (sdkPathFile_Root == null) {
			Log.e(TAG, SdkPathName);
			sdkPathFile_Root = context.getDir(SdkPathName, Context.MODE_PRIVATE);
		}
		return confirmPathFile(sdkPathFile_Root);
	}

	private static File sdkPathFile_Root_Downloading = null;

	/**
	 * Assumes confirmPathFile_Root has already set the root; the "0" path is cached on the first
	 * call.
	 */
	private static final File confirmPathFile_Root_Downloading() throws IOException {
		if (Settings.allowLog)
			Log.e(TAG, "confirmPathFile_Root_Downloading");
		if (sdkPathFile_Root_Downloading == null) {
			sdkPathFile_Root_Downloading = new File(sdkPathFile_Root, SdkPathName_Downloading);
		}
		return confirmPathFile(sdkPathFile_Root_Downloading);
	}

	private static File sdkPathFile_Root_Downloaded = null;

	private static final File confirmPathFile_Root_Downloaded() throws IOException {
		if (Settings.allowLog)
			Log.e(TAG, "confirmPathFile_Root_Downloaded");
		if (sdkPathFile_Root_Downloaded == null) {
			sdkPathFile_Root_Downloaded = new File(sdkPathFile_Root, SdkPathName_Downloaded);
		}
		return confirmPathFile(sdkPathFile_Root_Downloaded);
	}

	/**
	 * The lock file lives inside "1" under the name "x", which is why the version scan skips that
	 * name. Anything else at that path is deleted and recreated as an empty file.
	 */
	private static final File confirmPathFile_Root_Downloaded_xLockFile() throws IOException {
		File lockFile = new File(sdkPathFile_Root_Downloaded, SdkPathName_Downloaded_LockFile);
		if (!lockFile.exists() || !lockFile.isFile()) {
			delete(lockFile);
			lockFile.createNewFile();
			if (!lockFile.exists() || !lockFile.isFile()) {
				throw new IOException("lockFile cannot be create");
			}
		}
		return lockFile;
	}

	/**
	 * A missing path is created as a directory. A non-directory in its place is deleted but not
	 * recreated, and the path is still returned.
	 */
	private static final File confirmPathFile(File file) throws IOException {
		if (!file.exists()) {
			file.mkdirs();

			if (!file.exists()) {
				throw new IOException("无法创建SDK总目录");
			}
		} else if (file.exists() && !file.isDirectory()) {
			if (Settings.allowLog)
				Log.w(TAG, "目录存在，但不是一个文件夹:" + file.toString());
			file.delete();
			if (file.exists()) {
				if (Settings.allowLog)
					Log.w(TAG, "目录存在，但不是一个文件夹，且删除失败" + file.toString());
			}
		}
		return file;
	}

	private static final String TAG = "SL";
}
