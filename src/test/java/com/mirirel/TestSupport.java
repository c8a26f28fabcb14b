/*
 * Builds the shared test environment: init copies src/main/webapp into test/tmp/webapp once, backs
 * a ServletContext proxy with that copy and passes it to Settings.init, and openDatabase calls
 * init before Database.open. The request, response and session factories return
 * java.lang.reflect.Proxy objects whose handlers answer a fixed set of methods from private maps
 * and fall back to defaultValue for all others. Requests and sessions answer getServletContext by
 * calling init, so every one of them shares the single context.
 */
package com.mirirel;

import com.mirirel.db.Database;
import com.mirirel.db.OpenDatabaseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Starts the program for tests as its web application start does: the settings of a copy of
 * src/main/webapp (under test/tmp, so that tests may change and save them) through
 * Settings.init, and the database they name. Also gives plain servlet requests and responses
 * for the calls that the servlet layer would make.
 */
public final class TestSupport {

  /**
   * Null until the first init call completes; the synchronized init guards it, and afterwards
   * every call and every fake request or session returns this same object.
   */
  private static ServletContext context;

  private TestSupport() {}

  /**
   * @return The servlet context of the web application copy, with the settings loaded.
   */
  public static synchronized ServletContext init() {
    // Only the first call copies files and runs Settings.init; the copy overwrites files but
    // deletes nothing, so files that tests added under test/tmp stay there.
    if (context == null) {
      try {
        File root = new File("test/tmp/webapp").getAbsoluteFile();
        copy(new File("src/main/webapp").toPath(), root.toPath());
        Map<String, Object> attributes = new HashMap<>();
        // getRealPath maps a relative path onto the copy, so WEB-INF/config becomes the absolute
        // path of test/tmp/webapp/WEB-INF/config; the attribute map lives as long as the context.
        context = proxy(ServletContext.class, (p, m, a) -> {
          switch (m.getName()) {
            case "getRealPath": return new File(root, (String) a[0]).getPath();
            case "getContextPath": return "";
            case "getAttribute": return attributes.get(a[0]);
            case "setAttribute": attributes.put((String) a[0], a[1]); return null;
            case "removeAttribute": attributes.remove(a[0]); return null;
            case "getAttributeNames":
            case "getInitParameterNames": return Collections.emptyEnumeration();
            default: return defaultValue(m.getReturnType());
          }
        });
        // context is assigned before Settings.init runs; an IOException from the copy happens
        // before that assignment, leaving context null so the next call tries again.
        Settings.init(context);
      } catch (IOException ex) {
        throw new IllegalStateException(ex);
      }
    }
    return context;
  }

  /**
   * @return A new connection to the database that the settings name.
   */
  public static Database openDatabase() throws OpenDatabaseException {
    // init comes first so the settings are loaded before Database.open.
    init();
    return Database.open();
  }

  /**
   * Runs a statement with its values as parameters, for rows that the program's own classes
   * never write (members, clients, aliases...).
   */
  public static void sql(Database db, String sql, Object... values) {
    // The statement runs as native SQL through JDO with the values bound in order, and closeAll in
    // finally releases the query's results even when execution throws.
    javax.jdo.Query q = db.getPersistenceManager().newQuery(javax.jdo.Query.SQL, sql);
    try {
      q.executeWithArray(values);
    } finally {
      q.closeAll();
    }
  }

  /**
   * A request with the given parameters (name, value, name, value...), its own attributes and
   * session.
   */
  public static HttpServletRequest request(String... parameters) {
    Map<String, String[]> params = new HashMap<>();
    // Parameters are read in pairs: a trailing name without a value is dropped, and a repeated
    // name keeps only its last value, so each array holds one element.
    for (int i = 0; i + 1 < parameters.length; i += 2) params.put(parameters[i], new String[] {parameters[i + 1]});
    Map<String, Object> attributes = new HashMap<>();
    // A one-element array lets the lambda create the session lazily and keep the same one across
    // calls.
    HttpSession[] session = new HttpSession[1];
    return proxy(HttpServletRequest.class, (p, m, a) -> {
      switch (m.getName()) {
        case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
        // An absent name gives null here, unlike getParameter which checks containsKey first to
        // avoid indexing a missing array.
        case "getParameterValues": return params.get(a[0]);
        case "getParameterMap": return params;
        case "getParameterNames": return Collections.enumeration(params.keySet());
        case "getAttribute": return attributes.get(a[0]);
        case "setAttribute": attributes.put((String) a[0], a[1]); return null;
        case "removeAttribute": attributes.remove(a[0]); return null;
        case "getAttributeNames": return Collections.enumeration(attributes.keySet());
        case "getSession":
          // getSession() and getSession(true) create the session on first use; getSession(false)
          // returns null until one exists and then the same session.
          if (session[0] == null && (a == null || a.length == 0 || (Boolean) a[0])) session[0] = session();
          return session[0];
        case "getServletContext": return init();
        case "getScheme": return "http";
        case "getServerName": return "localhost";
        case "getServerPort": return 8080;
        case "getContextPath":
        case "getServletPath": return "";
        case "getRequestURI": return "/";
        case "getRequestURL": return new StringBuffer("http://localhost:8080/");
        case "getMethod": return "GET";
        case "getRemoteAddr": return "127.0.0.1";
        case "getCookies": return new Cookie[0];
        case "getHeaderNames":
        case "getHeaders":
        case "getLocales": return Collections.emptyEnumeration();
        default: return defaultValue(m.getReturnType());
      }
    });
  }

  /** A response that keeps what is written to it; see {@link #output(HttpServletResponse)}. */
  public static HttpServletResponse response() {
    StringWriter text = new StringWriter();
    PrintWriter writer = new PrintWriter(text);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Bytes from getOutputStream go to bytes and text from getWriter goes to text; both are kept,
    // and toString joins them, text first.
    ServletOutputStream out = new ServletOutputStream() {
      @Override public void write(int b) { bytes.write(b); }
      @Override public boolean isReady() { return true; }
      @Override public void setWriteListener(WriteListener listener) {}
    };
    Map<String, Object> state = new HashMap<>();
    // The status starts at 200; setStatus and sendError both overwrite it, and sendError also
    // keeps a message when one is given.
    state.put("status", 200);
    return proxy(HttpServletResponse.class, (p, m, a) -> {
      switch (m.getName()) {
        case "getWriter": return writer;
        case "getOutputStream": return out;
        case "setStatus":
        case "sendError": state.put("status", a[0]); if (a.length > 1) state.put("message", a[1]); return null;
        case "getStatus": return state.get("status");
        case "setContentType": state.put("contentType", a[0]); return null;
        case "getContentType": return state.get("contentType");
        case "setHeader":
        // setHeader and addHeader both replace the stored value, so only the last value given for
        // a header is kept.
        case "addHeader": state.put("header:" + a[0], a[1]); return null;
        case "getHeader": return state.get("header:" + a[0]);
        case "addCookie": state.put("cookie:" + ((Cookie) a[0]).getName(), a[0]); return null;
        case "isCommitted": return false;
        case "getCharacterEncoding": return "UTF-8";
        // output relies on this: the writer is flushed, then the written text is returned followed
        // by the bytes decoded as UTF-8.
        case "toString": writer.flush(); return text + bytes.toString(StandardCharsets.UTF_8);
        // Without these identity cases hashCode and equals would fall to defaultValue, giving
        // every response hash 0 and equality with nothing, not even itself.
        case "hashCode": return System.identityHashCode(p);
        case "equals": return p == a[0];
        // Hands out the state map through a supplier, which lets a test read status, content type,
        // headers and cookies.
        case "getTrailerFields": return (java.util.function.Supplier<Object>) () -> state;
        default: return defaultValue(m.getReturnType());
      }
    });
  }

  /** @return What was written to a response of {@link #response()}. */
  public static String output(HttpServletResponse res) {
    return res.toString();
  }

  private static HttpSession session() {
    Map<String, Object> attributes = new HashMap<>();
    return proxy(HttpSession.class, (p, m, a) -> {
      switch (m.getName()) {
        case "getAttribute": return attributes.get(a[0]);
        case "setAttribute": attributes.put((String) a[0], a[1]); return null;
        case "removeAttribute": attributes.remove(a[0]); return null;
        case "getAttributeNames": return Collections.enumeration(attributes.keySet());
        // invalidate only clears the attributes; the same session object stays attached to its
        // request.
        case "invalidate": attributes.clear(); return null;
        // The id is built from the identity hash, so two sessions usually get different ids.
        case "getId": return "test-session-" + System.identityHashCode(p);
        case "getServletContext": return init();
        case "hashCode": return System.identityHashCode(p);
        case "equals": return p == a[0];
        default: return defaultValue(m.getReturnType());
      }
    });
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return (T) Proxy.newProxyInstance(TestSupport.class.getClassLoader(), new Class<?>[] {type}, handler);
  }

  /**
   * Any return type other than boolean, int and long gets null, and a proxy method with another
   * primitive return type, such as double, would then throw NullPointerException when the null is
   * unboxed.
   */
  private static Object defaultValue(Class<?> type) {
    if (type == boolean.class) return false;
    if (type == int.class) return 0;
    if (type == long.class) return 0L;
    return null;
  }

  private static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path path : (Iterable<Path>) paths::iterator) {
        // Files.walk visits a directory before its entries, so createDirectories always runs
        // before files are copied into that directory.
        Path target = to.resolve(from.relativize(path).toString());
        if (Files.isDirectory(path)) Files.createDirectories(target);
        else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
