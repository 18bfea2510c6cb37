/*
 * Extends the Robolectric runner at both ends of a test. Before the test it switches on content
 * provider installation in the sandbox's test environment, found and called by reflection, so the
 * providers exist before the application starts. After the test it empties or nulls the static
 * caches of FileProvider, FirebaseApp, Picasso and DBConnect in the test's class loader, so the
 * next test's application starts without them. The clearing sits in finally and so runs even when
 * the base afterTest throws.
 */
package de.obvenix.epaper;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Creates the manifest's content providers before Application.onCreate, as a device does
 * (FirebaseInitProvider, PicassoProvider), and clears the library statics that outlive a test's application.
 */
public class EpaperTestRunner extends RobolectricTestRunner {
    public EpaperTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object env = ((AndroidSandbox) sandbox).getTestEnvironment();
        // Called by name because the environment is reached only as Object. It must come before
        // the base beforeTest, which prepares the test's application.
        env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            super.afterTest(method, bootstrappedMethod);
        } finally {
            // The bootstrapped method's loader is the sandbox loader, so the statics cleared are
            // the ones the test used, not copies in the runner's own loader.
            ClassLoader cl = bootstrappedMethod.getDeclaringClass().getClassLoader();
            clearStatic(cl, "androidx.core.content.FileProvider", "sCache");
            clearStatic(cl, "com.google.firebase.FirebaseApp", "INSTANCES");
            clearStatic(cl, "com.squareup.picasso.Picasso", "singleton");
            clearStatic(cl, "de.obvenix.epaper.util.DBConnect", "instance");  // keeps the first test's context
        }
    }

    /**
     * A Map value is emptied in place while holding its own lock; any other non-null value is set
     * to null, and a Picasso singleton is also shut down. A class or field that cannot be loaded
     * or found is skipped, so a library the build lacks costs nothing.
     */
    private static void clearStatic(ClassLoader cl, String className, String field) {
        try {
            Field f = Class.forName(className, false, cl).getDeclaredField(field);
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof Map) {
                synchronized (v) {
                    ((Map<?, ?>) v).clear();
                }
            } else if (v != null) {
                f.set(null, null);
                if (className.endsWith("Picasso")) v.getClass().getMethod("shutdown").invoke(v);
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            // library not used
        }
    }
}
