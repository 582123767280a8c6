package com.galtenor.game.collection.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CommentInfo implements Parcelable {
    public long id;
    public long userId;
    public String userName;
    public String avatarUrl;
    public String content;
    public int likeCount;
    public boolean liked;

    public CommentInfo() {
    }

    /**
     * Fields are read back by position, so this order must match writeToParcel exactly.
     */
    protected CommentInfo(Parcel in) {
        id = in.readLong();
        userId = in.readLong();
        userName = in.readString();
        avatarUrl = in.readString();
        content = in.readString();
        likeCount = in.readInt();
        // The boolean travels as one byte: 1 for true, 0 for false.
        liked = in.readByte() != 0;
    }

    public static CommentInfo fromJson(JSONObject json) {
        CommentInfo comment = new CommentInfo();
        comment.id = json.optLong("id");
        comment.userId = json.optLong("userId");
        comment.userName = json.optString("userName");
        comment.avatarUrl = json.optString("avatarUrl");
        comment.content = json.optString("content");
        comment.likeCount = json.optInt("likeCount");
        // A missing "liked" reads as false.
        comment.liked = json.optBoolean("liked");
        return comment;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(userId);
        dest.writeString(userName);
        dest.writeString(avatarUrl);
        dest.writeString(content);
        dest.writeInt(likeCount);
        dest.writeByte((byte) (liked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<CommentInfo> CREATOR = new Creator<CommentInfo>() {
        @Override
        public CommentInfo createFromParcel(Parcel in) {
            return new CommentInfo(in);
        }

        @Override
        public CommentInfo[] newArray(int size) {
            return new CommentInfo[size];
        }
    };
}
