package com.mirirel.web;

import com.mirirel.commons.util.Strings;
import com.mirirel.commons.xml.XMLUtils;
import com.mirirel.db.Content;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a collection of extra features for serializing objects as XML for XTemplate.
 * 
 * <p>This must be considered as an extension of XTemplate and should only be used with that class.
 * 
 */
public final class XTemplateExtensions {

  /**
   * This object is just a placeholder when a method does not have any arguments.
   */
  private static final Object[] NO_ARGUMENTS = new Object[] {};

  /**
   * Static helpers only; the class is never instantiated.
   */
  private XTemplateExtensions() {}

  private static final Logger LOGGER = LoggerFactory.getLogger(XTemplateExtensions.class);

  /**
   * This method will try to create an XML fragment for the object given as input.
   * The XPath is only use to determine which property we are interested to retrieve from
   * the object.
   * 
   * @param template  The XTemplate interface.
   * @param storage   The temporary storage for object that we need to escape.
   * @param base      The object we want to serialize into XML.
   * @param xpathSpec The XPath used to determine which properties to include.
   * @param predicates The predicates that might be part of the XPath.
   * @param includeBase <code>true</code> to include the base element for this object.
   * @param includeIterator <code>true</code> to include the iterator base element as well.
   * @param name        The element name.
   * @param includeEmail   Tells if we must include the e-mails fields.
   * @param xml         The resulting XML fragment.
   */
  public static void serialize(XTemplate template, XTemplateObjects storage, Object base,
      String xpathSpec, Object[] predicates, boolean includeBase, boolean includeIterator,
      String name, boolean includeEmail, StringBuffer xml) {
    // Each alternative becomes an enumeration of its steps. A null or empty spec leaves the list
    // empty, so only the base element and its simple children are written.
    List<Enumeration<String>> token_xpaths = new ArrayList<>();
    if (xpathSpec != null && !"".equals(xpathSpec)) {
      List<String> xpaths = tokenize(xpathSpec, '|');
      // Sorting puts paths that share a first step next to each other, which serializeSubObjects
      // needs in order to group them. "b/x|a|b/y" becomes a, b/x, b/y, so getB() is serialized
      // once with both x and y.
      Collections.sort(xpaths);
      for (String xpath : xpaths) {
        List<String> steps = tokenize(xpath, '/');
        token_xpaths.add(Collections.enumeration(steps));
      }
    }
    serialize(template, storage, base, token_xpaths, predicates, includeBase, includeIterator, name, includeEmail, xml);
  }

  /**
   * Tells if the class is simple.
   * 
   * <p>A simple object can be written directly in the XML structure. This means that it is either a primitive
   * or a String, Date.</p>
   * 
   * @param cls The class to check; <code>null</code> is considered simple.
   * @return <code>true</code> if the class is simple.
   */
  private static boolean isSimpleClass(Class<?> cls) {
    // Matches exact classes only. Primitive return types such as int.class, and subclasses of
    // Date, are not simple, so getters returning them are skipped. null counts as simple.
    return cls == null
             || !(!cls.equals(Integer.class)
             && !cls.equals(Long.class)
             && !cls.equals(Float.class)
             && !cls.equals(Double.class)
             && !cls.equals(Boolean.class)
             && !cls.equals(String.class)
             && !cls.equals(Date.class)
             && !cls.equals(BigDecimal.class));
  }

  /**
   * Tells if an object is simple.
   * 
   * <p>A simple object can be written directly in the XML structure.</p>
   * 
   * @param o The object to check.
   * @return <code>true</code> if the object is simple or <code>null</code>, <code>false</code> otherwise.
   */
  private static boolean isSimpleObject(Object o) {
    // Unlike isSimpleClass, this uses instanceof, so subclasses of these types count as simple.
    // null is also reported simple.
    if (o != null
            && (!(o instanceof Integer)
                && !(o instanceof Long)
                && !(o instanceof Float)
                && !(o instanceof Double)
                && !(o instanceof Boolean)
                && !(o instanceof String)
                && !(o instanceof Date)
                && !(o instanceof BigDecimal)))
      return false;
    return true;
  }

  /**
   * Tries to create the simple (String based) children XML fragment for the given object.
   * 
   * @param o The object of interest.
   * @param xml The XML to concatenate.
   */
  private static void createSimpleChildren(XTemplate template, Object o, StringBuffer xml,
      boolean escape, boolean includeEmail) {
    // A null object writes nothing.
    if (o != null) {
      try {
        Class<?> cls = o.getClass();
        
        if (isSimpleObject(o)) {
          if (escape) {
            template.formatObjectXMLSafe(o, cls, xml);
          } else {
            // With escaping off, the text goes in verbatim, so any markup inside it becomes part
            // of the XML.
            xml.append(o.toString());
          }
        } else {
          // getMethods lists public methods, inherited ones included, in no guaranteed order, so
          // child element order may differ between runs.
          Method[] methods = cls.getMethods();

          // Browse all methods
          for (Method m : methods) {
            // Password getters and getDateOfBirth are never written, and Email getters only when
            // includeEmail is set. getClass passes the name test, but its return type is not
            // simple.
            String meth_name = m.getName();

            // Only interested in getters
            if (meth_name.startsWith("get")
                && !meth_name.endsWith("Password")
                && (!meth_name.endsWith("Email") || includeEmail)
                && !"getDateOfBirth".equals(meth_name)
                && m.getParameterTypes().length == 0) {
              Class<?> ret_type = m.getReturnType();
              if (isSimpleClass(ret_type)) {
                Object res_obj = m.invoke(o, NO_ARGUMENTS);
                // The element name is the getter name without "get", lowercased: getFirstName
                // gives firstname.
                String res_name = meth_name.substring(3).toLowerCase();
                // A null property value produces no element at all.
                if (res_obj != null) {
                  xml.append('<').append(res_name).append('>');
                  if (escape) {
                    template.formatObjectXMLSafe(res_obj, ret_type, xml);
                  } else {
                    template.formatObjectXMLCharacters(res_obj, ret_type, xml);
                  }
                  xml.append("</").append(res_name).append('>');
                }
              }
            }
          }
        }
      } catch (IllegalAccessException ex) {
        // The catch is outside the loop, so one failing getter stops the remaining ones, while
        // elements already appended stay in the buffer.
        LOGGER.error("Unable to create simple children", ex);
      } catch (InvocationTargetException ex) {
        LOGGER.error("Unable to create simple children", ex);
      }
    }
  }

  /**
   * Invoke a getter method on the specified object, passing the parameter if there is one.
   * 
   * @param base  The base object.
   * @param name  The method name (without the get).
   * @param parameter The object to pass as parameter.
   * @return  The result of the call.
   */
  private static Object getSubObject(Object base, String name, Object parameter) {
    // Returns null on any failure, including a missing method; serialize writes nothing for a null
    // object.
    Object res_obj = null;
    if (base != null && name != null) {
      try {
        Class[] params = new Class[]{};
        Object[] args = NO_ARGUMENTS;
        if (parameter != null) {
          // getMethod matches parameter types exactly, so with a parameter only a getter declared
          // as taking Object is found.
          params = new Class[]{Object.class};
          args = new Object[]{parameter};
        }
        // A failure while building the name, such as an empty step, is caught below like any
        // other.
        Method method = base.getClass().getMethod(toMethodName(name), params);
        res_obj = method.invoke(base, args);
      } catch (IllegalAccessException ex) {
        LOGGER.error("Unable to get sub object", ex);
      } catch (NoSuchMethodException ex) {
        LOGGER.error("Unable to get sub object", ex);
      } catch (InvocationTargetException ex) {
        LOGGER.error("Unable to get sub object", ex);
      } catch (Throwable ex) {
        LOGGER.error("Unable to get sub object", ex);
      }
    }
    return res_obj;
  }

  /**
   * This method calls the getSubObject with a predicate if it is relevant.  The name received as
   * input can contain a predicate, unfortunately, we do not support complex parameters yet.
   * 
   * @param base  The base object.
   * @param name  The method name (without the get) optionally followed by its parameter.
   * @param predicates The object to pass as parameter when the name contains predicates.
   * @return  The result of the call.
   */
  private static Object getSubObjectPredicate(Object base, String name, Object[] predicates) {
    // Predicate steps look like "items[$2]": the digits between "[$" and the last character are a
    // 1-based index, so predicates[1] is passed to getItems(Object). Nothing catches a non-numeric
    // index, null predicates or an out-of-range index here. name must not be null.
    Object parameter = null;
    String filteredName = name;
    // check if we have a predicate
    int i = name.indexOf("[$");
    if (i != -1) {
      int x = Integer.valueOf(name.substring(i + 2, name.length() - 1));
      parameter = predicates[x - 1];
      filteredName = name.substring(0, i);
    }
    return getSubObject(base, filteredName, parameter);
  }

  /**
   * Convert a name to a method name.
   * 
   * @param name  The method name.
   * @return  The matching method name.
   */
  private static String toMethodName(String name) {
    // "firstName" gives "getFirstName"; the rest of the name keeps its case.
    return new StringBuilder("get").append(name.substring(0, 1).toUpperCase()).append(
            name.substring(1)).toString();
  }

  /**
   * Serialize an object as XML with all it sub-objects.
   * 
   * @param template   The XTemplate interface.
   * @param storage    The object storage (for referenced objects)
   * @param base       The base object to serialize.
   * @param xpaths     The XPaths used to selects which fields to use.
   * @param predicates The predicates to pass to the getters.
   * @param includeBase   <code>true</code> to print the base object data
   * @param includeIterator   <code>true</code> if we must include the iterator element.
   * @param name          The name for the parent element (may be <code>null</code> in which case
   *                      the name of the object is used).
   * @param includeEmail   Tells if we must include the e-mails fields.
   * @param xml           The buffer in which the formatted XML is appended.
   */
  private static void serialize(XTemplate template, XTemplateObjects storage, 
      Object base, List<Enumeration<String>> xpaths, Object[] predicates, boolean includeBase,
      boolean includeIterator, String name, boolean includeEmail, StringBuffer xml) {
    // A null object writes nothing, not even its element.
    if (base != null) {
      boolean make_safe = true;
      XTemplateNode node_obj = null;
      String element = name;
      boolean include_base = includeBase;
      // An iterator without a name gets no wrapper element; its items are written directly.
      if (base instanceof Iterator && element == null) {
        include_base = false;
      } else if (base instanceof XTemplateNode) {
        node_obj = (XTemplateNode) base;
        // The node's wrapped object, which may be null, is serialized in its place, while the node
        // supplies name, attributes and escaping.
        base = node_obj.getObject();
        make_safe = node_obj.isMakeSafe();
      } else if (base instanceof Content) {
        Content cont = (Content) base;
        // XML content (a type containing "xml") is written unescaped so it stays markup. XFDF
        // annotations stay escaped.
        if (cont.getType() != null && cont.getType().indexOf("xml") != -1
            // the XFDF annotations should be considered as simple String
            && !"xml/xfdf-annots".equals(cont.getType())) {
          make_safe = false;
        }
      }

      if (include_base) {
        if (element == null) {
          // base may be null here after unwrapping a node; toElementName then falls back to the
          // node name or "node".
          Class<?> cls = base != null ? base.getClass() : null;
          element = toElementName(cls, node_obj);
        }

        xml.append('<').append(element);
        // Forced attributes
        Map<String, String> attributes = node_obj != null ? node_obj.getAttributes() : null;
        if (attributes != null) {
          for (Map.Entry<String, String> att : attributes.entrySet()) {
            // Attribute names are lowercased but not escaped; only values are escaped, as attribute
            // values (a null value is written empty).
            xml.append(' ').append(att.getKey().toLowerCase());
            xml.append("=\"").append(XMLUtils.escapeAttValue(att.getValue())).append('"');
          }
        }

        // add an id if we can escape the object
        if (!isSimpleObject(base) && storage != null) {
          // The id is the object's index in storage. Each call adds a new entry, so an object
          // written twice gets two ids.
          xml.append(" id=\"").append(storage.addObject(base)).append('"');
        }

        xml.append('>');

        if (base != null) {
          // add the simple data for this object
          createSimpleChildren(template, base, xml, make_safe, includeEmail);
        }
      }
      
      if (node_obj != null) {
        // A node's object gets property elements only through the node's own xpath and predicates,
        // while the outer xpaths go to its children. Passing false avoids a second wrapper
        // element.
        if (node_obj.getXpath() != null) {
          // there is a special XPath
          serialize(template, storage, base, node_obj.getXpath(), node_obj.getPredicates(),
              false/* no parent */, includeIterator, element, includeEmail, xml);
        }
        for (Object child : node_obj.getChildren()) {
          // Children get their own elements and no predicates.
          serialize(template, storage, child, xpaths, null, true, includeIterator, null, includeEmail, xml);
        }
      } else if (base instanceof Iterator) {
        // add all the sub objects data
        Iterator<?> iter = (Iterator<?>) base;
        // Enumerations can be read only once, so the remaining steps are copied into lists and
        // each item gets fresh enumerations; otherwise the first item would use them all up. An
        // empty iterator writes nothing and skips the copy.
        List<List<String>> txpaths = null;
        if (iter.hasNext()) {
          txpaths = copyAndList(xpaths);
        }
        // The iterator is consumed here, so writing the same iterator again produces no items.
        while (iter.hasNext()) {
          List<Enumeration<String>> cxpaths = copyAndEnumerate(txpaths);
          serialize(template, storage, iter.next(), cxpaths, predicates, true, includeIterator, null, includeEmail, xml);
        }
      } else {
        serializeSubObjects(template, storage, base, xpaths, predicates, includeIterator, includeEmail, xml);
      }

      if (include_base) {
        xml.append("</").append(element).append('>');
      }
    }
  }

  /**
   * Serialize the sub-objects (properties).
   * 
   * @param template  the XTemplate interface.
   * @param storage   the object storage.
   * @param base      The base object.
   * @param xpaths    The XPaths to filter the properties.
   * @param predicates  The predicates to pass to the get methods.
   * @param includeIterator Tells if we must include iterator objects.
   * @param includeEmail   Tells if we must include the e-mails fields.
   * @param xml       The resulting XML.
   */
  private static void serializeSubObjects(XTemplate template, XTemplateObjects storage, Object base,
      List<Enumeration<String>> xpaths, Object[] predicates, boolean includeIterator, boolean includeEmail,
      StringBuffer xml) {
    // Groups consecutive paths by their next step and serializes each group's getter result once
    // with the rest of those paths, relying on the sorted order. For a/x, a/y, b, getA() gets x
    // and y, then getB() gets none. Each enumeration advances one step here, and exhausted paths
    // are dropped.
    String cur_name = null;
    String sub_name = null;
    boolean isNew = false;
    List<Enumeration<String>> sub_xpaths = new ArrayList<Enumeration<String>>();
    for (Enumeration<String> xpath : xpaths) {
      if (xpath.hasMoreElements()) {
        sub_name = xpath.nextElement();
        // The step text includes any predicate, so items[$1] and items[$2] form separate groups.
        if (cur_name != null && !cur_name.equals(sub_name)) {
          isNew = true;
        } else {
          sub_xpaths.add(xpath);
          cur_name = sub_name;
        }
      }
      if (isNew) {
        Object sub_obj = getSubObjectPredicate(base, cur_name, predicates);
        int i = cur_name.indexOf("[$");
        if (i != -1) {
          cur_name = cur_name.substring(0, i);
        }
        // Iterators get no element of their own unless includeIterator is set; otherwise the
        // element is the step without its predicate, lowercased.
        serialize(template, storage, sub_obj, sub_xpaths, predicates, true, includeIterator,
            ((sub_obj instanceof Iterator) && !includeIterator) ? null : cur_name.toLowerCase(),
                includeEmail, xml);  // lowercase to name
        // The path whose step differed starts the next group.
        cur_name = sub_name;
        sub_xpaths = new ArrayList<Enumeration<String>>();
        sub_xpaths.add(xpath);
        isNew = false;
      }
    }
    // Flushes the last group; a null name means no path had a step left.
    if (cur_name != null) {
      Object sub_obj = getSubObjectPredicate(base, cur_name, predicates);
      String element = null;
      if (includeIterator || !(sub_obj instanceof Iterator)) {
        int i = cur_name.indexOf("[$");
        if (i != -1) {
          cur_name = cur_name.substring(0, i);
        }
        element = cur_name.toLowerCase();
      }
      serialize(template, storage, sub_obj, sub_xpaths, predicates, true, includeIterator, element, includeEmail, xml);
    }
  }

  /**
   * A tokenizer for an XPath.
   * 
   * @param s    The string to tokenize.
   * @param delimiter The token character.
   * @return  The list of tokens.
   */
  private static List<String> tokenize(String s, char delimiter) {
    String[] tokens = Strings.split(s, delimiter);
    // remove unnecessary spaces
    for (int i = 0; i < tokens.length; i++) {
      // Trimming lets "a | b" and "a / b" work like "a|b" and "a/b".
      tokens[i] = tokens[i].trim();
    }
    // The list has a fixed size but can be sorted in place.
    return Arrays.asList(tokens);
  }

  /**
   * A node's name takes precedence. Otherwise the lowercased simple class name is used, so
   * com.example.MyBean gives mybean; with neither, the name is "node".
   */
  private static String toElementName(Class<?> cls, XTemplateNode node) {
    String element;
    if (node != null && node.getName() != null) {
      element = node.getName().toLowerCase();
    } else if (cls != null) {
      element = cls.getName().toLowerCase();
      int i = element.lastIndexOf('.');
      if (i != -1) {
        element = element.substring(i + 1);
      }
    } else {
      element = "node";
    }
    return element;
  }

  @SuppressWarnings("unchecked")
  private static List<List<String>> copyAndList(List<Enumeration<String>> xpaths) {
    List<List<String>> copy = new ArrayList<List<String>>(xpaths.size());
    for (Enumeration<String> xpath : xpaths) {
      // This consumes the enumerations passed in.
      List<String> txpath = Collections.list(xpath);
      copy.add(txpath);
    }
    return copy;
  }

  private static List<Enumeration<String>> copyAndEnumerate(List<List<String>> xpaths) {
    List<Enumeration<String>> copy = new ArrayList<Enumeration<String>>(xpaths.size());
    for (List<String> xpath : xpaths) {
      // The lists are only read, so all items can share them.
      copy.add(Collections.enumeration(xpath));
    }
    return copy;
  }

}
