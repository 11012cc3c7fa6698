/*
 * Keeps patch APKs in a "hotfixopt" folder under the app's internal files directory and hands them
 * to the loader that fits the running VM. applyBundledPatch copies a patch shipped in assets into
 * that folder, checks it against the fixed ASSET_MD5 and installs it. applyPatch installs the
 * patch.apk that copyPatch wrote there, but only after a caller-supplied PatchChecker accepts it.
 * installPatches picks ArtPatcher on ART and DexPatchLoader on Dalvik. scheduleRestart and
 * killOtherProcesses let a caller relaunch the app. The static debug flag gates all output of the
 * logging helpers, which SignatureVerifier also uses.
 */
package com.garnonia.hyperion.core.hfhotfix.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import com.garnonia.hyperion.core.hflog.HFLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class HotFixUtil {
    //工作目录名称
    private  static final  String NAME_DIR = "hotfixopt";
    //打包到 assets 中的补丁包名称
    private static final String NAME_ASSET_APK ="hfhotfix" ;
    //assets 中补丁包 MD5
    private static final String ASSET_MD5 ="a32f84a5752d4882752294df55af17dc" ;
    //补丁文件名称
    private static final String NAME_PATCH_APK ="patch.apk" ;
    //调试跟踪
    private static boolean debug =false;
    /**
     * Caller-supplied test used by applyPatch; returning false makes applyPatch delete the patch
     * file instead of installing it.
     */
    public interface PatchChecker{
        /**
         * 检查补丁包
         * @param patchFile
         * @return 是否通过校验
         */
        boolean accept(File patchFile);
    }


    /**
     * 应用apk中内置的补丁包
     * @param context
     */
    public static void applyBundledPatch(Context context){
        //在内部存储空间获取一个工作目录
        File dataDir = context.getFilesDir();
        // The same folder that getPatchFile, copyPatch and installPatchList resolve, so every
        // patch and the loaders' work directory live together.
        final File workDir = new File(dataDir, NAME_DIR);
        if(!workDir.exists()){
            workDir.mkdir();
        }

        //校验assets 中的补丁包
        final File bundledPatch = new File(workDir, NAME_ASSET_APK + ".apk");
        // A copy left from an earlier run whose digest no longer matches ASSET_MD5, including an
        // empty file, is removed so it is copied again from assets.
        if(bundledPatch.exists() && !checkMd5(bundledPatch,ASSET_MD5)){
            bundledPatch.delete();
        }
        //将补丁包复制出来
       if(!bundledPatch.exists()){
           try {
               // copyAsset skips existing targets, which is why a stale copy had to be deleted
               // first; a copy failure is only logged.
               copyAsset(context, NAME_ASSET_APK, bundledPatch.getName(), workDir);
           } catch (IOException e) {
               HFLogger.e("HotFixUtil",e);
           }
       }


        // The digest is checked again after copying, so a partly written file or an asset that
        // differs from ASSET_MD5 is never installed.
        if (checkMd5(bundledPatch, ASSET_MD5)) {
            installPatches(context, bundledPatch);
        }
    }
    /**
     * 应用补丁包
     * @param context
     * @param patchChecker 外部校验
     * @return
     */
    public static boolean applyPatch(Context context, PatchChecker patchChecker) {
        // Null arguments return false without touching any file.
        if (context == null || patchChecker ==null) {
            return false;
        }
        final File patch = getPatchFile(context);
        //由外部传入的校验器校验补丁包
        if (patch.exists() && patchChecker.accept(patch)) {
            // An accepted patch whose install fails stays on disk, unlike a rejected one, and the
            // call returns false.
            if (installPatches(context, patch)) {
                return true;
            }
        } else if (patch.exists()){
            //校验失败的补丁删除掉
            patch.delete();
        }

        return false;
    }

    /**
     * Always resolves the same path, filesDir/hotfixopt/patch.apk, creating the folder if needed;
     * the file itself may not exist yet.
     */
    public static File getPatchFile(Context context){
        File workDir = context.getFilesDir();
        workDir = new File(workDir, NAME_DIR);
        if(!workDir.exists()){
            workDir.mkdirs();
        }
        return new File(workDir,NAME_PATCH_APK);
    }

    /**
     * File.length() is 0 for a missing file, so missing, empty or null inputs all fail before any
     * digest is computed.
     */
    private static boolean checkMd5(final File checkFile, final String md5) {
        return md5 != null && checkFile != null
                && checkFile.length() != 0
                && md5.equals(EncryptUtil.md5OfFile(checkFile));
    }

    /**
     * install patches
     *
     * @param context
     * @param patches 补丁文件
     */
    public static boolean installPatches(Context context, final File... patches) {
        final List<File> patchList = new ArrayList<>(patches.length);
        for(File patch :patches){
            patchList.add(patch);
        }
        return installPatchList(context, patchList);
    }

    /**
     * ART is tested before Dalvik; if neither matches, or a loader throws, the exception is logged
     * and false is returned. The Dalvik branch requires the application context to be an
     * Application.
     */
    private static boolean installPatchList(final Context context, List<File> patchList) {
        final File workDir = new File(context.getFilesDir(), NAME_DIR);
        try {
            if (ArtPatcher.isArtRuntime()) {
                return ArtPatcher.installPatches(context, workDir, patchList);
            } else if (DexPatchLoader.isDalvikRuntime()) {
                return DexPatchLoader.installPatches((Application) context.getApplicationContext(),
                        workDir, patchList);
            } else {
                return false;
            }

        } catch (Exception throwable) {
            HFLogger.e("HotFixUtil",throwable);
            return false;
        }
    }





    /**
     * 复制补丁文件到workDir下,文件名统一为 patch.apk
     */
    public static boolean copyPatch(Context context,File from){
        final File workDir = new File(context.getFilesDir(), NAME_DIR);
        workDir.mkdirs();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        File patchApk = new File(workDir, NAME_PATCH_APK);
        // The old patch is removed first so the copy always starts from an empty file.
        if(patchApk.exists()){
            patchApk.delete();
        }

        try{
            patchApk.createNewFile();
            fis = new FileInputStream(from);
            fos = new FileOutputStream(patchApk);
            EncryptUtil.copyStream(fis, fos);
            logDebug("Total file:"+from.getAbsolutePath()+",patch:"+patchApk.getAbsolutePath());
            logDebug("Total file:"+from.length()+",patch:"+patchApk.length());
            return true;
        }catch (IOException e){
            HFLogger.e("HotFixUtil",e);
            // A failed copy deletes the partial file, so applyPatch never sees a half-written
            // patch.
            patchApk.delete();
        }finally {
            EncryptUtil.closeQuietly(fis);
            EncryptUtil.closeQuietly(fos);
        }
        return false;
    }

    /**
     * 从 assets 复制文件到 outdir 下，目标已存在时不复制
     */
    public static File copyAsset(Context context, String asset, String name, File outdir)throws IOException{
        InputStream fis = null;
        OutputStream fos = null;
        File target = new File(outdir, name);
        // Does nothing when the target exists, even if its content is stale; IOException from
        // opening or copying reaches the caller after both streams are closed.
        if(!target.exists()){
            AssetManager assetMgr = context.getAssets();
            try{
                fis = assetMgr.open(asset);
                fos = new FileOutputStream(target);
                EncryptUtil.copyStream(fis, fos);
            }finally {
                EncryptUtil.closeQuietly(fis);
                EncryptUtil.closeQuietly(fos);
            }
        }
        return target;
    }

    /**
     * 文件复制
     * @param from
     * @param to
     */
    public static void copyFile(File from, File to){

        // Null arguments or a missing source return silently, and copy errors are only logged, so
        // the caller cannot tell whether the copy happened.
        if(from ==null || to==null || !from.exists()){
            return;
        }
        File parent = to.getParentFile();
        if(!parent.exists()){
            parent.mkdirs();
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(to);
            fis = new FileInputStream(from);
            EncryptUtil.copyStream(fis, fos);
        } catch (IOException e) {
            HFLogger.e("HotFixUtil", e);
        }finally {
            EncryptUtil.closeQuietly(fis);
            EncryptUtil.closeQuietly(fos);
        }
    }
    /**
     * 安排一个重新启动
     */
    public static void scheduleRestart(Context context, long delay){
        // Builds the package's own launch intent. With request code 0 and FLAG_UPDATE_CURRENT, a
        // second call reuses the same PendingIntent. ELAPSED_REALTIME does not wake the device: a
        // delay of 1000 fires one second after now on the elapsed clock, once the device is awake.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pi);
    }
    /**
     * 结束本应用的其他进程，然后结束当前进程
     */
    public static void killOtherProcesses(Context context){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> alp = am.getRunningAppProcesses();
        // Only processes with this app's uid are targeted, and the current one is skipped so the
        // loop can finish before it is killed last.
        for (ActivityManager.RunningAppProcessInfo run : alp) {
            if (run.uid == android.os.Process.myUid() && run.pid != android.os.Process.myPid()) {
                android.os.Process.killProcess(run.pid);
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    /**
     * 设置调试模式，输出补丁包异常信息
     * @param debug
     */
    public static void setDebug(boolean debug) {
        HotFixUtil.debug = debug;
    }
    static void logDebug(final String msg) {
        // The tag is taken from the stack frame at fixed depth 4, so adding or removing a wrapper
        // between the real caller and this method changes which method the tag names.
        final StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        final String tag = callerTag(caller);

        logMessage(tag, msg);
    }

    public static void logMessage(String tag, String msg) {
        if (debug) {
            // Messages go out at error level so they show even under strict log filters, but only
            // when setDebug(true) was called.
            Log.e(tag, msg);
        }
    }

    public static void logError(String msg, Throwable thr) {
        if (debug) {
            // The stack walk only happens in debug mode, and it uses the same fixed depth as
            // logDebug.
            final StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
            final String tag = callerTag(caller);

            Log.e(tag, msg, thr);
        }
    }

    private static String callerTag(final StackTraceElement caller) {
        String callerClazzName = caller.getClassName();
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf('.') +1);
        final String tag = String.format("%s.%s(L:%d)", callerClazzName, caller.getMethodName(),
                caller.getLineNumber());
        return tag;
    }
}
