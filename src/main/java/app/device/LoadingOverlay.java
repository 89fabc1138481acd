/*
 * Shows a full-screen overlay over the activity's decor view, either as a pulsing spinner with a
 * verifying message or as an error with a back button. showVerifying and showError set the texts
 * and spinner state, then showOverlay attaches the view, hides its siblings from accessibility and
 * remembers the focused view; hide undoes all three. Every lifecycle, visibility, focus and
 * settings callback goes through updateAnimation. It keeps at most one ValueAnimator running, and
 * only while canAnimate holds. Listeners are registered on attach and removed on detach or
 * destroy, with flags that pair each removal with a successful registration.
 */
package app.device;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.IdentityHashMap;
import java.util.Map;

public final class LoadingOverlay extends FrameLayout {
    public static final int backgroundColor = Color.rgb(245, 247, 250);
    public static final int textColor = Color.rgb(24, 40, 56);
    public static final int subtextColor = Color.rgb(75, 95, 110);

    public static final int accentColor = Color.rgb(0, 113, 101);

    public final Activity activity;
    public final AccessibilityManager accessibilityManager;
    public final Spinner spinner;
    public final TextView titleView;
    public final TextView messageView;
    public final Button backButton;
    public final AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener;
    public final ContentObserver animatorScaleObserver;

    /**
     * Maps each decor child to its original importantForAccessibility value, compared by identity.
     * showOverlay fills it and restoreImportantForAccessibility drains it.
     */
    public final Map<View, Integer> savedImportantForAccessibility = new IdentityHashMap<>();

    public ValueAnimator spinAnimator;
    public View previousFocus;

    /**
     * Set true only by showOverlay and cleared by hide or detach. isShowing also requires a parent
     * and VISIBLE, so this flag alone does not mean the overlay is on screen.
     */
    public boolean shown;
    public boolean destroyed;
    public boolean showingError;
    /**
     * These two flags record only successful registrations, so unregisterListeners never removes
     * something that was not added.
     */
    public boolean touchListenerRegistered;
    public boolean observerRegistered;
    public boolean paused;

    public LoadingOverlay(Activity activity, Runnable onBack) {
        super(activity);
        this.activity = activity;
        this.accessibilityManager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Kept in a field so the same instance can be passed to the remove call later.
        touchExplorationListener = enabled -> onTouchExplorationChanged(enabled);
        // Runs on the main looper, so a change to the animator duration setting re-checks the
        // animation on the UI thread.
        animatorScaleObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                updateAnimation();
            }
        };

        setBackgroundColor(backgroundColor);
        // Being clickable stops touches from reaching the views underneath. Focusable in touch
        // mode lets requestFocus in showOverlay take focus.
        setClickable(true);
        setFocusableInTouchMode(true);
        // Only the overlay container is skipped by accessibility; its title, message and button
        // stay reachable.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Pads the overlay by the system window insets so content clears the system bars, and
        // returns the insets unconsumed. showOverlay calls requestApplyInsets to trigger this
        // after attaching.
        setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });

        ScrollView scrollView = new ScrollView(activity);
        // Fill-viewport lets the wrapper's center gravity center short content vertically, while
        // taller content still scrolls.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        addView(scrollView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout wrapper = new LinearLayout(activity);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER);
        // dp converts to pixels; at density 2.0, 24 becomes 48 px.
        wrapper.setPadding(dp(24), dp(28), dp(24), dp(28));
        scrollView.addView(wrapper, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        spinner = new Spinner(activity);
        spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        wrapper.addView(spinner, new LinearLayout.LayoutParams(dp(196), dp(196)));

        titleView = createTextView(22, textColor, true);
        // As a polite live region, the title is announced when its text changes, for example when
        // the verifying state switches to the error state.
        titleView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        if (Build.VERSION.SDK_INT >= 28) {
            titleView.setAccessibilityHeading(true);
        }
        LinearLayout.LayoutParams titleParams = wrapContentParams();
        titleParams.topMargin = dp(16);
        wrapper.addView(titleView, titleParams);

        messageView = createTextView(16, subtextColor, false);
        LinearLayout.LayoutParams messageParams = wrapContentParams();
        messageParams.topMargin = dp(12);
        wrapper.addView(messageView, messageParams);

        backButton = new Button(activity);
        backButton.setText(Localizer.translate(activity, "返回登录"));
        backButton.setTextSize(16);
        backButton.setTextColor(Color.WHITE);
        backButton.setAllCaps(false);
        backButton.setMinHeight(dp(52));
        backButton.setMinimumHeight(dp(52));
        backButton.setPadding(dp(24), dp(12), dp(24), dp(12));
        GradientDrawable round = new GradientDrawable();
        round.setColor(accentColor);
        round.setCornerRadius(dp(14));
        backButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), round, null));
        // Acts only while the error state is showing. It hides the overlay before running onBack,
        // which may be null.
        backButton.setOnClickListener(view -> {
            if (isShowing() && showingError) {
                hide();
                if (onBack != null) onBack.run();
            }
        });
        backButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(28);
        wrapper.addView(backButton, buttonParams);
    }

    public void showVerifying() {
        // Does nothing after destroy or once the activity is finishing or destroyed; showError has
        // the same guard.
        if (destroyed || activity.isFinishing() || activity.isDestroyed()) return;
        showingError = false;
        titleView.setText(Localizer.translate(activity, "正在验证登录…"));
        messageView.setText(Localizer.translate(activity, "正在确认账户，请稍候。"));
        messageView.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        spinner.setError(false);
        showOverlay();
    }

    public void showError(String message) {
        if (destroyed || activity.isFinishing() || activity.isDestroyed()) return;
        showingError = true;
        titleView.setText(Localizer.translate(activity, "暂时无法完成登录"));
        // A null message shows as empty text, and a null or blank message hides the view entirely.
        messageView.setText(message == null ? "" : message);
        messageView.setVisibility(message == null || message.trim().isEmpty() ? View.GONE : View.VISIBLE);
        backButton.setText(Localizer.translate(activity, "返回登录"));
        backButton.setVisibility(View.VISIBLE);
        // The error flag makes canAnimate false, so the updateAnimation call inside showOverlay
        // stops the spinner. It is then drawn still, at progress 0, in the subtext color.
        spinner.setError(true);
        showOverlay();
    }

    /**
     * Works when not attached, because a null parent skips the removal. When attached, removeView
     * triggers onDetachedFromWindow, which already restores accessibility, so the later call finds
     * an empty map. Focus returns to the earlier view only if that view is still attached.
     */
    public void hide() {
        shown = false;
        stopAnimation();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        restoreImportantForAccessibility();
        if (previousFocus != null && previousFocus.isAttachedToWindow()) {
            previousFocus.requestFocus();
        }
        previousFocus = null;
    }

    /**
     * pause and resume work like a gate: resume clears the flag and re-evaluates, and it is
     * ignored after destroy.
     */
    public void pause() {
        paused = true;
        stopAnimation();
    }

    public void resume() {
        if (destroyed) return;
        paused = false;
        updateAnimation();
    }

    /**
     * destroy is permanent. The destroyed flag makes the show methods no-ops and isShowing false,
     * and a second unregister call does nothing because the flags are already cleared.
     */
    public void destroy() {
        destroyed = true;
        hide();
        unregisterListeners();
        backButton.setOnClickListener(null);
    }

    public boolean isShowing() {
        return shown && !destroyed && getParent() != null && getVisibility() == VISIBLE;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The add call returns whether it succeeded; that result becomes the flag that later
        // decides whether to remove.
        if (accessibilityManager != null && !touchListenerRegistered) {
            touchListenerRegistered = accessibilityManager.addTouchExplorationStateChangeListener(touchExplorationListener);
        }
        if (!observerRegistered) {
            // A registration failure is swallowed and the flag stays false, so the next attach
            // retries and unregisterListeners skips the removal.
            try {
                activity.getContentResolver().registerContentObserver(
                        Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                        false,
                        animatorScaleObserver);
                observerRegistered = true;
            } catch (RuntimeException ignored) {
            }
        }
        updateAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        // Clearing shown here means a removal by another parent or a window teardown also ends the
        // showing state; showOverlay must then attach the view again.
        shown = false;
        stopAnimation();
        unregisterListeners();
        restoreImportantForAccessibility();
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility, window focus and window visibility callbacks all re-check canAnimate. A
        // dialog taking focus stops the spin, and regaining focus restarts it.
        updateAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updateAnimation();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimation();
    }

    /**
     * The attach branch saves and hides the decor children before adding this view, so the overlay
     * never hides itself. The else branch skips the save, so a repeated show cannot record
     * already-hidden values as the originals. The earlier focus is captured before requestFocus
     * takes it, and bringToFront keeps the overlay above views added later.
     */
    public final void showOverlay() {
        if (getParent() == null) {
            Object decorView = activity.getWindow().getDecorView();
            if (!(decorView instanceof ViewGroup)) return;
            ViewGroup content = (ViewGroup) decorView;
            previousFocus = activity.getCurrentFocus();
            // Hide the underlying views from accessibility while the overlay is shown
            for (int index = 0; index < content.getChildCount(); index++) {
                View child = content.getChildAt(index);
                savedImportantForAccessibility.put(child, child.getImportantForAccessibility());
                child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            shown = true;
            content.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            shown = true;
        }
        setVisibility(VISIBLE);
        bringToFront();
        requestFocus();
        requestApplyInsets();
        if (Build.VERSION.SDK_INT >= 28) {
            // The pane title lets accessibility services announce the overlay by its current
            // title.
            setAccessibilityPaneTitle(titleView.getText());
        }
        updateAnimation();
    }

    /**
     * Clearing the map after restoring means a second call, from hide after onDetachedFromWindow,
     * changes nothing.
     */
    public final void restoreImportantForAccessibility() {
        for (Map.Entry<View, Integer> entry : savedImportantForAccessibility.entrySet()) {
            entry.getKey().setImportantForAccessibility(entry.getValue());
        }
        savedImportantForAccessibility.clear();
    }

    /**
     * Does nothing if an animator already exists, so repeated callbacks never stack animators.
     * Each frame re-checks canAnimate, so a state change between callbacks stops the spin at the
     * next frame.
     */
    public final void updateAnimation() {
        if (spinner == null) return;
        if (!canAnimate()) {
            stopAnimation();
            return;
        }
        if (spinAnimator != null) return;

        spinAnimator = ValueAnimator.ofFloat(0f, 1f);
        // A linear 0-to-1 value repeated every 2100 ms; at 1050 ms the progress is 0.5.
        spinAnimator.setDuration(2100L);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(animation -> {
            if (!canAnimate()) {
                stopAnimation();
                return;
            }
            spinner.setProgress((Float) animation.getAnimatedValue());
        });
        spinAnimator.start();
    }

    /**
     * Every condition must hold. areAnimatorsEnabled is false when the system animator duration
     * scale is zero, and touch exploration also keeps the spinner static.
     */
    public final boolean canAnimate() {
        return isShowing()
                && !showingError
                && !paused
                && isAttachedToWindow()
                && isShown()
                && getWindowVisibility() == VISIBLE
                && hasWindowFocus()
                && ValueAnimator.areAnimatorsEnabled()
                && (accessibilityManager == null || !accessibilityManager.isTouchExplorationEnabled());
    }

    /**
     * The field is cleared and the listeners are removed before cancel, so cancelling cannot
     * re-enter through a listener. Resetting progress to 0 leaves a fixed static frame.
     */
    public final void stopAnimation() {
        if (spinAnimator != null) {
            ValueAnimator animator = spinAnimator;
            spinAnimator = null;
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
        }
        if (spinner != null) spinner.setProgress(0f);
    }

    public final void onTouchExplorationChanged(boolean enabled) {
        updateAnimation();
    }

    public final void unregisterListeners() {
        if (accessibilityManager != null && touchListenerRegistered) {
            accessibilityManager.removeTouchExplorationStateChangeListener(touchExplorationListener);
            touchListenerRegistered = false;
        }
        if (observerRegistered) {
            activity.getContentResolver().unregisterContentObserver(animatorScaleObserver);
            observerRegistered = false;
        }
    }

    public final LinearLayout.LayoutParams wrapContentParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public final TextView createTextView(int textSizeSp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setTextSize(textSizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setMaxWidth(dp(480));
        view.setLineSpacing(dp(3), 1f);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Rounds to the nearest pixel; 7 at density 1.5 gives 10.5, which rounds to 11.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * An inner class, so it uses the outer dp method and the color constants.
     */
    public final class Spinner extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public float progress;
        public boolean error;

        public Spinner(Context context) {
            super(context);
        }

        public void setProgress(float value) {
            progress = value;
            invalidate();
        }

        public void setError(boolean value) {
            error = value;
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // Subtracting 4 dp keeps the 2 dp stroke of the largest ring inside the view bounds.
            float maxRadius = Math.min(getWidth(), getHeight()) / 2f - dp(4);
            int baseColor = error ? subtextColor : accentColor;
            paint.setColor(baseColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            for (int ring = 0; ring < 3; ring++) {
                // Three rings sit a third of a cycle apart; each grows from 0.28 to 0.98 of
                // maxRadius and fades as it grows, wrapping through the modulo. At progress 0.8
                // the offsets are 0.8, 0.133 and 0.467, and the first ring has alpha round(145 ×
                // 0.2) = 29 and radius 0.84 × maxRadius. At rest (progress 0) the alphas are 145,
                // 97 and 48.
                float offset = (progress + ring / 3f) % 1f;
                int alpha = Math.round(145 * (1f - offset));
                paint.setAlpha(alpha);
                canvas.drawCircle(cx, cy, maxRadius * (0.28f + offset * 0.70f), paint);
            }
            // A faint filled disc sits under a solid 7 dp center dot; alpha goes back to 255 so
            // the dot is fully opaque.
            paint.setAlpha(24);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, maxRadius * 0.26f, paint);
            paint.setAlpha(255);
            canvas.drawCircle(cx, cy, dp(7), paint);
        }
    }
}
