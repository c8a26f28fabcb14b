package com.mirirel.permission;

import com.mirirel.customizable.Permissions;
import com.mirirel.db.Database;
import com.mirirel.db.Group;
import com.mirirel.db.GroupForXLink;
import com.mirirel.db.XLink;

import java.util.Iterator;

/** 
 *  A permission check for group comparisons.
 *  Makes sure that the user can both compare xlinks to other groups
 *  and to this particular xlink.
 */
public final class CompareXLinksCheck extends PermissionCheck {

  private final XLink xlink2;

  /**
   * Constructor. 
   * @param xl1 the first xlink to compare with.
   * @param xl2 the second xlink to compare with.
   */
  public CompareXLinksCheck(XLink xl1, XLink xl2){
    this.xl = xl1;
    this.xlink2 = xl2;
  }
	
  @Override
  public boolean hasAccess(Database db, Permissions perm){
    // The first XLink must always pass. The second is checked only when it is non-null.
    boolean allgood=hasAccessToXLink(this.xl, perm);
  	if(!allgood) return false;
    if(this.xlink2==null) return true;
    return hasAccessToXLink(this.xlink2, perm);
  }

  private boolean hasAccessToXLink(XLink xlink, Permissions perm) {
    // check all the groups
    // has the user got access to this group?
    Iterator<GroupForXLink> gfxi = xlink.getGroupsForXLink();
    while(gfxi.hasNext()) {
      GroupForXLink gfx = gfxi.next();
      Group grp = gfx.getGroup();
      // not flagged 'p' and not one of the displayed groups: skip it.
      if(
        ( grp.getFlags()==null || grp.getFlags().indexOf("p")==-1 ) &&
        !perm.getDisplayGroups().contains(grp.getName())           
      ) {
        continue;
      }
      return true;
    }
    return false;
	}

}
