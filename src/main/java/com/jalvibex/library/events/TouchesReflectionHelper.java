/*
 * Reaches a process's window list by reflection: it reads the global field of the window manager
 * implementation, then that object's views field. Field handles are looked up once, cached in
 * static fields and made accessible; lookup failures are thrown to the caller.
 */
package com.jalvibex.library.events;

import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TouchesReflectionHelper {

    private static Field sGlobalField;
    private static Field sViewsField;

    public static Field getGlobalField() throws ClassNotFoundException, NoSuchFieldException {
        if (sGlobalField == null) {
            Class<?> clazz = Class.forName("android.view.WindowManagerImpl");
            sGlobalField = clazz.getDeclaredField("mGlobal");
            sGlobalField.setAccessible(true);
        }

        return sGlobalField;
    }

    /**
     * The field is resolved from the class of the first object passed; later calls reuse it
     * whatever argument they get.
     */
    public static Field getViewsField(Object global) throws NoSuchFieldException {
        if (sViewsField == null) {
            sViewsField = global.getClass().getDeclaredField("mViews");
            sViewsField.setAccessible(true);
        }

        return sViewsField;
    }

    /**
     * A list is returned as the live internal list, while an array of views is copied into a new
     * list; any other value gives null.
     */
    public static List<?> getViews(Object global) throws NoSuchFieldException, IllegalAccessException {
        Object views = getViewsField(global).get(global);
        if (views instanceof List<?>) {
            return (List<?>) views;
        } else {
            if (views instanceof View[]) {
                return new ArrayList<View>(Arrays.asList((View[]) views));
            }

            return null;
        }
    }

    private TouchesReflectionHelper() {
    }
}
