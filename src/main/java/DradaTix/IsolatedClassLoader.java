package DradaTix;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Child-first loader: its own URLs are searched before the parent.
 */
final class IsolatedClassLoader
    extends URLClassLoader
{

    IsolatedClassLoader( URL[] classpath,
        ClassLoader parentClassLoader )
    {
        super(classpath, parentClassLoader);
    }

    //~ Methods --------------------------------------------------------------

    /**
     * Loads the class with the specified binary name.
     * The given <code>name</code> has to be a fully qualified class name
     * (i.e. with the packages it is part of).
     *
     * <p>
     * This method first tries to load the class using
     * {@link URLClassLoader#findClass} and only then delegates
     * to the default lookup.
     *
     * @param name The binary name of the class
     * @param resolve If <code>true</code> then resolve the class
     *
     * @return The resulting <code>java.lang.Class</code> object
     *
     * @throws ClassNotFoundException If the no class definition for the
     *         expected class exists.
     */
    @Override
    public final Class<?> loadClass( String name,
        boolean resolve )
        throws ClassNotFoundException
    {
        final SecurityManager security = System.getSecurityManager();

        if (security != null) {
            // A class in the default package has no dot and skips the package check.
            final int i = name.lastIndexOf('.');

            if (i != -1) {
                security.checkPackageAccess(name.substring(0, i));
            }
        }
        // The per-name lock keeps two threads from defining the same class twice, which would
        // throw LinkageError.
        synchronized (getClassLoadingLock(name)) {
            Class<?> classObject = findLoadedClass(name);

            if (classObject == null) {
                try {
                    // this method does not delegate
                    // to a parent class loader.
                    classObject = findClass(name);
                } catch (ClassNotFoundException e) {
                    // noop
                }
            }
            if (classObject == null) {
                // Reached for any class not found on this loader's URLs, which then goes through
                // normal parent delegation.
                classObject = super.loadClass(name, resolve);
            }
            return classObject;
        }
    }
}

// End IsolatedClassLoader.java
