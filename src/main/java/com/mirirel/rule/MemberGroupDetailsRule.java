package com.mirirel.rule;

import com.mirirel.FoundationException;
import com.mirirel.Settings;
import com.mirirel.TemplateConstants;
import com.mirirel.commons.io.Kit;
import com.mirirel.commons.io.KitFactory;
import com.mirirel.commons.io.KitResources;
import com.mirirel.commons.util.Strings;
import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.Group;
import com.mirirel.db.Member;
import com.mirirel.db.MemberForGroup;
import com.mirirel.db.MemberGroupDetails;
import com.mirirel.db.Transaction;
import com.mirirel.generator.GeneratorRequest;
import com.mirirel.web.XTemplateNode;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Rule for processing member group details
 *
 */
public final class MemberGroupDetailsRule {

  /**
   * The name of the folder where XML details definitions can be found
   */
  public static final String DETAILS_FOLDER = "Member";

  /**
   * Privatized constructor for static utility class
   */
  private MemberGroupDetailsRule() {
  }

  /**
   * Get group details form properties for a given group.
   *
   * @param grp Group to get properties for.
   *
   * @return a set of properties indicating which fields are applicable, empty if no properties file.
   *
   * @throws IOException if there were problems reading the file.
   * @throws DatabaseException if the properties are incorrect.
   *
   * @deprecated Use getMemberDetailsConfig(Group) instead.
   */
  @Deprecated
  public static Properties getFormProperties(Group grp) throws IOException, DatabaseException {
    Properties props = new Properties();

    // Build the file name, if necessary
    String formName = grp.getDetailsForm();
    if (formName == null) throw new DatabaseException("No details form for group: "+grp.getName());
    int i = formName.lastIndexOf('.');
    // A form name without a dot is used whole; "contact.xsl" and "contact" both give "contact".
    if (i == -1) i = formName.length();
    String propName = "group-member-groupdetails-"+formName.substring(0, i)+".properties";

    String styleOwner = grp.getOwnerDirectory();
    if (styleOwner == null) {
      styleOwner = TemplateConstants.get("customFolder");
    }
    // Load up the properties file
    File propFile = null;
    if (styleOwner != null)
      propFile = new File(Settings.getServletContext().getRealPath("/"), "WEB-INF/template/"+styleOwner+"/Layout/Page/"+propName);
    // The default template folder is used when the owner or custom folder has no such file.
    if (propFile == null || !propFile.exists())
      propFile = new File(Settings.getServletContext().getRealPath("/"), "WEB-INF/template/default/Layout/Page/"+propName);
    // When no properties file exists at all, the empty Properties object is returned rather than
    // an error being thrown.
    if (propFile != null && propFile.exists()) {
      InputStream in = new FileInputStream(propFile);
      // The stream is closed in finally so a failed load does not leave the file open.
      try {
        props.load(in);
      } finally {
        in.close();
      }

      // Check the properties
      if (props.getProperty("shared") == null) throw new DatabaseException("Some properties missing: "+propName);
      int j = 0;
      try {
        // A missing property reaches Integer as null, which throws NumberFormatException, so an
        // absent key ends up in the catch below as well as a non-numeric one.
        j += new Integer(props.getProperty("listed")).intValue();
        j += new Integer(props.getProperty("writable")).intValue();
        j += new Integer(props.getProperty("readonly")).intValue();
        j += new Integer(props.getProperty("hidden")).intValue();
      } catch (NumberFormatException ex) {
        throw new DatabaseException("Some properties missing: "+propName);
      }
      // The four counts must add up to exactly 15, the number of detail fields; for example 3, 5,
      // 4 and 3 pass, but 3, 5, 4 and 2 are rejected.
      if (j != MemberDetailsConfig.MAX_FIELDS_COUNT) throw new DatabaseException("Properties incorrect: "+propName);
    }
    return props;
  }

  /**
   * Get the member details configuration for this group, if any configuration is possible.
   *
   * @param group The group to get the details config for
   *
   * @return a member details config, or null if none.
   *
   * @throws FoundationException if error trying to load details config file
   */
  public static MemberDetailsConfig getMemberDetailsConfig(Group group) throws FoundationException {
    String form = group.getDetailsForm();
    // A group without a details form has no configuration, and callers treat null as "nothing to
    // save".
    if (form == null) return null;

    int i = form.lastIndexOf('.');
    if (i == -1) i = form.length();
    String name = form.substring(0, i);

    String owner = group.getOwnerDirectory();
    File   context = new File(Settings.getContextPath());
    Kit    kit = KitFactory.getKit(owner);

    // A missing kit is an error. Within a kit, an XML definition takes precedence over the older
    // properties file.
    if (kit != null) {
      // New member details style
      File xml = KitResources.find(kit, KitResources.Zone.TEMPLATE, context, DETAILS_FOLDER+"/"+name+".xml");
      if (xml != null) {
        return MemberDetailsConfig.parse(xml);
      } else {
        String path = "Layout/Page/group-member-groupdetails-"+name+".properties";
        File prp = KitResources.find(kit, KitResources.Zone.TEMPLATE, context, path);
        if (prp != null) {
          return MemberDetailsConfig.loadProperties(prp);
        } else { 
          throw new FoundationException("Unable to find details config for group "+group.getName());
        }
      }
    } else {
      throw new FoundationException("Unable to find kit "+owner);
    }
  }

  /**
   * List all the details types available for the group
   *
   * @param group Group to list types for
   * @return Set of strings representing the names of details types for the group
   */
  public static Set<String> listDetailsTypes(Group group) {
    String ownerdir = group.getOwnerDirectory();
    // Project groups look up their types under a folder named after the group instead of the owner
    // directory.
    if (GroupRule.isProject(group)) {
      ownerdir = group.getName();
    }
    Set<String> types = new HashSet<String>();

    File webapp = new File(Settings.getContextPath());
    File template = new File(webapp, "WEB-INF/template");
    TypeCollector collector = new TypeCollector(types);

    // Types are gathered from the owner, custom and default folders. The set merges names that
    // appear in more than one folder.
    if (!Strings.isEmpty(ownerdir)) {
      File dir = new File(template, ownerdir+File.separator+DETAILS_FOLDER);
      // The array returned by listFiles is discarded; the collector fills the set as a side
      // effect.
      if (dir.exists()) dir.listFiles(collector);
    }

    String custom = TemplateConstants.get("customFolder");
    if (!Strings.isEmpty(custom)) {
      File dir = new File(template, custom+File.separator+DETAILS_FOLDER);
      if (dir.exists()) dir.listFiles(collector);
    }

    File dir = new File(template, "default"+File.separator+DETAILS_FOLDER);
    if (dir.exists()) dir.listFiles(collector);

    return types;
  }

  /**
   * Update the details record of a Member, reading the field values from the request.
   *
   * @param   db          Database instance to update
   * @param   tr          Transaction to commit to
   * @param   req         HttpServletRequest to read parameters from
   * @param   member      Member to update details for
   * @param   group       Group for found record
   * @param   mfg         MemberForGroup that was loaded previously
   * @param   force       if true, set any defined field, not only editable ones
   *
   * @throws  IOException  if this could not update details for any IO reason
   * @throws  DatabaseException        if this could not parse details for any database reason
   *
   * @return the MemberGroupDetails instance that represents the details for the given Member and Group
   */
  public static MemberGroupDetails updateDetails(Database db, Transaction tr, HttpServletRequest req,
                                                 Member member, Group group, MemberForGroup mfg, boolean force)
                                                         throws IOException, DatabaseException {
    List<String> fields = toFieldValues(req);
    return updateDetails(db, tr, member, fields, group, mfg, force);
  }

  /**
   * Update the details record of a Member.
   *
   * @param   db          Database instance to update
   * @param   member     the member to update details for.
   * @param   details      list of fields to set the new details to
   * @param   group       Group for found record
   * @param   mfg         MemberForGroup that was loaded previously
   * @param   force       if true, set any defined field, not only editable ones
   *
   * @throws  IOException  if this could not update details for any IO reason
   * @throws  DatabaseException        if this could not parse details for any database reason
   *
   * @return the MemberGroupDetails instance that represents the details for the given Member and Group
   */
  public static MemberGroupDetails updateDetails(Database db, Member member, List<String> details,
                                                 Group group, MemberForGroup mfg, boolean force)
                                                         throws IOException, DatabaseException {
    return updateDetails(db, null, member, details, group, mfg, force);
  }

  /**
   * Update the details record of a Member.
   *
   * @param   db          Database instance to update
   * @param   tr          Transaction to commit to
   * @param   member      Member to update details for
   * @param   details     the new details for the the member and group
   * @param   group       Group for found record
   * @param   mfg         MemberForGroup that was loaded previously
   * @param   force       if true, set any defined field, not only editable ones
   *
   * @throws  IOException  if this could not update details for any IO reason
   * @throws  DatabaseException        if this could not parse details for any database reason
   *
   * @return the MemberGroupDetails instance that represents the details for the given Member and Group
   */
  public static MemberGroupDetails updateDetails(Database db, Transaction tr, Member member,
                                                 List<String> details, Group group, MemberForGroup mfg, boolean force)
                                                      throws IOException, DatabaseException  {
    MemberGroupDetails mgd = null;
    MemberDetailsConfig config = null;
    try {
      // The checked FoundationException is rethrown as IOException to fit this method's declared
      // exceptions.
      config = getMemberDetailsConfig(group);
    } catch (FoundationException ex) {
      throw new IOException(ex);
    }
    if (config != null) {
      // Determine where we need to save the details to
      MemberGroupDetails current = null;
      // Shared details are looked up by member, group owner and form, so groups with the same
      // owner and form use one record. Non-shared details come from the membership record.
      if (config.isShared()) {
        current = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(
            db, member.getId(), group.getOwner(), group.getDetailsForm());
      } else if (mfg != null) {
        current = mfg.getMemberGroupDetails();
      }

      // No existing details, create new record
      if (current == null) {
        mgd = MemberGroupDetails.create(db);
      } else {
        mgd = current;
      }

      // Now update the field values
      int upto = Math.min(MemberDetailsConfig.MAX_FIELDS_COUNT, details.size());
      for (int i = 1; i <= upto; i++) {
        String value = details.get(i-1);
        // If the value is null, we just ignore it. It should be an empty string if it should be empty
        if (value != null) {
          // With force, any field the config defines may be set; otherwise only editable fields
          // may be set.
          boolean canSet = (force)? config.isDefined(i) : config.isEditable(i);
          if (canSet) {
            mgd.setField(i, value);
          }
        }
      }

      // Insert the new record
      if (current == null) {
        // The instance returned by insert replaces the one that was built, so the caller receives
        // the inserted record.
        mgd = mgd.insert(db);
        if (tr != null) {
          // A commit happens only when a transaction is supplied; the overload without a
          // transaction passes null.
          tr.commit(true);
        }
      }
    }
    return mgd;
  }

  /**
   * Get the applicable fields from the request
   *
   * @param req the generator request.
   *
   * @return list of fields to set.
   */
  public static List<String> toFieldValues(GeneratorRequest req) {
    List<String> fields = new ArrayList<String>();
    // Always returns 15 entries. An absent parameter becomes null, which updateDetails skips.
    for (int i = 1; i <= MemberDetailsConfig.MAX_FIELDS_COUNT; i++) {
      String field = req.getParameter("field"+i);
      fields.add(field);
    }
    return fields;
  }

  /**
   * Get the applicable fields from the request
   *
   * @param req the servlet request.
   *
   * @return list of fields to set.
   */
  public static List<String> toFieldValues(HttpServletRequest req) {
    List<String> fields = new ArrayList<String>();
    // Always returns 15 entries. An absent parameter becomes null, which updateDetails skips.
    for (int i = 1; i <= MemberDetailsConfig.MAX_FIELDS_COUNT; i++) {
      String field = req.getParameter("field"+i);
      fields.add(field);
    }
    return fields;
  }

  /**
   * Add details fields from a MemberGroupDetails object.
   *
   * @param mgd        MemberGroupDetails record to get details from
   * @param parent     XTemplateNode to append nodes
   * @param allowed    highest field number to add to template.
   */
  public static void addAllowedDetailsFields(MemberGroupDetails mgd, XTemplateNode parent, int allowed) {
    // A null record or an allowed value below 1 adds nothing. Fields above allowed and null fields
    // are skipped.
    if (mgd != null) {
      if (mgd.getField1() != null && allowed >= 1)   addDetailsField(parent, 1, mgd.getField1());
      if (mgd.getField2() != null && allowed >= 2)   addDetailsField(parent, 2, mgd.getField2());
      if (mgd.getField3() != null && allowed >= 3)   addDetailsField(parent, 3, mgd.getField3());
      if (mgd.getField4() != null && allowed >= 4)   addDetailsField(parent, 4, mgd.getField4());
      if (mgd.getField5() != null && allowed >= 5)   addDetailsField(parent, 5, mgd.getField5());
      if (mgd.getField6() != null && allowed >= 6)   addDetailsField(parent, 6, mgd.getField6());
      if (mgd.getField7() != null && allowed >= 7)   addDetailsField(parent, 7, mgd.getField7());
      if (mgd.getField8() != null && allowed >= 8)   addDetailsField(parent, 8, mgd.getField8());
      if (mgd.getField9() != null && allowed >= 9)   addDetailsField(parent, 9, mgd.getField9());
      if (mgd.getField10() != null && allowed >= 10) addDetailsField(parent, 10, mgd.getField10());
      if (mgd.getField11() != null && allowed >= 11) addDetailsField(parent, 11, mgd.getField11());
      if (mgd.getField12() != null && allowed >= 12) addDetailsField(parent, 12, mgd.getField12());
      if (mgd.getField13() != null && allowed >= 13) addDetailsField(parent, 13, mgd.getField13());
      if (mgd.getField14() != null && allowed >= 14) addDetailsField(parent, 14, mgd.getField14());
      if (mgd.getField15() != null && allowed >= 15) addDetailsField(parent, 15, mgd.getField15());
    }
  }

  /**
   * Add a details field to the XTemplate node.
   *
   * @param parent the node to add to
   * @param number the field number for the detail
   * @param value  the actual value for the detail
   */
  public static void addDetailsField(
    XTemplateNode parent,
    int           number,
    String        value) {
    XTemplateNode dnode = new XTemplateNode();
    dnode.setObject(new DetailField(number, value));
    parent.addChild(dnode);
  }

  /**
   * Private collector of types
   */
  private static class TypeCollector implements FileFilter {
    private final Set<String> _types;
    public TypeCollector(Set<String> types) { _types = types; }
    @Override
    public boolean accept(File file) {
      String name = file.getName();
      // Directories and non-XML files are ignored.
      if (file.isDirectory() || !name.endsWith(".xml")) {
        return false;
      }
      // Removes the four-character ".xml" suffix, so "profile.xml" yields the type "profile".
      _types.add(name.substring(0, name.length()-4));
      return true;
    }
  }

}
