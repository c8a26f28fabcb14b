package com.mirirel.web;

import com.mirirel.Settings;
import com.mirirel.commons.util.ISO8601;
import com.mirirel.db.XMLDocument;
import com.mirirel.utils.CookieUtils;
import com.mirirel.utils.RuleUtils;
import com.mirirel.utils.XmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Main XML template generator.
 */
public final class XTemplate {

  /** The buffer size for the root objects. */
  private static final int ROOT_BUFFER_SIZE = 512;

  /** The HTTP request. */
  private final HttpServletRequest _req;

  /** The output writer. */
  private PrintWriter _out;

  /** The list of object to be transformed. */
  private final List<Object[]> rootObj;

  /** The list of transaction to be passed through the XSLT. */
  private final List<WebTransaction> transObj;

  /** The list of XSLT parameters. */
  private final List<Object[]> paramObj;

  /** The transformation objects. */
  private XTemplateObjects tobj = null;

  /** The template loader. */
  private XTemplateLoader _tloader;

  /** The timezone offset for the date and time. */
  private int timezoneRawOffset;

  /** Flag to include email or not when serializing. */
  private boolean includeEmail = false;

  /**
   * Constructs a new instance of {@link XTemplate} for the given request.
   *
   * @param req   The current HTTP request.
   */
  public XTemplate(HttpServletRequest req) {
    // The writer stays null, so any resolve method that prints needs a writer from setLoader
    // first.
    this(null, req);
  }

  /**
   * Constructs a new instance of {@link XTemplate} for the given request and writer.
   *
   * @param out   The writer to write the output.
   * @param req   The current HTTP request.
   */
  public XTemplate(PrintWriter out, HttpServletRequest req) {
    this.rootObj = new ArrayList<Object[]>();
    this.transObj = new ArrayList<WebTransaction>();
    this.paramObj = new ArrayList<Object[]>();
    this._req = req;
    this._out = out;
    this._tloader = new XTemplateLoader();
    // The offset is read from the request's cookies; a null request passes null cookies on.
    // setTimezoneOffset can replace it later.
    this.timezoneRawOffset = toTimezoneOffset(this._req);
  }

  /**
   * Constructs a new instance of {@link XTemplate} for the given template loader.
   *
   * @param tloader   The template loader.
   */
  public XTemplate(XTemplateLoader tloader) {
    this.rootObj = new ArrayList<Object[]>();
    this.transObj = new ArrayList<WebTransaction>();
    this.paramObj = new ArrayList<Object[]>();
    this._tloader = tloader;
    // The request and the writer both come from the loader, so the timezone offset is read from
    // the loader's request.
    this._req = tloader.getRequest();
    this._out = tloader.getOutputWriter();
    this.timezoneRawOffset = toTimezoneOffset(this._req);
  }

  /**
   * Indicates whether or not to include the email.
   *
   * @param includeEmail <code>true</code> to include the email;
   *                                  <code>false</code> to not include.
   */
  public void setIncludeEmail(boolean includeEmail) {
    this.includeEmail = includeEmail;
  }

  /**
   * Sets the timezone offset for the client time passed in.
   *
   * @param timezone The client timezone offset.
   */
  public void setTimezoneOffset(String timezone) {
    if (timezone != null) {
      try {
        // A null value is ignored. An unparseable value only logs a warning and keeps the previous
        // offset.
        this.timezoneRawOffset = CookieUtils.parseTimezoneOffset(timezone);
      } catch (IllegalArgumentException ex) {
        LoggerFactory.getLogger(XTemplate.class).warn("Invalid timezone offset {}", timezone);
      }
    }
  }

  /**
   * Adds the given object.
   *
   * @param name The name of this object.
   * @param o    The object to be added.
   */
  public void addObject(String name, Object o) {
    if (o != null) {
      // Null objects are dropped silently. A two-element entry is serialized with an empty XPath
      // and the iterator flag on.
      this.rootObj.add(new Object[]{name, o});
    }
  }

  /**
   * Adds the given object.
   *
   * @param name   The name of this object.
   * @param o      The object to be added.
   * @param xpath  The XPath for object.
   */
  public void addObject(String name, Object o, String xpath) {
    if (o != null) {
      // Four elements, with the iterator flag at index 3, always true here. resolveObjects picks
      // the serialize call by array length, so this layout must match it.
      this.rootObj.add(new Object[]{name, o, xpath, Boolean.TRUE});
    }
  }

  /**
   * Adds the given object.
   *
   * @param name       The name of this object.
   * @param o          The object to be added.
   * @param xpath      The XPath for object.
   * @param predicates The predicates for object.
   */
  public void addObject(String name, Object o, String xpath, Object[] predicates) {
    if (o != null) {
      // Five elements: predicates at index 3 and the iterator flag at index 4.
      this.rootObj.add(new Object[]{name, o, xpath, predicates, Boolean.TRUE});
    }
  }

  /**
   * Adds the given object.
   *
   * @param name       The name of this object.
   * @param o          The object to be added.
   * @param xpath      The XPath for object.
   * @param iterator   The iterator flag.
   */
  public void addObject(String name, Object o, String xpath, boolean iterator) {
    if (o != null) {
      // Same four-element layout as the XPath-only overload, but with the caller's iterator flag.
      this.rootObj.add(new Object[]{name, o, xpath, Boolean.valueOf(iterator)});
    }
  }

  /**
   * Adds the given object.
   *
   * @param name      The name of this object.
   * @param o            The object to be added.
   * @param xpath     The XPath for object.
   * @param iterator  The iterator flag.
   * @param predicates The predicates for object.
   */
  public void addObject(String name, Object o, String xpath, Object[] predicates, boolean iterator) {
    if (o != null) {
      this.rootObj.add(new Object[]{name, o, xpath, predicates, Boolean.valueOf(iterator)});
    }
  }

  /**
   * Adds the given parameter.
   *
   * @param name The name of this object.
   * @param obj  The object (parameter).
   */
  public void addParameter(String name, Object obj) {
    if (obj != null) {
      // Null values are skipped. Duplicate names are all kept, and transform applies them in
      // order, so the last one added wins.
      this.paramObj.add(new Object[]{name, obj});
    }
  }

  /**
   * Add XSL parameters from request.
   *
   * @param req The HTTP servlet request.
   */
  public void addXslParameters(HttpServletRequest req) {
    Enumeration<String> parame = req.getParameterNames();
    while (parame.hasMoreElements()) {
      String pname = parame.nextElement();
      // Only names starting with "xsl-" become XSLT parameters. For a multi-valued parameter only
      // the first value is passed.
      if (pname.startsWith("xsl-")) {
        String pvalue = req.getParameter(pname);
        addParameter(pname, pvalue);
      }
    }
  }

  /**
   * Adds the given WebTransaction.
   *
   * @param wtr   The WebTransaction to be included.
   */
  public void addTransaction(WebTransaction wtr) {
    if (wtr != null) {
      this.transObj.add(wtr);
    }
  }

  /**
   * Returns object value in string where Dates are converted to ISO 8601 format (based on the client's timezone offset).
   *
   * @param o   Object to be converted to string.
   * @param cls Class type of the object
   * @return Object at string.
   */
  public String formatObject(Object o, Class<?> cls) {
    String res = "";
    // Either the declared class or the runtime type marks a value as a Date. It is then written as
    // ISO 8601 using the client's timezone offset.
    if (cls.equals(Date.class) || o instanceof Date) {
      res = ISO8601.DATETIME.format((Date)o, this.timezoneRawOffset);
    } else {
      res = o.toString();
    }
    return res;
  }

  /**
   * Generates XML characters after need be.
   *
   * @param o The object value.
   * @param cls The class type of object.
   * @param xml The xml text (to be generated).
   */
  public void formatObjectXMLCharacters(Object o, Class<?> cls, StringBuffer xml) {
    if (cls.equals(String.class) || o instanceof String) {
      // Strings go through RuleUtils with the xml buffer as its output.
      RuleUtils.makeXMLCharacters((String)o, xml);
    }
    else {
      // Non-string values are formatted and appended directly, without passing through RuleUtils.
      xml.append(formatObject(o, cls));
    }
  }

  /**
   * Generates XML safe after need be.
   *
   * @param o The object value.
   * @param cls The class type of object.
   * @param xml The xml text (to be generated).
   */
  public void formatObjectXMLSafe(Object o, Class<?> cls, StringBuffer xml) {
    if (cls.equals(String.class) || o instanceof String) {
      RuleUtils.makeXMLSafe((String)o, xml);
    }
    else {
      xml.append(formatObject(o, cls));
    }
  }

  /**
   * Generates the XML for the "xsl-" request parameters.
   *
   * @param xml The xml text (to be generated).
   */
  private void getRequestParameters(StringBuffer xml) {
    // Without a request the whole <wo-request> section is left out.
    if (_req != null) {
      xml.append("<wo-request>");
      Enumeration<String> names = _req.getParameterNames();
      // Each value of a multi-valued parameter becomes its own element, named by the lowercased
      // parameter name. For example, xsl-Mode=a&xsl-Mode=b gives
      // <xsl-mode>a</xsl-mode><xsl-mode>b</xsl-mode>.
      List<String> xsl_params = new ArrayList<String>();
      while (names.hasMoreElements()) {
        String name = names.nextElement();
        if (name.startsWith("xsl-")) {
          xsl_params.add(name);
        }
      }
      for (String key : xsl_params) {
        String[] pvalue = WebUtilities.getParameterValues(_req, key);
        String xml_name = key.toLowerCase();
        if (!xml_name.matches("[\\p{L}\\p{M}\\p{N}_.-]+")) {
          continue;
        }
        for (String element : pvalue) {
          xml.append('<').append(xml_name).append('>');
          formatObjectXMLSafe(element, String.class, xml);
          xml.append("</").append(xml_name).append('>');
        }
      }
      xml.append("</wo-request>");
    }
  }

  /**
   * This generate the wo-constants in the xml used for the xsl templates.
   *
   * @param xml The xml text (to be generated).
   */
  public void getTemplateConstants(StringBuffer xml) {
    xml.append("<wo-constant>");
    for (Object key : Settings.keySet("template")) {
      String value = Settings.get("template", key.toString());
      // Setting keys become lowercased element names, so keys differing only in case produce
      // repeated elements.
      String element = key.toString().toLowerCase();
      xml.append("<").append(element).append(">");
      formatObjectXMLSafe(value, String.class, xml);
      xml.append("</").append(element).append(">");
    }
    // The page seeder version number
    xml.append("<buildnumber>");
    xml.append(Settings.getObvaVikVersion());
    xml.append("</buildnumber>");
    xml.append("</wo-constant>");
  }

  /**
   * Generates XML transaction.
   *
   * @param xml The xml text (to be generated).
   */
  private void getTransactions(StringBuffer xml) {
    Iterator<WebTransaction> iter = this.transObj.iterator();
    while (iter.hasNext()) {
      WebTransaction wtr = iter.next();
      // Each transaction becomes an element named "wo-" plus its lowercased name; for example,
      // "Login" gives <wo-login>.
      String trans_name = wtr.getName().toLowerCase();
      xml.append("<wo-").append(trans_name).append(">");
      Map<String, Object> h = wtr.getObjects();
      // The loop runs over a copy of the key set rather than the map's own view.
      List<String> keys = new ArrayList<String>(h.keySet());
      for (String key : keys) {
        Object value = h.get(key);
        // Each value is serialized under its lowercased key with an empty XPath and the iterator
        // flag off, unlike root objects added with the two-argument addObject.
        XTemplateExtensions.serialize(
            this, this.tobj, value, "", null, true, false, key.toLowerCase(), this.includeEmail, xml);
      }
      xml.append("</wo-").append(trans_name).append(">");
    }
  }

  /**
   * Walk through all of the nodes and resolve Objects just write them out .
   *
   * @throws IOException Unable to write to the resolved results.
   */
  public void resolve() throws IOException {
    StringBuffer root_out = new StringBuffer(ROOT_BUFFER_SIZE);

    // convert objects to xml
    resolveRootObjects(root_out);
    _out.print(root_out.toString());
  }

  /**
   * Walk through all of the nodes and resolve Objects
   * just write them out and run the template.
   *
   * @param tdoc the template document to be used.
   *
   * @throws IOException Unable to write to the resolved results.
   * @throws XTemplateException the resolution exception.
   */
  public void resolve(XTemplateDoc tdoc) throws IOException, XTemplateException {
    StringBuffer root_out = new StringBuffer(ROOT_BUFFER_SIZE);

    // convert objects to xml
    resolveRootObjects(root_out);

    StringReader root_sr = new StringReader(root_out.toString());

    // Have the translet ready
    Templates style = _tloader.getTemplateDoc(tdoc);
    // Without a compiled template, the generated XML is written out untransformed.
    if (style != null) {
      Result xml_res = new StreamResult(_out);

      Source source;
      try {
        // The generated string is parsed again through SAX so it can be handed to the template as
        // a Source.
        source = new SAXSource(XMLReaderFactory.createXMLReader(), new InputSource(root_sr));
      } catch (SAXException ex) {
        throw new XTemplateException("Unable to resolve XTemplateDoc", ex);
      }
      transform(source, style, xml_res);
    } else {
      // just write it out
      _out.print(root_out.toString());
    }
  }

  /**
   * Walk through all of the nodes and resolve Objects
   * just write them out and run the template.
   *
   * @param tdoc   The template document to be used.
   * @param source The source XML document.
   *
   * @throws IOException Unable to write to the resolved results.
   * @throws XTemplateException the resolution exception.
   */
  public void resolve(XTemplateDoc tdoc, XMLDocument source) throws IOException, XTemplateException {
    Templates style = _tloader.getTemplateDoc(tdoc);
    // With no template, the source DOM is serialized to text and printed as is.
    if (style == null) {
      StringBuffer sb = new StringBuffer();
      XmlUtils.serialize(source.getDocument(), sb);
      _out.print(sb);
    } else {
      Result xml_res = new StreamResult(_out);
      transform(new DOMSource(source.getDocument()), style, xml_res);
    }
  }

  /**
   * Walk through all of the nodes and resolve Objects just write them out and run the template.
   *
   * @param tdoc the template document to be used
   * @param source The reference to the source to transform.
   *
   * @throws IOException the I/O exception.
   * @throws XTemplateException the resolution exception.
   */
  public void resolve(XTemplateDoc tdoc, Reader source) throws IOException, XTemplateException {
    // get the template doc
    Templates style = _tloader.getTemplateDoc(tdoc);
    if (style == null) {
      // plain echo
      int bufferSize = 1024;
      char[] buf = new char[bufferSize];
      int read;
      while ((read = source.read(buf)) != -1) {
        _out.write(buf, 0, read);
      }
    } else {
      // Have the result
      Result xml_res = new StreamResult(_out);
      // Transform
      try {
        transform(new SAXSource(XMLReaderFactory.createXMLReader(), new InputSource(source)), style, xml_res);
      } catch (SAXException ex) {
        throw new XTemplateException("Unable to resolve XTemplate", ex);
      }
    }
  }

  /**
   * Walk through all of the nodes and resolve Objects just write them out and run the template.
   *
   * @param tdoc        the template document to be used
   * @param source      the StringBuffer.
   *
   * @throws IOException the I/O exception.
   * @throws XTemplateException the resolution exception.
   */
  public void resolve(XTemplateDoc tdoc, StringBuffer source) throws IOException, XTemplateException {
    Templates style = _tloader.getTemplateDoc(tdoc);
    if (style == null) {
      // plain echo
      _out.print(source.toString());
    } else {
      // Have the result
      Result xml_res = new StreamResult(_out);

      Reader source_read = new StringReader(source.toString());

      // TRANSFORM
      try {
        transform(new SAXSource(XMLReaderFactory.createXMLReader(), new InputSource(source_read)), style, xml_res);
      } catch (SAXException ex) {
        throw new XTemplateException("Unable to resolve XTemplate", ex);
      }
    }
  }

  /**
   * Walk through all of the nodes and resolve Objects
   * just do not write them out .
   *
   * @return string buffer with the sb.
   * @throws IOException the I/O exception.
   */
  public StringBuffer resolveToDoc() throws IOException {
    StringBuffer root_out = new StringBuffer(ROOT_BUFFER_SIZE);

    // convert objects to xml
    resolveRootObjects(root_out);
    return root_out;
  }

  /**
   * Walk through all of the nodes and resolve Objects
    * just do not write them out and run the template .
   *
   * @param tdoc The template document to be used.
   *
   * @return XMLdoc from the template and doc.
   * @throws IOException the I/O exception.
   * @throws XTemplateException the resolution exception.
   */
  public XMLDocument resolveToDoc(XTemplateDoc tdoc) throws IOException, XTemplateException {
    StringBuffer root_out = new StringBuffer(ROOT_BUFFER_SIZE);

    // convert objects to xml
    resolveRootObjects(root_out);

    StringReader root_sr = new StringReader(root_out.toString());

    // Have the translet ready.
    Templates style = _tloader.getTemplateDoc(tdoc);
    XMLDocument xml_doc = new XMLDocument(null);

    // The transformation output is built into the new document's DOM rather than written to the
    // output.
    Result xml_res = new DOMResult(xml_doc.getDocument());

    // Transform
    try {
      transform(new SAXSource(XMLReaderFactory.createXMLReader(), new InputSource(root_sr)), style, xml_res);
    } catch (SAXException ex) {
      throw new XTemplateException("Unable to resolve XTemplate", ex);
    }

    return xml_doc;
  }

  /**
   * Walk through all of the nodes and resolve Objects just do not write them out and run the template.
   *
   * @param tdoc   The template document to be used.
   * @param source The reference to the source to transform.
   *
   * @return The transformed XML document.
   * @throws IOException Unable to write to the resolved results.
   * @throws XTemplateException the resolution exception.
   */
  public XMLDocument resolveToDoc(XTemplateDoc tdoc, XMLDocument source) throws IOException, XTemplateException {
    // Have the translet ready
    Templates style = _tloader.getTemplateDoc(tdoc);

    // Create a result
    XMLDocument xml_doc = new XMLDocument(null);
    Result xml_res = new DOMResult(xml_doc.getDocument());

    // Transform
    transform(new DOMSource(source.getDocument()), style, xml_res);

    return xml_doc;
  }

  /**
   * Walk through all of the objects and just write them out.
   *
   * @throws IOException the I/O exception.
   */
  public void resolveObjects() throws IOException {
    StringBuffer xml = new StringBuffer(ROOT_BUFFER_SIZE);
    resolveObjects(xml);
    _out.print(xml.toString());
  }

  /**
   * Walk through all of the objects and just generates out and run xml.
   *
   * @param xml The xml text (to be generated).
   */
  private void resolveObjects(StringBuffer xml) {
    // The objects
    Iterator<Object[]> iter = this.rootObj.iterator();
    while (iter.hasNext()) {
      Object[] r = iter.next();
      String name = null;
      // A null name stays null instead of failing on toLowerCase.
      if (r[0] != null) {
        name = ((String)r[0]).toLowerCase();
      }
      Object robj = r[1];
      // The serialize call is chosen by array length as laid out by addObject. Entries of any
      // other length are skipped.
      if (r.length == 2) {
        XTemplateExtensions.serialize(this, this.tobj, robj, "", null, true, true, name, this.includeEmail, xml);
      } else
      // no predicate
      if (r.length == 4) {
        XTemplateExtensions.serialize(this, this.tobj, robj, (String)r[2], null, true, ((Boolean)r[3]).booleanValue(),
            name, this.includeEmail, xml);
      } else
      // with predicate
      if (r.length == 5) {
        XTemplateExtensions.serialize(this, this.tobj, robj, (String)r[2], (Object[])r[3], true,
            ((Boolean)r[4]).booleanValue(), name, this.includeEmail, xml);
      }
    }
  }

  /**
   * Walk through all of the root objects and just generates out and run xml.
   *
   * @param xml The xml text (to be generated).
   */
  private void resolveRootObjects(StringBuffer xml) {
    // The sections are always written in this order inside <root>: constants, session id,
    // transactions, "xsl-" request parameters, then the added objects.
    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>");

    // Include the constants from the settings
    getTemplateConstants(xml);

    // check session
    if (_req != null) {
      // getSession(false) means resolving never creates a session; the id is written only when a
      // session already exists.
      HttpSession session = _req.getSession(false);
      if (session != null) {
        xml.append("<wo-jsessionid>");
        xml.append(session.getId());
        xml.append("</wo-jsessionid>");
      }
    }

    // Include the transactions
    getTransactions(xml);

    // include the http parameters
    getRequestParameters(xml);

    // The objects
    resolveObjects(xml);

    xml.append("</root>");
  }

  /**
   * Transforms the XML document.
   *
   * @param source The source XML document.
   * @param style  The stylesheet to use.
   * @param result The resulting document.
   *
   * @throws IOException        When the transformation fails.
   * @throws XTemplateException When the transformation fails.
   */
  public void transform(Source source, Templates style, Result result)
      throws IOException, XTemplateException {
    try {
      // A new Transformer is made for each call, so parameters set here do not carry over to the
      // next transformation.
      Transformer trans = style != null ? style.newTransformer() : TransformerFactory.newInstance().newTransformer();

      // include the objects
      if (this.tobj != null) {
        // The "tobj" parameter is passed only when it has been set.
        trans.setParameter("tobj", this.tobj);
      }

      // set the parameters
      for (Object[] p : this.paramObj) {
        // Parameters are applied in the order they were added; a repeated name replaces the
        // earlier value.
        trans.setParameter((String)p[0], p[1]);
      }

      // Transform
      trans.transform(source, result);

    } catch (TransformerException ex) {
      // Transformer failures are wrapped; the original exception is kept as the cause.
      throw new XTemplateException("Unable to transform xtemplate", ex);
    }
  }

  /**
   * Serializes an object to an XML node.
   *
   * @param name  The name of the serialized node.
   * @param base  The object to serialize.
   * @param xml   The text of the serialized XML.
   */
  public void serialize(String name, Object base, StringBuffer xml) {
    // The public serialize methods pass null for tobj, whereas the resolve paths pass this.tobj;
    // the iterator flag is on.
    XTemplateExtensions.serialize(this, null, base, null, null, true, true, name, this.includeEmail, xml);
  }
  
  /**
   * Serializes an object to an XML node.
   *
   * @param name  The name of the serialized node.
   * @param base  The object to serialize.
   * @param xpath The XPath of the object.
   * @param xml   The text of the serialized XML.
   */
  public void serialize(String name, Object base, String xpath, StringBuffer xml) {
    XTemplateExtensions.serialize(this, null, base, xpath, null, true, true, name, this.includeEmail, xml);   
  }
  
  /**
   * Serializes an object to an XML node.
   *
   * @param name  The name of the serialized node.
   * @param base  The object to serialize.
   * @param xpath The XPath of the object.
   * @param predicates The predicates of the object.
   * @param xml   The text of the serialized XML.
   */
  public void serialize(String name, Object base, String xpath, Object[] predicates, StringBuffer xml) {
    XTemplateExtensions.serialize(this, null, base, xpath, predicates, true, true, name, this.includeEmail, xml);   
  }

  /**
   * Sets the template loader.
   *
   * @param tloader   The template loader.
   */
  public void setLoader(XTemplateLoader tloader) {
    // Only the loader and the writer change; the request and the timezone offset from construction
    // stay as they were.
    this._tloader = tloader;
    this._out = tloader.getOutputWriter();
  }
  
  /**
   * Returns the timezone offset based on the cookies in the given request.
   *
   * @param req The HTTP servlet request.
   *
   * @return The timezone offset of the user.
   */
  private static int toTimezoneOffset(HttpServletRequest req) {
    // A null request sends null cookies to CookieUtils, which decides the default offset.
    Cookie[] cookies = req != null ? req.getCookies() : null;
    return CookieUtils.getTimezone(cookies);
  }

}
