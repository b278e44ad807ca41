/*
 * Reflection helpers that look up a class and a declared method and invoke it, used to read
 * Environment.getLegacyExternalStorageDirectory where the platform has it. Lookup failures give
 * null instead of throwing, and the null carries through: no class gives no method, and invoking
 * no method gives null.
 */
package trashcan.storage;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.test.flashtest.util.ErrorLogger;

public class Reflection {

    public static File getLegacyExternalStorageDir() {
        return (File) Reflection.invokeMethod(Reflection.findMethod(Reflection.findClass("android.os.Environment"), "getLegacyExternalStorageDirectory"), null);
    }

    public static Class<?> findClass(String name) {
        Class<?> cls = null;
        try {
            cls = Class.forName(name);
        } catch (ClassNotFoundException e) {
        }
        return cls;
    }

    public static Method findMethod(Class<?> c, String name, Class<?>... parameterTypes) {
        Method m = null;
        try {
            m = c.getDeclaredMethod(name, parameterTypes);
        } catch(Exception e) {
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static <T> T invokeMethod(Method m, Object target, Object... args) {
        T r = null;
        try {
            // A null target invokes a static method. An exception thrown by the invoked method is
            // logged with its stack and rethrown wrapped; any other failure, including a null
            // method, returns null.
            r = (T) m.invoke(target, args);
        } catch(InvocationTargetException e) {
            ErrorLogger.logDebug("reflection", stackTraceToString(e.getCause()));
            throw new RuntimeException(e);
        } catch (Exception e) {
        }
        return r;
    }

    public static String stackTraceToString(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append(element.toString());
            sb.append("\n");
        }
        return sb.toString();
    }
}
