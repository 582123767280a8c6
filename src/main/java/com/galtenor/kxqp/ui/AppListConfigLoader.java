/*
 * Reads an XML app-list config from the app's data directory and turns each "glist" element into
 * an AppInfo. A single shared instance, obtained through getInstance, builds the config path from
 * the application context. The public loadAppList call funnels through a chain of overloads that
 * supply defaults for version, uid and package filter before the real parser runs. That parser
 * reads the file into one string, escapes ampersands, walks it with an XmlPullParser, filters
 * entries by jar presence and type, resolves duplicate type-1 packages, and returns the surviving
 * entries.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.galtenor.kxqp.info.AppInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppListConfigLoader
{

    private Context appContext;
    List<Object> items;

    public static boolean enabled = true;
    private Activity activity;
    private static AppListConfigLoader instance;
    private boolean busy;
    private boolean ready;
    private long createTime;
    private boolean dirty;
    private int count;
    private boolean loaded;
    private Map<String, Object> cache;
    private static boolean gameCenterFirstStart = true;

    private AppListConfigLoader(Context context)
    {
        this.items = null;
        this.busy = false;
        this.ready = true;
        this.createTime = 0L;
        this.dirty = false;
        this.count = 0;
        this.loaded = false;
        this.cache = new HashMap<>();

        // Only the application context is kept, so the singleton does not hold on to whatever
        // Activity or Service was passed in.
        this.appContext = context.getApplicationContext();

        if (this.activity != null) {
            // On Honeycomb and later MODE_MULTI_PROCESS makes the preferences re-read values
            // written by other processes.
            gameCenterFirstStart = this.appContext.getSharedPreferences("extractInfo",
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).getBoolean(
                    "gameCenterFirstStart",
                    true);
        }
        this.createTime = System.currentTimeMillis();
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized AppListConfigLoader getInstance(Context context)
    {
        if (instance == null) {
            instance = new AppListConfigLoader(context);
        }
        return instance;
    }

    public ArrayList<AppInfo> loadAppList()
    {
        return parseAppList(getConfigPath());
    }

    public String getConfigPath() {
        return getAppsDirPath(this.appContext) + "game_res/3rd/config/app_list.config";
    }

    public static String getDataPkgPath(Context context)
    {
        // With a files dir of "/data/data/pkg/files", cutting at the last slash gives
        // "/data/data/pkg/".
        StringBuilder path = new StringBuilder(context.getFilesDir().toString());

        String userPath = path.substring(0, path.lastIndexOf("/")) + "/";
        Log.d("InitialData", "getDataPkgPath userPath: " + userPath);
        return userPath;
    }

    public static String getAppsDirPath(Context context) {
        context.getPackageName();
        // The data path already ends in "/", so the result reads
        // "/data/data/pkg//.dygameres.apps/"; the doubled slash resolves as one on Linux paths.
        return getDataPkgPath(context) + "/.dygameres.apps/";
    }

    ArrayList<AppInfo> parseAppList(String configPath) {
        // A version of -1 turns off the later type-equals-version check, uid defaults to 0 and a
        // null lib disables package filtering.
        return parseAppListByVersion(configPath, -1);
    }

    ArrayList<AppInfo> parseAppListByVersion(String configPath, int version) {
        return parseAppListByType(configPath, version, 0);
    }

    ArrayList<AppInfo> parseAppListByType(String configPath, int version, int uid) {
        return parseAppListByLib(configPath, version, uid, null);
    }

    ArrayList<AppInfo> parseAppListByLib(String configPath, int version, int uid, String lib)
    {
        // A null or empty lib means every entry's package is accepted.
        boolean filterByLib = !TextUtils.isEmpty(lib);

        ArrayList<AppInfo> appList = new ArrayList<>();
        ArrayList<AppInfo> emptyList = new ArrayList<>();

        File configFile = new File(configPath);
        this.ready = true;
        if (configFile.exists()) {
            String content = "";
            // Lines are joined without separators, so "a\nb" becomes "ab"; a read failure is only
            // logged and parsing goes on with whatever was read.
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(configFile), "UTF-8")) {
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    content = content + line;
                }
            }
            catch (Exception e)
            {
                Log.d("InitialData", "e=" + e);
            }
            this.appContext.getPackageManager();
            if (content != null) {
                ByteArrayInputStream inputStream;
                try
                {
                    // A whitespace-only file yields an empty list, while a missing file reaches
                    // the end and also returns an empty list.
                    if (content.trim().equals("")) {
                        return emptyList;
                    }
                    // Escaping is all-or-nothing: if any "&amp;" is present, the text is taken as
                    // already escaped and left unchanged.
                    if (!content.contains("&amp;")) {
                        content = content.replaceAll("&", "&amp;");
                    }
                    inputStream = new ByteArrayInputStream(
                            content.getBytes());
                } catch (Exception e) {
                    Log.d("InitialData", "parseDownloadedAppListConfig e" + e);
                    e.printStackTrace();
                    return appList;
                }
                XmlPullParser parser = Xml.newPullParser();
                try
                {
                    parser.setInput(inputStream, "UTF-8");

                    for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
                    {
                        // The condition reduces to skipping every event that is not a start tag.
                        if ((eventType == XmlPullParser.START_DOCUMENT) || (eventType != XmlPullParser.START_TAG)) {
                            continue;
                        }
                        String tagName = parser.getName();
                        // Tag matching ignores case, so "GList" is accepted too.
                        if (!tagName.equalsIgnoreCase("glist")) {
                            continue;
                        }
                        String gameId = parser.getAttributeValue(null, "gid");
                        String gameVersion = parser.getAttributeValue(null, "gver");
                        String appName = parser.getAttributeValue(null, "gname");
                        String packageName = parser.getAttributeValue(null, "glib");
                        if (!filterByLib || (lib.equals(packageName)))
                        {
                            String savePath = parser.getAttributeValue(null, "savepath");
                            String gamePath = parser.getAttributeValue(null, "gpath");

                            String gameType = parser.getAttributeValue(null, "gtype");

                            String flag = parser.getAttributeValue(null, "flag");

                            String sortId = parser.getAttributeValue(null, "gsid");
                            String adt = parser.getAttributeValue(null, "adt");
                            // Without "gsid" the game id is used for sorting; if both are missing,
                            // Long.parseLong below throws and parsing stops with the entries
                            // gathered so far.
                            if (sortId == null)
                                sortId = gameId;

                            if (appName != null) {
                                appName.replaceAll("&amp;", "&");
                            }
                            // The config file's own directory is used as the base for the .cfg and
                            // default jar paths.
                            gamePath = configPath.substring(0, configPath.lastIndexOf("/"));
                            String cfgPath = gamePath + "/" + packageName + ".cfg";
                            if ((savePath == null) || (savePath.length() == 0))
                            {
                                // For a config at ".../game_res/3rd/config/app_list.config" and
                                // glib "x", this gives ".../game_res/3rd/jar/x.jar".
                                savePath = gamePath.substring(0, gamePath.lastIndexOf("/")) + "/jar/" + packageName + ".jar";
                            }

                            File saveFile = new File(savePath);
                            // The entry is kept only if the jar exists as a regular file and
                            // either gtype is absent, negative, equal to version, or the path lies
                            // outside "game_res/3rd/". With version -1, gtype "2" and the default
                            // jar path, every alternative fails and the entry is skipped.
                            boolean skip = !((savePath != null) && (saveFile.exists()) && (saveFile.isFile())
                                    && ((gameType == null) || (Integer.parseInt(gameType) < 0) || (Integer.parseInt(gameType) == version)
                                    || (savePath == null) || (!savePath.contains("game_res/3rd/"))));

                            // When a non-negative version is requested, a typed entry must match
                            // it exactly and must not carry adt "0".
                            if ((gameType != null) && (version >= 0) && ((Integer.parseInt(gameType) != version) || ("0".equals(adt)))) {
                                skip = true;
                            }
                            if (!skip)
                            {
                                String iconPath = parser.getAttributeValue(null, "ppath");
                                AppInfo appInfo = new AppInfo(
                                        this.appContext,
                                        packageName,
                                        appName,
                                        null,
                                        iconPath,
                                        savePath,
                                        flag,
                                        gameType,
                                        gameId,
                                        Long.parseLong(sortId));

                                // Set when an earlier entry of the same package wins over the new
                                // one.
                                boolean dropped = false;
                                Iterator<AppInfo> iterator = appList.iterator();
                                try
                                {
                                    // Duplicate type-1 entries of the same package are resolved by their id ranges
                                    while (iterator.hasNext()) {
                                        AppInfo existing = iterator.next();
                                        if ((packageName.equals(existing.getAppPackageName())) && (existing.getGameType() != null) && (gameType != null) && (Integer.parseInt(gameType) == 1) && (Integer.parseInt(existing.getGameType()) == 1))
                                        {

                                            // Existing gid 50000 and new gid 2000: the existing
                                            // entry is removed and the new one added. Existing gid
                                            // 500 and new gid 200000: the new entry is dropped.
                                            // Ids between 10000 and 100000 on either side trigger
                                            // neither branch.
                                            if ((Integer.parseInt(gameId) < 100000) && (Integer.parseInt(existing.getGameId()) > 10000))
                                            {
                                                iterator.remove();
                                            } else if ((Integer.parseInt(gameId) >= 100000) && (Integer.parseInt(existing.getGameId()) < 10000))
                                            {
                                                dropped = true;
                                                break;
                                            }

                                        }

                                    }

                                }
                                catch (Exception e)
                                {
                                }
                                // A number-format error while comparing ends the comparison early,
                                // and the new entry is still added unless dropped was already set.
                                if (!dropped) {
                                    appInfo.setUid(uid);
                                    appList.add(appInfo);
                                }
                            }
                        }
                    }
                    // Any other exception, such as a non-numeric gtype or gsid, abandons the rest
                    // of the document but keeps the list built so far.
                    inputStream.close();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    // Malformed XML deletes the config file, so the next load finds no file and
                    // returns an empty list.
                    configFile.delete();
                    Log.d("InitialData", "invalid xml deleted");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
               return emptyList;
            }
        }
        return appList;
    }
}
