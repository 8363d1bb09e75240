package com.jaltatec.wasel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.jaltatec.wasel.database.ParentServerTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** An HTTPS request built from the app's endpoint reaches the stub server and its certificate is trusted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StubServerTrustTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Test
    public void ipEchoOfThePrimaryAnchorAnswers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ParentServerTable.getInstance().insert(context, StubServerRule.ANCHOR, true);
        String url = new DynamicEndpoint(context).getUrl(false) + "/api/ip_echo/";

        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            assertTrue(response.body().string().contains("sender_ip"));
        }
    }
}
