/*
 * Stand-in for the Android 7.1 device's package installer: Robolectric's runner, plus an
 * Interceptor for PackageManager.installPackage(Uri, IPackageInstallObserver, int, String), a
 * hidden call that SDK 35 no longer has. The app's calls (robolectric.properties instruments
 * com.sylerix.gms) go to Device.installPackage inside the test's sandbox.
 */
package device;

import static java.lang.invoke.MethodType.methodType;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

public class DeviceRunner extends RobolectricTestRunner {

    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new InstallInterceptor());
        return interceptors;
    }

    public static final class InstallInterceptor extends Interceptor {
        public InstallInterceptor() {
            super(new MethodRef("android.content.pm.PackageManager", "installPackage"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature methodSignature) {
            return (theClass, packageManager, params) -> {
                install(packageManager, params[0], params[1], (Integer) params[2], params[3]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(InstallInterceptor.class, "install",
                    methodType(void.class, Object.class, Object.class, Object.class, int.class, Object.class))
                    .asType(type);
        }

        /** Hands the call to the sandbox's copy of Device, where the Android classes live. */
        static void install(Object packageManager, Object uri, Object observer, int flags, Object installer) {
            // The install runs to its end before this call returns, and no permission is checked,
            // unlike Android 7.1's hidden installPackage, which needs INSTALL_PACKAGES and reports
            // to the observer later.
            try {
                Class<?> device = packageManager.getClass().getClassLoader().loadClass("device.Device");
                for (Method method : device.getMethods()) {
                    if (method.getName().equals("installPackage")) {
                        method.invoke(null, packageManager, uri, observer, flags, installer);
                    }
                }
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
