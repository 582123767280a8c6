/*
 * A mutable record describing one app or game entry. It mixes public fields that callers set
 * directly with private fields, of which only a few have accessors. The constructor fills the
 * identity fields: package, name, icon, icon path, path, flag, game type, game id and sort id. uid
 * has a getter and setter. toString prints most fields for logging.
 */
package com.galtenor.kxqp.info;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * kxqp自定义的app信息.
 */
public class AppInfo {
    public int appType;
    public int cid;
    /**
     * mainObb and patchObb default to "" so toString prints an empty value rather than "null" when
     * they are unset.
     */
    private String mainObb = "";
    private String patchObb = "";
    private String reserved = "";
    public String adt;
    public String adp;
    public boolean rename;
    public String getime;
    public String promsg;
    public String proic;
    public int advIconIndex;
    public int count;

    /**
     * preloaded, maxRetry, notice, state and hidden carry defaults but are not printed by
     * toString.
     */
    public boolean preloaded = false;
    public int maxRetry = 8;
    public String notice = "";
    public int state = 0;
    private String unusedName = "";
    public boolean hidden = false;

    /**
     * Keeps the Context passed to the constructor for the life of this object; toString prints it.
     */
    private Context context;
    private String appPackageName = "";
    private String appName = "";
    /**
     * Although deprecated, appIcon is still assigned by the constructor and printed by toString.
     */
    @Deprecated
    private Bitmap appIcon;
    private String iconPath = "";
    private String path = "";
    private String flag = "";
    private String gameType = "";
    private String gameId = "";
    private boolean isNew;
    private int size;
    private int downloadStatus;
    private int downloadProgress = 0;
    private int playTime;
    /**
     * 用于json数据排序
     */
    private long sortId;

    private boolean forceUpdate;    // 是否强制更新
    private boolean isPreToList;
    private int uid;
    private boolean isAnima;
    private String url;
    private String probability;
    private String tm;
    private String notifyMsg;   // 更新提示内容
    private String notifyTitle; // 更新提示标题
    private String patch;
    private int versionCode;
    private String nmd5;
    private String omd5;
    private String dmd5;

    public String getGameId() {
        return gameId;
    }

    public String getGameType() {
        return gameType;
    }

    /**
     * Fields not passed here keep their defaults: "" for the initialised strings, null for the
     * other strings, and 0 or false for the numbers and flags, with maxRetry at 8.
     */
    public AppInfo(Context context, String packageName, String appName, Bitmap icon,
                   String iconPath, String path, String flag, String gameType, String gameId, long sortId) {
        this.context = context;
        this.appPackageName = packageName;
        this.appName = appName;
        this.appIcon = icon;
        this.iconPath = iconPath;
        this.path = path;
        this.flag = flag;
        this.gameType = gameType;
        this.gameId = gameId;
        this.sortId = sortId;
    }

    public String getAppPackageName() {
        return this.appPackageName;
    }

    public String getPath() {
        return this.path;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // String fields are printed in single quotes; mainObb and patchObb are not quoted, and
        // versionCode is quoted even though it is an int. The labels for downloadProgress and
        // probability are printed as 'downloadProress' and 'probabity', so log searches must use
        // those labels.
        return "GaltenorAppInfo{" +
                "appType=" + appType +
                ", cid=" + cid +
                ", mainObb=" + mainObb +
                ", patchObb=" + patchObb +
                ", adt='" + adt + '\'' +
                ", adp='" + adp + '\'' +
                ", rename=" + rename +
                ", getime='" + getime + '\'' +
                ", promsg='" + promsg + '\'' +
                ", proic='" + proic + '\'' +
                ", advIconIndex=" + advIconIndex +
                ", count=" + count +
                ", context=" + context +
                ", gameId='" + gameId + '\'' +
                ", appPackageName='" + appPackageName + '\'' +
                ", appName='" + appName + '\'' +
                ", appIcon=" + appIcon +
                ", iconPath='" + iconPath + '\'' +
                ", path='" + path + '\'' +
                ", flag='" + flag + '\'' +
                ", gameType='" + gameType + '\'' +
                ", isNew=" + isNew +
                ", size=" + size +
                ", downloadStatus=" + downloadStatus +
                ", downloadProress=" + downloadProgress +
                ", playTime=" + playTime +
                ", sortId=" + sortId +
                ", forceUpdate=" + forceUpdate +
                ", isPreToList=" + isPreToList +
                ", uid=" + uid +
                ", isAnima=" + isAnima +
                ", url='" + url + '\'' +
                ", probabity='" + probability + '\'' +
                ", tm='" + tm + '\'' +
                ", notifymsg='" + notifyMsg + '\'' +
                ", notifytitle='" + notifyTitle + '\'' +
                ", dmd5='" + dmd5 + '\'' +
                ", nmd5='" + nmd5 + '\'' +
                ", omd5='" + omd5 + '\'' +
                ", patch='" + patch + '\'' +
                ", versionCode='" + versionCode + '\'' +
                '}';
    }
}
