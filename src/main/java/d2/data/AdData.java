package d2.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import sdk.unit.AdBase;

/**
 * One of the SDK's own ads, as the config gives it. The app details (title, description, icon,
 * package, download) fall back to the AdBase that the extra config attaches by baseKey. A parcel
 * carries the resolved values.
 */
public class AdData implements Parcelable {

    public String id;
    public String title;
    public String description;
    public String iconUrl;
    public String coverUrl;
    public String videoUrl;
    public String packageName;
    public String downloadUrl;
    /** Seconds of play after which the reward is given; 0 gives it on completion. */
    public int rewardTime;
    /** Seconds of play after which the video may be skipped; 0 never offers skip. */
    public int skipTime;
    public String baseKey;
    public transient AdBase base;

    public AdData() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return pick(title, base != null ? base.title : null);
    }

    public String getDescription() {
        return pick(description, base != null ? base.description : null);
    }

    public String getIconUrl() {
        return pick(iconUrl, base != null ? base.iconUrl : null);
    }

    public String getPackageName() {
        return pick(packageName, base != null ? base.packageName : null);
    }

    public String getDownloadUrl() {
        return pick(downloadUrl, base != null ? base.downloadUrl : null);
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getRewardTime() {
        return rewardTime;
    }

    public int getSkipTime() {
        return skipTime;
    }

    public String getBaseKey() {
        return baseKey;
    }

    public void setBase(AdBase base) {
        this.base = base;
    }

    public static String pick(String own, String shared) {
        return TextUtils.isEmpty(own) ? shared : own;
    }

    public AdData(Parcel in) {
        id = in.readString();
        title = in.readString();
        description = in.readString();
        iconUrl = in.readString();
        coverUrl = in.readString();
        videoUrl = in.readString();
        packageName = in.readString();
        downloadUrl = in.readString();
        rewardTime = in.readInt();
        skipTime = in.readInt();
        baseKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(getTitle());
        dest.writeString(getDescription());
        dest.writeString(getIconUrl());
        dest.writeString(coverUrl);
        dest.writeString(videoUrl);
        dest.writeString(getPackageName());
        dest.writeString(getDownloadUrl());
        dest.writeInt(rewardTime);
        dest.writeInt(skipTime);
        dest.writeString(baseKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdData> CREATOR = new Creator<AdData>() {
        @Override
        public AdData createFromParcel(Parcel in) {
            return new AdData(in);
        }

        @Override
        public AdData[] newArray(int size) {
            return new AdData[size];
        }
    };
}
