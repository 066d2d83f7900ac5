package net.calvaren.manhealth.ui.test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;

/**
 * The host's part of the survey page (WebView runs no page script under Robolectric): fetches the page that the
 * app's WebView loaded from the backend stand-in and sends its form as the page would.
 */
public final class SurveyForm {
    private SurveyForm() {
    }

    /** The page at url, as the WebView would receive it. */
    public static String fetch(String url) {
        return http(url, null);
    }

    /** Answers every question of the page at url with the given option and submits the form; the reply page. */
    public static String submit(String url, int option) {
        String page = fetch(url);
        StringBuilder body = new StringBuilder();
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            body.append(hidden.group(1)).append('=').append(enc(hidden.group(2).replace("&amp;", "&"))).append('&');
        }
        Matcher question = Pattern.compile("name=\"(q\\d+)\" value=\"0\"").matcher(page);
        while (question.find()) {
            body.append(question.group(1)).append('=').append(option).append('&');
        }
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page);
        action.find();
        return http(url.replaceAll("^(http://[^/]+).*", "$1") + action.group(1), body.toString());
    }

    /** The score that a reply page shows, or null for a survey without one. */
    public static String score(String reply) {
        Matcher m = Pattern.compile("得分：(\\d+)").matcher(reply);
        return m.find() ? m.group(1) : null;
    }

    /** The result text that a reply page shows. */
    public static String result(String reply) {
        Matcher m = Pattern.compile("<p>([^<]*)</p><script>").matcher(reply);
        m.find();
        return m.group(1);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String http(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (form != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            assertEquals(url, 200, c.getResponseCode());
            try (InputStream is = c.getInputStream()) {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
