/*
 * Shared base for activities that show a preview pane as a Material bottom sheet in portrait
 * layouts. setupBottomSheet must run after the layout is set, since it looks up the preview view
 * and attaches a state callback; in landscape it does nothing and bottomSheet stays null. The
 * callback turns sheet state changes into onSheetHidden and onSheetExpanded calls for subclasses,
 * each given the previously recorded sheetState. A back press first hides a visible sheet, and
 * only leaves the activity, after scheduling widget refreshes, when no sheet is showing. The class
 * also maps the stored night-mode preference onto AppCompat and re-reads the storage permission
 * after a permission answer.
 */
package app.calendar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import dc7.PM.R;
import dc7.PM.Widget_Countdown;
import dc7.PM.Widget_Items;

/**
 * Bottom sheet activity
 */
public abstract class BottomSheetActivity extends AppCompatActivity {

    /**
     * Stays null in landscape, where setupBottomSheet skips the lookup, so every use must be
     * guarded as collapseBottomSheet and onBackPressed do.
     */
    public BottomSheetBehavior bottomSheet;
    /**
     * Last settled state seen by the callback; only HIDDEN, HALF_EXPANDED and EXPANDED are ever
     * stored here, so dragging and settling states never reach it.
     */
    public int sheetState = BottomSheetBehavior.STATE_HIDDEN;

    public Menu menu = null;

    public abstract void onSheetHidden(int sheetLastState);

    public abstract void onSheetExpanded(int sheetLastState, int sheetHeight);

    public void setupBottomSheet() {
        if (!getResources().getBoolean(R.bool.is_landscape)) {
            final View bottomSheetView = findViewById(R.id.main_preview);
            // Both type checks below throw IllegalArgumentException when the layout does not
            // match, so a wrongly built portrait layout fails at setup instead of later.
            final ViewGroup.LayoutParams layoutParams = bottomSheetView.getLayoutParams();
            if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
                final CoordinatorLayout.Behavior behavior =
                        ((CoordinatorLayout.LayoutParams) layoutParams).getBehavior();
                if (behavior instanceof BottomSheetBehavior) {
                    bottomSheet = (BottomSheetBehavior) behavior;
                    // With fitToContents off, the sheet can rest half-expanded at 40% of the
                    // parent's height as well as fully expanded.
                    bottomSheet.setHalfExpandedRatio(0.4f);
                    bottomSheet.setFitToContents(false);
                    // Starting hidden matches the initial sheetState, so the first callback
                    // reports HIDDEN as the last state.
                    bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                    bottomSheet.setDraggable(true);
                    final BottomSheetBehavior.BottomSheetCallback callback = new BottomSheetBehavior.BottomSheetCallback() {
                        @Override
                        public void onSlide(View bottomSheet, float slideOffset) {
                            // Do nothing
                        }

                        @Override
                        public void onStateChanged(View bottomSheetView, int newState) {
                            // Skipping the collapsed state is switched on while half-expanded and
                            // off again once fully expanded.
                            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                bottomSheet.setSkipCollapsed(false);
                            } else if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                                bottomSheet.setSkipCollapsed(true);
                            }
                            // Subclasses get the state recorded before this change: going from
                            // HIDDEN to HALF_EXPANDED calls onSheetExpanded(HIDDEN, height),
                            // moving on to EXPANDED only records the state, and hiding after that
                            // calls onSheetHidden(EXPANDED).
                            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                                onSheetHidden(sheetState);
                            } else if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                                onSheetExpanded(sheetState, bottomSheetView.getHeight());
                            } else if (newState != BottomSheetBehavior.STATE_EXPANDED) {
                                return;
                            }
                            sheetState = newState;
                        }
                    };
                    bottomSheet.addBottomSheetCallback(callback);
                } else {
                    throw new IllegalArgumentException("The view is not " +
                            "associated with BottomSheetBehavior");
                }
            } else {
                throw new IllegalArgumentException("The view is not " +
                        "a child of CoordinatorLayout");
            }
        }
    }

    @Override
    public void onBackPressed() {
        boolean isPortrait = !getResources().getBoolean(R.bool.is_landscape);
        // isPortrait is tested first, so in landscape the null bottomSheet is never read.
        boolean sheetVisible = isPortrait && bottomSheet.getState() != BottomSheetBehavior.STATE_HIDDEN;
        boolean refreshWidgets = true;
        if (isPortrait && sheetVisible) {
            collapseBottomSheet();
            refreshWidgets = false;
        }
        // Only leaving the activity schedules refreshes of both widget types at
        // AppUtils.nextSecondTick(); a back press that merely hides the sheet schedules none.
        if (refreshWidgets) {
            AppUtils.scheduleWidgetRefresh(getApplicationContext(), Widget_Items.class,
                    AppUtils.nextSecondTick());
            AppUtils.scheduleWidgetRefresh(getApplicationContext(), Widget_Countdown.class,
                    AppUtils.nextSecondTick());
            super.onBackPressed();
        }
    }

    public void collapseBottomSheet() {
        // In landscape there is no sheet to hide (bottomSheet stays null).
        if (bottomSheet != null) bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void applyNightMode() {
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        final String nightMode =
                sharedPreferences.getString("main_night_mode", "0");
        // The preference is stored as a numeric string; any number other than 1 or 2 reaches the
        // default branch and follows the system setting, while a non-numeric value makes parseInt
        // throw NumberFormatException.
        switch (Integer.parseInt(nightMode)) {
            default:
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The storage permission's answer: its state is read again.
        if (requestCode == AppUtils.READ_STORAGE_PERMISSION.requestCode) {
            AppUtils.READ_STORAGE_PERMISSION.refresh(getApplicationContext());
        }
    }

}
