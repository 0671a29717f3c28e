/*
 * Holds the settings used to reach the content web service and carries them between Android
 * components as a Parcelable. The String constructor requires a non-empty app id and service URL
 * and fills defaults for the rest; writeToParcel and the Parcel constructor must handle fields in
 * the same order. encodeToken turns a token and the app id into a 32-character string.
 */
package app.bribemex;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import app.util.StringHelper;

/**
 * This class use to get the reader configuration to load the content.
 */
public final class ReaderConfig implements Parcelable {
    /**
     * Web service URL
     */
    public String swsUrl;

    /**
     * The binbAppID.
     */
    public String appId;

    /**
     * Suffix upon web service URL. Default to .php
     */
    public String swsSuffix;

    /**
     * Content prefix. Default to empty string
     */
    public String contentPrefix;

    /**
     * Content suffix. Default to .php
     */
    public String contentSuffix;

    /**
     * Sent to the viewer as MaxCount with the memo list. Default 100
     */
    public long maxCount;
    /**
     * Retry limit; defaults to 20 in both constructors.
     */
    public int retryCount;

    /**
     * Cache folder. Default to empty string
     */
    public String cacheDir = "";

    /**
     * Credentials and parameters
     */
    public String authUser;
    public String authPassword;
    public String extraParams;

    /**
     * Returns the load priority
     */
    public LoadPriority getPriority() {
        // Always high; no field changes it.
        return LoadPriority.high;
    }

    /**
     * Use to get Content prefix.
     *
     * @return prefix.
     */
    public String getContentPrefix() {
        return this.contentPrefix;
    }

    /**
     * Use to get Content suffix.
     *
     * @return Suffix.
     */
    public String getContentSuffix() {
        return this.contentSuffix;
    }

    /**
     * Use to get web service URL suffix.
     *
     * @return Suffix
     */
    public String getSwsSuffix() {
        return this.swsSuffix;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor's reads; cacheDir is not written, so
        // a copy rebuilt from the parcel has it empty.
        dest.writeString(this.swsUrl);
        dest.writeString(this.swsSuffix);
        dest.writeString(this.contentPrefix);
        dest.writeString(this.contentSuffix);
        dest.writeString(this.appId);
        dest.writeLong(this.maxCount);
        dest.writeInt(this.retryCount);
        dest.writeString(this.authUser);
        dest.writeString(this.authPassword);
        dest.writeString(this.extraParams);
    }

    /**
     * Encodes a string
     *
     * @param param param
     * @return encoded string
     */
    public String encode(String param) {
        // Uses the xorshift key path, so the same appId and input always give the same output.
        return this.encodeToken(param, false);
    }

    /**
     * Encode token.
     *
     * @param token token to be encoded - String
     * @param rnd   rnd - boolean
     * @return encoded token
     */

    public final String encodeToken(String token, boolean rnd) {
        String outputStr = "";
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        String encodeToken;

        try {
            encodeToken = URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is reported unsupported, the empty output string is returned.
            return outputStr;
        }

        // The seed is the sum of the app id's character codes, e.g. appId "AB" gives 65 + 66 =
        // 131; ids with the same sum get the same key.
        long seed = 0L;

        int arr;
        for (arr = 0; arr < this.appId.length(); ++arr) {
            seed += this.appId.charAt(arr);
        }

        StringBuilder sb = new StringBuilder();
        int i;
        if (rnd) {
            // Random with a fixed seed repeats its sequence, so this key also depends only on the
            // app id; nextFloat in [0, 1) times 64 floors to an index from 0 to 63.
            Random random = new Random(seed);

            for (i = 0; i < 16; ++i) {
                sb.append(alphabet.charAt((int) Math.floor(64.0F * random.nextFloat())));
            }
        } else {
            // xorshift state seeded with the app id sum
            long x = 123456789L;
            long y = 362436069L;
            long z = 521288629L;
            long w = seed & ~0L;

            for (i = 0; i < 16; ++i) {
                // One xorshift step: t mixes x, then next mixes t with w; masking with 0xffffffff
                // keeps each value within 32 bits inside the long.
                long t = (x ^ x << 11) & 0xffffffffL;
                long next = (t ^ t >>> 8 ^ (w ^ w >>> 19)) & 0xffffffffL;
                // The state word y plus 0.5, divided by 2^32, is added to next, and dividing again
                // by 2^32 gives a fraction that, times 64, picks an alphabet index.
                sb.append(alphabet.charAt((int) Math.floor((float) (((y + 0.5) / 4.294967296E9 + next) / 4.294967296E9) * 64)));
                x = y;
                y = z;
                z = w;
                w = next;
            }
        }

        String key = sb.toString();
        // The repeat count is the integer 16 / length plus 1, so the repeated token is longer than
        // 16 characters, e.g. a 5-character encoded token repeats 4 times to 20.
        arr = (int) Math.ceil(16 / encodeToken.length()) + 1;
        sb = new StringBuilder();

        for (i = 0; i < arr; ++i) {
            sb.append(encodeToken);
        }

        String plain = sb.toString();
        // iv takes the first 16 characters of the repeated token and iv2 the last 16; they overlap
        // when the total is under 32.
        String iv = plain.substring(0, 16);
        String iv2 = plain.substring(plain.length() - 16);
        sb = new StringBuilder();
        int keyXor = 0;
        int ivXor = 0;
        int iv2Xor = 0;

        // For each of the 16 key characters, the running XORs of key, iv and iv2 characters so far
        // are added, then masked with 63 to pick a check character; the key character and that
        // check character are appended, giving 32 characters.
        for (int m = 0; m < key.length(); ++m) {
            keyXor ^= key.charAt(m);
            ivXor ^= iv.charAt(m);
            iv2Xor ^= iv2.charAt(m);
            sb.append(StringHelper.newBuilder("").append(key.charAt(m)).append("").append(alphabet.charAt(keyXor + ivXor + iv2Xor & 63)).toString());
        }

        outputStr = sb.toString();
        return outputStr;
    }

    /**
     * Creator
     */
    public static final Creator<ReaderConfig> CREATOR = new Creator() {
        @Override
        public ReaderConfig createFromParcel(Parcel parcel) {
            return new ReaderConfig(parcel);
        }

        @Override
        public ReaderConfig[] newArray(int size) {
            return new ReaderConfig[size];
        }
    };

    /**
     * Create reading content property
     */
    public ReaderConfig(Parcel parcel) {
        // Defaults are assigned first, then every field is replaced by the parcel values, read in
        // writeToParcel's order.
        this.swsUrl = "";
        this.swsSuffix = ".php";
        this.contentPrefix = "";
        this.contentSuffix = ".php";
        this.appId = "";
        this.maxCount = 100L;
        this.retryCount = 20;
        this.authUser = "";
        this.authPassword = "";
        this.extraParams = "";
        this.swsUrl = parcel.readString();
        this.swsSuffix = parcel.readString();
        this.contentPrefix = parcel.readString();
        this.contentSuffix = parcel.readString();
        this.appId = parcel.readString();
        this.maxCount = parcel.readLong();
        this.retryCount = parcel.readInt();
        this.authUser = parcel.readString();
        this.authPassword = parcel.readString();
        this.extraParams = parcel.readString();
    }

    /**
     * Create reading content property
     */
    public ReaderConfig(String binbAppId, String swsUrl) {
        this.swsUrl = "";
        this.swsSuffix = ".php";
        this.contentPrefix = "";
        this.contentSuffix = ".php";
        this.appId = "";
        this.maxCount = 100L;
        this.retryCount = 20;
        this.authUser = "";
        this.authPassword = "";
        this.extraParams = "";
        // Rejects an empty app id or URL with IllegalArgumentException; a null argument fails
        // earlier with NullPointerException from length().
        if (binbAppId.length() <= 0) {
            throw new IllegalArgumentException("Invalid binbAppID.");
        } else if (swsUrl.length() <= 0) {
            throw new IllegalArgumentException("swsURL not allow to null or empty.");
        } else {
            this.appId = binbAppId;
            this.swsUrl = swsUrl;
        }
    }

    /**
     * Enumeration for Load Priority type.
     */
    public enum LoadPriority {
        low,
        high
    }
}
