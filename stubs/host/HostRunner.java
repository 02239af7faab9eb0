/*
 * Stands in for the device starting the app's process — not app code.
 *
 * The app keeps process-wide singletons. On a device every start is a new process; here each test
 * method gets a sandbox (class loader) of its own, so it starts with fresh statics too.
 */
package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** A Robolectric runner that gives each test method a process of its own. */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // A configuration that differs per method makes Robolectric build a new sandbox for it.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("host.process." + method.getDeclaringClass().getName()
                        + "." + method.getName())
                .build();
    }
}
