/*
 * Holds one Instagram web session in static fields, shared by every caller in the process, and
 * makes the HTTP calls that use it. login posts the form and reads the JSON answer. On success it
 * copies the Set-Cookie values into the cookie string and into the sessionid, ds_user_id and csrf
 * fields. Every request built by open then carries that cookie string and the csrf token as
 * headers. getStories and getStoryUrls turn the reel tray and one user's reel into plain lists,
 * and sessionCheck looks only at the tray's status code. The setters let a session stored
 * elsewhere be put back before any of these calls.
 */
package com.obdavia.storysavernew;

import com.obdavia.storysavernew.Model.StoryModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The signed-in Instagram session and the calls made with it. The base URL is Instagram's unless
 * the system property instagram.url names another.
 */
public class InstaAction
{
    /**
     * These are null until login succeeds or a setter fills them; open adds the Cookie and
     * X-CSRFToken headers only for values that are not null.
     */
    private static String cookies, csrf, ds_user_id, sessionid;

    /**
     * Returns "true" when signed in (the session is then kept here), "false" for a wrong
     * password and "" when no such user exists.
     */
    public static String login(String username, String password) throws Exception
    {
        HttpURLConnection c = open("accounts/login/ajax/");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        out.close();
        // A non-2xx status makes getInputStream throw inside read, so login then throws instead of
        // returning one of its three strings.
        JSONObject answer = read(c);
        // optBoolean gives false for a missing key, so an answer without "user" counts as no such
        // user.
        if (!answer.optBoolean("user")) {
            return "";
        }
        if (!answer.optBoolean("authenticated")) {
            return "false";
        }
        StringBuilder jar = new StringBuilder();
        // HttpURLConnection reports the status line at index 0 with a null key, so the scan starts
        // at 1 and stops at the first null key.
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                // Only the name=value part before the first ';' is kept. For example
                // "sessionid=abc; Path=/" gives the cookie "sessionid=abc" and the value "abc".
                String cookie = c.getHeaderField(i).split(";")[0];
                String value = cookie.substring(cookie.indexOf('=') + 1);
                jar.append(jar.length() == 0 ? "" : "; ").append(cookie);
                if (cookie.startsWith("sessionid=")) sessionid = value;
                if (cookie.startsWith("ds_user_id=")) ds_user_id = value;
                if (cookie.startsWith("csrftoken=")) csrf = value;
            }
        }
        // Replaces the whole cookie string, but sessionid, ds_user_id and csrf keep their old
        // values if this answer does not set them.
        cookies = jar.toString();
        return "true";
    }

    /**
     * True when Instagram still accepts the session held here.
     */
    public static boolean sessionCheck() throws IOException
    {
        // Any status other than 200, such as 403 for an unknown session, gives false;
        // getResponseCode only throws on network failures, not on error statuses.
        return open("api/v1/feed/reels_tray/").getResponseCode() == HttpURLConnection.HTTP_OK;
    }

    /**
     * The followed accounts that have a story up.
     */
    public static List<StoryModel> getStories() throws Exception
    {
        // Only each entry's user object is read; if any of the four fields is missing, a
        // JSONException fails the whole call.
        JSONArray tray = read(open("api/v1/feed/reels_tray/")).getJSONArray("tray");
        List<StoryModel> stories = new ArrayList<>();
        for (int i = 0; i < tray.length(); i++) {
            JSONObject user = tray.getJSONObject(i).getJSONObject("user");
            stories.add(new StoryModel(user.getString("pk"), user.getString("username"),
                    user.getString("full_name"), user.getString("profile_pic_url")));
        }
        return stories;
    }

    /**
     * The file URL of each current story item of the account: its video where it has one, else
     * its first image.
     */
    public static List<String> getStoryUrls(String userId) throws Exception
    {
        JSONArray items = read(open("api/v1/feed/user/" + userId + "/reel_media/")).getJSONArray("items");
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // The presence of video_versions decides the media type; an image item without
            // image_versions2.candidates makes the call throw.
            JSONArray versions = item.has("video_versions") ? item.getJSONArray("video_versions")
                    : item.getJSONObject("image_versions2").getJSONArray("candidates");
            // Entry 0 is taken, however many versions are listed.
            urls.add(versions.getJSONObject(0).getString("url"));
        }
        return urls;
    }

    private static HttpURLConnection open(String path) throws IOException
    {
        URL url = new URL(System.getProperty("instagram.url", "https://www.instagram.com/") + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        if (cookies != null) c.setRequestProperty("Cookie", cookies);
        if (csrf != null) c.setRequestProperty("X-CSRFToken", csrf);
        return c;
    }

    private static JSONObject read(HttpURLConnection c) throws Exception
    {
        // With the \A delimiter, Scanner returns the whole body as one token; an empty body makes
        // next() throw NoSuchElementException.
        try (Scanner body = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(body.useDelimiter("\\A").next());
        }
    }

    public static String getCookies()
    {
        return cookies;
    }

    public static void setCookies(String cookies)
    {
        InstaAction.cookies = cookies;
    }

    public static String getCsrf()
    {
        return csrf;
    }

    /**
     * Sets the csrf token, or the fallback where the token is null.
     */
    public static void setCsrf(String csrf, String fallback)
    {
        // For example setCsrf(null, "x") stores "x"; if both are null, csrf stays null and open
        // sends no token.
        InstaAction.csrf = csrf != null ? csrf : fallback;
    }

    public static String getDs_user_id()
    {
        return ds_user_id;
    }

    public static void setDs_user_id(String ds_user_id)
    {
        InstaAction.ds_user_id = ds_user_id;
    }

    public static String getSessionid()
    {
        return sessionid;
    }

    public static void setSessionId(String sessionid)
    {
        InstaAction.sessionid = sessionid;
    }
}
