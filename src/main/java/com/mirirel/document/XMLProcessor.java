package com.mirirel.document;

import com.mirirel.GlobalSettings;
import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.WebSettings;
import com.mirirel.commons.net.URLCoder;
import com.mirirel.customizable.Permissions;
import com.mirirel.customizable.URIFetcher;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.GroupURI;
import com.mirirel.db.Predicates;
import com.mirirel.db.URI;
import com.mirirel.performance.PerformanceUtils;
import com.mirirel.rule.GroupRule;
import com.mirirel.rule.GroupURIRule;
import com.mirirel.rule.SiteXTemplateLoader;
import com.mirirel.rule.URIRule;
import com.mirirel.rule.XLinkRule;
import com.mirirel.utils.CookieUtils;
import com.mirirel.utils.RuleUtils;
import com.mirirel.web.WebRequest;
import com.mirirel.web.WebTransaction;
import com.mirirel.web.WebUtilities;
import com.mirirel.web.XTemplate;
import com.mirirel.web.XTemplateException;
import com.mirirel.web.XTemplateNode;
import com.mirirel.web.XTemplateObjects;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A processor that pipelines the XML content of a document with XSLT.
 */
public final class XMLProcessor extends GenericProcessor {

  /** Default input buffer size */
  private static final int XML_BUFFER_SIZE = 2048;
  private static final int DEFAULT_LOCATOR_SIZE = 200;
  private static final int DEFAULT_REPLY_SIZE = 100;

  /** Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(XMLProcessor.class);
  
  /** The XSLT template cache */
  private static Map<String, Templates> cache = new Hashtable<String, Templates>();

  /** XSLT transform file name */
  private String dataXslPath = null;

  /** Group information */
  private Long styleGroupId;
  private String styleGroupName;
  private String styleGroupHost;
  private String styleOwner;
  private String styleFormat;
  private String styleConfig;
  private final Map<String, String> xslParams = new HashMap<String, String>();

  /** CSS stylesheet name */
  private String styleCss;

  /** Buffered XML data */
  private StringBuffer xmlData;
  
  @Override
  public boolean init(Database db, HttpServletRequest request, HttpServletResponse response, 
                      Permissions permissions, URIFetcher uriFetcher, URI uri) throws URIException {
    
    if (!super.init(db, request, response, permissions, uriFetcher, uri)) return false;
    
    // check if clearcache should be performed
    if (("yes".equals(req.getParameter("clearcache")) || "true".equals(req.getParameter("ps-reload")))) {
      clearCache();
      XMLContentResolver.clearCacheXSLT();
    }

    WebRequest wr = new WebRequest(req, res);

    try {
      int locator_size = wr.getIntParameter("ps-locatorsize", false, DEFAULT_LOCATOR_SIZE);
      int reply_size = wr.getIntParameter("ps-replysize", false, DEFAULT_REPLY_SIZE);

      Group cgroup = null;
      
      // get the desired Group for output
      String cgroup_name = req.getParameter("ps-group");
      if (cgroup_name != null)
        cgroup = DatabaseQuery.getGroupByName(db, cgroup_name);

      if (cgroup == null || !GroupRule.userHasAccess(cgroup, permissions))
        cgroup = URIRule.getDefaultGroupForURI(uri);
      if (cgroup == null || !GroupRule.userHasAccess(cgroup, permissions))
        cgroup = URIRule.getGroupForURI(db, uri.getId(), perm);

      styleGroupId = cgroup.getId();
      styleGroupName = cgroup.getName();
      styleOwner = cgroup.getOwnerDirectory();

      GroupURI gu = GroupURIRule.getDefaultGroupURI(cgroup);
      if (gu != null)
        styleGroupHost = gu.getHost().getName();

      // get content ref as xsl-releaseid
      Long ps_release_id = wr.getLongParameter("xsl-releaseid", false);
      if (wr.hasError()) return false;

      // get release or pick up default
      String ps_release = req.getParameter("ps-release");
      Long release_id = XLinkRule.getValidRelease(db, uri, cgroup, ps_release_id, ps_release);
      if (release_id != null && release_id.longValue() == -1) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a valid release id " + ps_release_id);
        return false;
      }

      // get content ref as xsl-compareid
      Long ps_compare_id = wr.getLongParameter("xsl-compareid", false);
      if (wr.hasError()) return false;

      // get compare or pick up default
      String ps_compare = req.getParameter("ps-compare");
      Long compare_id = XLinkRule.getValidRelease(db, uri, cgroup, ps_compare_id, ps_compare);
      if (compare_id != null && compare_id.longValue() == -1) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a valid compare id " + ps_compare_id);
        return false;
      }

      // get the resolver for the data
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), cgroup.getName());

      // check to include extended element data
      if ("xml".equals(req.getParameter("xdata2")))
        resolver.setXData(true);

      // check if documentation is based on draft content
      String xsl_prefix = req.getParameter("xsl");
      if (xsl_prefix == null)
        xsl_prefix = "XML";
      if ("XML".equals(xsl_prefix))
        resolver.setXFormat(false);
      else
        resolver.includeDraftContent(perm.getMemberId());

      if ("true".equals(req.getParameter("ps-documentinfo")))
        resolver.setDocumentInfo(true);

      if ("true".equals(req.getParameter("ps-transclude")))
        resolver.setTransclude(perm.getUserDetails());
      
      // "xsl-documentInfo" only concerns the stylesheet: it reaches it with the other "xsl-" parameters.
      
      // check if xref content should be included
      if ("true".equals(req.getParameter("ps-fragmentinfo")))
        resolver.setFragmentInfo(true);

      // support reverse document XRefs and missing XRef targets
      if ("true".equals(req.getParameter("ps-reversexrefs"))) resolver.setReverseXRefs(true);
      if ("true".equals(req.getParameter("ps-unresolved-xrefs"))) resolver.setUnresolvedXRefs(true);

      // check if cache should be cleared first
      if ("true".equals(req.getParameter("ps-reload"))) resolver.clearCacheDocument(db);

      // setup the release and compare for document resolver
      resolver.setReleaseId(release_id);
      resolver.setCompareId(compare_id, "true".equals(req.getParameter("ps-compare-diffx")));

      // copy the xml data
      int b_size = XML_BUFFER_SIZE;
      if (uriFetch.getContentLength() != -1)
        b_size = (int)uriFetch.getContentLength();
      
      final StringWriter source = new StringWriter(b_size);
      String encoding = uriFetch.getCharacterEncoding();
      if (encoding == null) encoding = "utf-8";
      long before = System.currentTimeMillis();
      IOUtils.copy(resolver.getContent(db), source, encoding);
      PerformanceUtils.setDataProcessPerformanceTime(req, "Original", System.currentTimeMillis()-before);

      StringBuffer xml_doc = source.getBuffer();

      // Retrieve format stylesheet group
      String behavior = uri.getBehavior();
      if (behavior != null) {
        String[] beh = RuleUtils.delimitedEmptyToArray(behavior, "-", null);
        if (beh.length != 3)
          LOGGER.warn("Behavior invalid: {}", behavior);
        else {
          styleFormat = beh[0];
          styleConfig = beh[1];
          styleCss = beh[2];

          // Create path to XData stylesheet
          if (styleFormat != null && ("true".equals(req.getParameter("xsl-discussion")) || !"XML".equals(xsl_prefix)))
            dataXslPath = getXslFormatPath("", "Comment");
        }
      }

      if (dataXslPath != null) {
        // create the template
        final XTemplateNode doc_node = new XTemplateNode();
        final XTemplateNode custom_node = new XTemplateNode();
        try {
          String xml = xml_doc.toString();
          if (xml.startsWith("<?xml")) {
            int i = xml.indexOf('>');
            if (i != -1) 
              xml = xml.substring(i+1);
          }
          doc_node.setObject(xml);
          doc_node.setMakeSafe(false);
  
          // resolve the template
          final XTemplate tmpl = new XTemplate(null, req);
          tmpl.addObject("currentDate", new Date());
  
          // add custom xml
          String custom_xml = getCustomXML(db);
          if (custom_xml != null) {
            custom_node.setObject(custom_xml);
            custom_node.setMakeSafe(false);
            tmpl.addObject("custom", custom_node);
          }
  
          // add document comments
          String archive = req.getParameter("archive");
  
          // determine user Group permissions
          Collection<String> disp_grps = perm.getDisplayGroups();
  
          // filter out admin Group unless allgroups=true
          if (!"true".equals(req.getParameter("ps-allgroups"))) disp_grps.remove("admin");
  
          tmpl.addObject("documentComments", uri,
                  "Host | XLink | "
                  + "Locators/XLinksForLocator[$1]/XLink/Member |"
                  + "Locators/XLinksForLocator[$1]/XLink/AssignedTo |"
                  + "Locators/XLinksForLocator[$1]/XLink/StatusChangedBy |"
                  + "Locators/XLinksForLocator[$1]/XLink/ModifiedBy |"
                  + "Locators/XLinksForLocator[$1]/XLink/Contents |"
                  + "Locators/XLinksForLocator[$1]/XLink/LocatorsForXLink[$3]/Locator/URI/Host | "
                  + "Locators/XLinksForLocator[$1]/XLink/Replies[$2]/Member |"
                  + "Locators/XLinksForLocator[$1]/XLink/Replies[$2]/Contents |"
                  + "Locators/XLinksForLocator[$1]/XLink/Replies[$2]/LocatorsForXLink[$3]/Locator/URI/Host",
                  new Object[] {
                    Predicates.predicateXLinkForLocatorByGroups(db, disp_grps, "show".equals(archive), 
                                                                false, true, false, true)
                    .setPaging(1, locator_size),
                    Predicates.predicateXLinkByGroups(db, disp_grps, "show".equals(archive))
                    .setPaging(1, reply_size),
                    Predicates.predicateXLinkForLocatorRoleContainsNoFileUpload(db, new String[] { 
                        "link", 
                        "attachment", 
                        "xref-source"})
                    }, true);
  
          tmpl.addObject("document", doc_node);
  
          // resolve and get the DOM document
          before = System.currentTimeMillis();
          xmlData = tmpl.resolveToDoc();
          PerformanceUtils.setDataProcessPerformanceTime(req, "Data", System.currentTimeMillis()-before);
        } finally {
          doc_node.setObject(null);
          custom_node.setObject(null);
        }
      } else
        xmlData = xml_doc;

      
    } catch (DatabaseException ex) {
      throw new URIException(ex);
    } catch (IOException ex) {
      throw new URIException(ex);
    }

    return true;
  }

  /**
   * Sub class can override this method to provide custom xml data if necessary.
   * 
   * @param db
   *          Database to retrieve the custom information
   * 
   * @return String containing custom XML data to add to XSLT data stylesheet.
   */
  public String getCustomXML(Database db) {
    return null;
  }

  private String getXslFormatPath(String prefix, String suffix) {
   String name = (prefix != null ? prefix : "") + suffix;
   if (name.indexOf('/') != -1 || name.indexOf('\\') != -1) {
     LOGGER.warn("Invalid stylesheet name: {}", name);
     return null;
   }
   try {
      SiteXTemplateLoader loader = new SiteXTemplateLoader(null, styleOwner, styleFormat);
      loader.setPerspective(CookieUtils.getCookieSubValue(req, "ps-perspective", styleGroupName));
      return loader.tryTemplatePath("Document/Document" + name + ".xsl");
    } catch (XTemplateException ex) {
      LOGGER.warn("Unable to load the XTemplate for {} {}", styleOwner, styleFormat);
      return null;
    }
  }

  /**
   * Serves the document by writing the content to the HttpServletResponse's output stream.
   * 
   * @return True if the document was served and false otherwise.
   * 
   * @throws URIException 
   *           Throws an exception if there was an unexpected error parsing the document.
   */
  @Override
  public boolean serveDocument() throws URIException {

    try {
      if (req == null) throw new IllegalStateException("init() must be called first");

      String xsl_prefix = req.getParameter("xsl");
      if (xsl_prefix == null) xsl_prefix = "XML";

      String behavior = req.getParameter("behavior");

      // Global settings
      String siteFormat = GlobalSettings.get("siteFormat");

      String xsl_path = null;

      // Retrieve format stylesheet path
      if (styleFormat != null) {
        xsl_path = getXslFormatPath(xsl_prefix, "");
      }

      // Initialise input XML reader
      Reader xml_r = new StringReader(xmlData.toString());

      String file_folder = null;

      // parent folder of path file in file system
      if (!filter) {
        file_folder = "file:///" + URIRule.getRealPath(url.getPath()).replace(File.separatorChar, '/');
        int i = file_folder.lastIndexOf('/');
        file_folder = file_folder.substring(0, i + 1);
      } else {
        file_folder = uriFilterPath;
        int i = file_folder.lastIndexOf('/');
        file_folder = file_folder.substring(0, i + 1);
        file_folder += ";jsessionid=" + req.getSession().getId() + ";";
      }

      // file name without URL path
      String filename = RuleUtils.getFilename(url.getPath());

      // xml output requires a prior transformation xslt of the data
      if (dataXslPath != null && !"data.xsl".equals(req.getParameter("xdata")) && !"xml".equals(req.getParameter("xdata"))) {
        // compile and cache the stylesheet
        Templates xsl_tmpl = tryCache(dataXslPath);
        Transformer transformer = xsl_tmpl.newTransformer();

        // set the parameters from the request for the stylesheet
        addXslParameters(transformer);

        long before = System.currentTimeMillis();
        
        // output string writer
        Writer out = new StringWriter();
        try {
          // create xml reader
          final XMLReader xmlReader = XMLReaderFactory.createXMLReader();
          final Source source = new SAXSource(xmlReader, new InputSource(xml_r));
          
          // transform to output
          transformer.transform(source, new StreamResult(out));
        } catch (SAXException e) {
          throw new TransformerException("Failed to create XML Reader for XSLT transformation", e);
        }

        // reset the input reader of the ouput from the data transform
        xml_r = new StringReader(out.toString());
        
        PerformanceUtils.setDataProcessPerformanceTime(req, "XData", System.currentTimeMillis() - before);
      }

      // context folder
      String context_folder = "file:///" + Settings.getContextPath().replace(File.separatorChar, '/');

      String dext = req.getParameter("ps-downloadExtension");
      String enc = req.getParameter("ps-encoding");
      if (enc == null) enc = "utf-8";

      // return XML data when requested
      if ("xml".equalsIgnoreCase(req.getParameter("xformat")) || xsl_path == null) {
        res.setContentType("text/xml; charset=utf-8");
        PrintWriter out = res.getWriter();
        try {

          int next_char;
          while ((next_char = xml_r.read()) != -1)
            out.print((char) next_char);
          return true;
        } finally {
          xml_r.close();
          out.close();
        }

      } else if ("data.xsl".equals(req.getParameter("xformat"))) {
        res.setContentType("text/xml; charset=utf-8");

        // Path to default template data xsl file
        xsl_path = Settings.getContextPath() + "WEB-INF" + File.separator + "template" + File.separator
                + "default" + File.separator + "data.xsl";
      } else if ("fo".equals(req.getParameter("xformat"))
              || (xsl_prefix != null && xsl_prefix.indexOf("XML") != -1))
        res.setContentType("text/xml; charset=utf-8");
      else if (dext != null) {
        // determine file type and set the content type header
        String cont_type = Settings.get("mime", dext, "application/octet-stream");
        res.setContentType(cont_type + ";charset=" + enc);
      } else
        res.setContentType("text/html; charset=utf-8");

      // when download switch to force download headers
      if ("download".equals(behavior)) {
        String dfilename = URLCoder.decode(filename);

        if (dext != null) {
          int i = dfilename.lastIndexOf('.');
          if (i != -1)
            dfilename = dfilename.substring(0, i + 1) + dext;
        }

        res.setContentType("application/octet-stream");
        // Remove line breaks that would break the header
        dfilename = dfilename.replaceAll("\\n|\\r", "");
        res.setHeader("Content-Disposition", "attachment; filename=\"" + dfilename + "\"");
      }

      if ("XML".equals(xsl_prefix)) {
        PrintWriter out = res.getWriter();
        try {
          int next_char;
          while ((next_char = xml_r.read()) != -1)
            out.print((char) next_char);
          return true;
        } finally {
          xml_r.close();
          out.close();
        }
      } else {
        Templates xsl_tmpl = tryCache(xsl_path);
        Transformer transformer = xsl_tmpl.newTransformer();

        // Set XSL CookieKey parameters
        Cookie cookies[] = req.getCookies();
        if (cookies != null) {
          for (Cookie ck : cookies) {
            if (ck.getName().startsWith("ckxsl"))
              setParameter(transformer, ck.getName(), URLCoder.decode(ck.getValue()));
          }
        }

        String seed_type = req.getParameter("seedType");
        if (seed_type == null || "".equals(seed_type)) {
          Cookie c = CookieUtils.getCookie(req, WebSettings.get("SessionPrefix") + ".seedType");
          seed_type = (c != null) ? c.getValue() : "form";
        }

        String archive = req.getParameter("archive");
        if (archive == null || "".equals(archive)) {
          Cookie c = CookieUtils.getCookie(req, WebSettings.get("SessionPrefix") + ".archive");
          archive = (c != null) ? c.getValue() : "hide";
        }

        String xlink_display = req.getParameter("display");
        if (xlink_display == null || "".equals(xlink_display)) {
          Cookie c = CookieUtils.getCookie(req, WebSettings.get("SessionPrefix") + ".xlinkDisplay");
          xlink_display = (c != null) ? c.getValue() : "collapse";
        }

        // AcceptXLink transaction
        HttpSession session = req.getSession();
        WebTransaction awtr = new WebTransaction(session, "AcceptXLink", false);

        // Set XSL parameters
        addXslParameters(transformer);

        // add objects to stylesheet
        setParameter(transformer, "tobj", new XTemplateObjects());

        // add general document request information
        setParameter(transformer, "servletprefix", TemplateConstants.get("servletPrefix"));
        setParameter(transformer, "siteprefix", TemplateConstants.get("sitePrefix"));
        setParameter(transformer, "anchorprefix", TemplateConstants.get("anchorPrefix"));
        setParameter(transformer, "emaildomain", TemplateConstants.get("emailDomain"));
        setParameter(transformer, "customfolder", TemplateConstants.get("customFolder"));
        setParameter(transformer, "contributorenable", TemplateConstants.get("contributorEnable"));
        setParameter(transformer, "uriid", uriId);
        setParameter(transformer, "timestamp", new Long(new Date().getTime()).toString());
        setParameter(transformer, "uriusertitle", uriUserTitle);
        setParameter(transformer, "username", perm.getUsername());
        setParameter(transformer, "fragment", fragment);
        setParameter(transformer, "uriString", uriFilterPath);
        setParameter(transformer, "filename", filename);
        setParameter(transformer, "filefolder", file_folder);
        setParameter(transformer, "contextfolder", context_folder);
        setParameter(transformer, "documentfolder", URIRule.getRealPath(TemplateConstants.get("sitePrefix")));
        setParameter(transformer, "hosturl", WebUtilities.hostURL(req));
        setParameter(transformer, "archive", archive);
        setParameter(transformer, "seedtype", seed_type);
        setParameter(transformer, "xlinkdisplay", xlink_display);
        setParameter(transformer, "behavior", behavior);
        setParameter(transformer, "stylegroupid", styleGroupId);
        setParameter(transformer, "stylegroupname", styleGroupName);
        setParameter(transformer, "stylegrouphost", styleGroupHost);
        setParameter(transformer, "styleowner", styleOwner);
        setParameter(transformer, "styleformat", styleFormat);
        setParameter(transformer, "styleconfig", styleConfig);
        setParameter(transformer, "stylecss", styleCss);
        setParameter(transformer, "server", req.getServerName());
        setParameter(transformer, "xlinkid", xlinkId);
        setParameter(transformer, "uritype", uriType);
        setParameter(transformer, "uriBehavior", uriBehavior);

        // add the Document source
        setParameter(transformer, "source", req.getParameter("source"));

        // add the Document release and compare
        setParameter(transformer, "ps-release", req.getParameter("ps-release"));
        setParameter(transformer, "ps-compare", req.getParameter("ps-compare"));
        setParameter(transformer, "ps-releasestatus", req.getParameter("ps-releaseStatus"));

        // add the AcceptXLink transaction
        setParameter(transformer, "acceptxlink-xlinkid", awtr.get("XLinkId"));
        setParameter(transformer, "acceptxlink-replytoid", awtr.get("replyToId"));
        setParameter(transformer, "acceptxlink-locatorid", awtr.get("locatorId"));

        // add permissions
        setParameter(transformer, "permissions-editallxlinks", perm.getEditAllXLinks().toString());
        setParameter(transformer, "permissions-editxlinks", perm.getEditXLinks().toString());
        setParameter(transformer, "permissions-archivexlinks", perm.getArchiveXLinks().toString());
        setParameter(transformer, "permissions-setgroups", perm.getSetGroups().toString());
        setParameter(transformer, "permissions-addeditxlinks", perm.getAddEditXLinks().toString());

        // server global settings
        setParameter(transformer, "siteformat", siteFormat);

        // server session ID
        setParameter(transformer, "jsessionid", session.getId());

        // Add xref parameters from AcceptRTE parameters
        setParameter(transformer, "xref-rte", req.getParameter("rte"));

        // add data for XRefsUpdate servlet
        if ("xrefsupdate".equals(req.getParameter("referer"))) {
          WebTransaction newtr = new WebTransaction(req.getSession(), "XRefsUpdate", false);
          setParameter(transformer, "xrefsupdate-backbutton",
                  ("Documentation-Deleted".equals(newtr.get("role"))) ? "Cancel" : "Back");
        }

        formatDocument(xml_r, transformer);
      }

    } catch (IOException ex) {
      throw new URIException(ex);
    } catch (SAXException ex) {
      throw new URIException(ex);
    } catch (TransformerException ex) {
      throw new URIException(ex);
    } finally {
      xmlData = null;
    }

    return true;
  }

  /**
   * Sets a stylesheet parameter. A null value leaves the parameter unset, as the XSLT processor
   * takes no null.
   */
  private static void setParameter(Transformer transformer, String name, Object value) {
    if (value != null) transformer.setParameter(name, value);
  }

  private void addXslParameters(Transformer transformer) {
    // Set XSL parameters
    for (Enumeration<String> en = req.getParameterNames(); en.hasMoreElements();) {
      String pname = en.nextElement();
      if (!pname.startsWith("xsl-") && !"x".equals(pname) && !"y".equals(pname)) continue;
      String pvalue = WebUtilities.getParameterValue(req, pname);
      setParameter(transformer, pname, pvalue);
    }

    Iterator<String> pi = this.xslParams.keySet().iterator();
    while (pi.hasNext()) {
      String pname = pi.next();
      setParameter(transformer, pname, this.xslParams.get(pname));
    }
  }

  public void formatDocument(final Reader xmlReader, final Transformer transformer)
          throws SAXException, TransformerException, IOException {

    // create source and time formatting
    final XMLReader xmlReader2 = XMLReaderFactory.createXMLReader();
    final Source source = new SAXSource(xmlReader2, new InputSource(xmlReader));
    long before = System.currentTimeMillis();
    final Writer out = res.getWriter();
    transformer.transform(source, new StreamResult(out));
    PerformanceUtils.setDataProcessPerformanceTime(req, "XFormat", System.currentTimeMillis() - before);
  }

  private synchronized Templates tryCache(String url) throws TransformerException {
    if (url == null) {
      throw new TransformerException("Cannot find null Stylesheet not found");
    }
    Templates templates = cache.get(url);
    if (templates == null) {
      TransformerFactory factory = TransformerFactory.newInstance();
      templates = factory.newTemplates(new StreamSource(new File(url)));
      cache.put(url, templates);
    }
    return templates;
  }

  /**
   * Clears the XSLT templates cache.
   */
  public static synchronized void clearCache() {
    cache = new Hashtable<String, Templates>();
  }

  /**
   * Determine whether the given line contains a <code>'&lt;!--'</code> (start comment) without a
   * matching <code>'-->'</code> (end comment). Must be combined with <code>isEndComment</code> to
   * determine if a whole block is commented.
   * 
   * @param line
   *          String to test.
   * 
   * @return <code>true</code> when a string contains a start comment without a matching end
   *         comment; <code>false</code> otherwise.
   */
  public static boolean isStartComment(String line) {
    int comment = line.lastIndexOf("<!--");
    if (comment != -1 && line.lastIndexOf("-->") < comment)
      return true;
    else
      return false;
  }

  /**
   * Determine whether the given line contains a <code>'-->'</code> (end comment) without a matching
   * <code>'&lt;!--'</code> (start comment). Must be combined with <code>isStartComment</code> to
   * determine if a whole block is commented.
   * 
   * @param line
   *          String to test.
   * 
   * @return <code>true</code> when a string contains an end comment without a matching start
   *         comment; <code>false</code> otherwise.
   */
  public static boolean isEndComment(String line) {
    int comment = line.indexOf("-->");
    if (comment != -1 && (line.indexOf("<!--") == -1 || comment < line.indexOf("<!--")))
      return true;
    else
      return false;
  }

  /**
   * Get the behavior ("format-config-css") from the stylesheet processing instruction of the content
   * and record its XSL parameters.
   * 
   * @param content
   *          Document content containing the stylesheet processing instruction.
   * 
   * @return String containing the behavior, or <code>null</code> if none was found.
   */
  public String getBehavior(String content) {
    if (content == null) return null;

    Map<String, String> atts;
    try {
      atts = URIRule.loadStylesheetProcessingInstruction(content.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      return null;
    }

    String behavior = null;
    // format, config, css
    if (!atts.isEmpty()) {
      behavior = atts.get("format") + "-" + (atts.containsKey("config") ? atts.get("config") : "") + "-"
              + (atts.containsKey("css") ? atts.get("css") : "");

      if ("false".equals(atts.get("edit"))) {
        xslParams.put("doc-edit", "false");
      }

      for (Map.Entry<String, String> entry : atts.entrySet()) {
        String name = entry.getKey();
        if (name.startsWith("xsl-")) {
          xslParams.put(name, entry.getValue());
        }
      }

      return behavior;
    }
    return behavior;
  }

}
