package br.com.zenterel;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MethodRef;

/**
 * Robolectric's sandbox never loads classes whose names start with "sun." (it leaves them to the
 * JVM's class loader), so the mCalendarView stand-in (sun.bob.mcalendarview, a View) would be
 * linked against the wrong android classes. This runner lets the sandbox load that package too.
 * Use it instead of RobolectricTestRunner for tests that reach the calendar.
 */
public class ZenterelTestRunner extends RobolectricTestRunner {

    public ZenterelTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration base = super.createClassLoaderConfig(method);
        try {
            return new InstrumentationConfiguration(
                    (Map<String, String>) field(base, "classNameTranslations"),
                    (Collection<MethodRef>) field(base, "interceptedMethods"),
                    (Collection<String>) field(base, "instrumentedPackages"),
                    (Collection<String>) field(base, "instrumentedClasses"),
                    (Collection<String>) field(base, "classesToNotAcquire"),
                    (Collection<String>) field(base, "packagesToNotAcquire"),
                    (Collection<String>) field(base, "classesToNotInstrument"),
                    (Collection<String>) field(base, "packagesToNotInstrument"),
                    (String) field(base, "classesToNotInstrumentRegex")) {
                @Override
                public boolean shouldAcquire(String name) {
                    return name.startsWith("sun.bob.mcalendarview.") || super.shouldAcquire(name);
                }

                @Override
                public boolean equals(Object o) {
                    return o != null && o.getClass() == getClass() && super.equals(o);
                }

                @Override
                public int hashCode() {
                    return super.hashCode() + 1;
                }
            };
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = InstrumentationConfiguration.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
