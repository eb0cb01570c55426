package app.browser.util.text;

// String helpers for building URLs and texts.
public class UrlUtils {

  public static StringBuilder newBuilder(String start) {
    return new StringBuilder(start);
  }

  public static String joinStrings(String... parts) {
    return String.join("", parts);
  }
}
