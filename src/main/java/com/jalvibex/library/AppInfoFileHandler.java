/*
 * Keeps a generated app id, and optionally an encoded email, both in preferences and in a JSON
 * file on external storage, which handleFirstRun reads back when preferences have no id. On a
 * first run it restores the id and last email from that file when it can. Otherwise it creates a
 * random UUID id, stores it in preferences and, given a file path and write permission, writes it
 * to the file. updateEmailInFile rewrites the file with the current id and a new email. Read,
 * parse and write failures are logged, not thrown.
 */
package com.jalvibex.library;

import android.Manifest;

import com.jalvibex.library.data.AppInfo;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class AppInfoFileHandler {
    private static final String CHARSET_NAME = "UTF-8";
    private static final String sLogTag = AppInfoFileHandler.class.getSimpleName();

    /**
     * A missing app id marks a first run; handleFirstRun stores an id on every path, so later
     * calls see false.
     */
    public static boolean isFirstRun(JalvibexPreferences preferences) {
        return preferences.getAppId() == null;
    }

    public static void handleFirstRun(JalvibexEnvironment env) {
        JalvibexPreferences preferences = env.getPreferences();

        if (!isFirstRun(preferences)) {
            return;
        }

        File appInfoInAppDataFile = getAppInfoFile(env);
        // Without a file path or write permission the id lives only in preferences and no file is
        // touched.
        if (appInfoInAppDataFile == null || !RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            preferences.putAppId(generateAppId());
            return;
        }

        // A missing file, unreadable JSON or an empty id in the file all lead to a fresh id that
        // overwrites the file.
        if (!appInfoInAppDataFile.exists() || !restoreDataFromAppInfoFile(env, appInfoInAppDataFile)) {
            createNewAppInfoFile(env, appInfoInAppDataFile);
        }
    }

    public static void updateEmailInFile(JalvibexEnvironment env, String email) {
        if (!RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        File appInfoInAppDataFile = getAppInfoFile(env);
        if (appInfoInAppDataFile == null) {
            return;
        }

        // Replaces the whole file; the id comes from preferences and may be null if handleFirstRun
        // has not stored one yet.
        createNewAppInfoFile(
                env,
                appInfoInAppDataFile,
                new AppInfo()
                        .withAppId(env.getPreferences().getAppId())
                        .withEmail(encodeEmail(email)));
    }

    private static File getAppInfoFile(JalvibexEnvironment env) {
        String appInfoFilePath = env.getResourceStore().getAppIdFilePath();
        if (appInfoFilePath == null) {
            return null;
        }

        return new File(appInfoFilePath);
    }

    /**
     * Returns true only when the file parses to an object with a non-empty id; any exception while
     * reading or parsing, including a missing object, is logged and gives false so the caller
     * writes a new file.
     */
    private static boolean restoreDataFromAppInfoFile(JalvibexEnvironment env, File appInfoFile) {
        try {
            String appInfoJson = FileUtils.readFileToString(appInfoFile, CHARSET_NAME);
            AppInfo appInfo = env.getGson().fromJson(appInfoJson, AppInfo.class);
            if (StringUtils.isNullOrEmpty(appInfo.AppId)) {
                LogWrapper.logException(sLogTag, "App id, read from file, is an empty string", null, Scope.Generation);
                return false;
            }

            env.getPreferences().putAppId(appInfo.AppId);
            // decodeEmail changes the parsed byte array in place; a null email is stored as null.
            env.getPreferences().putLastEmail(decodeEmail(appInfo.Email));
            return true;
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "Failed to read app info from file", e, Scope.Generation);
            return false;
        }
    }

    /**
     * The id goes into preferences before the write, so preferences keep it even if writing the
     * file fails.
     */
    private static void createNewAppInfoFile(JalvibexEnvironment env, File appInfoFile) {
        String appId = generateAppId();
        env.getPreferences().putAppId(appId);
        createNewAppInfoFile(env, appInfoFile, new AppInfo().withAppId(appId));
    }

    private static void createNewAppInfoFile(JalvibexEnvironment env, File appInfoFile, AppInfo appInfo) {
        String appInfoJson = env.getGson().toJson(appInfo);
        try {
            FileUtils.writeStringToFile(appInfoFile, appInfoJson, Charset.forName(CHARSET_NAME));
        } catch (IOException e) {
            LogWrapper.logException(sLogTag, "Failed to store app info to file", e, Scope.Generation);
        }
    }

    /*package*/ static byte[] encodeEmail(String email) {
        // Null or empty email gives null, and decodeEmail maps null back to null.
        if (StringUtils.isNullOrEmpty(email)) {
            return null;
        }

        // Reverses the UTF-8 bytes, then adds one to each leading byte, with byte wraparound; "ab"
        // gives 97,98, then 98,97, then 99,98.
        byte[] result = email.getBytes(Charset.forName(CHARSET_NAME));

        swapInplace(result);

        for (int i = 0; i < result.length; ++i) {
            if (i < 126) {
                ++result[i];
            }
        }
        return result;
    }

    /**
     * Swaps ends toward the middle in place; an odd-length array keeps its middle byte where it
     * is.
     */
    private static void swapInplace(byte[] encodedEmail) {
        for (int i = 0; i < encodedEmail.length / 2; ++i) {
            byte temp = encodedEmail[i];
            encodedEmail[i] = encodedEmail[encodedEmail.length - i - 1];
            encodedEmail[encodedEmail.length - i - 1] = temp;
        }
    }

    /*package*/ static String decodeEmail(byte[] encodedEmail) {
        if (encodedEmail == null) {
            return null;
        }

        // Undoes the shift first and the reversal second, in place on the caller's array: 99,98
        // becomes 98,97, then 97,98, which reads "ab".
        for (int i = 0; i < encodedEmail.length; ++i) {
            if (i < 127) {
                --encodedEmail[i];
            }
        }

        swapInplace(encodedEmail);
        return new String(encodedEmail, Charset.forName(CHARSET_NAME));
    }

    /**
     * A random UUID string, so each first run without a readable file gets a new id.
     */
    private static String generateAppId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Prevents instances; every member is static.
     */
    private AppInfoFileHandler() {
    }
}
