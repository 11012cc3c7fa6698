/*
 * Resolves every on-disk location the React Native bundle updater uses, and keeps the small amount
 * of updater state shared by the other updater classes. The static configuration set through
 * setUpdateConfig supplies the main bundle file name, the server URL and the public key asset
 * name, and nearly every path method depends on it, so it must be set before those methods run.
 * Directories are created lazily under the app data folder, with the active bundle in JSBundle,
 * the staged update in JSBundle_tmp and sidecar folders for download, deletion and old copies.
 * Flags that must survive a restart (downloaded update, first launch, last failed version) live in
 * one private SharedPreferences file, while the updating flag is an in-memory static.
 */
package com.garnonia.hyperion.core.hfrnupdate.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfrnupdate.HFRNUpdater;
import com.garnonia.hyperion.core.hfrnupdate.HFRNUpdaterConfig;
import com.garnonia.hyperion.core.hfrnupdate.model.BaseBundlePackageData;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageData;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageDataV2;
import com.garnonia.hyperion.core.hfutils.HFAppUtils;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 存放一些公用的常量或者方法
 */
public class HFRNUtils {
  /**
   * Log lines from this class are tagged with the updater class's simple name rather than this
   * class's, so they group with the updater's own output.
   */
  private static final String TAG = HFRNUpdater.class.getSimpleName();
  private static final String SHARE_PREFERENCE_JSBUPDATE = "hfjsbupdater";

  /**
   * Shared by every static method here; stays null until setUpdateConfig is called, and only
   * getPubKey checks for that.
   */
  private static HFRNUpdaterConfig mConfig;

  public static void setUpdateConfig(HFRNUpdaterConfig config) {
    mConfig = config;
  }

  public static HFRNUpdaterConfig getUpdateConfig() {
    return mConfig;
  }

  public static File getRootDirectory(Context context) {
    // Built from the app's data directory ("/data/data/<package>" for the device owner). mkdirs
    // creates any missing parents.
    File file = new File(context.getApplicationInfo().dataDir + File.separator + "HFRNUpdater");
    if (!file.exists()) {
      file.mkdirs();
    }
    return file;
  }

  /**
   * Images from a downloaded bundle live under JSBundle/imgs; mkdirs creates both levels if the
   * bundle directory is also missing.
   */
  public static File getAssetImageDirectory(Context context) {
    File file = new File(getBundleDirectory(context), "imgs");
    if (!file.exists()) {
      file.mkdirs();
    }
    return file;
  }

  public static void getImagePath(String imageName, Context context, Callback returnBack) {
    HFLogger.d(TAG, "尝试获取图片的路径: " + imageName);
    if (imageName.startsWith("http://") || imageName.startsWith("https://")) {
      HFLogger.d(TAG, "网络图片");
      returnBack.invoke(imageName);
    } else {
      File assetPath = getAssetImageDirectory(context);
      File file = new File(assetPath, imageName);
      String absPath = file.getAbsolutePath();
      if (file.exists()) {
        HFLogger.d(TAG, "文件系统中存在该图像资源，返回文件系统中的图像位置：" + absPath);
        if (!absPath.startsWith("file://")) {
          absPath = "file://" + absPath;
        }
        returnBack.invoke(absPath);
      } else {
        // Reduces the name to a drawable-style identifier, e.g. "icons/logo.main.png" becomes
        // "logo.main.png" and then "logo.main"; the dot test is > 0 so a name such as ".hidden"
        // keeps its leading dot.
        String name = imageName;
        int extensionSeperatorIndex = imageName.lastIndexOf('/');
        if (extensionSeperatorIndex >= 0) {
          name = imageName.substring(extensionSeperatorIndex + 1);
        }
        extensionSeperatorIndex = name.lastIndexOf('.');
        if (extensionSeperatorIndex > 0) {
          name = name.substring(0, extensionSeperatorIndex);
        }
        HFLogger.d(TAG, "尝试获取资源 id: " + name);
        int resId = getDrawableId(context, name);
        if (resId == 0) {
          HFLogger.d(TAG, "本地不存在该图像资源文件" + absPath);
        } else {
          HFLogger.d(TAG, "drawable 中找到资源");
          returnBack.invoke("res:/" + resId);
        }
      }
    }
  }

  /**
   * Resources.getIdentifier returns 0 when no drawable with this name exists in the app package,
   * which is what getImagePath checks for.
   */
  private static int getDrawableId(Context context, String name) {
    Resources rs = context.getResources();
    return rs.getIdentifier(name, "drawable", context.getPackageName());
  }

  /**
   * mkdir (not mkdirs) is enough because getRootDirectory has already created the parent.
   */
  public static File getBundleDirectory(Context context) {
    File file = new File(getRootDirectory(context), "/JSBundle");
    if (!file.exists()) {
      file.mkdir();
    }
    return file;
  }

  /**
   * Holds the secondary bundles of the active set, as JSBundle/bundles/<name>.js.
   */
  public static File getSubBundleDirectory(Context context) {
    File rootDir = getBundleDirectory(context);
    File subDir = new File(rootDir.getAbsolutePath() + File.separator + "bundles");
    if (!subDir.exists()) {
      subDir.mkdir();
    }
    return subDir;
  }

  /**
   * Unlike its sibling directories this one is only a path and is not created here.
   */
  public static File getOldBundleDirectory(Context context) {
    File file = new File(getRootDirectory(context), "/JSBundle_old");
    return file;
  }

  /**
   * Staging area for an update that has been downloaded but not yet made active;
   * hasUnAppliedUpdate inspects it.
   */
  public static File getTempBundleDirectory(Context context) {
    File file = new File(getRootDirectory(context), "/JSBundle_tmp");
    if (!file.exists()) {
      file.mkdir();
    }
    return file;
  }

  public static File getTempSubBundleDirectory(Context context) {
    File rootDir = getTempBundleDirectory(context);
    File subDir = new File(rootDir.getAbsolutePath() + File.separator + "bundles");
    if (!subDir.exists()) {
      subDir.mkdir();
    }
    return subDir;
  }

  public static File getToDownloadBundleDirectory(Context context) {
    File file = new File(getRootDirectory(context), "/JSBundle_download");
    if (!file.exists()) {
      file.mkdir();
    }
    return file;
  }

  public static File getToDeleteBundleDirectory(Context context) {
    File file = new File(getRootDirectory(context), "/JSBundle_delete");
    if (!file.exists()) {
      file.mkdir();
    }
    return file;
  }

  /**
   * With a config bundle file name of "index.android.bundle" this yields
   * .../HFRNUpdater/JSBundle/index.android.bundle.
   */
  public static String getLocalBundlePath(Context context) {
    String basePath = getBundleDirectory(context).getAbsolutePath();
    String bundleFileName = mConfig.getBundleFileName();
    return basePath + File.separator + bundleFileName;
  }

  /**
   * A name equal to the main bundle's name minus its extension maps to the main file, and any
   * other name maps into the bundles subfolder. For example, with "index.android.bundle"
   * configured, "index.android" gives JSBundle/index.android.bundle and "home" gives
   * JSBundle/bundles/home.js. This variant does not create the bundles folder.
   */
  public static String getLocalBundlePath(Context context, String nameWithoutExt) {
    String basePath = getBundleDirectory(context).getAbsolutePath();
    String fullName;
    if (nameWithoutExt.equals(getTrimMainBundleFileName())) {
      String bundleFileName = mConfig.getBundleFileName();
      fullName = basePath + File.separator + bundleFileName;
    } else {
      fullName = basePath + File.separator + "bundles" + File.separator + nameWithoutExt + ".js";
    }
    return fullName;
  }

  public static String getTempLocalBundlePath(Context context) {
    String basePath = getTempBundleDirectory(context).getAbsolutePath();
    String bundleFileName = mConfig.getBundleFileName();
    return basePath + File.separator + bundleFileName;
  }
  /**
   * Same mapping as getLocalBundlePath but under JSBundle_tmp, and the non-main branch goes
   * through getTempSubBundleDirectory, so JSBundle_tmp/bundles is created as a side effect.
   */
  public static String getTempLocalBundlePath(Context context, String nameWithoutExt) {
    String filePath;
    if (nameWithoutExt.equals(getTrimMainBundleFileName())) {
      String basePath = getTempBundleDirectory(context).getAbsolutePath();
      String bundleFileName = mConfig.getBundleFileName();
      filePath = basePath + File.separator + bundleFileName;
    } else {
      String basePath = getTempSubBundleDirectory(context).getAbsolutePath();
      filePath = basePath + File.separator + nameWithoutExt + ".js";
    }

    return filePath;
  }

  /**
   * Patch files for the main bundle are named by server protocol: version 1 uses the fixed
   * "android.jsbpatch", and version 2 uses "<name>.jsbpatch". Secondary bundle patches go to
   * JSBundle_tmp/bundles/<name>.jsbpatch, and that folder is not created here.
   */
  public static String getPatchPath(Context context, String fileNameNoExt) {
    String basePath = getTempBundleDirectory(context).getAbsolutePath();
    String filePath;

    if (fileNameNoExt.equals(getTrimMainBundleFileName())) {
      switch (getServerVersion()) {
        case 1:
          filePath = basePath + File.separator + "android.jsbpatch";
          break;
        case 2:
          filePath = basePath + File.separator + fileNameNoExt + ".jsbpatch";
          break;
        default:
          filePath = basePath + File.separator + fileNameNoExt + ".jsbpatch";
      }
    } else {
      filePath = basePath + File.separator + "bundles" + File.separator + fileNameNoExt + ".jsbpatch";
    }
    return filePath;
  }

  /**
   * Fixed-name patch path, matching the version 1 main bundle case of the overload above.
   */
  public static String getPatchPath(Context context) {
    String basePath = getTempBundleDirectory(context).getAbsolutePath();
    return basePath + File.separator + "android.jsbpatch";
  }

  /**
   * hfbundle.json describes the bundle set beside it; the active, staged and download directories
   * each have their own copy at the same relative name.
   */
  public static String getPackageInfoPath(Context context) {
    String basePath = getBundleDirectory(context).getAbsolutePath();
    return basePath + File.separator + "hfbundle.json";
  }

  public static String getTempPackageInfoPath(Context context) {
    String basePath = getTempBundleDirectory(context).getAbsolutePath();
    return basePath + File.separator + "hfbundle.json";
  }

  public static String getToDownloadPackageInfoPath(Context context) {
    String basePath = getToDownloadBundleDirectory(context).getAbsolutePath();
    return basePath + File.separator + "hfbundle.json";
  }

  public static File getLocalBundleFile(Context context) {
    return new File(getLocalBundlePath(context));
  }

  public static File getLocalBundleFile(Context context, String fileNameNoExt) {
    return new File(getLocalBundlePath(context, fileNameNoExt));
  }

  public static File getTempLocalBundleFile(Context context) {
    return new File(getTempLocalBundlePath(context));
  }

  public static File getTempLocalBundleFile(Context context, String fileNameNoExt) {
    return new File(getTempLocalBundlePath(context, fileNameNoExt));
  }

  /**
   * Returns the active bundle's version only when both the bundle file and its hfbundle.json are
   * present and the JSON parses. Otherwise it returns 0, which callers can read as "no downloaded
   * bundle is active".
   */
  public static int getBundleVer(Context context) {
    String jsbundlePath = getLocalBundlePath(context);
    File jsbundleFile = new File(jsbundlePath);

    File jsbundlePacakgeFile = getPackageInfoFile(context);
    //读Product JSBundle信息，检查文件是否存在
    if (jsbundlePacakgeFile.exists() && jsbundleFile.exists()) {
      BundlePackageData jsbundlePackageData = BundleJsonHelper.readPackageFromFile(jsbundlePacakgeFile);
      if (jsbundlePackageData != null) {
        return jsbundlePackageData.ver;
      }
    }
    return 0;
  }

  /**
   * Prefers the downloaded main bundle and falls back to the APK asset of the same file name;
   * AssetManager.open throws an IOException if that asset is missing too. The caller owns and must
   * close the returned stream.
   */
  public static InputStream readBundleFile(Context context) throws IOException {
    File jsbundleFile = getLocalBundleFile(context);
    if (jsbundleFile.exists()) {
      return new FileInputStream(jsbundleFile);
    } else {
      return context.getAssets().open(mConfig.getBundleFileName());
    }
  }

  /**
   * Asset fallback mirrors the on-disk layout: the main bundle is read from the asset root, and
   * other bundles from assets/bundles/<name>.js.
   */
  public static InputStream readBundleFile(Context context, String fileNameNoExt) throws IOException {
    File jsbundleFile = getLocalBundleFile(context, fileNameNoExt);
    InputStream inputStream;

    if (jsbundleFile.exists()) {
      return new FileInputStream(jsbundleFile);
    } else {
      AssetManager assets = context.getAssets();
      if (fileNameNoExt.equals(getTrimMainBundleFileName())) {
        inputStream = assets.open(mConfig.getBundleFileName());
      } else {
        inputStream = assets.open("bundles" + File.separator + fileNameNoExt + ".js");
      }
    }
    return inputStream;
  }

  public static File getPatchFile(Context context) {
    return new File(getPatchPath(context));
  }

  public static File getPatchFile(Context context, String fileNameNoExt) {
    return new File(getPatchPath(context, fileNameNoExt));
  }

  public static File getTempPackageInfoFile(Context context) {
    return new File(getTempPackageInfoPath(context));
  }

  public static File getToDownloadPackageInfoFile(Context context) {
    return new File(getToDownloadPackageInfoPath(context));
  }

  public static File getPackageInfoFile(Context context) {
    return new File(getPackageInfoPath(context));
  }

  /**
   * Reads the active hfbundle.json as UTF-8 and converts it to a React Native map for the JS side;
   * malformed JSON surfaces as JSONException.
   */
  public static WritableMap getPackageInfo(Context context) throws IOException, JSONException {
    File packageInfoFile = getPackageInfoFile(context);
    String jsonString = HFFileUtils.readUtf8(packageInfoFile);
    JSONObject json = new JSONObject(jsonString);
    return BundleJsonHelper.convertJsonObjectToWriteable(json);
  }

  public static WritableMap getTempPackageInfo(Context context) throws IOException, JSONException {
    File packageInfoFile = getTempPackageInfoFile(context);
    String jsonString = HFFileUtils.readUtf8(packageInfoFile);
    JSONObject json = new JSONObject(jsonString);
    return BundleJsonHelper.convertJsonObjectToWriteable(json);
  }

  /**
   * Returns null, after logging, when context is null; otherwise the named preferences file in
   * private mode.
   */
  public static SharedPreferences getSysShare(Context context, String SHARE_NAME) {
    SharedPreferences preferences = null;
    if (context == null) {
      HFLogger.e(TAG, "context is null");
    } else {
      preferences = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
    }
    return preferences;
  }

  /**
   * Persisted flag, default false, that survives app restarts, unlike isUpdating below.
   */
  public static boolean hasDownloadUpdate(Context context) {
    if (context == null) {
      HFLogger.e(TAG, "context is null");
    }
    SharedPreferences jsbupdater = getSysShare(context, SHARE_PREFERENCE_JSBUPDATE);
    return jsbupdater.getBoolean("has_download_update", false);
  }

  public static void setHasDownloadUpdate(Context context, boolean hasUpdate) {
    if (context == null) {
      HFLogger.e(TAG, "context is null");
    } else {
      SharedPreferences jsbupdater = getSysShare(context, SHARE_PREFERENCE_JSBUPDATE);
      SharedPreferences.Editor editor = jsbupdater.edit();
      editor.putBoolean("has_download_update", hasUpdate);
      editor.apply();
    }
  }

  /**
   * In-memory only, so it resets to false whenever the process restarts.
   */
  private static boolean isUpdating = false;

  public static boolean isUpdating() {
    return isUpdating;
  }

  public static void setIsUpdating(boolean updating) {
    isUpdating = updating;
  }


  /**
   * An update counts as unapplied if the staged main bundle exists or the staged bundles folder
   * has at least one entry. Because getTempSubBundleDirectory creates that folder, the exists()
   * check normally passes and the entry count decides.
   */
  public static boolean hasUnAppliedUpdate(Context context) {
    if (context == null) {
      HFLogger.e(TAG, "context is null");
    }
    File bundleFile = getTempLocalBundleFile(context);
    File tmpSubBundleDir = HFRNUtils.getTempSubBundleDirectory(context);

    return bundleFile.exists() ||
      (tmpSubBundleDir.exists() && tmpSubBundleDir.listFiles().length > 0);
  }

  public static boolean isFirstLaunch(Context context) {
    if (context == null) {
      HFLogger.e(TAG, "context is null");
    }
    SharedPreferences jsbupdater = getSysShare(context, SHARE_PREFERENCE_JSBUPDATE);
    // Defaults to true, so a fresh install reports a first launch until setFirstLaunch stores
    // false.
    return jsbupdater.getBoolean("is_first_launch", true);
  }

  public static void setFirstLaunch(Context context, boolean isFirstLaunch) {
    if (context == null) {
      HFLogger.e(TAG, "context is null");
    }
    SharedPreferences jsbupdater = getSysShare(context, SHARE_PREFERENCE_JSBUPDATE);
    SharedPreferences.Editor editor = jsbupdater.edit();
    editor.putBoolean("is_first_launch", isFirstLaunch);
    editor.apply();
  }


  /**
   * A failure mark is keyed on both app version name and bundle version, e.g. "2.3.0,15". After an
   * app upgrade the stored string no longer matches, so the same bundle version is no longer
   * treated as failed. A null version name always yields false.
   */
  public static boolean isLastFailed(Context context, int version) {
    boolean result = false;
    String versionName = HFAppUtils.getVersionName(context);
    if (versionName != null) {
      String flagFailed = versionName + "," + version;
      String lastFailed = getLastFailed(context);
      return flagFailed.equals(lastFailed);
    }
    return result;
  }

  public static String getLastFailed(Context context) {
    if (context == null) {
      HFLogger.e(TAG, "context is null");
    }
    SharedPreferences jsbupdater = getSysShare(context, SHARE_PREFERENCE_JSBUPDATE);
    return jsbupdater.getString("last_failed", null);
  }

  /**
   * Only one failure is remembered; each call overwrites the previous "last_failed" value.
   */
  public static void setLastFailed(Context context, String versionName, int bundleVersion) {
    if (context == null) {
      HFLogger.e(TAG, "context is null");
    }
    String flagFailed = versionName + "," + bundleVersion;
    SharedPreferences jsbupdater = getSysShare(context, SHARE_PREFERENCE_JSBUPDATE);
    SharedPreferences.Editor editor = jsbupdater.edit();
    editor.putString("last_failed", flagFailed);
    editor.apply();
  }

  /**
   * Marks the most recent bundle version as failed, preferring the staged hfbundle.json over the
   * active one because the staged one describes the update being tried. Version 1 and version 2
   * servers use different JSON models (ver vs version), so the reader and the cast must match the
   * server version. If neither file exists, nothing is recorded, so the bundle shipped in the APK
   * is never marked failed.
   */
  public static void tagCurVerAsFail(Context context) {
    String versionName = HFAppUtils.getVersionName(context);
    int mainBundleVer;
    BaseBundlePackageData packageData = null;
    switch (getServerVersion()) {
      //第一种形式的
      case 1: {
        File packageInfoFile = getPackageInfoFile(context);
        File tmpPackageInfoFile = getTempPackageInfoFile(context);
        if (tmpPackageInfoFile.exists()) {
          packageData = BundleJsonHelper.readPackageFromFile(tmpPackageInfoFile);
        } else if (packageInfoFile.exists()) {
          packageData = BundleJsonHelper.readPackageFromFile(packageInfoFile);
        }
        if (packageData != null) {
          mainBundleVer = ((BundlePackageData)packageData).ver;
          setLastFailed(context, versionName, mainBundleVer);
          HFLogger.d(TAG, "将版本 " + mainBundleVer + " 标记为失败更新");
        } else {
          HFLogger.d(TAG, "不存在更新，不能将自带Bundle设为失败更新!");
        }
        break;
      }
      //第二种形式的
      case 2: {
        File packageInfoFile = getPackageInfoFile(context);
        File tmpPackageInfoFile = getTempPackageInfoFile(context);
        if (tmpPackageInfoFile.exists()) {
          packageData = BundleJsonHelper.readPackageFromFileV2(tmpPackageInfoFile);
        } else if (packageInfoFile.exists()) {
          packageData = BundleJsonHelper.readPackageFromFileV2(packageInfoFile);
        }
        if (packageData != null) {
          mainBundleVer = ((BundlePackageDataV2)packageData).version;
          setLastFailed(context, versionName, mainBundleVer);
          HFLogger.d(TAG, "将版本 " + mainBundleVer + " 标记为失败更新");
        } else {
          HFLogger.d(TAG, "不存在更新，不能将自带Bundle设为失败更新!");
        }
        break;
      }
      default:
        break;

    }

  }

  public static boolean hasLocalBundle(Context context) {
    return getLocalBundleFile(context).exists();
  }

  public static String extractFileNameFromUrl(String url) {
    int lastPathIndex = url.lastIndexOf('/');

    String filename = (lastPathIndex == -1 ? null : url.substring(lastPathIndex + 1));

    return filename;
  }

  /**
   * Removes the last extension from the file's name, e.g. "home.js" gives "home"; a null file
   * gives "".
   */
  public static String trimFileName(File file) {
    return file == null ? "" : file.getName().substring(0, file.getName().lastIndexOf("."));
  }

  public static String getMainBundleFileName() {
    return mConfig.getBundleFileName();
  }

  /**
   * Only the last extension is removed, e.g. "index.android.bundle" becomes "index.android". A dot
   * at index 0 is not treated as an extension separator, so ".env" is returned unchanged.
   */
  public static String getTrimFileName(String fileName) {
    int dotIndex = fileName.lastIndexOf('.');

    if (dotIndex > 0) {
      fileName = fileName.substring(0, dotIndex);
    }
    return fileName;
  }

  /**
   * This trimmed name is how the main bundle is identified in every name-based lookup in this
   * class.
   */
  public static String  getTrimMainBundleFileName() {
    String mainBundleName = getMainBundleFileName();
    return getTrimFileName(mainBundleName);
  }

  /**
   * Inverse of the name mapping: the trimmed main name returns the configured file name with its
   * original extension, and any other name gets ".js".
   */
  public static String getBundleFileName(String bundleName) {
    if (bundleName.equals(getTrimMainBundleFileName())) {
      return getMainBundleFileName();
    } else {
      return bundleName + ".js";
    }
  }

  /**
   * Endpoint URLs that select the version 2 protocol; each can be overridden with a JVM system
   * property, and the inline values are the defaults.
   */
  private static final String SERVER_V2_DBG = System.getProperty("hfrnupdate.serverV2Dbg", "https://203.0.113.10:13443/dmz/appupdate/checkupdate.do");
  private static final String SERVER_V2_PRD = System.getProperty("hfrnupdate.serverV2Prd", "https://update-server.example/dmz/appupdate/checkupdate.do");

  /**
   * Protocol is chosen by exact string match of the configured server URL against the two version
   * 2 endpoints; any other URL, including one differing only in case or a trailing slash, is
   * treated as version 1.
   */
  public static int getServerVersion() {
    String serverUrl = getUpdateConfig().getServerUrl();
    if (serverUrl.equals(SERVER_V2_DBG) ||
      serverUrl.equals(SERVER_V2_PRD)) {
      return 2;
    } else {
      return 1;
    }
  }

  /**
   * Reads the public key asset named in the config as UTF-8 text. It returns null if the config
   * was never set or the asset cannot be read, and it logs in both cases rather than throwing.
   */
  public static String getPubKey(Context context) {
    String pub = null;
    try {
      AssetManager assets = context.getAssets();
      HFRNUpdaterConfig config = HFRNUtils.getUpdateConfig();
      if (config == null) {
        HFLogger.e(TAG, "配置信息获取失败");
      } else {
        InputStream rsaPubKey = assets.open(config.getServerPubKeyFileName());
        pub = new String(HFIOUtils.readAllBytesAndClose(rsaPubKey), "UTF-8");
      }
    } catch (IOException e) {
      HFLogger.e(TAG, "读取公钥失败: " + e.getMessage());
    }

    return pub;
  }
}
