package com.mirirel.layout.core;

import com.mirirel.layout.utils.TokenValues;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Abstract implementation of a UI Item.
 * <p>
 * The abstract class is to be used to avoid having to reimplement te methods for each
 * implementation.
 *
 * @see UIGenerator
 * @see UIMessageInput
 * @see UIDialog
 */
abstract class UIItemBase implements UIItem {

	/**
	 * A list of scopes where the item should be used.
	 *
	 * <p>An empty set means the item can be used in any scope.
	 */
	private final Set<UIScope> _scopes;

	/**
	 * The permission assigned to this item.
	 * <p>Can be <code>null</code> if not specified.
	 */
	private final String _permission;

	/**
	 * Creates a new UI item.
	 *
	 * @param builder The builder to generate a UI item.
	 */
	protected UIItemBase(ItemBuilder builder) {
		// The builder's set is copied, so an item built earlier keeps its scopes when the same
		// builder is changed later.
		this._scopes  = Collections.unmodifiableSet(EnumSet.copyOf(builder._scopes));
		this._permission = builder.permission;
	}

	/**
	 * Indicates if this item should be used in a specific scope.
	 *
	 * <p>If no scope is defined for this component,
	 * then the value returned should be <code>true</code>.
	 *
	 * <p>Otherwise, the value returned depends on the current scope.
	 *
	 * @param scope The current scope.
	 *
	 * @return <code>true</code> if this component should be used in the specified scope;
	 *         <code>false</code> otherwise.
	 */
	@Override
	public final boolean useIn(UIScope scope) {
		// A server component can be used in any scope
		if (this._scopes.isEmpty()) return true;
		// This component is scope specific so it has to be the right one
		return this._scopes.contains(scope);
	}

	/**
	 * @return The permission assigned to this item;
	 *         or <code>null</code> to indicate this item needs no specific permission.
	 */
	@Override
	public String permission() {
		// May be null, which hasPermission treats as no restriction.
		return this._permission;
	}

	/**
	 * Called to check if the current environment can use this item.
	 *
	 * <p>By default the method returns <code>true</code> unless a permission has been specified.
	 *
	 * <p>If a permission exists, it will look for an environment value set to <code>"true"</code>.
	 *
	 * @param env The key/value pool for tokens
	 *
	 * @return <code>true</code> if the user can use this item;
	 *         <code>false</code> otherwise.
	 */
	@Override
	public boolean hasPermission(TokenValues env) {
		// No permission means every environment may use the item.
		if (this._permission == null) return true;
		// Example: permission "edit" requires the property "permissions.edit" to equal exactly
		// "true". Any other value, or no value, denies.
		if ("true".equals(env.getProperty("permissions."+this._permission))) return true;
		return false;
	}

	/**
	 * @return Whether to use the component only at the level it is defined or at any level.
	 */
	@Override
	public final boolean isGroupSpecific() {
		// An item that is unrestricted, or listed for the server scope, is not group specific. For
		// example "project" gives true, and "server,group" gives false.
		return !this.useIn(UIScope.SERVER);
	}

	/**
	 * @return The scopes where this item should be used.
	 */
	public Set<UIScope> scopes() {
		return this._scopes;
	}

	/**
	 * Used to build an item.
	 */
	protected static abstract class ItemBuilder {

		/**
		 * The list of scopes where the generator should be used.
		 *
		 * <p>An empty list mean the generator should be used in any scope.
		 */
		private final EnumSet<UIScope> _scopes = EnumSet.noneOf(UIScope.class);

		/**
		 * The permission assigned to this item (usually matching a property) if any.
		 */
		private String permission = null;

		/**
		 * Defines the scopes (server, project or group) where this item should be used.
		 *
		 * <p>To inclusively add specific scope see {@link #addScope(UIScope)}.
		 *
		 * @param scope The scopes separated by comma.
		 */
		public final void scope(String scope) {
			// Replaces the previous scopes instead of adding to them. Use addScope to add.
			this._scopes.clear();
			this._scopes.addAll(UIScope.toScopeSet(scope));
		}

		/**
		 * Defines a single scope where this item should be used additionally to any other scope.
		 *
		 * @param scope The new scope.
		 */
		public final void addScope(UIScope scope) {
			if (!this._scopes.contains(scope)) {
				// An EnumSet ignores duplicates anyway, so adding the same scope twice has no
				// effect.
				this._scopes.add(scope);
			}
		}

		/**
		 * Defines a permission assigned to this item.
		 *
		 * @param permission The permission assigned to this item.
		 */
		public void permission(String permission) {
			this.permission = permission;
		}

	}

}
