/*
 * Resolves color state lists and drawables for a context. On API 23 and up, color lookups go
 * straight to the platform. Below that, getColorStateList first asks a per-context cache, then
 * inflates the XML through ColorStateListInflaterCompat and stores the result with the
 * configuration it was made under. Plain colors and failed inflates fall back to ContextCompat.
 * The cache map and its lock are static, so all contexts share them, and an entry is served only
 * while the context's configuration still equals the stored one. Drawables are passed straight to
 * AppCompatDrawableManager.
 */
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
public final class AppCompatResources
{
    /**
     * Each thread gets its own reusable TypedValue, so lookups on different threads never share
     * one.
     */
    private static final ThreadLocal<TypedValue> TL_TYPED_VALUE;
    /**
     * Weak keys let a context be collected while its cache is still here; all access is guarded by
     * sColorStateCacheLock.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>> sColorStateCaches;
    /**
     * The one monitor for both reading and filling sColorStateCaches; WeakHashMap does no locking
     * of its own, so every access must hold it.
     */
    private static final Object sColorStateCacheLock;
    
    static {
        TL_TYPED_VALUE = new ThreadLocal<TypedValue>();
        // Initial capacity 0: the map grows only when a context first stores a list, which on API
        // 23 and up never happens.
        sColorStateCaches = new WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>>(0);
        sColorStateCacheLock = new Object();
    }
    
    public static ColorStateList getColorStateList(final Context context, final int resId) {
        // API 23 and up go straight to the platform, bypassing the cache entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }
        ColorStateList cachedColorStateList;
        if ((cachedColorStateList = getCachedColorStateList(context, resId)) == null) {
            // A null result comes from a plain color value or a failed inflate; it is not cached
            // and falls back to ContextCompat.getColorStateList.
            final ColorStateList inflatedColorStateList = inflateColorStateList(context, resId);
            if (inflatedColorStateList != null) {
                addColorStateListToCache(context, resId, inflatedColorStateList);
                cachedColorStateList = inflatedColorStateList;
            }
            else {
                cachedColorStateList = ContextCompat.getColorStateList(context, resId);
            }
        }
        return cachedColorStateList;
    }
    
    /**
     * Delegates to AppCompatDrawableManager's shared instance; nothing is cached in this class for
     * drawables.
     */
    public static Drawable getDrawable(final Context context, final int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }
    
    private static ColorStateList inflateColorStateList(final Context context, final int resId) {
        ColorStateList colorStateList = null;
        if (!isColorInt(context, resId)) {
            final Resources resources = context.getResources();
            // getXml is reached only after isColorInt has said the value is not a color integer,
            // since a plain color has no XML to parse.
            final XmlResourceParser xml = resources.getXml(resId);
            try {
                colorStateList = android.support.v4.content.res.ColorStateListInflaterCompat.createFromXml(resources, xml, context.getTheme());
            }
            catch (Exception ex) {
                // Any parse failure is swallowed so the caller can fall back instead of crashing.
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", ex);
            }
            finally {
                // Closed in finally so the parser is released whether createFromXml returned or
                // threw.
                xml.close();
            }
        }
        return colorStateList;
    }
    
    // cached lists are dropped once the configuration has changed
    private static ColorStateList getCachedColorStateList(final Context context, final int resId) {
        synchronized (sColorStateCacheLock) {
            final SparseArray<ColorStateListCacheEntry> array = sColorStateCaches.get(context);
            // An empty array counts as a miss; the size check just skips the lookup.
            if (array != null && array.size() > 0) {
                final ColorStateListCacheEntry entry = array.get(resId);
                if (entry != null) {
                    // Equality against the current configuration decides freshness; a stale entry
                    // is removed so the next call inflates again.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.value;
                    }
                    array.remove(resId);
                }
            }
            return null;
        }
    }
    
    private static void addColorStateListToCache(final Context context, final int resId, final ColorStateList colorStateList) {
        synchronized (sColorStateCacheLock) {
            SparseArray<ColorStateListCacheEntry> array;
            if ((array = sColorStateCaches.get(context)) == null) {
                array = new SparseArray<ColorStateListCacheEntry>();
                sColorStateCaches.put(context, array);
            }
            // append stores the entry for resId, replacing any earlier one, together with the
            // configuration current at this moment, which getCachedColorStateList compares against
            // later.
            array.append(resId, new ColorStateListCacheEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }
    
    // true for plain color values, which are not inflated from XML
    private static boolean isColorInt(final Context context, final int resId) {
        final Resources resources = context.getResources();
        // The per-thread TypedValue is overwritten by getValue below, so no earlier content
        // affects the check.
        final TypedValue typedValue = getTypedValue();
        // References are resolved, so a reference to a color is judged by its final value.
        resources.getValue(resId, typedValue, true);
        // 28 to 31 is the platform's range of color integer types.
        return typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }
    
    /**
     * The same instance is handed out on every call from this thread, so callers must not keep it.
     */
    private static TypedValue getTypedValue() {
        TypedValue value;
        if ((value = TL_TYPED_VALUE.get()) == null) {
            value = new TypedValue();
            TL_TYPED_VALUE.set(value);
        }
        return value;
    }
    
    /**
     * A cached list together with the configuration it was inflated under.
     */
    private static class ColorStateListCacheEntry
    {
        final ColorStateList value;
        final Configuration configuration;
        
        ColorStateListCacheEntry(final ColorStateList colorStateList, final Configuration configuration) {
            this.value = colorStateList;
            this.configuration = configuration;
        }
    }
}
