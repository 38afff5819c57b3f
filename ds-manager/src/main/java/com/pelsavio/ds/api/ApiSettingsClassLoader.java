package com.pelsavio.ds.api;

import com.pelsavio.ds.api.base.setting.objects.ISettings;

import java.lang.invoke.MethodHandles;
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
    /** Classes already defined from ClassBinaries, by the same name; a class is defined only once. */
    private static Map<String, Class<?>> DefinedClasses = new HashMap<>();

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
        Class<?> klass = DefinedClasses.get(name);
       byte [] binary = ClassBinaries.get(name);
        if (klass == null && binary != null) {
            try {
                // The class is defined under the name inside the binary. The generated classes
                // belong to the package of ISettings, so a private lookup in that package defines
                // them in ISettings' loader (the parent loader) without reflective access to
                // ClassLoader.defineClass, which java.base does not open.
                klass = MethodHandles.privateLookupIn(ISettings.class, MethodHandles.lookup()).defineClass(binary);
                DefinedClasses.put(name, klass);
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
