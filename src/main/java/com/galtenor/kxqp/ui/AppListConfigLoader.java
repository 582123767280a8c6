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

        this.appContext = context.getApplicationContext();

        if (this.activity != null) {
            gameCenterFirstStart = this.appContext.getSharedPreferences("extractInfo",
                    Build.VERSION.SDK_INT >= 11 ? 4 : 0).getBoolean(
                    "gameCenterFirstStart",
                    true);
        }
        this.createTime = System.currentTimeMillis();
    }

    /**
     * The first caller's context fixes the singleton; only its application context is kept, so
     * later callers' contexts are ignored and no Activity is held.
     */
    public static synchronized AppListConfigLoader getInstance(Context paramContext)
    {
        if (instance == null) {
            instance = new AppListConfigLoader(paramContext);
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
        StringBuilder path = new StringBuilder(context.getFilesDir().toString());

        // Drops the last path segment of the files directory, e.g. "/data/data/pkg/files" becomes
        // "/data/data/pkg/".
        String userPath = path.substring(0, path.lastIndexOf("/")) + "/";
        Log.d("InitialData", "getDataPkgPath userPath: " + userPath);
        return userPath;
    }

    public static String getAppsDirPath(Context paramContext) {
        paramContext.getPackageName();
        return getDataPkgPath(paramContext) + "/.dygameres.apps/";
    }

    /**
     * Version -1 and lib null turn off both filters, and entries get uid 0.
     */
    ArrayList<AppInfo> parseAppList(String paramString) {
        return parseAppListByVersion(paramString, -1);
    }

    ArrayList<AppInfo> parseAppListByVersion(String paramString, int paramInt) {
        return parseAppListByType(paramString, paramInt, 0);
    }

    ArrayList<AppInfo> parseAppListByType(String paramString, int paramInt1, int paramInt2) {
        return parseAppListByLib(paramString, paramInt1, paramInt2, null);
    }

    ArrayList<AppInfo> parseAppListByLib(String paramString1, int paramInt1, int paramInt2, String paramString2)
    {
        // A null or empty lib name disables the lib filter.
        boolean filterByLib = !TextUtils.isEmpty(paramString2);

        ArrayList<AppInfo> localArrayList = new ArrayList<>();
        ArrayList<AppInfo> localArrayList1 = new ArrayList<>();

        File localFile = new File(paramString1);
        this.ready = true;
        if (localFile.exists()) {
            String str1 = "";
            try (InputStreamReader localObject = new InputStreamReader(new FileInputStream(localFile), "UTF-8")) {
                BufferedReader localBufferedReader = new BufferedReader(localObject);
                String str2;
                // readLine strips line breaks, so the whole file becomes one line with no
                // separators between the original lines.
                while ((str2 = localBufferedReader.readLine()) != null) {
                    str1 = str1 + str2;
                }
            }
            catch (Exception localException2)
            {
                Log.d("InitialData", "e=" + localException2);
            }
            this.appContext.getPackageManager();
            if (str1 != null) {
                ByteArrayInputStream localByteArrayInputStream;
                try
                {
                    // A whitespace-only file yields an empty list.
                    if (str1.trim().equals("")) {
                        return localArrayList1;
                    }
                    // Escaping is all-or-nothing: if any "&amp;" is present, the text is taken as
                    // already escaped and left unchanged.
                    if (!str1.contains("&amp;")) {
                        str1 = str1.replaceAll("&", "&amp;");
                    }
                    // Android's default charset is UTF-8, which matches the encoding given to the
                    // parser below.
                    localByteArrayInputStream = new ByteArrayInputStream(
                            str1.getBytes());
                } catch (Exception localException0) {
                    Log.d("InitialData", "parseDownloadedAppListConfig e" + localException0);
                    localException0.printStackTrace();
                    return localArrayList;
                }
                XmlPullParser localXmlPullParser = Xml.newPullParser();
                try
                {
                    localXmlPullParser.setInput(localByteArrayInputStream, "UTF-8");

                    for (int i = localXmlPullParser.getEventType(); i != XmlPullParser.END_DOCUMENT; i = localXmlPullParser.next())
                    {
                        // Only start tags named "glist", in any letter case, at any depth, produce
                        // entries.
                        if ((i == XmlPullParser.START_DOCUMENT) || (i != XmlPullParser.START_TAG)) {
                            continue;
                        }
                        String str20 = localXmlPullParser.getName();
                        if (!str20.equalsIgnoreCase("glist")) {
                            continue;
                        }
                        String str2 = localXmlPullParser.getAttributeValue(null, "gid");
                        String str3 = localXmlPullParser.getAttributeValue(null, "gver");
                        String str4 = localXmlPullParser.getAttributeValue(null, "gname");
                        String str5 = localXmlPullParser.getAttributeValue(null, "glib");
                        if (!filterByLib || (paramString2.equals(str5)))
                        {
                            String str6 = localXmlPullParser.getAttributeValue(null, "savepath");
                            String str7 = localXmlPullParser.getAttributeValue(null, "gpath");

                            String str8 = localXmlPullParser.getAttributeValue(null, "gtype");

                            String str15 = localXmlPullParser.getAttributeValue(null, "flag");

                            String str17 = localXmlPullParser.getAttributeValue(null, "gsid");
                            String str18 = localXmlPullParser.getAttributeValue(null, "adt");
                            // gsid falls back to gid. If neither is numeric, or gtype, gid or gsid
                            // cannot be parsed, the exception ends the whole loop, and only the
                            // entries gathered so far are returned.
                            if (str17 == null)
                                str17 = str2;

                            if (str4 != null) {
                                str4.replaceAll("&amp;", "&");
                            }
                            // gpath is replaced by the config file's own directory.
                            str7 = paramString1.substring(0, paramString1.lastIndexOf("/"));
                            String str16 = str7 + "/" + str5 + ".cfg";
                            if ((str6 == null) || (str6.length() == 0))
                            {
                                // For ".../game_res/3rd/config/app_list.config" and glib "x", the
                                // default save path is ".../game_res/3rd/jar/x.jar".
                                str6 = str7.substring(0, str7.lastIndexOf("/")) + "/jar/" + str5 + ".jar";
                            }

                            File localFile1 = new File(str6);
                            // An entry is kept only if its save path is an existing regular file
                            // and at least one holds: gtype is absent, gtype is negative, gtype
                            // equals the requested version, or the path lies outside
                            // "game_res/3rd/".
                            boolean bool2 = !((str6 != null) && (localFile1.exists()) && (localFile1.isFile())
                                    && ((str8 == null) || (Integer.parseInt(str8) < 0) || (Integer.parseInt(str8) == paramInt1)
                                    || (str6 == null) || (!str6.contains("game_res/3rd/"))));

                            // With a version filter (>= 0), a present gtype must match it exactly
                            // and adt must not be "0". Entries without gtype still pass.
                            if ((str8 != null) && (paramInt1 >= 0) && ((Integer.parseInt(str8) != paramInt1) || ("0".equals(str18)))) {
                                bool2 = true;
                            }
                            if (!bool2)
                            {
                                String str19 = localXmlPullParser.getAttributeValue(null, "ppath");
                                AppInfo localAppInfo = new AppInfo(
                                        this.appContext,
                                        str5,
                                        str4,
                                        null,
                                        str19,
                                        str6,
                                        str15,
                                        str8,
                                        str2,
                                        Long.parseLong(str17));

                                boolean bool3 = false;
                                Iterator<AppInfo> localIterator = localArrayList.iterator();
                                try
                                {
                                    // Duplicate type-1 entries of the same package are resolved by their id ranges
                                    while (localIterator.hasNext()) {
                                        AppInfo localAppInfo2 = localIterator.next();
                                        // Only pairs that share a package and both have gtype 1
                                        // are compared. A new id below 100000 evicts an earlier id
                                        // above 10000. A new id of 100000 or more is dropped if an
                                        // earlier id is below 10000. Any other pair keeps both. If
                                        // an id is non-numeric, the scan stops and the new entry
                                        // is still added unless it was already marked as dropped.
                                        if ((str5.equals(localAppInfo2.getAppPackageName())) && (localAppInfo2.getGameType() != null) && (str8 != null) && (Integer.parseInt(str8) == 1) && (Integer.parseInt(localAppInfo2.getGameType()) == 1))
                                        {

                                            if ((Integer.parseInt(str2) < 100000) && (Integer.parseInt(localAppInfo2.getGameId()) > 10000))
                                            {
                                                localIterator.remove();
                                            } else if ((Integer.parseInt(str2) >= 100000) && (Integer.parseInt(localAppInfo2.getGameId()) < 10000))
                                            {
                                                bool3 = true;
                                                break;
                                            }

                                        }

                                    }

                                }
                                catch (Exception localException4)
                                {
                                }
                                if (!bool3) {
                                    // Every added entry gets the caller's uid.
                                    localAppInfo.setUid(paramInt2);
                                    localArrayList.add(localAppInfo);
                                }
                            }
                        }
                    }
                    localByteArrayInputStream.close();
                } catch (XmlPullParserException localXmlPullParserException) {
                    localXmlPullParserException.printStackTrace();
                    // Malformed XML deletes the config file, so later loads return an empty list
                    // until the file is provided again. Entries parsed before the error are still
                    // returned.
                    localFile.delete();
                    Log.d("InitialData", "invalid xml deleted");
                } catch (Exception localException1) {
                    localException1.printStackTrace();
                }
            }
            else {
               return localArrayList1;
            }
        }
        // A missing file also yields an empty list.
        return localArrayList;
    }
}
