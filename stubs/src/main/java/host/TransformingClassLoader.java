// Stand-in host: a child-first class loader over the class path that passes every class through Mixin.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class TransformingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    // Packages that stay in the parent (system) loader: the JDK, Mixin and what Mixin itself uses.
    private static final List<String> PARENT_PACKAGES = List.of(
            "java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", "com.google.", "org.slf4j.", "org.apache.logging.");
    // The start-up classes, which are already loaded by the parent.
    private static final Set<String> PARENT_CLASSES = Set.of(
            "host.Launch", "host.HostMixinService", "host.HostGlobalProperties", "host.TransformingClassLoader");

    private final IMixinTransformer transformer;
    // Only the class path entries (no parent): finds the bytes of the classes this loader defines.
    private final URLClassLoader classPath;

    public TransformingClassLoader(IMixinTransformer transformer, ClassLoader parent) {
        super("host-transforming", parent);
        this.transformer = transformer;
        this.classPath = new URLClassLoader(classPathUrls(), null);
    }

    private static URL[] classPathUrls() {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                try {
                    urls.add(Path.of(entry).toAbsolutePath().toUri().toURL());
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException("bad class path entry " + entry, e);
                }
            }
        }
        return urls.toArray(new URL[0]);
    }

    private static boolean staysInParent(String name) {
        for (String prefix : PARENT_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        int nested = name.indexOf('$');
        return PARENT_CLASSES.contains(nested < 0 ? name : name.substring(0, nested));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (staysInParent(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = transformer.transformClassBytes(name, name, readClassBytes(name));
                // null: not on the class path, so the parent's (JDK modules outside java.*, e.g. org.w3c.dom)
                c = bytes != null ? define(name, bytes) : getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private byte[] readClassBytes(String name) {
        URL url = classPath.findResource(name.replace('.', '/') + ".class");
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + url, e);
        }
    }

    private Class<?> define(String name, byte[] bytes) {
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String pkg = name.substring(0, dot);
            if (getDefinedPackage(pkg) == null) {
                try {
                    definePackage(pkg, null, null, null, null, null, null, null);
                } catch (IllegalArgumentException alreadyDefinedByAnotherThread) {
                    // fine
                }
            }
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
