/*
 * Loads XSLT stylesheets from the WEB-INF/template directory under the context path and compiles
 * them into reusable Templates, stored by path in the XTemplateDoc passed in. getTemplateDoc
 * rereads the Cache setting on each call and empties the stored templates when the request carries
 * ps-reload=true. It then returns a stored Templates, or compiles a new one and stores it only
 * when caching is on. Errors reported while compiling are gathered into the message of the thrown
 * XTemplateException.
 */
package com.mirirel.web;

import com.mirirel.Settings;
import com.mirirel.WebSettings;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public class XTemplateLoader {
  private HttpServletRequest _req;
  private HttpServletResponse _res;
  private PrintWriter _out;

  /**
   * Overwritten at the start of every getTemplateDoc call, so this initial value matters only
   * before the first call.
   */
  protected boolean cache = true;

  public XTemplateLoader() {

  }

  /**
   * Instantiates a new XTemplateLoader.
   *
   * @param req
   * @param res
   */
  @Deprecated
  public XTemplateLoader(HttpServletRequest req, HttpServletResponse res) {
    this._req = req;
    this._res = res;
  }

  public XTemplateLoader(PrintWriter out) {
    this._out = out;
  }

  protected XTemplateLoader(HttpServletRequest req, HttpServletResponse res, PrintWriter out) {
    this._req = req;
    this._res = res;
    this._out = out;
  }

  public final HttpServletRequest getRequest() {
    return _req;
  }

  public final HttpServletResponse getResponse() {
    return _res;
  }

  public final PrintWriter getOutputWriter() {
    return this._out;
  }

  public Templates getTemplateDoc(XTemplateDoc tdoc) throws XTemplateException {
    // Boolean.valueOf ignores case, so "TRUE" enables caching, while any other text such as "yes"
    // disables it.
    this.cache = Boolean.valueOf(WebSettings.get("Cache", "true"));
    // reload the template if requested
    if (this._req != null && "true".equals(this._req.getParameter("ps-reload"))) {
      // Skipped when no request was given, as with the writer-only constructor.
      tdoc.clearTemplateDocs();
    }
    String path = getTemplatePath(tdoc.getTemplateName());
    if (path == null) {
      return null;
    }
    Templates doc = (Templates) tdoc.getTemplateDoc(path);
    if (doc == null) {
      Source style = new StreamSource(path);
      TransformerFactory transf = TransformerFactory.newInstance();
      // Filled by the listener below, which keeps only errors and fatal errors and drops warnings.
      final List<String> errors = new ArrayList<String>();
      transf.setErrorListener(new ErrorListener() {

        public void warning(TransformerException err) throws TransformerException {
        }

        public void fatalError(TransformerException err) throws TransformerException {
          errors.add("Fatal error: " + err.getMessage());
        }

        public void error(TransformerException err) throws TransformerException {
          errors.add("Error: " + err.getMessage());
        }
      });
      try {
        doc = transf.newTemplates(style);
      } catch (TransformerConfigurationException ex) {
        // For example, one error "a" then a fatal error "b" give "Error: a\nFatal error: b\n";
        // with no reported errors the message is "Unknown Error".
        String errs = errors.isEmpty() ? "Unknown Error" : "";
        for (String s : errors) {
          errs += s + "\n";
        }
        throw new XTemplateException(errs, ex);
      }
      // With caching off the result is not stored, so the next call compiles the stylesheet again.
      if (this.cache) {
        tdoc.addTemplateDoc(path, doc);
      }
    }
    return doc;
  }

  public String getTemplatePath(String name) throws XTemplateException {
    // No separator is added after the context path, so "/app/" with "page.xsl" gives
    // "/app/WEB-INF/template/page.xsl" on a Unix-style file system.
    return Settings.getContextPath() + "WEB-INF" + File.separator + "template" + File.separator + name;
  }
}
