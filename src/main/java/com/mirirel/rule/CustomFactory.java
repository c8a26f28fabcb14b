package com.mirirel.rule;

import com.mirirel.GlobalSettings;
import com.mirirel.customizable.Configure;
import com.mirirel.customizable.Permissions;
import com.mirirel.customizable.XLinkChanges;
import com.mirirel.db.URI;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;

/**
 * This custom factory is used to instantiate some of the internal
 * classes but allow these to be overridden by similarly named - and functionally compatible -
 * classes in the custom package.
 *
 * E.g. A new implementation of the {@link Permissions} class may be provided and
 * be used by the core system.
 *
 */
public final class CustomFactory {

  /**
   * Default or also known as the 'out of the box' package for custom definitions.
   */
  private static final String MIRIREL_CUSTOMIZABLE_PACKAGE = "com.mirirel.customizable";

  /**
   * Empty arrays select the public no-argument constructor.
   */
  private static final Class<?>[] NO_TYPE = new Class[]{};
  private static final Object[]   NO_ARGUMENT = new Object[]{};

  /**
   * Empty constructor to prevent instantiation.
   */
  private CustomFactory() {
  }

  /**
   * Factory method for creating {@link Configure} instances.
   *
   * @throws FactoryException If unable to get an instance of {@link Configure}.
   *
   * @return A {@link Configure} class.
   */
  public static Configure getConfigure() throws FactoryException {
    String packageName = getCustomPackage();
    // The default package is built by direct constructor calls, without reflection.
    if (MIRIREL_CUSTOMIZABLE_PACKAGE.equals(packageName)) {
      return new Configure();
    }
    // In a custom package, a missing Configure class falls back to the default one. A missing
    // Permissions class is an error instead.
    return newInstance("Configure", Configure.class, NO_TYPE, NO_ARGUMENT);
  }

  /**
   * Factory method for creating {@link Permissions} instance.
   *
   * @throws FactoryException If unable to get an instance of {@link Permissions}.
   *
   * @return A {@link Permissions} class.
   */
  public static Permissions getPermissions() throws FactoryException {
    String packageName = getCustomPackage();
    if (MIRIREL_CUSTOMIZABLE_PACKAGE.equals(packageName)) {
      return new Permissions();
    }
    return newInstance("Permissions", Permissions.class, NO_TYPE, NO_ARGUMENT);
  }

  /**
   * Factory method for creating {@link XLinkChanges} instance.
   *
   * @param uri  A URI to use.
   * @param req  The request to gather information from.
   *
   * @return A {@link XLinkChanges} class.
   */
  public static XLinkChanges getXLinkChanges(URI uri, HttpServletRequest req) throws FactoryException {
    String packageName = getCustomPackage();
    if (MIRIREL_CUSTOMIZABLE_PACKAGE.equals(packageName)) {
      return new XLinkChanges(uri, req);
    }
    // A custom XLinkChanges needs a public constructor taking exactly (URI, HttpServletRequest),
    // or a FactoryException is thrown.
    return newInstance("XLinkChanges", XLinkChanges.class,
        new Class[]{URI.class, HttpServletRequest.class}, new Object[]{uri, req});
  }

  /**
   * Factory method for creating {@link XLinkChanges} instance.
   *
   * @param uri  A URI to use.
   *
   * @return A {@link XLinkChanges} class.
   */
  public static XLinkChanges getXLinkChanges(URI uri) throws FactoryException {
    String packageName = getCustomPackage();
    if (MIRIREL_CUSTOMIZABLE_PACKAGE.equals(packageName)) {
      return new XLinkChanges(uri);
    }
    return newInstance("XLinkChanges", XLinkChanges.class, new Class[]{URI.class}, new Object[]{uri});
  }

  /**
   * Create a new instance of the class, using the specified arguments and types.
   *
   * @param className  The string name of the class.
   * @param superClass The expected super class.
   * @param parameterTypes The types of the arguments - typically this is fixed for a specific
   *            use case.
   * @param args An array of object arguments to pass
   *
   * @return A new instance of the class for the given parameters.
   *
   * @throws FactoryException If there was a problem with instantiating the class.
   */
  @SuppressWarnings("unchecked")
  private static <T> T newInstance(String className, Class<T> superClass, Class<?>[] parameterTypes, Object[] args)
                                                                            throws FactoryException {
    Class<? extends T> cls = toClass(className, superClass);
    return (T)instantiate(cls, parameterTypes, args);
  }

  /**
   * Implementation method for getting classes.
   *
   * @param className   name of the class
   * @param superClass  the expected super class
   *
   * @return The corresponding class.
   *
   * @throws FactoryException If the class was not found.
   */
  @SuppressWarnings("unchecked")
  private static <T> Class<? extends T> toClass(String className, Class<T> superClass) throws FactoryException {
    String packageName = getCustomPackage();
    try {
      Class<?> cls;
      try {
        cls = Class.forName(packageName + "." + className);
      } catch (ClassNotFoundException cnfe) {
        // If the requested class is not present in the custom package, then use the default implementation.
        // But if it's Permissions and we have already defined a custom package then we want to tell
        // the referrer that there is a problem with the package.
        if ("Permissions".equals(className)) {
          throw new FactoryException("Custom package invalid", cnfe);
        }
        cls = Class.forName(MIRIREL_CUSTOMIZABLE_PACKAGE + "." + className);
      }
      // asSubclass throws an unchecked ClassCastException, not a FactoryException, if the class
      // does not extend the expected type.
      return (Class<? extends T>)cls.asSubclass(superClass);
    } catch (ClassNotFoundException ex) {
      throw new FactoryException(ex);
    }
  }

  /**
   * Implementation method for instantiating classes.
   *
   * @throws FactoryException If there was a problem instantiating the class.
   */
  private static <T> T instantiate(Class<T> cls, Class<?>[] parameterTypes, Object[] arguments) throws FactoryException {
    try {
      // getConstructor only finds public constructors whose parameter types match exactly.
      Constructor<T> constructor = cls.getConstructor(parameterTypes);
      return constructor.newInstance(arguments);
    } catch (NoSuchMethodException ex) {
      throw new FactoryException("Unable to find constructor", ex);
    } catch (SecurityException ex) {
      throw new FactoryException("Security problem trying to get constructor", ex);
    } catch (InvocationTargetException ex) {
      // Exceptions thrown inside the custom constructor arrive here wrapped.
      throw new FactoryException("Unable to invoke custom constructor", ex);
    } catch (IllegalAccessException ex) {
      throw new FactoryException("Unable to access custom constructor", ex);
    } catch (InstantiationException ex) {
      throw new FactoryException("Unable to instantiate custom class", ex);
    }
  }

  /**
   * Get custom package name from the settings.
   *
   * @return The name of the custom package.
   */
  private static String getCustomPackage() {
    // The setting is read on every call and is not cached here.
    return GlobalSettings.get("customPackage", MIRIREL_CUSTOMIZABLE_PACKAGE);
  }
}
