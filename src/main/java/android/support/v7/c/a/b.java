package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/**
 * Resolves color state lists for a context; on older platforms it caches XML-inflated lists per
 * context and resource id.
 */
public final class b
{
    /**
     * Each thread gets its own reusable TypedValue, so lookups on different threads never share
     * one.
     */
    private static final ThreadLocal<TypedValue> a_4;
    /**
     * Weak keys let a context be collected while its cache is still here; all access is guarded by
     * c.
     */
    private static final WeakHashMap<Context, SparseArray<a>> b;
    private static final Object c;
    
    static {
        a_4 = new ThreadLocal<TypedValue>();
        b = new WeakHashMap<Context, SparseArray<a>>(0);
        c = new Object();
    }
    
    public static ColorStateList a(final Context context, final int resId) {
        // API 23 and up go straight to the platform, bypassing the cache entirely.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }
        ColorStateList cachedColorStateList;
        if ((cachedColorStateList = d(context, resId)) == null) {
            // A null result comes from a plain color value or a failed inflate; it is not cached
            // and falls back to ContextCompat.getColorStateList.
            final ColorStateList inflateColorStateList = c(context, resId);
            if (inflateColorStateList != null) {
                a(context, resId, inflateColorStateList);
                cachedColorStateList = inflateColorStateList;
            }
            else {
                cachedColorStateList = ContextCompat.getColorStateList(context, resId);
            }
        }
        return cachedColorStateList;
    }
    
    public static Drawable b(final Context context, final int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }
    
    private static ColorStateList c(final Context context, final int resId) {
        ColorStateList colorStateList = null;
        if (!e(context, resId)) {
            final Resources resources = context.getResources();
            final XmlResourceParser xml = resources.getXml(resId);
            try {
                colorStateList = android.support.v4.content.res.ColorStateListInflaterCompat.createFromXml(resources, xml, context.getTheme());
            }
            catch (Exception ex) {
                // Any parse failure is swallowed so the caller can fall back instead of crashing.
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", (Throwable)ex);
            }
            finally {
                xml.close();
            }
        }
        return colorStateList;
    }
    
    // cached lists are dropped once the configuration has changed
    private static ColorStateList d(final Context context, final int resId) {
        synchronized (c) {
            final SparseArray<a> array = b.get(context);
            if (array != null && array.size() > 0) {
                final a entry = array.get(resId);
                if (entry != null) {
                    // Equality against the current configuration decides freshness; a stale entry
                    // is removed so the next call inflates again.
                    if (entry.b.equals(context.getResources().getConfiguration())) {
                        return entry.a;
                    }
                    array.remove(resId);
                }
            }
            return null;
        }
    }
    
    private static void a(final Context context, final int resId, final ColorStateList colorStateList) {
        synchronized (c) {
            SparseArray<a> array;
            if ((array = b.get(context)) == null) {
                array = new SparseArray<a>();
                b.put(context, array);
            }
            array.append(resId, new a(colorStateList, context.getResources().getConfiguration()));
        }
    }
    
    // true for plain color values, which are not inflated from XML
    private static boolean e(final Context context, final int resId) {
        final Resources resources = context.getResources();
        final TypedValue typedValue = a();
        // References are resolved, so a reference to a color is judged by its final value.
        resources.getValue(resId, typedValue, true);
        // 28 to 31 is the platform's range of color integer types.
        return typedValue.type >= 28 && typedValue.type <= 31;
    }
    
    /**
     * The same instance is handed out on every call from this thread, so callers must not keep it.
     */
    private static TypedValue a() {
        TypedValue value;
        if ((value = a_4.get()) == null) {
            value = new TypedValue();
            a_4.set(value);
        }
        return value;
    }
    
    /**
     * A cached list together with the configuration it was inflated under.
     */
    private static class a
    {
        final ColorStateList a;
        final Configuration b;
        
        a(final ColorStateList colorStateList, final Configuration configuration) {
            this.a = colorStateList;
            this.b = configuration;
        }
    }
}
