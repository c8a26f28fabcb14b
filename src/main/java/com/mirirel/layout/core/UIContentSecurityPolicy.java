package com.mirirel.layout.core;

import com.mirirel.commons.util.GenericBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Captures the information to be included in a Content Security Policy header.
 *
 * <p>A <code>UIContentSecurityPolicy</code> instance is comprised of directives.
 * These directives are left accessible via the {@link #getDirective(String)} method but
 * the primary use of this class is to provide a HTTP header through {@link #toHTTPHeader()}.
 */
public final class UIContentSecurityPolicy {

	/**
	 * A map containing all the directives in a CSP.
	 */
	private final Map<String, String> _directives;

	/**
	 * The representation of this object as a HTTP header.
	 */
	private final String _header;

	/**
	 * A builder to create the immutable CSP.
	 */
	static final class Builder implements GenericBuilder<UIContentSecurityPolicy> {

		/**
		 * Content security policy directives.
		 */
		private final Map<String, String> directives = new HashMap<String, String>();

		/**
		 * Default empty builder.
		 */
		public Builder() {
		}

		/**
		 * Clone an existing CSP when a modification is needed.
		 *
		 * @param csp The CSP to be cloned.
		 */
		public Builder(UIContentSecurityPolicy csp) {
			if (csp != null) {
				// Copies the entries, so changes to this builder never reach the source policy.
				this.directives.putAll(csp._directives);
			}
		}

		/**
		 * Defines a new directive.
		 *
		 * <p>Note: nothing prevents you from adding the same directive name twice apart
		 * from the fact that the last one in wins!
		 *
		 * @param directory The name of the directive to be added.
		 * @param value     The value of the directive.
		 */
		public void addDirective(String directory, String value) {
			// A later value for the same name replaces the earlier one.
			this.directives.put(directory, value);
		}

		@Override
		public UIContentSecurityPolicy build() {
			return new UIContentSecurityPolicy(this);
		}
	} // end: class Builder

	/**
	 * Creates a new CSP.
	 *
	 * @param builder The CSP builder.
	 */
	private UIContentSecurityPolicy(Builder builder) {
		// The map is copied, so later changes to the same builder reach neither getDirective nor the header.
		this._directives = Collections.unmodifiableMap(new HashMap<String, String>(builder.directives));
		this._header = toHTTPHeader(this._directives);
	}

	/**
	 * @return The value of a directive or <code>null</code> if the directive is not specified.
	 */
	public String getDirective(String name) {
		return this._directives.get(name);
	}

	/**
	 * @return This CSP expressed as a HTTP header.
	 */
	public String toHTTPHeader() {
		return this._header;
	}

	@Override
	public String toString() {
		return this._header;
	}

	// Static helper methods ----------------------------------------------------------------------

	/**
	 * Convert a map of directives to an HTTP header.
	 *
	 * <p>The names are sorted for consistency.
	 *
	 * @param directives The list of directives to be put into the header
	 *
	 * @return The corresponding HTTP header.
	 */
	public static String toHTTPHeader(Map<String, String> directives) {
		StringBuilder header = new StringBuilder();
		// Sorting by name makes the header independent of HashMap order, so equal policies give
		// identical strings.
		SortedMap<String, String> sorted = new TreeMap<String, String>(directives);
		for (Map.Entry<String, String> d : sorted.entrySet()) {
			if (header.length() > 0) {
				header.append(';');
			}
			// Example: {script-src='self', default-src=*} gives "default-src *;script-src 'self'".
			// Directives are joined by ';' with no space, and an empty map gives "".
			header.append(d.getKey()).append(' ').append(d.getValue());
		}
		return header.toString();
	}

	/**
	 * Indicates whether the name for a directive is a valid name.
	 *
	 * @param name The name being tested
	 *
	 * @return <code>true</code> if the name is valid; <code>false</code> otherwise.
	 */
	public static boolean isValidName(String name) {
		// At least one character, and only lowercase ASCII letters, digits and hyphens, so "" and
		// "Default-Src" are both rejected.
		if (name != null && name.matches("^[a-z0-9-]+$")) return true;
		return false;
	}

	/**
	 * Indicates whether the value for a directive is a valid value.
	 *
	 * @param value The value being tested
	 *
	 * @return <code>true</code> if the value is valid; <code>false</code> otherwise.
	 */
	public static boolean isValidValue(String value) {
		// A valid value must contains only printable US ASCII characters (including space)
		if (value != null && value.matches("^[\\x20!-~]+$") && value.indexOf(';') < 0 && value.indexOf(',') < 0) return true;
		// Values must be non-empty and contain only characters 0x20 to 0x7E. Semicolons are
		// refused because they separate directives, and commas because they separate policies.
		return false;
	}
}
