/*
 * Calls overridePendingTransition on an activity through reflection, looking the method up at run
 * time and ignoring any lookup or invocation failure so the caller always continues.
 */
package com.amazon.mp3.util;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActivityUtil {
    public final static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        try {
            // getMethod finds public methods, inherited ones included, and needs both parameter
            // types to be primitive int.
            Method method = activity.getClass().getMethod("overridePendingTransition", new Class[] { Integer.TYPE, Integer.TYPE });
            if (method == null) {
                return;
            }
            // The ints are boxed for Method.invoke, which unboxes them back to the int parameters.
            method.invoke(activity, new Object[] { Integer.valueOf(enterAnim), Integer.valueOf(exitAnim) });
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchMethodException e) {
            // the method is not available on this activity; nothing to do
        }
    }
}
