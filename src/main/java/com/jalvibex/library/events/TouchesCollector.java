/*
 * Records the user's touches and screen orientation by laying a fully transparent, non-focusable,
 * application-type dialog over each resumed activity and turning the MotionEvents it receives into
 * begin, move and end touch events for the events manager. Overlays are created on resume, hidden
 * on pause and dismissed on stop, and are cached per activity instance as weak references in a
 * small LRU map. A 100 ms timer reads the window manager's internal window list through
 * reflection, and when a new application window appears above the overlay, the overlay is
 * recreated so it stays on top. Orientation changes come from layout changes of an invisible
 * full-size view added to each decor view. Touches are only recorded between resume() and pause().
 */
package com.jalvibex.library.events;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.LruCache;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.R;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.SendBundleDialogActivity;
import com.jalvibex.library.activity.SettingsActivity;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.SizeCompat;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TouchesCollector extends ActivityLifecycleAdapter implements EventsCollector, ListenTouchesInfoProvider {

    private static final String sLogTag = TouchesCollector.class.getSimpleName();
    /**
     * Compared by prefix against map keys (class name plus identity hash), so these activities
     * never get an overlay.
     */
    private static final List<String> sExcludedActivities = new ArrayList<String>(Arrays.asList(
            RequestPermissionsActivity.class.getName(),
            SettingsActivity.class.getName(),
            SendBundleDialogActivity.class.getName()));

    /**
     * Capacity of the LRU cache: past ten entries the least recently used one is evicted, which
     * drops only the reference and does not dismiss its dialog.
     */
    private static final int MAX_DIALOG_COUNT = 10;

    private final EventsManager mEventsManager;
    private ListenTouchesDialog mCurrentDialog;
    private Activity mActivity;
    private boolean mIsActive;

    /**
     * Maps MotionEvent pointer ids to the Begin event of each touch in progress. Its x and y are
     * overwritten on every move, so a repeated position produces no new Move event.
     */
    private final HashMap<Integer, TouchEvent> mCurrentTouches = new HashMap<>();
    /**
     * Serial id shared by the Begin, Move and End events of one touch; it only grows and is never
     * reset.
     */
    private int touchCounter = 0;

    /**
     * Returned live by getEventsState; only the "orientation" key is written in this class.
     */
    private final HashMap<String, TraceEvent> mLastEventsMap = new HashMap<>();

    private final LruCache<String, WeakReference<ListenTouchesDialog>> mActivityNameToDialogMap = new LruCache<>(MAX_DIALOG_COUNT);
    /**
     * Window count seen at the previous poll. It stays null until the first successful poll, so
     * that poll only records the count.
     */
    private Integer mPreviousWindowCount;

    /**
     * Null until the first layout, so the first orientation found emits only a trace and no change
     * event.
     */
    private Orientations mPreviousOrientation;
    private final View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The third and fourth arguments are the new right and bottom edges, used here as the
            // size; a zero edge means the view has no real layout yet.
            if (right != 0 && bottom != 0) {

                int rotationAngle = JalvibexEnvironment.getInstance()
                        .getDeviceInfoProvider()
                        .getRotationAngle(JalvibexEnvironment.getInstance().getApplication());

                Orientations orientation = Orientations.fromAngle(new SizeCompat(right, bottom), rotationAngle);
                if (mPreviousOrientation != orientation) {
                    TraceEvent traceEvent = new TraceEvent().withValue(orientation.getIntValue());
                    mEventsManager.addSystemTrace("orientation", traceEvent);
                    // A change is only reported when there was a known previous orientation, and
                    // it reuses the trace's timestamp so both records line up.
                    if (mPreviousOrientation != null) {
                        GeneralEvent generalEvent = SystemEvents.UIApplicationStatusBarOrientationUserInfoKey.createOrientationEvent(mPreviousOrientation, orientation, traceEvent.timestamp);
                        mEventsManager.addSystemEvent(generalEvent, false);
                    }
                    mPreviousOrientation = orientation;
                }
            }
        }
    };

    /**
     * The poll starts after 100 ms and repeats every 100 ms. Each tick hops from the timer thread
     * to the UI thread because dialogs and window views must be used there.
     */
    public TouchesCollector() {
        mEventsManager = JalvibexEnvironment.getInstance().getEventsManager();
        JalvibexEnvironment.getInstance().getTimerWorker().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDialog();
                    }
                });
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Gives the overlay's decor view for this activity instance, or null when none is cached or
     * its dialog has been garbage collected.
     */
    @Override
    public View getListenTouchesDialogView(Activity activity) {
        WeakReference<ListenTouchesDialog> listenTouchesDialogWeakReference = mActivityNameToDialogMap.get(getMapKey(activity));
        if (listenTouchesDialogWeakReference == null) {
            return null;
        }
        ListenTouchesDialog dialog = listenTouchesDialogWeakReference.get();
        if (dialog == null) {
            return null;
        }

        return dialog.getWindow().getDecorView();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set before the exclusion check, so it always tracks the latest resumed activity, while
        // mCurrentDialog keeps whatever overlay was current before.
        mActivity = activity;
        if (isExcluded(getMapKey(activity))) return;

        // A cached dialog is reused only when its owner is this exact activity instance.
        mCurrentDialog = getExistingDialog(activity);
        if (mCurrentDialog == null) {
            mCurrentDialog = createAndInitializeDialog(activity);
        }
        mCurrentDialog.show();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Hides rather than dismisses, so onActivityResumed can show the same cached dialog again.
        if (mCurrentDialog != null) {
            mCurrentDialog.hide();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Dismisses the overlay and drops its cache entry, so a restarted activity gets a fresh
        // dialog.
        removeDialog(getExistingDialog(activity), activity);
    }

    /**
     * Only gates recording in the touch listener; overlays keep being shown and polled.
     */
    @Override
    public void pause() {
        mIsActive = false;
    }

    @Override
    public void resume() {
        mIsActive = true;
    }

    /**
     * Recomputes orientation from the default display size and rotation on each call, overwriting
     * the previous entry, and returns the shared map rather than a copy.
     */
    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        int rotationAngle = JalvibexEnvironment.getInstance()
                .getDeviceInfoProvider()
                .getRotationAngle(JalvibexEnvironment.getInstance().getApplication());

        WindowManager windowManager = (WindowManager) JalvibexEnvironment.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Orientations orientation = Orientations.fromAngle(new SizeCompat(size.x, size.y), rotationAngle);

        TraceEvent traceEvent = new TraceEvent().withValue(orientation.getIntValue());
        mLastEventsMap.put("orientation", traceEvent);

        return mLastEventsMap;

    }

    /**
     * The marker view is added to a decor view only once, found again by its fixed id. Removing
     * the listener before adding it keeps repeated calls for the same activity from attaching it
     * twice.
     */
    public void setTouchListener(Activity activity) {
        ViewGroup rootView = ((ViewGroup) activity.getWindow().getDecorView());
        View view = rootView.findViewById(R.id.jalvibex_invisible_view);
        if (view == null) {
            view = new View(activity);
            view.setId(R.id.jalvibex_invisible_view);
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            view.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

            rootView.addView(view);
        }
        view.removeOnLayoutChangeListener(mLayoutChangeListener);
        view.addOnLayoutChangeListener(mLayoutChangeListener);
    }

    /**
     * Matches by prefix because keys carry the identity hash after the class name, e.g.
     * "…SettingsActivity12345".
     */
    private boolean isExcluded(String activityMapKey) {
        for (int i = 0; i < sExcludedActivities.size(); ++i) {
            if (activityMapKey.startsWith(sExcludedActivities.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on the UI thread from the timer. It returns early when the activity is unusable or the
     * overlay is absent or hidden, which also leaves mPreviousWindowCount unchanged.
     */
    private void updateDialog() {
        if (!ViewUtils.canBeUsed(mActivity)) {
            return;
        }

        if (mCurrentDialog == null || !mCurrentDialog.isShowing()) {
            return;
        }

        try {
            WindowManager windowManager = mCurrentDialog.getWindow().getWindowManager();
            // Reads the window manager's global instance and then its list of root views for every
            // window in the process.
            Object global = TouchesReflectionHelper.getGlobalField().get(windowManager);
            if (global == null) {
                return;
            }

            List<?> views = TouchesReflectionHelper.getViews(global);
            if (views == null) {
                return;
            }

            // Only growth in the window count triggers a check. Going from 2 to 3 windows inspects
            // the newest; going from 3 to 2, or the first poll, only stores the count.
            if (mPreviousWindowCount != null && views.size() > mPreviousWindowCount) {
                // The last list element is taken as the most recently added window.
                View lastWindow = (View) views.get(views.size() - 1);
                updateDialog(lastWindow, views);
            }

            mPreviousWindowCount = views.size();
        } catch (Exception e) {
            // Reflection failures are logged, and polling simply tries again on the next tick.
            LogWrapper.logException(sLogTag, "Failed to update touches overlay.", e);
        }
    }

    /**
     * Reacts only to a newly added plain application window that is not the overlay itself; other
     * window types leave the overlay untouched.
     */
    private void updateDialog(View latestWindowView, List<?> windows) {
        if (!(latestWindowView.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return;
        }

        if (mCurrentDialog.getWindow().getDecorView() == latestWindowView) {
            return;
        }

        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) latestWindowView.getLayoutParams();
        if (layoutParams.type != WindowManager.LayoutParams.TYPE_APPLICATION) {
            return;
        }

        // Dismissing and creating a fresh overlay adds it after the newest window, and it also
        // replaces the cache entry for mActivity.
        removeDialog(mCurrentDialog, mActivity);
        mCurrentDialog = createAndInitializeDialog(mActivity);
        mCurrentDialog.show();

        // Walks from newest to oldest to find the topmost base application window, hides the soft
        // keyboard bound to its token, and stops at the first match.
        for (int i = windows.size() - 1; i >= 0; --i) {
            View previousWindowView = (View) windows.get(i);
            if (!(previousWindowView.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }

            layoutParams = (WindowManager.LayoutParams) previousWindowView.getLayoutParams();
            if (layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                Context context = JalvibexEnvironment.getInstance().getApplication();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(previousWindowView.getWindowToken(), 0);
                break;
            }
        }
    }

    /**
     * A null dialog is ignored. Otherwise the cache entry keyed by the given activity is removed,
     * whichever dialog it held.
     */
    private void removeDialog(ListenTouchesDialog dialog, Activity activity) {
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
        mActivityNameToDialogMap.remove(getMapKey(activity));
    }

    private ListenTouchesDialog createAndInitializeDialog(Activity activity) {
        ListenTouchesDialog dialog = createDialog(activity);

        mActivityNameToDialogMap.put(getMapKey(activity), new WeakReference<>(dialog));
        // Returns false, so this listener never marks the event as consumed; recording is skipped
        // while inactive.
        dialog.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsActive) {
                    registerTouchEvent(event);
                }
                return false;
            }
        });

        return dialog;
    }

    private String getMapKey(Activity activity) {
        // Appends the identity hash so two live instances of the same activity class get separate
        // entries, e.g. "com.app.MainActivity" and hash 12345 give "com.app.MainActivity12345".
        return activity.getClass().getName() + System.identityHashCode(activity);
    }

    /**
     * Builds a full-screen, zero-alpha, transparent overlay that is not focusable, so focus and
     * keyboard input stay with the app's windows. Split touch lets multi-touch gestures be divided
     * among windows. On Lollipop and later the window also draws the system bar backgrounds, and
     * its status bar is made transparent. The owner activity is set so getExistingDialog can check
     * it.
     */
    @SuppressWarnings("deprecation")
    private ListenTouchesDialog createDialog(Activity activity) {
        ListenTouchesDialog dialog = new ListenTouchesDialog(activity, this);
        dialog.setOwnerActivity(activity);

        Window window = dialog.getWindow();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                : WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                flags,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.START | Gravity.TOP;
        params.alpha = 0f;

        window.setAttributes(params);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
        }

        return dialog;
    }

    /**
     * Returns the cached dialog only when its weak reference is alive and it belongs to this
     * activity; entries whose dialog was collected are removed from the cache.
     */
    private ListenTouchesDialog getExistingDialog(Activity activity) {
        String mapKey = getMapKey(activity);

        WeakReference<ListenTouchesDialog> dialogRef = mActivityNameToDialogMap.get(mapKey);
        if (dialogRef == null) {
            return null;
        }

        ListenTouchesDialog dialog = dialogRef.get();
        if (dialog == null) {
            mActivityNameToDialogMap.remove(mapKey);
        } else {
            if (activity.equals(dialog.getOwnerActivity())) {
                return dialog;
            }

        }

        return null;
    }

    /**
     * Coordinates are converted to screen position divided by the normalized density. In secure
     * mode new touches are dropped at down, so they never enter mCurrentTouches and their later
     * moves and ups are ignored too. Touches that began before secure mode still get moves and an
     * end.
     */
    private void registerTouchEvent(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        float density = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getNormalizedDisplayDensity(mActivity);
        boolean isInSecureMode = JalvibexEnvironment.getInstance().isSecureMode();

        if ((actionMasked == MotionEvent.ACTION_POINTER_DOWN || actionMasked == MotionEvent.ACTION_DOWN) && isInSecureMode) {
            return;
        }

        switch (actionMasked) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // The action index picks the pointer that changed in this event; the pointer id
                // stays stable across events, while the index does not.
                final int downPointerIndex = motionEvent.getActionIndex();
                final int downPointerId = motionEvent.getPointerId(downPointerIndex);

                final TouchEvent downEvent = new TouchEvent(new Date().getTime());

                downEvent.type = TouchEvent.Type.Begin.toString();
                downEvent.id = Integer.toString(touchCounter++);
                downEvent.x = getServerApiEventX(motionEvent.getX(downPointerIndex), density);
                downEvent.y = getServerApiEventY(motionEvent.getY(downPointerIndex), density);

                mEventsManager.addTouchEvent(downEvent);
                mCurrentTouches.put(downPointerId, downEvent);
                break;

            case MotionEvent.ACTION_MOVE:
                final int pointerCount = motionEvent.getPointerCount();

                // A move event carries every active pointer, so each tracked pointer is compared
                // with its last recorded position.
                for (int p = 0; p < pointerCount; ++p) {
                    final int pointerId = motionEvent.getPointerId(p);
                    final TouchEvent touchEvent = mCurrentTouches.get(pointerId);
                    if (touchEvent == null) {
                        continue;
                    }

                    final int moveX = getServerApiEventX(motionEvent.getX(p), density);
                    final int moveY = getServerApiEventY(motionEvent.getY(p), density);
                    if (touchEvent.x != moveX || touchEvent.y != moveY) {
                        final TouchEvent moveEvent = new TouchEvent(new Date().getTime());

                        moveEvent.type = TouchEvent.Type.Move.toString();
                        moveEvent.id = touchEvent.id;

                        touchEvent.x = moveX;
                        moveEvent.x = moveX;
                        touchEvent.y = moveY;
                        moveEvent.y = moveY;

                        mEventsManager.addTouchEvent(moveEvent);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                final int upPointerIndex = motionEvent.getActionIndex();
                final int upPointerId = motionEvent.getPointerId(upPointerIndex);
                TouchEvent touchEvent = mCurrentTouches.get(upPointerId);
                // An up for an untracked pointer, such as one started in secure mode, produces no
                // End event.
                if (touchEvent == null) {
                    return;
                }

                mCurrentTouches.remove(upPointerId);

                TouchEvent upEvent = new TouchEvent(new Date().getTime());
                upEvent.type = TouchEvent.Type.End.toString();
                upEvent.id = touchEvent.id;
                upEvent.x = getServerApiEventX(motionEvent.getX(upPointerIndex), density);
                upEvent.y = getServerApiEventY(motionEvent.getY(upPointerIndex), density);

                mEventsManager.addTouchEvent(upEvent);
                break;
        }
    }

    /**
     * Example: eventX 150 with the overlay at screen x 0 and density 2 gives round(150 / 2) = 75.
     */
    private int getServerApiEventX(float eventX, float density) {
        return Math.round((eventX + mCurrentDialog.getLocationOnScreen()[0]) / density);
    }

    /**
     * Example: eventY 100 with the overlay at screen y 24 and density 2 gives round(124 / 2) = 62.
     */
    private int getServerApiEventY(float eventY, float density) {
        return Math.round((eventY + mCurrentDialog.getLocationOnScreen()[1]) / density);
    }
}
