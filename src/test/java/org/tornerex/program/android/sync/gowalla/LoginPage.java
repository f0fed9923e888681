/*
 * Fetches the authentication page and builds a URL-encoded form from the username, password and
 * decision plus every hidden field the page carries. It posts that form to /api/oauth/new on the
 * same host. Redirects are not followed, so the returned Location header is the server's own
 * redirect, which the tests pass to the sign-in's WebViewClient or parse for the code.
 */
package org.tornerex.program.android.sync.gowalla;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the browser's part of the sign-in: loads the login page, posts its form and returns the
 * page's redirect.
 */
public class LoginPage {

  /**
   * Matches only when type, name and value appear in that order with double quotes; group 1 is the
   * field name and group 2 its value.
   */
  static final Pattern HIDDEN_FIELD = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"");

  public static String submit(String authenticationUrl, String username, String password, String decision) throws IOException {
    String page;
    try (InputStream in = new URL(authenticationUrl).openStream()) {
      page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    StringBuilder form = new StringBuilder("username=" + URLEncoder.encode(username, "UTF-8")
        + "&password=" + URLEncoder.encode(password, "UTF-8") + "&decision=" + decision);
    Matcher field = HIDDEN_FIELD.matcher(page);
    while (field.find()) {
      form.append("&").append(field.group(1)).append("=").append(URLEncoder.encode(field.group(2), "UTF-8"));
    }
    // Resolving the absolute path against the page URL keeps that page's scheme, host and port.
    HttpURLConnection post = (HttpURLConnection) new URL(new URL(authenticationUrl), "/api/oauth/new").openConnection();
    post.setInstanceFollowRedirects(false);
    post.setDoOutput(true);
    try (OutputStream out = post.getOutputStream()) {
      out.write(form.toString().getBytes(StandardCharsets.UTF_8));
    }
    return post.getHeaderField("Location");
  }

}
