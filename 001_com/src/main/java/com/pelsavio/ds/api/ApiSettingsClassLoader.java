package com.pelsavio.ds.api;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * This class loader loads generated classes for Configurable Settings Api
 * In some cases running API method requires loading certain classes generated at the fly and
 * process them in another classloader be it transformation or immediately calling.
 */
public class ApiSettingsClassLoader {
    /**
     * Registry shared by every caller and keyed by class name; entries are never removed, so a
     * name stays registered for the life of the JVM.
     */
    private static Map<String, byte[]> ClassBinaries = new HashMap<>();

    private ClassLoader parentClassLoader = null;

    public static void addClassBinary(String className, byte[] binary) throws Exception {
        // Each name can be registered only once; a second call with the same name throws, even
        // when the bytes are identical.
        if (ClassBinaries.containsKey(className)){
            throw new Exception("Class loader already has a binary for class: " + className);
        }
        ClassBinaries.put(className, binary);
    }
    private static ApiSettingsClassLoader apiClassLoader = new ApiSettingsClassLoader(ApiSettingsClassLoader.class.getClassLoader());


    /**
     * API Class loader is loading listed in it classes via internal registry
     * @param parent - parent class loader
     */
    private ApiSettingsClassLoader(ClassLoader parent) {
        parentClassLoader = parent;
    }

    public static ApiSettingsClassLoader getApiClassLoader() {
        return apiClassLoader;
    }

    /**
     *
     * @param name class name
     * @return java class if its bin presented in its internal map by the moment of load
     * @throws ClassNotFoundException if no class or no binary found
     */
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        Class<?> klass = null;
       byte [] binary = ClassBinaries.get(name);
        if (binary != null) {
            try {
                // Slashes in the registered name become dots, so "a/b/C" is defined as "a.b.C";
                // the whole array is used, from offset 0 to its length.
                Object[] argumentValues = {name.replace("/", "."), binary, 0, binary.length};
                // ClassLoader.defineClass is protected and this type is not a ClassLoader, so the
                // method is reached by reflection and invoked on the parent loader, which becomes
                // the defining loader of the new class.
                Method defineClassMethod = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
                defineClassMethod.setAccessible(true);
                klass = (Class<?>) defineClassMethod.invoke(parentClassLoader, argumentValues);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        // Any failure while defining the class is only printed and then surfaces as
        // ClassNotFoundException, the same as an unregistered name.
        if (klass != null) {
            return klass;
        }
        throw new ClassNotFoundException(name);
    }
}
