/*
 * Runs one bundle update per work intent: it unpacks a downloaded zip into a temporary bundle
 * directory, turns each bundle into a finished temporary file by applying a text patch or
 * decrypting a full copy, and then checks the result. The intent carries the zip path, a server
 * version, package data and the updater config; the config is cached through HFRNUtils first, so
 * every later helper reads the same key and key file name. Version 1 checks one main bundle
 * against an RSA-signed MD5, and version 2 checks each named bundle against its own MD5. A begin
 * broadcast comes before the work and a finish broadcast with a boolean "res" comes after it;
 * every failed check runs cleanupFailedUpdate.
 */
package com.garnonia.hyperion.core.hfrnupdate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.garnonia.hyperion.core.hfdiffmatchpatch.HFDiffMatchPatch;
import com.garnonia.hyperion.core.hfendecrypt.AESCoder;
import com.garnonia.hyperion.core.hfendecrypt.Base64Coder;
import com.garnonia.hyperion.core.hfendecrypt.MD5Coder;
import com.garnonia.hyperion.core.hfendecrypt.RSACoder;
import com.garnonia.hyperion.core.hfrnupdate.model.BaseBundlePackageData;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageData;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageDataV2;
import com.garnonia.hyperion.core.hfrnupdate.utils.HFRNUtils;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;
import com.garnonia.hyperion.core.hfutils.HFZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Map;

/**
 * 安卓后台解压服务类
 *
 * 后台解压服务，用来在后台异步解压和校验并操作bundle文件
 * 解压并完成MD5和签名校验后，发送解压结束广播
 */

public class HFRNUnzipService extends IntentService {

    /**
     * Shared tag for every log call; all output also depends on unzipLogEnable.
     */
    private static final String logTag = HFRNUnzipService.class.getSimpleName();
    /**
     * Set in onCreate; unzipAndMerge returns false while it is still null.
     */
    private Context appContext;
    /**
     * Off by default, so the onCreate message is never printed; each intent's config sets it
     * before any work.
     */
    private boolean unzipLogEnable;

    /**
     * IntentService needs this worker name; it handles queued intents one at a time on a
     * background thread.
     */
    public HFRNUnzipService() {
        super("HFRNUnzipService");
        unzipLogEnable = false;
    }


    /**
     * Order matters: begin broadcast, read extras, apply logging and cache the config, then unzip
     * and merge, then finish broadcast. The updater config extra must be present, because it is
     * dereferenced at once.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        //发送解压开始广播
        Intent begin = new Intent();
        // Listeners hear this before any file is touched.
        begin.setAction("hfrnupdate_unzip_begin");
        sendBroadcast(begin);

        // 从intent中获取Zip包绝对路径
        String tempZipPath = workIntent.getStringExtra("filePath");
        // A missing extra falls back to 1, the single main bundle path.
        int serverVer = workIntent.getIntExtra("serverVer", 1);

        // mergeBundles casts this later, so it must be a BundlePackageData for version 1 and a
        // BundlePackageDataV2 for version 2.
        BaseBundlePackageData data = (BaseBundlePackageData) workIntent.getSerializableExtra("bundlePackageData");
        HFRNUpdaterConfig tempUpdaterConfig = (HFRNUpdaterConfig) workIntent.getSerializableExtra("updaterConfig");
        //根据配置开关日志打印
        unzipLogEnable = tempUpdaterConfig.isUnzipLogEnable();
        //缓存解压service接收到的配置信息
        HFRNUtils.setUpdateConfig(tempUpdaterConfig);

        // The finish broadcast is always sent, whether the work passed or failed; only "res"
        // differs.
        final Intent finish = new Intent();
        finish.setAction("hfrnupdate_unzip_finish");

        if (unzipAndMerge(data, tempZipPath, serverVer)) {
            logDebug(logTag, "发送解压合并成功广播");
            finish.putExtra("res", true);

        } else {
            logError(logTag, "发送解压合并失败广播");
            finish.putExtra("res", false);
        }
        sendBroadcast(finish);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logDebug(logTag, "后台解压service启动...");
        appContext = getApplicationContext();
    }

    //解压zip包到临时目录，再合并并校验其中的bundle
    private synchronized boolean unzipAndMerge(BaseBundlePackageData data, String tempZipPath, int serverVer) {

        // Stays false unless mergeBundles reports success.
        boolean res = false;

        //先执行解压操作，再执行merge
        if (appContext == null) {
            logError(logTag, "context is null");
            return false;
        }

        // Zip entries are extracted here; mergeSingleBundle later finds patches and full bundles
        // through HFRNUtils paths.
        String tempBundlePath = HFRNUtils.getTempBundleDirectory(appContext).getAbsolutePath();
        File tempZipFile = new File(tempZipPath);

        try {
            // A missing zip makes FileInputStream throw, which the catch below turns into false.
            boolean state = HFZipUtils.unzipInputStream(new FileInputStream(tempZipFile), tempBundlePath);

            // Checked before merging because mergeSingleBundle reads the endecrypt key without a
            // null check.
            HFRNUpdaterConfig config = HFRNUtils.getUpdateConfig();
            if (config == null || config.getEndecryptKey() == null) {
                logError(logTag, "配置信息获取失败");
                return false;
            }

            if (state) {
                logInfo(logTag, "解压文件" + tempZipPath + "成功！\nTarget Path: " + tempBundlePath);
            } else {
                logError(logTag, "解压文件" + tempZipPath + "失败！");
                return false;
            }

            // When a check inside mergeBundles fails, it has already run the cleanup, so only the
            // result is passed on here.
            res = mergeBundles(data, serverVer);
            if (res) {
                logInfo(logTag, "zip包 " + tempZipFile.getAbsolutePath() + "解压成功");
            }

            // Runs after any finished merge attempt, pass or fail; an early return or an exception
            // skips it.
            deleteZipFiles();
        } catch (Exception e) {
            // Any exception from unzipping or merging becomes false here, without cleanup and
            // without deleting the zips.
            logError(logTag, "复制和替换文件" + tempZipPath + "失败!");
            return false;
        }
        return res;
    }


    /**
     * Picks the check by serverVer: 1 checks one RSA-signed main bundle, 2 checks a map of bundle
     * MD5s, and any other value fails with cleanup.
     */
    private boolean mergeBundles(BaseBundlePackageData data, int serverVer) {

        boolean res;

        switch (serverVer) {
            case 1:
                // Version 1 always works on the trimmed main bundle name and uses the package's
                // encrypt flag.
                res = mergeSingleBundle(HFRNUtils.getTrimMainBundleFileName(), data.encrypt);
                if (res) {
                    // The temp bundle file with no name given; it is the same file
                    // cleanupFailedUpdate deletes.
                    File bundleFile = HFRNUtils.getTempLocalBundleFile(appContext);
                    HFRNUpdaterConfig config = HFRNUtils.getUpdateConfig();
                    if (config == null || config.getServerPubKeyFileName() == null) {
                        logError(logTag, "配置信息获取失败");
                        cleanupFailedUpdate();
                        return false;
                    }

                    // The key file name is looked up in the app assets, and its content is read as
                    // UTF-8 Base64 text for verifyRsaSignature.
                    String keyFile = config.getServerPubKeyFileName();
                    AssetManager assetManager = appContext.getAssets();
                    try {
                        InputStream keyInput = assetManager.open(keyFile);
                        String serverPubKey = new String(HFIOUtils.readAllBytesAndClose(keyInput), "UTF-8");
                        // A missing bsign, an unreadable key or a mismatch leaves res false, which
                        // the branch below cleans up.
                        res = verifyBundleSignature(((BundlePackageData) data), bundleFile, serverPubKey);
                    } catch (IOException e) {
                        logError(logTag, "配置信息获取失败");
                        cleanupFailedUpdate();
                        return false;
                    }
                } else {
                    logError(logTag, "合并/替换bundle失败!");
                    cleanupFailedUpdate();
                    return false;
                }

                if (res) {
                    logInfo(logTag, "合并/替换bundle成功!");
                    return true;
                } else {
                    logError(logTag, "合并/替换bundle失败，将弃用本次合并结果");
                    cleanupFailedUpdate();
                    return false;
                }

            case 2:
                // Each key is a bundle name and each value is that bundle's expected MD5 string.
                Map<String, String> content = ((BundlePackageDataV2) data).content;
                boolean merged = false;
                // Stops at the first failed bundle; bundles already merged are removed with the
                // temp directory in cleanup.
                for(String bundle : content.keySet()){
                    String bundleMd5 = content.get(bundle);
                    res = mergeSingleBundle(bundle, data.encrypt);
                    if (res) {
                        File bundleFile = HFRNUtils.getLocalBundleFile(appContext, bundle);
                        File tempFile = HFRNUtils.getTempLocalBundleFile(appContext, bundle);
                        // The file to check is picked in order: the new temp result, else the
                        // previously updated copy, else the copy in assets. For example, with no
                        // patch and no full file, mergeSingleBundle returns true and the existing
                        // copy is the one checked.
                        if (tempFile.exists()) {
                            logDebug(logTag, "分包 " + bundle +
                                    " 存在临时文件 (" + tempFile.getAbsolutePath() + ") , 校验该文件");

                            //校验合并结果的md5值
                            res = verifyFileMd5(bundleMd5, tempFile);
                            if (res) {
                                logInfo(logTag, "合并/替换bundle成功!");
                            } else {
                                logError(logTag, "合并/替换bundle失败，将弃用本次合并结果");
                                cleanupFailedUpdate();
                                return false;
                            }
                        } else if (bundleFile.exists()){

                            logDebug(logTag, "分包 " + bundle +
                                    " 不存在临时文件, 校验更新目录的文件 (" + bundleFile.getAbsolutePath() + ")");
                            //临时文件不存在时，校验更新目录中文件的md5值
                            res = verifyFileMd5(bundleMd5, bundleFile);

                            if (res) {
                                logInfo(logTag, "合并/替换bundle成功!");
                            } else {
                                logError(logTag, "合并/替换bundle失败，将弃用本次合并结果");
                                cleanupFailedUpdate();
                                return false;
                            }
                        } else {
                            //本地不存在代表使用的是assets中的文件, 此时需要校验原文件md5值
                            res = verifyAssetBundleMd5(bundleMd5, bundle);
                            if (!res) {
                                logError(logTag, "分包 " + bundle +
                                        " 在临时目录和更新目录都不存在, 且原文件校验失败! 合并/替换bundle失败，将弃用本次合并结果");
                                cleanupFailedUpdate();
                                return false;
                            } else {
                                logDebug(logTag, "分包 " + bundle +
                                        " 只存在 assets 中, 且校验成功!");
                            }
                        }
                        // Set only after a bundle passes; an empty map leaves it false, so the
                        // result is failure without any cleanup.
                        merged = true;
                    } else {
                        logError(logTag, "合并/替换bundle失败!");
                        cleanupFailedUpdate();
                        return false;
                    }
                }
                return merged;
            default:
                logError(logTag, "服务器版本错误!");
                cleanupFailedUpdate();
                return false;
        }

    }

    /** Decrypts the file into "<file>.dec", which then takes the file's place. */
    private static void decryptInPlace(File file, String key) throws Exception {
        // The output is written beside the input with the ".dec" suffix, using the ECB/PKCS5
        // cipher constant.
        File decrypted = new File(file.getPath() + ".dec");
        AESCoder.decrypt(file, decrypted, key, AESCoder.CIPHER_ECB_PKCS5, "");
        decrypted.renameTo(file);
    }

    /**
     * 合并补丁或解密全量bundle
     * @param bundleName 分包名
     * @param isEnc 文件是否已加密
     * @return 合并结果
     */
    private synchronized boolean mergeSingleBundle(String bundleName, boolean isEnc) {

        // Set to true only after a patch is applied and written; every other path returns
        // directly.
        boolean res = false;

        // The local variable shares the class's name, so patch_fromText and patch_apply below are
        // instance calls.
        HFDiffMatchPatch HFDiffMatchPatch = new HFDiffMatchPatch();

        File tempBundleFile = HFRNUtils.getTempLocalBundleFile(appContext, bundleName);
        // unzipAndMerge has already made sure this config and key are non-null.
        String key = HFRNUtils.getUpdateConfig().getEndecryptKey();

        // A patch file means an incremental update; if there is none, the temp bundle, if present,
        // is a full copy.
        File tempPatchFile = HFRNUtils.getPatchFile(appContext, bundleName);
        if (tempPatchFile.exists()) {

            logInfo(logTag, "补丁文件位置：" + tempPatchFile.getAbsolutePath());
            try {

//              首先对patch文件进行解密
                if (isEnc) {
                    logInfo(logTag, "patch 已加密，准备解密");
                    // The patch is decrypted on disk before its text is read, so the file is plain
                    // text afterwards.
                    decryptInPlace(tempPatchFile, key);
                }

                // The base text is the bundle HFRNUtils.readBundleFile returns for this name,
                // decoded as UTF-8.
                String currentBundleString = new String(HFIOUtils.readAllBytesAndClose(
                        HFRNUtils.readBundleFile(appContext, bundleName)), "UTF-8");

                LinkedList<HFDiffMatchPatch.Patch> patches = (LinkedList<HFDiffMatchPatch.Patch>) HFDiffMatchPatch
                        .patch_fromText(HFFileUtils.readUtf8(tempPatchFile));

                StringBuilder newBundleStringBuilder = new StringBuilder(currentBundleString);

                // Applies the hunks to the builder in place; the builder then holds the new bundle
                // text.
                HFDiffMatchPatch.patch_apply(patches, newBundleStringBuilder);
                String newBundleString = newBundleStringBuilder.toString();
                // 写入patch后的结果文件，并删除patch文件
                if (tempBundleFile.exists()) {
                    // Any existing temp bundle is removed first, so the patched text fully
                    // replaces it.
                    tempBundleFile.delete();
                }
                HFFileUtils.writeUtf8(tempBundleFile, newBundleString);
                // The patch is deleted only after the new bundle is written, so an exception
                // before this leaves it on disk.
                deletePatchFile(bundleName);
                res = true;

            } catch (Exception e) {
                logError(logTag, "补丁合并失败!" + e.getMessage());
                return false;
            }

        } else {

            //若直接收到了文件临时存储的bundle文件， 判断该文件是否已加密，若有则进行解密操作
            if (tempBundleFile.exists()) {
                logInfo(logTag, "属于全量更新，无需合并补丁");
                if (isEnc) {
                    logInfo(logTag, "bundle 已加密，准备解密");
                    try {
                        // A full bundle is decrypted in place, so the temp file holds plain text
                        // when it is checked.
                        decryptInPlace(tempBundleFile, key);
                        return true;
                    } catch (Exception e) {
                        logError(logTag, "全量包 " + tempBundleFile + " 解密失败!");
                        return false;
                    }
                } else {
                    return true;
                }
            } else {
                // Returning true lets mergeBundles go on to check the updated or assets copy
                // instead.
                logInfo(logTag, "分包名 " + bundleName + " 对应的bundle和补丁文件都不存在, 无需替换!");
                return true;
            }
        }

        return res;
    }

    /**
     * 校验合并/替换后的文件md5值
     *
     * @param bundleMd5 包内md5值
     * @param bundleFile 文件
     * @return 比较结果
     */
    private boolean verifyFileMd5(String bundleMd5, File bundleFile) {

        boolean res = false;

        // A missing file or an empty expected value fails without hashing.
        if (!bundleFile.exists() || TextUtils.isEmpty(bundleMd5)) {
            return res;
        }

        // Compared as exact strings, so the expected value must match MD5Coder's output letter for
        // letter, including case.
        String realMd5 = MD5Coder.md5(bundleFile);

        logInfo(logTag, "解密后得到的MD5值：" + bundleMd5 + "\n" + "实际MD5值：" + realMd5);

        if (!TextUtils.isEmpty(realMd5) &&
                bundleMd5.equals(realMd5)) {
            logInfo(logTag, bundleFile.getAbsolutePath() + "文件签名校验成功");
            res = true;
        } else {
            logError(logTag, bundleFile.getAbsolutePath() + "文件签名校验失败 " +
                    "(expected: " + bundleMd5 + "; real: " + realMd5 + ")");
        }

        return res;
    }

    /**
     * 校验assets中的原文件md5值
     * @param bundleMd5 包内md5值
     * @param bundleName 分包名
     * @return 比较结果
     */
    private boolean verifyAssetBundleMd5(String bundleMd5, String bundleName) {

        AssetManager assetManager = appContext.getAssets();
        boolean res = false;

        try {

            InputStream inputStream;

            // The main bundle lives under its own assets name; any other bundle is read from
            // "bundles/<name>.js", for example "home" from bundles/home.js.
            if (bundleName.equals(HFRNUtils.getTrimMainBundleFileName())) {
                inputStream = assetManager.open(HFRNUtils.getMainBundleFileName());
            } else {
                inputStream = assetManager.open("bundles" +
                        File.separator + bundleName + ".js");
            }

            String readBundleString = new String(HFIOUtils.readAllBytesAndClose(inputStream),
                    "UTF-8");

            // Hashes the UTF-8 decoded text through the String overload, not the raw file bytes.
            String realMd5 = MD5Coder.md5(readBundleString);

            logDebug(logTag, "解密后得到的MD5值：" + bundleMd5 + "\n" + "实际MD5值：" + realMd5);

            if (!TextUtils.isEmpty(realMd5) &&
                    bundleMd5.equals(realMd5)) {
                logDebug(logTag, "分包 " + bundleName + " 签名校验成功");
                res = true;
            } else {
                logError(logTag, "分包 " + bundleName + " 文件签名校验失败 " +
                        "(expected: " + bundleMd5 + "; real: " + realMd5 + ")");
            }
        } catch (IOException e) {
            logError(logTag, "分包 " + bundleName +
                    " 在 assets 中不存在!");
        } catch (Exception e) {
            logError(logTag, "分包 " + bundleName +
                    " MD5 值计算失败!");
        }
        return res;
    }

    //总体合并失败时，清空所有临时文件并tag更新失败
    private synchronized void cleanupFailedUpdate() {
        // The version is tagged as failed first, then the main temp bundle, the temp package info
        // and the whole temp bundle directory are removed.
        HFRNUtils.tagCurVerAsFail(appContext);
        File tempBundleFile = HFRNUtils.getTempLocalBundleFile(appContext);
        if (tempBundleFile.exists()) {
            tempBundleFile.delete();
        }
        File tempPackageInfoFile = HFRNUtils.getTempPackageInfoFile(appContext);
        if (tempPackageInfoFile.exists()) {
            tempPackageInfoFile.delete();
        }
        File tempBundleDir = HFRNUtils.getTempBundleDirectory(appContext);
        if (tempBundleDir.exists()) {
            HFFileUtils.deleteDirectory(tempBundleDir.getAbsolutePath());
        }
    }

    //删除一个版本更新后无用的补丁文件
    private void deletePatchFile(String bundleName) {

        // Deletes the same patch path mergeSingleBundle read, if it still exists.
        File tempPatchFile = HFRNUtils.getPatchFile(appContext, bundleName);
        if (tempPatchFile.exists()) {
            tempPatchFile.delete();
        }
    }

    //删除一个版本更新后无用的压缩包文件
    private void deleteZipFiles() {
        File rootDir = HFRNUtils.getRootDirectory(appContext);
        logInfo(logTag, "即将清理 " + rootDir.getAbsolutePath() + " 目录下的zip包");
        // Matches only names ending in ".zip" directly under the root directory; subfolders are
        // not searched.
        File[] files = rootDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".zip");
            }
        });
        logInfo(logTag, "即将清理zip包");
        // listFiles returns null when the root is not a readable directory, so there is nothing to
        // delete.
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file == null || !file.exists()) {
                continue;
            }
            logInfo(logTag, "删除 zip 包" + file.getAbsolutePath());
            file.delete();
        }
    }

    /**
     * 使用服务器公钥校验bundle文件签名
     *
     * @param bundlePackageData 包内签名数据
     * @param bundleFile        下载的bundle文件
     * @param pubkey            服务器公钥
     * @return 签名比较结果
     */
    private boolean verifyBundleSignature(BundlePackageData bundlePackageData, File bundleFile, String pubkey) {

        // False when the package has no bsign; otherwise the RSA check decides.
        boolean res;

        String bundlePackageDataBundlePackageSign = bundlePackageData.bsign;

        if (TextUtils.isEmpty(bundlePackageDataBundlePackageSign)) {
            logError(logTag, "返回报文不存在签名，文件校验失败！");
            res = false;
        } else {
            res = verifyRsaSignature(bundlePackageDataBundlePackageSign, pubkey, bundleFile);
        }

        return res;
    }

    /**
     * 将rsa签名后的签名和公钥解密之后与文件MD5进行比较
     *
     * @param sign       签名数据
     * @param pubkey     公钥
     * @param bundleFile 下载的bundle文件
     * @return 是否比较成功
     */
    private boolean verifyRsaSignature(String sign, String pubkey, File bundleFile) {

        // A missing file, an empty signature or an empty key fails before any decoding.
        if (!bundleFile.exists() || TextUtils.isEmpty(sign) || TextUtils.isEmpty(pubkey)) {
            return false;
        }

        boolean res = false;
        try {

            // Both the key and the signature are Base64 text, decoded with flags 0.
            byte[] key = Base64Coder.decode(pubkey, 0);

            byte[] signByte = Base64Coder.decode(sign, 0);

            // Decrypting the signature with the public key gives back the signed MD5 text, which
            // is then compared as a UTF-8 string to the file's MD5.
            byte[] signStr = RSACoder.decodeByPublicKey(signByte, key, "RSA/ECB/PKCS1Padding");

            String md5 = new String(signStr, "UTF-8");

            String realMd5 = MD5Coder.md5(bundleFile);

            logInfo(logTag, "解密后得到的MD5值：" + md5 + "\n" + "实际MD5值：" + realMd5);

            if (!TextUtils.isEmpty(sign) &&
                    !TextUtils.isEmpty(realMd5) &&
                    md5.equals(realMd5)) {
                logInfo(logTag, bundleFile.getAbsolutePath() + "文件签名校验成功");
                res = true;
            } else {
                logError(logTag, bundleFile.getAbsolutePath() + "文件签名校验失败 " +
                        "(expected: " + md5 + "; real: " + realMd5 + ")");
            }
        } catch (Exception e) {
            // A bad key, bad Base64 or a failed decryption ends here and leaves res false.
            logError(logTag, bundleFile.getAbsolutePath() + "文件签名校验失败：" + e.getMessage());
        }

        return res;
    }

    /**
     * Like the two wrappers below, it prints only when the current intent's config turned logging
     * on.
     */
    private void logDebug(String logTag, String msg) {
        if (!unzipLogEnable) {
            return;
        }
        Log.d(logTag, msg);
    }

    private void logInfo(String logTag, String msg) {
        if (!unzipLogEnable) {
            return;
        }
        Log.i(logTag, msg);
    }

    private void logError(String logTag, String msg) {
        if (!unzipLogEnable) {
            return;
        }
        Log.e(logTag, msg);
    }

    /**
     * Called after the queue is empty; the intents before it have already sent their finish
     * broadcasts.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug(logTag, "后台解压service结束...");
    }
}
