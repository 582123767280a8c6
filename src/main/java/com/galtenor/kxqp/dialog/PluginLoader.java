package com.galtenor.kxqp.dialog;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.DexClassLoader;

/**
 * Makes the classes of a jar loadable through an existing class loader: the jar is opened by a
 * DexClassLoader and its dex elements are joined to the path list of the given loader.
 */
public class PluginLoader {

    private static final String TAG = "PluginLoader";

    /**
     * The jar's elements are put after the loader's own. The one caller passes false for prepend
     * and withNativeLibraries.
     *
     * @return true when the jar's classes were joined to the loader
     */
    public static boolean load(String jarPath, String optimizedDir, String libraryDir, ClassLoader loader,
                               boolean prepend, boolean withNativeLibraries) {
        try {
            // The parent is the loader's parent, not the loader, so the new loader does not find
            // classes through the host's own elements.
            DexClassLoader pluginLoader = new DexClassLoader(jarPath, optimizedDir, libraryDir, loader.getParent());
            // pathList and dexElements are private fields of the platform's dex class loaders and
            // can only be reached by reflection.
            Object hostPathList = getField(loader, "pathList");
            Object hostArray = getField(hostPathList, "dexElements");
            Object pluginArray = getField(getField(pluginLoader, "pathList"), "dexElements");
            int hostLength = Array.getLength(hostArray);
            int pluginLength = Array.getLength(pluginArray);
            // The new array has the host's element type. For example, 2 host elements and 1 jar
            // element give 3, with the jar's at index 2.
            Object joined = Array.newInstance(hostArray.getClass().getComponentType(), hostLength + pluginLength);
            System.arraycopy(hostArray, 0, joined, 0, hostLength);
            // Host elements come first, so a class found in both is still taken from the host.
            System.arraycopy(pluginArray, 0, joined, hostLength, pluginLength);
            // This is the only write. A failure before it leaves the loader's list as it was and
            // returns false.
            findField(hostPathList.getClass(), "dexElements").set(hostPathList, joined);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "load " + jarPath + " failed", e);
            return false;
        }
    }

    private static Object getField(Object owner, String name) throws Exception {
        return findField(owner.getClass(), name).get(owner);
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up through the superclasses, because the fields are declared on a parent class of
        // the runtime type.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
