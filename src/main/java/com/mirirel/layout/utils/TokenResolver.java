package com.mirirel.layout.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to resolve tokens.
 */
public final class TokenResolver {

  /**
   * The minimum number of characters required for a dynamic token
   */
  private static final int MIN_LENGTH_TOKEN = 4;

  /**
   * The logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(TokenResolver.class);

  // No instances
  private TokenResolver() {

  }

  // Public holders
  // --------------------------------------------------------------------------------------------

  /**
   * Tries to resolve the given value against the provided parameter values, properties
   * and variables.
   *
   * <p>This is the first value returned by <code>resolveValues(TokenValues, String)</code>.
   *
   * <p>Note: The value of the first token found will be returned.
   *
   * @param pool   Wrapper for all parameters (Variables, Parameters and properties).
   * @param value  The value to be resolved.
   *
   * @return the resolved token or <code>null</code> if none could be found.
   */
  public static String resolve(TokenValues pool, String value) {
    String[] val = resolveValues(pool, value);
    // Null and empty arrays both give null; any further values are dropped.
    return (val != null && val.length != 0)? val[0] : null;
  }

  /**
   * Resolves the given value.
   *
   * <p>If the given value contains any marker it will be resolved against the provided
   * parameter values and properties. There can be multiple markers or none.
   * <ul>
   *   <li>param           : <code>{$parameter-name}</code></li>
   *   <li>xml property    : <code>{@property-name}</code></li>
   *   <li>template var    : <code>{#variable-name}</code></li>
   * </ul>
   *
   * <p>Any token that cannot be resolved is removed from the resulting value.
   *
   * @param pool  Wrapper for all parameters (Variables, Parameters and properties).
   * @param value The value to be resolved.
   *
   * @return the resolved value.
   */
  public static String[] resolveValues(TokenValues pool, String value) {

    // Return immediately if nothing to do
    if (value == null) return null;

    // Can we return immediately with an exact match
    if (value.startsWith("{$") && value.endsWith("}") && value.indexOf('}') == value.length()-1 && pool != null) {
      // Everything between "{$" and the final "}" is taken as the name, and the lookup result is
      // returned unchanged, null included.
      return pool.getParameterValues(value.substring(2, value.length()-1));
    }
    if (value.startsWith("{@") && value.endsWith("}") && pool != null) {
      String prop = pool.getProperty(value.substring(2, value.length()-1));
      // A missing property does not return here; the value goes on to pattern substitution.
      if (prop != null) return new String[] { prop };
    }
    if (value.startsWith("{#") && value.endsWith("}") && value.indexOf('}') == value.length()-1 && pool != null) {
      Object o = pool.getVariable(value.substring(2, value.length()-1));
      // A missing variable returns null at once, with no substitution attempt.
      return (o == null) ? null: new String[] { o.toString() };
    }

    // See if we have some tokens to substitute
    Pattern p = Pattern.compile("\\{(@|\\$|#)[\\w\\.\\-]+\\}");
    // Token names may hold only word characters, dots and hyphens, so "{$a b}" stays as literal
    // text.
    Matcher m = p.matcher(value);
    StringBuffer sb = new StringBuffer();

    // Find matches and replace
    int dynamic = 0;
    boolean foundOne = false;
    // The summed token lengths equal the value length only when the value is nothing but tokens;
    // "{@a}{@b}" covers 8 of 8 characters.
    while (m.find()) {

      // The dynamic content should only be made up of tokens.
      dynamic += (m.end() - m.start());

      // Get the parameter
      String replacement = toValue(pool, value.substring(m.start(), m.end()));
      if (replacement != null) {

        // Escaping stops "$" or "\" in a resolved value from being read as group references by
        // appendReplacement.
        foundOne = true;

        // Then add it in as a replacement for the token (encode any text that needs it)
        replacement = Matcher.quoteReplacement(replacement);
      }

      // An unresolved token is dropped, leaving the surrounding text.
      m.appendReplacement(sb, replacement != null? replacement : "");
    }
    m.appendTail(sb);

    // If the entire value was just tokens, we'll return null if there are no associations
    boolean isWhollyDynamic = dynamic > 0 && dynamic == value.length();
    // The result is null only when every character was a token and none resolved: "{@a}{@b}" gives
    // null, but "{@a} {@b}" gives a single space. An empty resolved value still counts as found.
    return (isWhollyDynamic && sb.length() == 0 && !foundOne) ? null : new String[]{sb.toString()};
  }

  /**
   * Tokenise the value.
   *
   * @param value   the value to tokenise.
   * @param isParam <code>true</code> to find parameter tokens; <code>false</code> to find property tokens.
   * @return the names of the tokens found in the value.
   */
  public static List<String> tokenise(String value, boolean isParam) {
    if (value == null) return Collections.emptyList();
    // The dollar sign must be escaped in the regex. Variable tokens are never listed, and names
    // come back without braces or marker.
    String key = isParam ? "\\$" : "@";
    Pattern p = Pattern.compile("\\{"+key+"[\\w\\.\\-]+\\}");
    Matcher m = p.matcher(value);
    List<String> params = new ArrayList<String>();
    while (m.find()) {
      params.add(value.substring(m.start()+2, m.end()-1));
    }
    return params;
  }

  // Private helpers
  // --------------------------------------------------------------------------------------------

  /**
   * Returns the value of the given dynamic string.
   *
   * @param values The values to replace the parameters.
   * @param token  A single token representing a parameter or a constant.
   *
   * @return the value associated with the dynamic token.
   */
  private static String toValue(TokenValues values, String token) {
    // With no pool every token becomes an empty string, which resolveValues counts as resolved, so
    // it never returns null then.
    if (token == null || values == null) return "";
    if (isDynamicToken(token)) {
      if (token.charAt(1) == '$') {
        return values.getParameter(token.substring(2, token.length()-1));
      } else if (token.charAt(1) == '@') {
        return values.getProperty(token.substring(2, token.length()-1));
      } else if (token.charAt(1) == '#') {
        return values.getVariable(token.substring(2, token.length()-1));
      } else {
        LOGGER.warn("Unknown token type '{}' for parameter.", token);
        return null;
      }
    }
    // Tokens from the pattern are at least four characters long, so they never reach this line.
    return token;
  }

  /**
   * Returns <code>true</code> if the token represents a "dynamic" token.
   *
   * <p>A dynamic token starts with <code>&#123;</code> and ends with <code>&#125;</code>
   *
   * @param token    the token to test.
   *
   * @return <code>true</code> if the token represents a parameter;
   *         or <code>false</code> otherwise.
   */
  public static boolean isDynamicToken(String token) {
    // Four characters is the shortest form: brace, marker, one-character name, brace, as in
    // "{$a}".
    return token != null
        && token.length() >= MIN_LENGTH_TOKEN
        && token.charAt(0) == '{'
        && token.charAt(token.length()-1) == '}';
  }

}
