/*
 * Reads and caches the OpenGL ES major version from the system feature list, measures a view's
 * height at full display width, and finds classes carrying a given annotation by scanning dex
 * entries whose names start with a package prefix. getAnnotatedClasses picks the scan by the
 * static forceDexExtraction flag: when it is off, only the file at the package code path is read;
 * when it is on, the extracted secondary dex zips counted in the multidex prefs and each .apk in
 * the install folder are read as well. Scan errors go to Logger.reportException.
 */
package ru.raltenor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class MultiDexHelper {

    /**
     * Computed once at class initialisation from Build.VERSION.SDK_INT; the fields are public and
     * not final, so any code can overwrite them.
     */
    public static boolean supportsApi9 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    public static boolean supportsApi11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    public static boolean supportsApi17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    private static final String SECONDARY_DEX_DIR = "code_cache" + File.separator + "secondary-dexes";
    /**
     * Null until the first getGlEsVersion call, then the cached answer for every later call,
     * whatever context is passed.
     */
    private static Integer glEsVersion = null;
    private static boolean forceDexExtraction = false;

    public static void setForceDexExtraction(boolean force) {
        forceDexExtraction = force;
    }

    /**
     * Gets the OpenGL ES version of the current platform
     *
     * @param context Application context
     * @return OpenGL ES version of the current platform
     */
    public static int getGlEsVersion(Context context) {
        // The first feature with a null name decides the result; if the list is null, empty or has
        // no such entry, the version is taken as 1.
        if (null == glEsVersion) {
            PackageManager packageManager = context.getPackageManager();
            FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
            if (featureInfos != null && featureInfos.length > 0) {
                for (FeatureInfo featureInfo : featureInfos) {
                    // Null feature name means this feature is the open gl es version feature.
                    if (featureInfo.name == null) {
                        if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
                            glEsVersion = extractMajorVersion(featureInfo.reqGlEsVersion);
                            return glEsVersion;
                        } else {
                            glEsVersion = 1; // Lack of property means OpenGL ES version 1
                            return glEsVersion;
                        }
                    }
                }
            }

            glEsVersion = 1;
            return glEsVersion;
        } else {
            return glEsVersion;
        }
    }

    /**
     * Extracts GL ES major version
     *
     * @param packedVersion Packed version value
     * @return Major version, eg. 2 for OpenGL ES version 2.0.
     */
    private static int extractMajorVersion(int packedVersion) {
        // The major version sits in the upper 16 bits, so 0x00020000 gives 2 and 0x00030001 gives
        // 3.
        return (packedVersion & 0xffff0000) >> 16;
    }

    public static int measureHeight(View view, int height) {
        DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
        int widthForMeasure = displayMetrics.widthPixels;
        // Width is fixed to the display width in pixels and height is left unconstrained, with the
        // passed height only as a hint, so the result is the height the view wants at full screen
        // width.
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthForMeasure, View.MeasureSpec.EXACTLY);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        return view.getMeasuredHeight();
    }

    public static Collection<Class> getAnnotatedClasses(Context context, String packageName, Class annotation) {
        return (forceDexExtraction) ? loadClassesFromDexFiles(context, packageName, annotation) : loadClassesFromApk(context, packageName, annotation);
    }

    public static Collection<Class> loadClassesFromApk(Context context, String packageName, Class annotation) {
        List<Class> list = new ArrayList<Class>();
        DexFile dexFile = null;
        try {
            // The prefix test below is case-sensitive, so packageName "com.a" also matches
            // "com.ab.X" but not "Com.a.X".
            dexFile = new DexFile(context.getPackageCodePath());
            Enumeration<String> dexEntries = dexFile.entries();
            while (dexEntries.hasMoreElements()) {
                String dexEntry = dexEntries.nextElement();
                if (dexEntry.startsWith(packageName)) {
                    // process only classes from the package
                    try {
                        // Class.forName initialises each matching class. A ClassNotFoundException
                        // skips just that entry, while an IOException ends the scan and returns
                        // the list built so far.
                        Class<?> discoveredClass = Class.forName(dexEntry);

                        // check each class if it has our target annotation
                        if (discoveredClass.isAnnotationPresent(annotation)) {
                            list.add(discoveredClass);
                        }

                    } catch (ClassNotFoundException e) {
                        Logger.reportException(e);
                    }
                }
            }
            dexFile.close();
        } catch (IOException e) {
            Logger.reportException(e);
        }
        return list;
    }

    public static Collection<Class> loadClassesFromDexFiles(Context context, String packageName, Class annotation) {
        Set<Class> annotatedClasses = new HashSet<Class>();

        try {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

            for (String path : getAllDexPaths(context)) {
                try {
                    // Zip paths are loaded with an optimized output file named path plus .tmp
                    // beside them; other paths are opened directly.
                    DexFile dexFile = path.endsWith(".zip") ? DexFile.loadDex(path, path + ".tmp", 0) : new DexFile(path);

                    Enumeration<String> dexEntries = dexFile.entries();
                    while (dexEntries.hasMoreElements()) {
                        String dexEntry = dexEntries.nextElement();
                        // Unlike loadClassesFromApk, this prefix test ignores case and loads
                        // classes through the thread's context class loader.
                        if (dexEntry.toLowerCase().startsWith(packageName.toLowerCase())) {
                            // process only classes from the package
                            Class<?> discoveredClass = contextLoader.loadClass(dexEntry);

                            // check each class if it has our target annotation
                            if (discoveredClass.isAnnotationPresent(annotation)) {
                                annotatedClasses.add(discoveredClass);
                            }
                        }
                    }
                    dexFile.close();
                } catch (Throwable t) {
                    // Any throwable abandons the rest of the current file, but the loop goes on
                    // with the next path.
                    Logger.reportException(t);
                }
            }
        } catch (Throwable t) {
            // Reached when getAllDexPaths fails, for example on a missing secondary zip; the set
            // returned is then empty.
            Logger.reportException(t);
        }
        return annotatedClasses;
    }

    //  Forced dex extraction implementation - -
    private static Collection<String> getAllDexPaths(Context context) throws PackageManager.NameNotFoundException, IOException {
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        File appSrcFile = new File(applicationInfo.sourceDir);
        File secDexesDir = new File(applicationInfo.dataDir, SECONDARY_DEX_DIR);

        Collection<String> allDexPaths = new HashSet<String>();
        allDexPaths.add(applicationInfo.sourceDir);

        String extractedMultiDexName = appSrcFile.getName() + ".classes";

        // dex.number counts all dex files, so a stored 3 makes the loop expect <apk
        // name>.classes2.zip and .classes3.zip under the secondary dir, and one missing file fails
        // the whole lookup; with no stored value the count is 1 and the loop does not run.
        int totalDexNumber = getMultiDexPrefs(context).getInt("dex.number", 1);
        for (int secondaryNumber = 2; secondaryNumber <= totalDexNumber; secondaryNumber++) {
            String secDexName = extractedMultiDexName + secondaryNumber + ".zip";

            File extractedFile = new File(secDexesDir, secDexName);
            if (extractedFile.isFile()) {
                allDexPaths.add(extractedFile.getAbsolutePath());
            } else {
                throw new IOException("Missing extracted secondary dex file '" +
                        extractedFile.getPath() + "'");
            }
        }

        try {
            File appInstallFolder = new File(appSrcFile.getParent());
            // Each regular file ending in .apk beside the base APK is added too; any failure here
            // is reported, and the paths gathered before it are kept.
            if (appInstallFolder.exists() && appInstallFolder.isDirectory()) {
                File[] files = appInstallFolder.listFiles();
                for (File installedFile : files) {
                    if (installedFile != null && installedFile.exists() && installedFile.isFile() && installedFile.getName().endsWith(".apk")) {
                        allDexPaths.add(installedFile.getAbsolutePath());
                    }
                }
            }
        } catch (Throwable t) {
            Logger.reportException(t);
        }
        return allDexPaths;
    }

    private static SharedPreferences getMultiDexPrefs(Context context) {
        return context.getSharedPreferences("multidex.version", Context.MODE_MULTI_PROCESS);
    }
}
