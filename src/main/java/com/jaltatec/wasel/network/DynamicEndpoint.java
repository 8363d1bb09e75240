package com.jaltatec.wasel.network;

import android.content.Context;
import android.text.TextUtils;

import com.jaltatec.wasel.database.ParentServerTable;

public class DynamicEndpoint {

    private Context mContext;
    private String mUrl;

    public DynamicEndpoint(Context context) {
        mContext = context;
    }

    public String getUrl() {
        if (mUrl != null && mUrl.startsWith("http")) {
            if (!mUrl.endsWith("/")) {
                return mUrl + "/";
            }
            return mUrl;
        }
        String url = "https://" + (!TextUtils.isEmpty(mUrl)
                ? mUrl
                : ParentServerTable.getInstance().getPrimaryAddress(mContext));
        return !url.endsWith("/") ? url + "/" : url;
    }

    /**
     * Like getUrl(), but a slash is added only when needEndingSlash is true; an existing trailing
     * slash is never removed.
     */
    public String getUrl(boolean needEndingSlash) {
        if (mUrl != null && mUrl.startsWith("http")) {
            if (needEndingSlash && !mUrl.endsWith("/")) {
                return mUrl + "/";
            }
            return mUrl;
        }
        String url = "https://" + (
            !TextUtils.isEmpty(mUrl)
                ? mUrl
                : ParentServerTable.getInstance().getPrimaryAddress(mContext));
        return needEndingSlash && !url.endsWith("/") ? url + "/" : url;
    }

    public String getName() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
