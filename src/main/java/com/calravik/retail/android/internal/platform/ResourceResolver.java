package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import java.lang.reflect.Field;

public final class ResourceResolver {

    /**
     * Finds an Android Resource Field by name, returns zero if it couldn't be resolved
     */
    public static int findResourceField(Context context, String resourceClass, String fieldName) {
        // Reads a field of a generated R class by reflection. A missing class or field, or a
        // non-int field, yields 0, which callers treat as not found.
        try{
            final Class<?> clazz = context.getClassLoader().loadClass(resourceClass);
            final Field field = clazz.getField(fieldName);
            return field.getInt(null);
        }catch(Exception ignored){
            ignored.toString();
        }

        return 0;
    }

    /**
     * Attempts to find a drawable with the provided name in the app's package if it can't find it it attempts to find
     * in the android package.
     */
    public static int findDrawable(Context context, String drawableName) {

        // App resources win over platform resources with the same name. Only a 0 from the app
        // lookup triggers the android.R fallback.
        int drawable = findResourceField(context, context.getPackageName() + ".R$drawable", drawableName);

        if (drawable == 0) {
            drawable = findResourceField(context, "android.R$drawable", drawableName);
        }

        return drawable;
    }

    /**
     * Attempts to find a color with the provided name in the app's package if it can't find it it attempts to find
     * in the android package. If it can find it, it'll load the color from the system.
     */
    public static int findColor(Context context, String colorName) {

        try{
            // A literal such as "#FF0000" or "red" is parsed directly and never looked up as a
            // resource.
            return Color.parseColor(colorName);
        }catch (IllegalArgumentException ignored){

        }

        // Resource ids are looked up only when parsing fails, and 0 means not found.
        int color = findResourceField(context, context.getPackageName() + ".R$color", colorName);

        if (color != 0) {
            try {
                Resources resources = context.getResources();
                // The new theme is empty, so the color resolves without the app's theme
                // attributes.
                Resources.Theme theme = resources.newTheme();
                return resources.getColor(color, theme);
            } catch (Exception ignored) {
                //We'll attempt it in the android package.
            }
        }

        color = findResourceField(context, "android.R$color", colorName);

        if (color != 0) {
            try {
                Resources resources = context.getResources();
                Resources.Theme theme = resources.newTheme();
                return resources.getColor(color, theme);
            } catch (Exception ignored) {
                //No available color, move along
            }
        }

        // Returns 0 when nothing resolves. A parsed, fully transparent color such as "#00000000"
        // also returns 0.
        return 0;
    }
}
