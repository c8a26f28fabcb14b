package com.mirirel.rule;

import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.Group;
import com.mirirel.db.URI;
import com.mirirel.web.XTemplateException;
import com.mirirel.web.XTemplateLoader;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ObvaVik site XTemplateLoader.
 *
 * <p>Extends {@link XTemplateLoader} to calculate the various templates paths used for loading XSL
 * stylesheets in XTemplate.
 *
 * <p>There are 4 ways to instantiate this class:
 * <ol><li>Most common way: pass HTTP request and response ;e.g.
 * <pre>
 *   SiteXTemplateLoader(HttpServletRequest, HttpServletResponse)
 * </pre></li>
 * <li>For system processes which don't want to show the current document: pass content type ;e.g.
 * <pre>
 *   SiteXTemplateLoader(HttpServletRequest, HttpServletResponse, String)
 *   SiteXTemplateLoader(PrintWriter, String, String)
 * </pre></li>
 * <li>For system processes only: pass format and owner ;e.g.
 * <pre>
 *   SiteXTemplateLoader(HttpServletRequest, HttpServletResponse, String, String)
 *   SiteXTemplateLoader(PrintWriter, String, String)
 * </pre></li>
 * <li>More verbose way to get template path from URI: pass URI (and DB for old way) ;e.g.
 * <pre>
 *   SiteXTemplateLoader(PrintWriter, Database, URI)
 *   SiteXTemplateLoader(HttpServletRequest, HttpServletResponse, Database, URI)
 * </pre></li>
 * </ol>
 *
 * <p>Once the constructor is called, template paths are set. There are several things we don't
 * know at first (e.g. owner(s), custom folder) so getTemplatePath may have to work harder on
 * the first call but, to minimise workload, it better be reused for many XSL templates.
 *
 * <p>There are a few optional steps with:
 * <ul><li><code>setPerspective(String perspective)</code>. If perspective is not set in most cases,
 *          the default template built from the user perspective will be used.</li>
 * <li><code>getHtmlFound()</code>. When html_check is on, this does some optimisation for letting
 *          the calling code set html parameter to the transformer. Ideally,
 *          <code>-html.xsl</code> templates would be always on:
 *          html_check = true and html_found = true.</li></ul>
 *
 * <p>We need to know before starting which level of security is being applied:
 * <ul><li><code>format</code>: this is quite easy because the first time we come to the site
 *         we should have either &amp;format= or -f</li>
 * <li><code>owner</code>: This quite hard to get because sometimes we haven't owner/subgroup (RSS
 *         feeds, API calls but we can get it from the URI (DB) or for some administrative pages
 *         like thread summary, add comment (we can get it from params)</li></ul>
 *
 * <p>Find this stylesheet, in this order:
 *
 * <pre><code>{TEMPLATE_ROOT}{owner}.{perspective}/format-{format}/{name}
 * {TEMPLATE_ROOT}{owner}/format-{format}/{name}
 * {TEMPLATE_ROOT}{custom_folder}.{perspective}/format-{format}/{name}
 * {TEMPLATE_ROOT}{custom_folder}/format-{format}/{name}
 * {TEMPLATE_ROOT}default.{perspective}/format-{format}/{name}
 * {TEMPLATE_ROOT}default/format-{format}/{name}
 * {TEMPLATE_ROOT}{owner}.{perspective}/{name}
 * {TEMPLATE_ROOT}{owner}/{name}
 * {TEMPLATE_ROOT}{custom_folder}.{perspective}/{name}
 * {TEMPLATE_ROOT}{custom_folder}/{name}
 * {TEMPLATE_ROOT}default.{perspective}/{name}
 * {TEMPLATE_ROOT}default/{name}</code></pre>
 */
public final class SiteXTemplateLoader extends XTemplateLoader {

  // Class attributes ------------------------------------------------------------------------

  private Database _db = null;

  /**
   * Set together with _db. When non-null, every lookup takes the format from the URI behavior and
   * the owner from the URI's group, replacing values given to the constructor.
   */
  private URI _uri = null;

  private String style_owner = null;

  private String style_format = null;

  /**
   * Only set by the deprecated constructors. When true, a name such as "page.xsl" is first tried
   * as "page-html.xsl".
   */
  private boolean html_check = false;

  /**
   * Becomes true the first time an HTML variant is returned and is never reset on this instance.
   */
  private boolean html_found = false;

  private String perspective = null;

  // Constructors ----------------------------------------------------------------------------

  /** {@inheritDoc} */
  public SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // The content type is set before the writer is fetched, because a charset set after getWriter
    // no longer applies to that writer.
    super(req, res, toOutputWriter(req, res));
  }

  /** {@inheritDoc} */
  public SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res, String contentType) throws IOException {
    super(req, res, toOutputWriter(req, res, contentType));
  }

  /**
   * For system processes only.
   */
  public SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res, String owner, String format) throws IOException {
    super(req, res, toOutputWriter(req, res));
    this.style_owner = owner;
    this.style_format = format;
  }

  /** {@inheritDoc} */
  public SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res, Database db, URI uri) throws IOException {
    super(req, res, toOutputWriter(req, res));
    this._db = db;
    this._uri = uri;
  }

  /**
   * @param out PrintWriter to print out content
   * @deprecated Use {@link #SiteXTemplateLoader(HttpServletRequest, HttpServletResponse)} instead.
   */
  @Deprecated
  public SiteXTemplateLoader(PrintWriter out) {
    super(out);
  }

  /**
   * @param out PrintWriter to print out content
   * @param check boolean indicating whether HTML-specific templates should be preferred
   * @deprecated Use {@link #SiteXTemplateLoader(HttpServletRequest, HttpServletResponse)} instead.
   */
  @Deprecated
  public SiteXTemplateLoader(PrintWriter out, boolean check) {
    super(out);
    this.html_check = check;
  }

  /**
   * WARNING: it really expects owner/subgroup to make sure error pages are good.
   *
   * @param out <code>java.io.PrintWriter</code> to print out content
   * @param owner  Group owner directory
   * @param format Format code
   */
  public SiteXTemplateLoader(PrintWriter out, String owner, String format) {
    super(out);
    this.style_owner  = owner;
    this.style_format = format;
  }

  /**
   * @param out PrintWriter to print out content
   * @param owner String owner directory.
   * @param format String format code.
   * @param check Boolean indicating whether HTML-specific templates should be preferred.
   *
   * @deprecated See {@link #SiteXTemplateLoader(HttpServletRequest, HttpServletResponse, String)}.
   */
  @Deprecated
  public SiteXTemplateLoader(PrintWriter out, String owner, String format, boolean check) {
    super(out);
    this.style_owner   = owner;
    this.style_format  = format;
    this.html_check    = check;
  }

  /**
   * @param req HTTP request.
   * @param out <code>java.io.PrintWriter</code> to print out content.
   * @param owner The owner directory.
   * @param format The format code.
   *
   * @deprecated The request should be used to determine the path.
   */
  @Deprecated
  public SiteXTemplateLoader(HttpServletRequest req, PrintWriter out, String owner, String format) {
    // No response is given, so the caller owns the writer and its content type. The request is
    // still read for perspective, styleOwner, xdata and xformat.
    super(req, null, out);
    this.style_owner   = owner;
    this.style_format  = format;
  }

  public SiteXTemplateLoader(PrintWriter out, Database db, URI uri) {
    super(out);
    this._db = db;
    this._uri = uri;
  }

  /**
   * @deprecated See {@link #SiteXTemplateLoader(HttpServletRequest, HttpServletResponse, Database, URI)}.
   */
  @Deprecated
  public SiteXTemplateLoader(HttpServletRequest req, PrintWriter out, Database db, URI uri) {
    super(req, null, out);
    this._db = db;
    this._uri = uri;
  }

  // Public methods ----------------------------------------------------------------------------

  /** Use when user perspective may be different. */
  public void setPerspective(String perspective) {
    this.perspective = perspective;
  }

  /**
   * Indicates whether an HTML-specific template was found.
   */
  public boolean getHtmlFound() {
    return this.html_found;
  }


  /** {@inheritDoc} */
  @Override
  public String getTemplatePath(String name) throws XTemplateException {
    // A null result means the request asked for raw XML output, so no stylesheet is used.
    if (checkXformatXdata(name))
      return null;
    // A missing template throws, e.g. "Template not found: owner=[grp.mobile], format=[pdf],
    // name=[page.xsl]".
    String path = loadTemplatePath(name);
    if (path == null)
      throw new XTemplateException("Template not found: owner=[" + this.style_owner +
                                     ((this.perspective != null)? '.'+this.perspective : "") +
                                     "], format=[" + this.style_format + "], name=[" + name + "]");
    return path;
  }

  /**
   * Same as getTemplatePath, but returns null instead of throwing when no file exists. The
   * HTML-variant lookup relies on that null.
   */
  public String tryTemplatePath(String name) throws XTemplateException {
    if (checkXformatXdata(name))
      return null;
    return loadTemplatePath(name);
  }

  // Private methods --------------------------------------------------------------------------

  /**
   * Looks up the template in the candidate folders and returns the first existing path.
   *
   * @param name the template name
   * @return the template path or <code>null</code> if none exists
   * @throws XTemplateException if the group for the URI cannot be retrieved
   */
  private String loadTemplatePath(String name) throws XTemplateException {

    // First check if HTML-specific version of template exists
    if (this.html_check && name.indexOf("-html") == -1) {
      // "report.xsl" becomes "report-html.xsl"; a name without a dot skips the variant. The
      // recursion stops because the new name contains "-html".
      int i = name.lastIndexOf('.');
      if (i != -1) {
        String html_name = name.substring(0, i) + "-html" + name.substring(i);
        // The nested lookup runs the full search and fills perspective, owner and format, which
        // the code below then reuses.
        String html_path = tryTemplatePath(html_name);
        if (html_path != null) {
          this.html_found = true;
          return html_path;
        }
      }
    }

    // Names use '/', converted so the candidate paths built below use the platform separator.
    name = name.replace('/', File.separatorChar);
    String path = null;
    // Ends with a separator, so folder names are appended directly, e.g.
    // "{context}WEB-INF/template/grp/format-pdf/page.xsl".
    String tdir = Settings.getContextPath() + "WEB-INF" + File.separator + "template" + File.separator;
    String custom_folder = TemplateConstants.get("customFolder");

    HttpServletRequest req = getRequest();

    // use params unless specified
    if (req != null && this.perspective == null) {
      // Only read while no perspective is set; once resolved it stays for later calls. An empty
      // parameter falls back to the request attribute.
      this.perspective = req.getParameter("ps-perspective");
      if ("".equals(this.perspective)) this.perspective = null;
      if (this.perspective == null && req.getAttribute("com.obvavik.layout.ps-perspective") != null) {
        this.perspective = req.getAttribute("com.obvavik.layout.ps-perspective").toString();
      }
    }

    // "default" means no perspective, so "default.default" folders are never tried.
    if ("".equals(this.perspective) || "default".equals(this.perspective)) this.perspective = null;

    // format from the URI behavior and owner from the URI's group
    if (this._uri != null) {
      // The part before the first '-' is the format, e.g. "pdf-view" gives "pdf". A behavior with
      // no '-', or one starting with '-', keeps the current format.
      String behavior = this._uri.getBehavior();
      if (behavior != null) {
        int i = behavior.indexOf('-');
        if (i > 0)
          this.style_format = behavior.substring(0, i);
      }
      Group grp;
      try {
        // Queried on every lookup; a null group keeps the current owner.
        grp = URIRule.getGroupForURI(this._db, this._uri.getId());
      } catch (DatabaseException ex) {
        throw new XTemplateException("Unable to get group", ex);
      }
      if (grp != null) {
        this.style_owner = grp.getOwnerDirectory();
      }
    }

    // use params unless specified
    if (this.style_owner == null && req != null) {
      // Used only when no owner is known yet. An empty parameter is ignored.
      String req_owner = req.getParameter("styleOwner");
      if (!"".equals(req_owner)) this.style_owner = req_owner;
    }

    // owner.perspective/format
    if (this.style_owner != null && this.perspective != null && this.style_format != null) {
      // Each later step runs only if the current candidate does not exist, so the first existing
      // file in the documented order wins. A step whose folder, perspective or format is null is
      // skipped and leaves the previous candidate in place.
      path = tdir + this.style_owner + '.' + this.perspective + File.separator + "format-" + this.style_format + File.separator + name;
    }

    // owner/format
    if ((path == null || ! isTemplate(path, tdir)) && this.style_owner != null && this.style_format != null) {
      path = tdir + this.style_owner + File.separator + "format-" + this.style_format + File.separator + name;
    }

    // custom.perspective/format
    if ((path == null || ! isTemplate(path, tdir)) && custom_folder != null && this.perspective != null && this.style_format != null) {
      path = tdir + custom_folder + '.' + this.perspective + File.separator + "format-" + this.style_format + File.separator + name;
    }

    // custom/format
    if ((path == null || ! isTemplate(path, tdir)) && custom_folder != null && this.style_format != null) {
      path = tdir + custom_folder + File.separator + "format-" + this.style_format + File.separator + name;
    }

    // default.perspective/format-fmt
    if ((path == null || ! isTemplate(path, tdir)) && this.perspective != null && this.style_format != null) {
      path = tdir + "default." + this.perspective + File.separator + "format-" + this.style_format + File.separator + name;
    }

    // default/format-fmt
    if ((path == null || ! isTemplate(path, tdir)) && this.style_format != null) {
      path = tdir + "default" + File.separator + "format-" + this.style_format + File.separator + name;
    }

    // owner.perspective/
    if ((path == null || ! isTemplate(path, tdir)) && this.style_owner != null && this.perspective != null) {
      path = tdir + this.style_owner + '.' + this.perspective + File.separator + name;
    }

    // owner
    if ((path == null || ! isTemplate(path, tdir)) && this.style_owner != null) {
      path = tdir + this.style_owner + File.separator + name;
    }

    // custom.perspective
    if ((path == null || ! isTemplate(path, tdir)) && custom_folder != null && this.perspective != null) {
      path = tdir + custom_folder + '.' + this.perspective + File.separator + name;
    }

    // custom
    if ((path == null || ! isTemplate(path, tdir)) && custom_folder != null) {
      path = tdir + custom_folder + File.separator + name;
    }

    // default.perspective/
    if ((path == null || ! isTemplate(path, tdir)) && this.perspective != null) {
      path = tdir + "default." + this.perspective + File.separator + name;
    }

    // default/
    if (path == null || ! isTemplate(path, tdir)) {
      // Always tried last, when nothing earlier matched.
      path = tdir + "default" + File.separator + name;
    }

    // The last candidate has not been checked yet, so a missing file yields null.
    if (! isTemplate(path, tdir)) {
      path = null;
    }

    return path;
  }

  /**
   * Indicates whether the file at the given path exists and lies within the template folder.
   *
   * @param path the candidate template path
   * @param tdir the template folder
   * @return <code>true</code> if the file exists inside the template folder
   */
  private static boolean isTemplate(String path, String tdir) {
    // A candidate counts only if it exists and, after resolving "." and "..", lies under tdir.
    // Path.startsWith compares whole name elements, so "template2" is not under "template".
    File file = new File(path);
    Path base = new File(tdir).getAbsoluteFile().toPath().normalize();
    Path target = file.getAbsoluteFile().toPath().normalize();
    return target.startsWith(base) && file.exists();
  }

  // Privates methods ------------------------------------------------------------------------

  private boolean checkXformatXdata(String name) {
    String xdata = null, xformat = null; 
    HttpServletRequest req = getRequest();
    // With ps-transform=true both parameters are ignored and the stylesheet is always looked up.
    if (req != null && ! "true".equals(req.getParameter("ps-transform"))) {
      xdata = req.getParameter("xdata");
      xformat = req.getParameter("xformat");
    }
    // Names ending in "Data.xsl" follow xdata; all other names follow xformat. For example,
    // xformat=xml with "pageData.xsl" still returns a path.
    if (name.endsWith("Data.xsl") && "xml".equalsIgnoreCase(xdata)) return true;
    if (!name.endsWith("Data.xsl") && "xml".equalsIgnoreCase(xformat)) return true;
    return false;
  }
  
  /**
   * Return the PrintWriter to display HTML but show XML if the format is set to XML.
   * 
   * @param req The HTTP request
   * @param res The HTTP response. This is way the PrintWriter is extracted from.
   * 
   * @return The PrintWriter to display HTML, or XML.
   * 
   * @throws IOException If it is not possible to extra the print writer.
   */
  private static PrintWriter toOutputWriter(HttpServletRequest req, HttpServletResponse res) throws IOException {
    return toOutputWriter(req, res, "text/html; charset=utf-8");
  }

  /**
   * Return the PrintWriter to display the content type but show XML if the format is set to XML.
   * 
   * @param req The HTTP request
   * @param res The HTTP response. This is way the PrintWriter is extracted from.
   * 
   * @return The PrintWriter to display the specified type, or XML.
   * 
   * @throws IOException If it is not possible to extra the print writer.
   */
  private static PrintWriter toOutputWriter(HttpServletRequest req, HttpServletResponse res, String defaultType) throws IOException {
    // A response is required here; a null response fails at once with an explicit message.
    if (res == null) throw new NullPointerException("HTTP response is required to get PrintWriter");
    String xformat = null;
    if (req != null) {
      xformat = req.getParameter("xformat");
    }
    // "xml" or "data.xsl" in xformat switches to text/xml. A null defaultType leaves the content
    // type as it is.
    if ("xml".equalsIgnoreCase(xformat) || "data.xsl".equalsIgnoreCase(xformat)) {
      res.setContentType("text/xml; charset=utf-8");
    } else if (defaultType != null)
      res.setContentType(defaultType);
    return res.getWriter();
  }

}
