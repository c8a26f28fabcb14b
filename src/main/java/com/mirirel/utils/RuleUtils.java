package com.mirirel.utils;

import com.mirirel.FoundationException;
import com.mirirel.GlobalSettings;
import com.mirirel.commons.UnforeseenException;
import com.mirirel.commons.util.Strings;
import com.mirirel.rule.HostRule;
import com.mirirel.rule.URIRule;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A series of utility static methods.
 *
 * <p>This static class contains helper methods and constant required and used by the rules classes
 * in this package.
 *
 */
public final class RuleUtils {

  /**
   * The interface to logging for this class.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(RuleUtils.class);

  /**
   * Source of randomness for generated passwords.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  
  /**
   * Characters not allowed in filenames: /, \\, ?, %, *, :, |, <, > and "
   */
  private static final String ILLEGAL_FILENAME_CHARS = "/\\?%*:|<>\"";
  
  /**
   * Horizontal Tab (HT, ASCII 09)
   */
  private static final int HT = 9;

  /**
   * Line Feed (LF, ASCII 10)
   */
  private static final int LF = 10;

  /**
   * Carriage Return (CR, ASCII 13)
   */
  private static final int CR = 13;

  /**
   * Space (SP, ASCII 32)
   */
  private static final int SP = 32;

  /**
   * Delete (DEL, ASCII 127)
   */
  private static final int DEL = 127;

  /**
   * Application Program Command/Control Functions (APC, ASCII 159)
   */
  private static final int APC = 159;
  
  /**
   * Private constructor to prevent instantiation.
   */
  private RuleUtils() {
  }
  
  /**
   * Indicates if the provided mime type is an XML mime type.
   *
   * @param mtype The mime type to check
   *
   * @return <code>true</code> if the mime type is an XML mime type
   *         <code>false</code> otherwise
   */
  public static boolean isXMLMediaType(String mtype) {
    // De-facto types "text/xml" and "application/xml"
    // And all media types that end in "+xml"
    if (("text/xml".equals(mtype)) || ("application/xml".equals(mtype))) return true;
    if ("text/xml-external-parsed-entity".equals(mtype)) return true;
    if ("application/xml-external-parsed-entity".equals(mtype)) return true;
    if ("application/xml-dtd".equals(mtype)) return true;
    // Comparisons are exact and case-sensitive, so "text/xml; charset=UTF-8" returns false. A null
    // type returns false.
    if (mtype != null) {
      if (mtype.endsWith("+xml")) return true;
    }
    return false;
  }
  

  /**
   * Add the supplied flag character to the flag sequence specified. If the specified flag is null
   * then a new farg sequence will be returned that contains the specified flag. Otherwise, the same
   * flag sequence will be returned unless the flag character specified is already a flag in the
   * flag sequence.
   *
   * @param flags The existing flags that are part of flag sequence. This parameter may be null.
   * @param flag  The flag that should be added to the flag sequence
   *
   * @return The flag sequence
   */
  public static String addFlag(String flags, char flag) {
    if (flags == null) return String.valueOf(flag);
    // A flag already present leaves the sequence unchanged, so each flag appears once when added
    // only through here. An empty sequence gets the flag appended.
    int index = flags.indexOf(flag);
    if (index == -1)
      return new StringBuilder(flags).append(flag).toString();
    else
      return flags;
  }

  /**
   * Converts a delimited String value into an array of String values.
   *
   * @param data      the delimited String which we want to get returned as an array of Strings.
   * @param delimiter the String including the delimiter characters.
   *
   * @return String[] an array containing the subsequent tokens or Null if the original parameter was Null.
   */
  public static String[] delimitedToArray(String data, String delimiter) {
    if (data == null) return null;
    String[] res;
    res = null;
    // StringTokenizer skips empty tokens, so "a,,b" gives [a, b]. Data with no tokens, such as ""
    // or ",,", gives null just like null data.
    StringTokenizer st = new StringTokenizer(data, delimiter);
    int length = st.countTokens();
    if (length > 0) {
      res = (String[]) Array.newInstance(String.class, length);
      for (int i = 0; i < length; i++) {
        res[i] = st.nextToken();
      }
      return res;
    }
    return res;
  }

  /**
   * String to array with support for empty elements
   *
   * @param data      The data to split into an array
   * @param delim     The delimiter
   * @param empty     What to use instead of an empty entry
   *
   * @return The resulting array or <code>null</code> if the specifed data is null
   */
  public static String[] delimitedEmptyToArray(String data, String delim, String empty) {
    String[] res = null;
    if (data != null) {
      // With delimiters returned as tokens, the array gets one slot per delimiter plus one.
      // ",a,,b" with "," gives [empty, a, empty, b], and "a," gives [a, empty]. Null or empty data
      // gives null.
      StringTokenizer st = new StringTokenizer(data, delim, true);
      int length = st.countTokens();
      if (length > 0) {
        int delims = 0;
        for (int i = 0; i < length; i++) {
          String token = st.nextToken();
          // Each returned delimiter is a single character, and it is counted only when it equals
          // the whole delim string.
          if (delim.equals(token)) {
            delims++;
          }
        }
        res = (String[]) Array.newInstance(String.class, delims + 1);
        st = new StringTokenizer(data, delim, true);
        for (int i = 0; i < delims + 1; i++) {
          if (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (delim.equals(token)) {
              res[i] = empty;
            } else {
              res[i] = token;
              if (st.hasMoreTokens()) {
                // This consumes the delimiter that ends the value, so the next delimiter read
                // means an empty element.
                st.nextToken();
              }
            }
          } else {
            // A trailing delimiter leaves no token for the last slot.
            res[i] = empty;
          }
        }
      }
    }
    return res;
  }

  /**
   * Returns the given value or the default if it was null.
   *
   * @param value The value
   * @param def   The default
   *
   * @return The value (or default)
   */
  public static String defaultValue(String value, String def) {
    if (value == null) return def;
    return value;
  }

  /**
   * Returns a simple SHA encoded key in base 64. No check is made if the key already exists.
   *
   * @param key The key to encode using a simple secure hash
   *
   * @return The resulting key in base 64
   */
  public static String encodeKey(String key) {
    // Secure Hashed key
    String hash = null;
    try {
      // "SHA" names SHA-1, which gives a 20-byte digest. Decoding it as ISO-8859-1 keeps one char
      // per byte, so MimeUtility encodes the exact digest as a B (base64) encoded word.
      MessageDigest sha = MessageDigest.getInstance("SHA");
      sha.update(key.getBytes(StandardCharsets.ISO_8859_1));
      // Base 64 encoding
      hash = MimeUtility.encodeWord(new String(sha.digest(), "ISO-8859-1"), "ISO-8859-1", "B");
    } catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Unable to encode key", ex);
    } catch (UnsupportedEncodingException ex) {
      LOGGER.error("Unable to encode key", ex);
    }
    // The result is null when SHA or ISO-8859-1 is unavailable. A null key fails before hashing.
    return hash;
  }

  /**
   * Generates a valid password (alphabetic, hopefully strong enough).
   *
   * @return The web password
   */
  public static String generatePassword() {
    // The encoded key has the form =?ISO-8859-1?B?...?= and is 45 characters long for a 20-byte
    // SHA digest. That is a 15-character prefix, 28 base64 characters ending in one '=', then
    // "?=". Indexes 19 to 28 are base64 digits.
    final String key = encodeKey("j45tyw8"+RANDOM.nextLong());
    String password = key.substring(19, 29);
    // Base64 '+' and '/' are non-word characters and become X, then x once lowercased. The
    // replacements below remove 1, l, 0 and o, which are easily confused with each other.
    password = password.replaceAll("\\W", "X");
    password = password.toLowerCase();
    password = password.replace('1', '2');
    password = password.replace('l', 'z');
    password = password.replace('0', '9');
    password = password.replace('o', 'p');
    return password;
  }

  /**
   * Generates a valid password (alphabetic) of a specified length.
   *
   * @param length The length the generated password should be
   *
   * @return The generated password
   *
   * @throws FoundationException if the specified length is wrong
   */
  public static String generatePassword(final int length) throws FoundationException {
    if (length < 1 || length > 29)
      throw new FoundationException("Password length must be from 1 to 29, not: " + length);
    // Each key holds base64 digits at indexes 15 to 41, before the padding '='. Two keys give 54
    // digits, and this takes the final "length" of them. For example, length 8 takes the last 8.
    final String key = encodeKey("j45tyw8"+RANDOM.nextLong()).substring(15, 42)
        + encodeKey("j45tyw8"+RANDOM.nextLong()).substring(15, 42);
    String password = key.substring(54 - length, 54);
    password = password.replaceAll("\\W", "X");
    password = password.toLowerCase();
    password = password.replace('1', '2');
    password = password.replace('l', 'z');
    password = password.replace('0', '9');
    password = password.replace('o', 'p');
    return password;
  }

  /**
   * Remove jsessionid info from URL.
   *
   * @param path The path for which the jsessionid should be removed
   *
   * @return The path without the jsessionid info
   */
  public static String removeJsessionid(String path) {
    int i = path.indexOf(";jsessionid=");
    if (i != -1) {
      // The parameter ends at the next ';', so later path parameters are kept: /a;jsessionid=X;p=1
      // becomes /a;p=1. A null path is not accepted.
      int j = path.indexOf(";", i+1);
      if (j != -1) {
        return path.substring(0, i)+path.substring(j);
      } else {
        return path.substring(0, i);
      }
    }
    return path;
  }

  /**
   * Compute a full path based on a folder a relative path.
   *
   * Use this method to generate the full path of a file referenced in an HTML document.
   *
   * @param folder The folder path of the HTML document, without a trailing slash
   * @param relativePath The local relative file (URL). Can contain ./ and ../ patterns.
   *
   * @return The full path (URL) of the local file
   */
  public static String computeFullPath(String folder, String relativePath) {
    String myFolder = folder;
    // A single trailing slash is removed so the join below does not double it.
    if (myFolder.endsWith("/")) {
      myFolder = myFolder.substring(0, myFolder.length()-1);
    }
    String myPath = relativePath.replace("/./", "/").replaceFirst("^\\./", "");
    // Only leading ../ steps climb, and each one drops the last folder segment. Folder /a/b/c with
    // ../../d.html gives /a/d.html. A ../ after other segments stays in the result.
    while (myPath.startsWith("../")) {
      myPath = myPath.substring(3);
      myFolder = myFolder.replaceAll("/[^/]+$", "");
    }
    return myFolder + '/' + myPath;
  }

  /**
   * Returns the filename part of the provided URL path.
   *
   * @param urlPath The full path including the filename
   *
   * @return The filename on the path or an empty String if not found
   */
  public static String getFilename(String urlPath) {
    String filename = "";
    if (urlPath != null) {
      final int j = urlPath.lastIndexOf('/');
      // A path without '/' yields an empty string rather than the path itself. A trailing '/' also
      // yields an empty string.
      if (j != -1) {
        filename = urlPath.substring(j+1);
      }
    }
    return filename;
  }

  /**
   * Will URLEncode a filepath, correctly dealing with the '/' between elements of the path.
   *
   * @param filepath the filepath to encode.
   *
   * @return the encoded URL.
   */
  public static String URLEncodeFilepath(String filepath) {
    return URLEncodeFilepath(filepath, StandardCharsets.UTF_8);
  }

  /**
   * Will URLEncode a filepath, correctly dealing with the '/' between elements of the path.
   *
   * @param filepath the filepath to encode.
   * @param charset  the charset to encode in.
   *
   * @return the encoded URL.
   */
  public static String URLEncodeFilepath(String filepath, Charset charset) {
    try {
      StringBuilder path = new StringBuilder();
      String fp = filepath;
      while (fp.indexOf('/') != -1) {
        // Each segment is encoded separately so the '/' separators stay literal. URLEncoder uses
        // form encoding, so "a b/c.txt" becomes "a+b/c.txt" at this point.
        path.append(URLEncoder.encode(fp.substring(0,fp.indexOf('/')), charset.name())).append('/');
        fp = fp.substring(1+fp.indexOf('/'));
      }
      path.append(URLEncoder.encode(fp, charset.name()));
      return URIRule.URIDBPathToEncodedPath(path.toString());
    } catch (UnsupportedEncodingException e) {
      // A Charset object names an encoding the runtime supports, so this exception is not
      // expected.
      throw new UnforeseenException(e);
    }
  }

  /**
   * Indicates if the given string contains invalid URL characters.
   *
   * @param s The string to check
   *
   * @return <code>true</code> if the string contains invalid URL chars
   *         <code>false</code> otherwise
   */
  public static boolean containsInvalidURLChars(String s) {
    // Null counts as containing no invalid character. Any non-ASCII character is invalid.
    if (s != null) {
      for (char c : s.toCharArray()) {
        // For the purpose of this method, pound, percent, question mark, and forward slash
        // are not considered special
        // Only characters from #x21 to #x7E are allowed (inclusive)
        // Also '"', ' ', '<', '>', '\', ']', '^', '`', '{', '|', '}', '[', ']'
        if ((c < 0x21) || (c > 0x7E) || (c == '"') || (c == ' ') || (c == '<') || (c == '>') || (c == '\\') ||
            (c == ']') || (c == '^') || (c == '`') || (c == '{') || (c == '|') || (c == '}') || (c == '[') || (c == ']')) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Cleans an existing URL.
   * <p>Clean up necessities includes:</p>
   * <ul>
   *   <li>Sort query parameters.</li>
   *   <li>URLEncode path segments, parameter names and values, and the fragment.</li>
   *   <li>Forbids non-http protocols.</li>
   *   <li>Trailing slash to no-trailing slash.</li>
   *   <li>Drops query parameters without an equal sign.</li>
   * </ul>
   *
   * @param uriString The URL
   *
   * @return A cleaned up URL
   *
   * @throws MalformedURLException if the URL is malformed, does not use http or https, or has an invalid host
   */
  public static URL URLEncodeNormalize(String uriString) throws MalformedURLException {
    URL url;
    try {
      // Compared to URI, a URL validates the protocol and the port
      url = new URL(uriString);

      // Ensure only a selected set of protocols are used.
      final String protocol = url.getProtocol();
      // The labelled block accepts the protocol when either comparison breaks out of it. Falling
      // through means it is neither http nor https.
      or : {
        if ("http".equalsIgnoreCase(protocol)) break or;
        if ("https".equalsIgnoreCase(protocol)) break or;
        throw new MalformedURLException("Only http and https are supported.");
      }
      if (!HostRule.isValidHost(url.getHost())) {
        throw new MalformedURLException("Host is not valid.");
      }
      // Use the default port of the protocol when none is specified
      final int port = url.getPort() == -1 ? URIRule.getDefaultPort(url.getProtocol()) : url.getPort();
      // Ensure path has no trailing slash. e.g. http://www.example.org/drop/ -> http://www.example.org/drop
      String path = url.getPath();
      // But before we trim off the trailing slash we first deal with url-encoding of the path
      StringBuilder npath = new StringBuilder();
      // The path is re-encoded only when it holds a character outside the allowed set. An already
      // encoded path is kept as given.
      if (containsInvalidURLChars(path)) {
        // Empty parts are skipped, so //a//b becomes /a/b. Segments are encoded one by one, which
        // keeps the separators literal.
        for (String p : path.split("/")) {
          if (!"".equals(p)) {
            npath.append("/").append(URLEncoder.encode(p, "utf-8"));
          }
        }
        path = npath.toString();
      }
      // Every trailing slash is removed, so a root path "/" becomes empty. Every '+' left after
      // this, whether it is URLEncoder's space or a literal plus, is then rewritten as %20.
      while (path.endsWith("/")) {
        path = path.substring(0, path.length()-1);
      }
      // Ensure path does not contain a plus sign, encode it as %20
      path = path.replaceAll("\\+", "%20");
      // Ensure consistent URL encoding of query parameters
      String query = url.getQuery();
      // Start with a simple manual list-based sorting of parameters
      List<String> pl = new ArrayList<String>();
      // Turning %20 into '+' first makes both spellings of a space sort and compare alike.
      // Parameters sort as whole name=value strings, so a=2 precedes b=1 and a=1 precedes a=2.
      if (query != null) {
        // If not from a submitted form we may find encoded spaces (%20)
        query = query.replaceAll("%20", "+");
        for (String param : query.split("&")) {
          pl.add(param);
        }
      }
      // Use collections to sort the parameters
      Collections.sort(pl);
      // Encode all parameters and place them back
      StringBuilder nquery = new StringBuilder();
      Iterator<String> pi = pl.iterator();
      while (pi.hasNext()) {
        final String param = pi.next();
        final int i = param.indexOf('=');
        // Parameters with no equal sign are ignored
        if (i != -1) {
          String name = param.substring(0, i);
          if (containsInvalidURLChars(name)) {
            name = URLEncoder.encode(name, "utf-8");
          }
          String value = param.substring(i+1);
          if (containsInvalidURLChars(value)) {
            value = URLEncoder.encode(value, "utf-8");
          }
          if (nquery.length() > 0) {
            nquery.append('&');
          }
          nquery.append(name);
          nquery.append('=');
          nquery.append(value);
        }
      }
      // An empty query, including one whose parameters all lacked '=', leaves out the '?'.
      String new_query = nquery.toString();
      // Fragment needs to be encoded also
      String fragment = url.getRef();
      // A null fragment counts as having no invalid characters, so it stays null and no '#' is
      // added.
      if (containsInvalidURLChars(fragment)) {
        fragment = URLEncoder.encode(fragment, "utf-8");
      }
      // Construct the new URL without the trailing slash
      return new URL(protocol, url.getHost(), port, path+("".equals(new_query) ? "" : "?")+new_query+(fragment == null ? "" : '#'+fragment));
    } catch (UnsupportedEncodingException ex) {
      throw new UnforeseenException(ex);
    }
  }

  /**
   * Encodes the text contained in the given string so that will be safe to
   * include in an XML. Any non-valid XML character is replaced by the character
   * question mark.
   *
   * <p>This method is designed to work with very large strings.</p>
   *
   * @param text The string to make XML safe.
   * @param xml  The text (assumed empty) where the transformed content can be written to
   */
  public static void makeXMLCharacters(String text, StringBuffer xml) {
    if (text != null) {
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        // Only illegal characters are replaced. Markup characters such as < and & pass through
        // unescaped, unlike in makeXMLSafe. Output is appended to whatever xml already holds.
        if (isLegalXMLChar(c)) {
          xml.append(c);
        } else {
          xml.append('?');
        }
      }
    }
  }

  /**
   * Encodes the text contained in the given string so that will be safe to
   * include in an XML. Any non-valid XML character is replaced by the character
   * question mark.
   *
   * <p>This method is designed to work with large strings.</p>
   *
   * @param text The string to make XML safe.
   * @param xml  The text (assumed empty) where the transformed content can be written to
   */
  public static void makeXMLSafe(String text, StringBuffer xml) {
    if (text != null) {
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (isLegalXMLChar(c)) {
          // Only <, & and > are escaped. Quotes stay as they are, so the output suits text content
          // rather than quoted attribute values.
          switch (c) {
            case '<':
              xml.append("&lt;");
              break;
            case '&':
              xml.append("&amp;");
              break;
            case '>':
              xml.append("&gt;");
              break;
            default:
              xml.append(c);
          }
        } else {
          xml.append('?');
        }
      }
    }
  }

  /**
   * Encodes the text contained in the given string so that will be safe to
   * include in an XML. Any non-valid XML character is replaced by the character
   * question mark.
   *
   * <p>This method is designed to work with small strings. It is guaranteed to
   *    remove all invalid XML character.</p>
   *
   * @param text The string to make XML safe.
   *
   * @return the XML safe version of the string.
   */
  public static String makeXMLSafe(String text) {
    // Null gives an empty string, not null.
    if (text == null) return "";
    StringBuffer res = new StringBuffer(text.length());
    RuleUtils.makeXMLSafe(text, res);
    return res.toString();
  }

  /**
   * Remove the supplied flag character from the flag sequence specified. If the specified flag
   * sequence does not contain the flag, then the existing flag sequence will be returned. If the
   * flag is contained in the flag sequence then the flag sequence will be returned with the flag
   * character removed. If the flag sequence is empty or contains no flags then null is returned.
   *
   * @param flags  The existing flags that are part of flag sequence. This parameter may be null.
   * @param flag   The flag that should be removed from the flag sequence
   *
   * @return The flag sequence without the flag, or <code>null</code> if no flags remain
   */
  public static String removeFlag(String flags, char flag) {
    if ((flags == null) || (flags.length() == 0)) {
      return null;
    } else {
      int index = flags.indexOf(flag);
      if (index < 0) {
        return flags;
      } else {
        // Every occurrence of the flag is removed, not only the first.
        StringBuilder new_flags = new StringBuilder();
        for (int i = 0; i < flags.length(); i++) {
          char ch = flags.charAt(i);
          if (ch != flag) {
            new_flags = new_flags.append(ch);
          }
        }
        return (new_flags.length() > 0) ? new_flags.toString() : null;
      }
    }
  }

  /**
   * Replace all characters that are not legal in file names by the character underscore.
   * The result of this transformation can be used as a legal file name.
   *
   * @param src The string to transform
   *
   * @return A legal filename
   */
  public static String replaceNonFilenameChars(String src) {
    if (src == null) return null;
    // Remove leading and trailing whitespaces or dots
    while (src.startsWith(".") || src.startsWith(" ")) {
      // Leading and trailing dots and spaces are stripped one at a time, so " ..a b. " becomes "a
      // b".
      src = src.substring(1);
    }
    while (src.endsWith(".") || src.endsWith(" ")) {
      src = src.substring(0, src.length()-1);
    }
    // Remove surrounding whitespaces
    src = src.trim();
    // Remove diacritics from names
    String out = Strings.removeDiacritics(src);
    // Diacritics are removed first so that an accented letter, which would be rejected as
    // non-ASCII, keeps its base letter instead of becoming '_'.
    out = toValidFilename(out, '_');
    // Remove ..
    return replaceSubstring(out, "..", "_");
  }

  /**
   * Replace all characters that are not legal in directory full paths names by the character
   * underscore.
   * <p>
   * The result of this transformation can be used as a legal full folder path.
   * This method is an alias for <code>replaceNonFilenameChars</code> and does not check whether a
   * slash or a back-slash is found in the string, and will transform it as well.
   * </p><p>
   * <b>If you wish to keep slashes and transform the individual legal path
   * elements, call <code>replaceNonFolderCharsKeepSlashes</code> instead</b>
   * </p>
   *
   * @param src The string to transform
   *
   * @return A legal path with no slashes
   */
  public static String replaceNonFolderChars(String src) {
    // Alias for <code>replaceNonFilenameChars</code>.
    return replaceNonFilenameChars(src);
  }

  /**
   * Transforms a whole full path string so that it can be used as a legal folder name in the
   * filesystem.
   * <p>The slashes will be kept.</p>
   *
   * @param src The string to transform
   *
   * @return A legal path with slashes.
   *
   * @see     RuleUtils#replaceNonFilenameChars
   */
  public static String replaceNonFolderCharsKeepSlashes(String src) {
    StringBuilder newstr = new StringBuilder();
    while (src.indexOf('/') != -1) {
      // Each segment is cleaned on its own, so the dots of a ".." segment are stripped rather than
      // replaced. A null src is not accepted.
      newstr.append(replaceNonFilenameChars(src.substring(0,src.indexOf('/')))).append('/');
      src = src.substring(1+src.indexOf('/'));
    }
    newstr.append(replaceNonFilenameChars(src));
    return newstr.toString();
  }

  /**
   * Convert string so it can be used as part of a group URI.
   *
   * @param src The string to transform
   *
   * @return The string where non-group URI chars have been replaced by underscores.
   */
  public static String replaceNonGroupURIChars(String src) {
    // Slashes are kept, and null gives null. ".." is collapsed after single characters are
    // replaced, so "a..b" becomes "a_b".
    String clean = src;
    if (clean != null) {
      clean = clean.replace(' ', '_');
      // URI syntax
      clean = clean.replace('?', '_');
      clean = clean.replace('&', '_');

      clean = clean.replace('#', '_');
      clean = clean.replace('%', '_');
      // Limit use of quotes
      clean = clean.replace('\'', '_');
      clean = clean.replace('\"', '_');
      clean = clean.replace('<', '_');
      clean = clean.replace('\\', '_');
      clean = clean.replace(':', '_');
      clean = clean.replace('>', '_');
      clean = clean.replace('|', '_');
      clean = clean.replace('=', '_');
      clean = clean.replace('+', '_');
      clean = clean.replace('\n', '_');
      clean = clean.replace('\r', '_');
      clean = replaceSubstring(clean, "..", "_");
    }
    return clean;
  }

  /**
   * Replace occurrences of substrings in strings.
   *
   * <p>All occurrences of <code>olds</code> in <code>src</code> are replaced by <code>news</code>.</p>
   *
   * @param src  The string in which substrings are to replaced.
   * @param olds The string to be replaced.
   * @param news The string to replace with.
   *
   * @return the modified string.
   */
  public static String replaceSubstring(String src, String olds, String news) {
    // An empty olds would match at every position and never advance, so it leaves src unchanged.
    if ((src == null) || (olds == null) || "".equals(olds) || (news == null)) return src;
    int i = src.indexOf(olds);
    while(i != -1) {
      src = src.substring(0, i) + news + src.substring(i+olds.length());
      // The search resumes after the inserted text, so a replacement containing olds is not
      // rescanned. With olds ".." and news "_", "...." becomes "__" and "..." becomes "_.".
      i = src.indexOf(olds, i+news.length());
    }
    return src;
  }

  /**
   * Inserts line breaks into a string so that lines are broken at a space after at most
   * 80 characters, unless the global setting "contentLineLength" is "unlimited".
   * Lines are delimited by "\n"; a trailing "\r" on a line is removed.
   *
   * @param text The text that should be broken into lines.
   *
   * @return a String with line breaks after at most 80 characters and before the last space character.
   */
  @Deprecated
  public static String breakText(String text) {
    if (text == null) return null;
    if ("unlimited".equals(GlobalSettings.get("contentLineLength"))) return text;
    int line_length = 80;
    StringBuffer result = new StringBuffer();
    // Newline delimiters come back as their own tokens and pass through the loop unchanged, which
    // keeps the original line breaks.
    StringTokenizer lines = new StringTokenizer(text, "\n", true);
    while(lines.hasMoreTokens()) {
      String line = lines.nextToken();
      if (line.endsWith("\r")) {
        line = line.substring(0, line.length()-1);
      }
      int start = 0;
      int end = line.length();
      int next = line.indexOf(" ", start);
      if (next == -1) next = line.length()-1;
      while (start < line.length()) {
        while (((next - start) < line_length) ||
               ((next == end) && line.charAt(next) == ' ')) {
          end = next + 1;
          if (end == line.length()) break;
          next = line.indexOf(" ", end);
          if (next == -1) next = line.length()-1;
        }
        String bline = line.substring(start, end);
        result.append(bline);
        // A break goes just after a space, so the space ends the broken line. A chunk that is only
        // whitespace, or that ends the line, gets no added newline.
        if (!"".equals(bline.trim()) && (end != line.length())) {
          result.append("\n");
        }
        start = end;
        end = line.length();
        next = line.indexOf(" ", start);
        if (next == -1) next = line.length()-1;
      }
    }
    return result.toString();
  }

  /**
   * Computes a file for creation with a numbering prefix.
   *
   * @param basepath     the base path onto which the file should be found.
   * @param folder       the subfolder of the base path in which the file should be found.
   * @param filename     the name of the file without prefix.
   * @param numberprefix the prefix placed before the number (may be null).
   *
   * @return a File object representing the file.
   */
  @Deprecated
  public static File computeNumberedFile(String basepath, String folder, String filename, String numberprefix) {
    File dir = new File(basepath, folder);
    int x = -1;
    File nextdir = dir;
    // Numbered sibling folders are folder, folder1, folder2 and so on. dir ends as the last
    // existing one and x as its number: 0 for the unnumbered folder, and -1 when none exists.
    while (nextdir.exists()) {
      dir = nextdir;
      x++;
      nextdir = new File(basepath, folder+(x+1));
    }
    String doc_prefix = (numberprefix != null?numberprefix:"")+(x<=0?"001":x+"000");
    String doc_filename = doc_prefix+"-"+filename;
    File doc_file = new File(dir, doc_filename);
    // find a suitable filename.
    DecimalFormat df = new DecimalFormat("000");
    // Each pass checks the name set by the pass before. With folder and folder1 existing, the
    // tries are 1000-f, 1001-f, up to 1999-f. Files are only checked, never created.
    for (int j = 1; j <= 1000; j++) {
      doc_file = new File(dir, doc_filename);
      if (!doc_file.exists()) break;
      doc_prefix = (numberprefix != null?numberprefix:"")+(x<=0?"":x)+df.format(j);
      doc_filename = doc_prefix+"-"+filename;
    }
    // if doc_prefix ends on something like x1000 move to the next digit.
    String doctest = (x<=0?"":""+(x))+"1000";
    // When every name up to x999 is taken, the prefix ends in x1000 and the file moves to the next
    // numbered folder with prefix (x+1)000, for example 2000-f in folder2.
    if (doc_prefix.endsWith(doctest)) {
      dir = new File(basepath, folder+(x+1));
      doc_prefix = (numberprefix != null?numberprefix:"")+(x<=0?1:(x+1))+"000";
      doc_filename = doc_prefix+"-"+filename;
      doc_file = new File(dir, doc_filename);
    }
    return doc_file;
  }

  /**
   * Transform a string so that it can be used as a legal filename.
   *
   * @param src The string to transform
   * @param r   What character should be used to replace non-legal filename characters
   *
   * @return The string where non-filename chars have been replaced by the specified replacement
   * character
   *
   * @throws IllegalArgumentException if <code>r</code> is not a legal filename character.
   */
  public static String toValidFilename(String src, char r) {
    if (src == null) return null;
    // The replacement is checked first so the result contains only legal filename characters.
    if (!RuleUtils.isLegalFileNameChar(r)) {
      throw new IllegalArgumentException("Cannot replace illegal characters by illegal character '"+r+"'");
    }
    StringBuilder toreturn = new StringBuilder();
    for (int i = 0; i < src.length(); i++) {
      final char c = src.charAt(i);
      if (isLegalFileNameChar(c)) {
        toreturn.append(c);
      } else {
        toreturn.append(r);
      }
    }
    // ".." is replaced after single characters, so "..." with '_' gives "_.".
    return replaceSubstring(toreturn.toString(), "..", Character.toString(r));
  }

  /**
   * Indicates whether a character is to be considered legal file name character.
   * <p>
   * Reject characters like: <code>/ \ ? % * : | &lt; &gt; "</code>, control characters below
   * <code>0x20</code> and characters from <code>0x7F</code>.
   * </p>
   * @param c the character to test
   * @return true if it is a legal character.
   */
  public static boolean isLegalFileNameChar(char c) {
    // Anything outside printable ASCII, including every accented letter, is rejected.
    if ((ILLEGAL_FILENAME_CHARS.indexOf(c) != -1) || (c < SP) || (c >= DEL)) return false;
    return true;
  }

  /**
   * Parses a properties string into a map of properties.
   *
   * @param properties The properties string to parse
   *
   * @return The map of properties
   */
  public static Map<String, List<String>> propertiesToMap(String properties) {
    Map<String, List<String>> map = new HashMap<String, List<String>>();
    if (properties == null) return map;
    // This splits on a '|' that is not followed by another '|' and not preceded by '/|',
    // which skips the /|| escape that mapToProperties writes. For example, a=x/||y|b=z gives
    // a=[x|y] and b=[z].
    for (String prop : properties.split("(?<!/\\|)\\|(?!\\|)")) {
      int eq = prop.indexOf('=');
      // Entries without '=' are ignored, and repeated names collect their values in order. Only
      // the first '=' separates, so a value may itself contain '='.
      if (eq != -1) {
        final String name = prop.substring(0, eq);
        List<String> values = map.get(name);
        if (values == null) {
          values = new ArrayList<String>();
          map.put(name, values);
        }
        values.add(prop.substring(1+eq).replaceAll("/\\|\\|", "|"));
      }
    }
    return map;
  }

  /**
   * Converts a map of properties into a String
   *
   * @param properties The properties to convert
   *
   * @return The properties as a string
   */
  public static String mapToProperties(Map<String, List<String>> properties) {
    StringBuilder props = new StringBuilder();
    for (Map.Entry<String, List<String>> property : properties.entrySet()) {
      final String name = property.getKey();
      final List<String> values = property.getValue();
      if (values != null && !values.isEmpty()) {
        for (String value : values) {
          // Each value is followed by '|', and its own pipes become /||, which propertiesToMap
          // reverses. Names are written as they are.
          props.append(name).append('=');
          props.append(value.replaceAll("\\|", "/||"));
          props.append('|');
        }
      }
    }
    return props.toString();
  }

  /**
   * Indicate if the provided character is a valid XML char.
   *
   * @param c The char to check
   *
   * @return <code>true</code> if the character valid, <code>false</code> otherwise
   */
  private static boolean isLegalXMLChar(char c) {
    // Control characters other than tab, line feed and carriage return are rejected,
    // as well as DEL and the C1 control characters
    if (((c < SP) && (c != HT) && (c != LF) && (c != CR)) ||
        ((c >= DEL) && (c <= APC))) return false;
    // Each UTF-16 unit is tested on its own, so both halves of a surrogate pair pass.
    return true;
  }
}
