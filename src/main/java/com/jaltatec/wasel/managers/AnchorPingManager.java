package com.jaltatec.wasel.managers;

import android.content.Context;

import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.pojo.RootServer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

/**
 * Checks the anchors (the primary first, then the others) with GET https://anchor/api/ip_echo/ on
 * a thread of its own, as soon as it is created. The first anchor that answers with "sender_ip"
 * becomes the primary one and is reported; if none answers, the callback gets false and null.
 */
public class AnchorPingManager {

    public interface PingCallback {
        void onFinish(boolean success, String anchor, List<String> pingedAnchors);
    }

    private static final String IP_ECHO = "/api/ip_echo/";

    private final Context mContext;
    private final PingCallback mCallback;
    private final OkHttpClient mClient = new OkHttpClient();
    private volatile boolean mStopped;

    public AnchorPingManager(Context context, PingCallback callback) {
        mContext = context;
        mCallback = callback;
        // The check starts before the constructor returns, and the callback runs on this new
        // thread, not the main thread.
        new Thread(this::ping).start();
    }

    /** No callback is made after this. */
    public void stopPing() {
        mStopped = true;
    }

    private void ping() {
        List<String> pinged = new ArrayList<>();
        for (RootServer anchor : ParentServerTable.getInstance().getServers(mContext)) {
            // Checked before each anchor; a request already sent still runs to its end.
            if (mStopped) return;
            pinged.add(anchor.getAddress());
            if (answers(anchor.getAddress())) {
                // The answering anchor is made primary even when stopPing came during its request.
                if (!anchor.isPrimary()) {
                    ParentServerTable.getInstance().updatePrimary(mContext, anchor.getId());
                }
                if (!mStopped) mCallback.onFinish(true, anchor.getAddress(), pinged);
                return;
            }
        }
        if (!mStopped) mCallback.onFinish(false, null, pinged);
    }

    private boolean answers(String anchor) {
        Request request = new Request.Builder().url("https://" + anchor + IP_ECHO).build();
        try (Response response = mClient.newCall(request).execute()) {
            // A non-2xx answer, a body that is not a JSON object, or one without sender_ip counts
            // as no answer.
            return response.isSuccessful() && new JSONObject(response.body().string()).has("sender_ip");
        } catch (Exception e) {
            Timber.d("Anchor %s did not answer: %s", anchor, e.getMessage());
            return false;
        }
    }
}
