/*
 * Logs the fixed test account in at the login path of the server named by the config's "memberapi"
 * property, then copies the returned uid and sid into the app's session. Run it after
 * StandIn.start(), which points the loaded config's URLs at the running server.
 */
package com.obdera.chinaacc.ebook.testing;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.request.FrameRequest;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** The member "student" (uid 100001) of the stand-in server. */
public final class Member {

    public static final String UID = "100001";

    private Member() {
    }

    /**
     * Logs "student" in on the stand-in server the config names (a session of this device) and
     * keeps what the app's login keeps: uid, session, user name and the logged-in flag.
     */
    public static void login() throws Exception {
        URL url = new URL(ConfigManager.getInstance().getProperties().getProperty("memberapi")
                + FrameRequest.LOGIN_PATH + "?userName=student&passWord=student123&mid=robolectric");
        JSONObject json;
        try (InputStream in = url.openStream()) {
            // The "\A" delimiter makes next() return the whole body as one token; an empty body
            // makes next() throw NoSuchElementException.
            json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // getString throws JSONException when "uid" or "sid" is missing, so a reply without them
        // stops the test before any session state is set.
        PageExtra.setUserId(json.getString("uid"));
        PageExtra.setSessionId(json.getString("sid"));
        PageExtra.setUserName("student");
        PageExtra.setLoggedIn(true);
        AppPreferences.getInstance().setUid(json.getString("uid"));
    }
}
