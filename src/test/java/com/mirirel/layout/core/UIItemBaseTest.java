/*
 * Drives UIItemBase through one reused builder, setting a comma-separated scope string and
 * building a new item each time. Each case then checks useIn for all three scopes and
 * isGroupSpecific. isGroupSpecific is just !useIn(SERVER), so it is false exactly when "server" is
 * in the list.
 */
package com.mirirel.layout.core;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit test for {@link UIItemBase}.
 */
public final class UIItemBaseTest {

  // Scopes
  // --------------------------------------------------------------------------------------------

  @Test
  public void testSetScope() {
    // Given a basic item builder
    UIItemBase.ItemBuilder builder = new ItemBuilderImpl();

    // Reassigned for each scope string; earlier items are not checked again.
    UIItem item;

    // Scope = server
    item = make(builder, "server");
    Assert.assertTrue(item.useIn(UIScope.SERVER));
    Assert.assertFalse(item.useIn(UIScope.PROJECT));
    Assert.assertFalse(item.useIn(UIScope.GROUP));
    // Server scope means not group specific, because isGroupSpecific negates useIn(SERVER).
    Assert.assertFalse(item.isGroupSpecific());

    // Scope = project
    item = make(builder, "project");
    Assert.assertFalse(item.useIn(UIScope.GROUP));
    Assert.assertTrue(item.useIn(UIScope.PROJECT));
    Assert.assertFalse(item.useIn(UIScope.SERVER));
    // "project" alone excludes SERVER, so the item counts as group specific.
    Assert.assertTrue(item.isGroupSpecific());

    // Scope = group
    item = make(builder, "group");
    Assert.assertFalse(item.useIn(UIScope.SERVER));
    Assert.assertFalse(item.useIn(UIScope.PROJECT));
    Assert.assertTrue(item.useIn(UIScope.GROUP));
    Assert.assertTrue(item.isGroupSpecific());

    // Scope = server,project
    item = make(builder, "server,project");
    // With "server,project" both scopes match and GROUP does not, since useIn only tests
    // membership of a non-empty set.
    Assert.assertTrue(item.useIn(UIScope.SERVER));
    Assert.assertTrue(item.useIn(UIScope.PROJECT));
    Assert.assertFalse(item.useIn(UIScope.GROUP));
    Assert.assertFalse(item.isGroupSpecific());

    // Scope = group,project
    item = make(builder, "group,project");
    Assert.assertFalse(item.useIn(UIScope.SERVER));
    Assert.assertTrue(item.useIn(UIScope.GROUP));
    Assert.assertTrue(item.useIn(UIScope.PROJECT));
    Assert.assertTrue(item.isGroupSpecific());

    // Scope = server,group
    item = make(builder, "server,group");
    Assert.assertTrue(item.useIn(UIScope.SERVER));
    Assert.assertFalse(item.useIn(UIScope.PROJECT));
    Assert.assertTrue(item.useIn(UIScope.GROUP));
    Assert.assertFalse(item.isGroupSpecific());

    // Scope = server,project,group
    item = make(builder, "server,project,group");
    Assert.assertTrue(item.useIn(UIScope.SERVER));
    Assert.assertTrue(item.useIn(UIScope.PROJECT));
    Assert.assertTrue(item.useIn(UIScope.GROUP));
    Assert.assertFalse(item.isGroupSpecific());
  }

  // Helpers
  // --------------------------------------------------------------------------------------------

  public static UIItem make(UIItemBase.ItemBuilder builder, String scope) {
    // scope() clears the builder's set before adding, so the previous case's scopes do not carry
    // over to this item.
    builder.scope(scope);
    // The UIItemBase constructor copies the builder's set, so an item keeps its scopes when the
    // builder is reused.
    return new UIItemImpl(builder);
  }

  /**
   * A minimal concrete subclass, needed because UIItemBase is abstract.
   */
  private static class UIItemImpl extends UIItemBase implements UIItem {
    public UIItemImpl(UIItemBase.ItemBuilder builder) {
      super(builder);
    }
  }

  /**
   * A minimal concrete subclass, needed because ItemBuilder is abstract; it adds nothing to the
   * inherited scope handling.
   */
  private static class ItemBuilderImpl extends UIItemBase.ItemBuilder {

    public ItemBuilderImpl() {
    }
  }

}
