package app.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import dc7.PM.R;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Helper for applying the {@code materialThemeOverlay} attribute to a view's context.
 *
 * <h3>How it works</h3>
 * <ol>
 *   <li>Read the {@code materialThemeOverlay} attr from the given attributes.</li>
 *   <li>If the resolved theme-id is non-zero and different from the current
 *       context's theme, wrap the context in a
 *       {@link ContextThemeWrapper} with that overlay.</li>
 *   <li>If the attributes also declare a theme, apply it on top of the overlay.</li>
 * </ol>
 */
public class ThemeOverlayHelper {

    // Theme / android:theme attribute cluster
    public static final int[] themeAttrs = {
            android.R.attr.theme,
            R.attr.theme
    };

    /**
     * Single entry, so the overlay id is read at index 0.
     */
    public static final int[] overlayAttrs = {
            R.attr.materialThemeOverlay
    };

    /**
     * Resolves the {@code materialThemeOverlay} from the attributes and wraps the
     * context in a {@link ContextThemeWrapper} for the overlay.
     *
     * @param context      The original context.
     * @param attrs        The view's {@code AttributeSet}.
     * @param defStyleAttr The default style attr.
     * @param defStyleRes  The default style resource.
     * @return A {@link Context} with the overlay applied, or the original
     *         context if no overlay is present or it is already applied.
     */
    public static Context wrapWithOverlay(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {

        // Passing defStyleAttr and defStyleRes lets a default style supply the overlay even when
        // the view's XML does not set it.
        TypedArray a =
                context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int overlayThemeResId = a.getResourceId(0, 0);
        a.recycle();

        // A context wrapper is already wrapping this overlay resource.
        boolean alreadyOverlaid =
                context instanceof ContextThemeWrapper &&
                        ((ContextThemeWrapper) context).getThemeResId() == overlayThemeResId;

        // Zero means no overlay is declared. A matching id means this context already carries the
        // overlay, so it is not wrapped twice.
        if (overlayThemeResId == 0 || alreadyOverlaid) return context;

        ContextThemeWrapper wrapper =
                new ContextThemeWrapper(context, overlayThemeResId);

        // Also apply the theme declared in the attributes, if any (android:theme wins).
        TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        // Read from the unwrapped context with no default style, so only a theme set on the view
        // itself or its style counts.
        int viewThemeResId    = ta.getResourceId(0, 0);   // android:theme
        int viewAppResId      = ta.getResourceId(1, 0);   // R.attr.theme
        ta.recycle();

        // android:theme takes precedence; the app theme attr is used only when android:theme is
        // absent.
        int finalTheme = viewThemeResId != 0 ? viewThemeResId : viewAppResId;
        if (finalTheme != 0) {
            // force=true lets values from the view's theme replace those already set by the
            // overlay.
            wrapper.getTheme().applyStyle(finalTheme, /* force= */ true);
        }

        return wrapper;
    }
}
