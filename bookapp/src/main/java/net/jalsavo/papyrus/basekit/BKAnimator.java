/*
 * Collects the views touched inside an animation block and keeps them in a static map until the
 * block is committed. animateWithDuration runs the block at once through startAnimations, with
 * sReadyToAnimate true only during that call. It then posts commitAnimations through
 * BaseKit.performBlockAfterDelay with zero delay. The set* methods and getTransform register each
 * view in sAnimations unless one of its ancestors is already there. commitAnimations empties every
 * view's queued runnables and posts a second block that clears the map and then calls the
 * completion handler; the overloads that take a View and an Animation skip the map and start an
 * Android Animation directly.
 */
package net.jalsavo.papyrus.basekit;

import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class BKAnimator {

    public interface AnimationHandler {
        void onComplete();
    }

    /**
     * True only while startAnimations is running the caller's block; isReadyToAnimate reads it.
     */
    private static boolean sReadyToAnimate;
    /**
     * Keyed by the view itself; entries stay until the block posted by commitAnimations clears the
     * map.
     */
    private static HashMap<View, AnimationContext> sAnimations = new HashMap<View, AnimationContext>();

    public static void animateWithDuration(final long duration, Runnable animations) {
        startAnimations(animations);
        // Posting the commit lets the block's view changes be registered first; this overload
        // passes a null handler, which commitAnimations skips.
        BaseKit.performBlockAfterDelay(0, new Runnable() {
            @Override
            public void run() {
                commitAnimations(duration, null);
            }
        });
    }

    public static void animateWithDuration(final long duration, Runnable animations, final AnimationHandler handler) {
        startAnimations(animations);
        BaseKit.performBlockAfterDelay(0, new Runnable() {
            @Override
            public void run() {
                commitAnimations(duration, handler);
            }
        });
    }

    public static boolean isReadyToAnimate() {
        return sReadyToAnimate;
    }

    public static void setFrame(View view, Rect frame) {
        if(canAnimateView(view)) {
            AnimationContext context = getAnimationContext(view);
        }
    }

    public static void setBounds(View view, Rect bounds) {
        if(canAnimateView(view)) {
            AnimationContext context = getAnimationContext(view);
        }
    }

    public static void setOrigin(final View view, final Point origin) {
        if(canAnimateView(view)) {
            AnimationContext context = getAnimationContext(view);
        }
    }

    public static void setCenter(View view, Point center) {
        if(canAnimateView(view)) {
            AnimationContext context = getAnimationContext(view);
        }
    }

    public static void setAlpha(View view, float alpha) {
        if(canAnimateView(view)) {
            AnimationContext context = getAnimationContext(view);
            // In both branches visibility follows the target alpha: any value above 0, such as
            // 0.5, gives VISIBLE, while 0 or below gives INVISIBLE, not GONE.
            view.setVisibility(alpha > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        else {
            view.setVisibility(alpha > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static void setTransform(View view, AffineTransform transform) {
        if(canAnimateView(view)) {
            AnimationContext context = getAnimationContext(view);
        }
    }

    public static AffineTransform getTransform(View view) {
        if(canAnimateView(view)) {
            AnimationContext context = getAnimationContext(view);
        }
        // Identity is returned in every case; the lookup above only registers the view.
        return AffineTransform.identity();
    }

    public static void animateWithDuration(View view, Animation animation, long duration) {
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    /**
     * handler must be non-null, since onAnimationEnd calls it directly; setting this listener
     * replaces any listener already on the animation.
     */
    public static void animateWithDuration(View view, Animation animation, long duration, final AnimationHandler handler) {
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.onComplete();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    private static void startAnimations(Runnable animations) {
        sReadyToAnimate = true;
        animations.run();
        sReadyToAnimate = false;
    }

    private static void commitAnimations(long duration, final AnimationHandler handler) {
        // Every entry has a context, because getAnimationContext stores only newly created
        // instances.
        for(View view : sAnimations.keySet()) {
            AnimationContext context = sAnimations.get(view);
            context.commitAnimations();
        }
        // The map is cleared one posted cycle after the contexts are committed, and the handler
        // runs only after that clear.
        BaseKit.performBlockAfterDelay(0, new Runnable() {
            @Override
            public void run() {
                sAnimations.clear();
                if(handler!=null) {
                    handler.onComplete();
                }
            }
        });
    }

    private static boolean canAnimateView(View view) {
        Set<View> viewsToAnimate = sAnimations.keySet();
        // Walks from the direct parent up to the root and refuses a view whose ancestor is already
        // registered, so that view gets no entry of its own. The view's own entry is not checked,
        // so repeated calls for the same view reuse its context.
        for(ViewParent parent=view.getParent();parent!=null;parent=parent.getParent()) {
            if(viewsToAnimate.contains(parent)) {
                return false;
            }
        }
        return true;
    }

    private static AnimationContext getAnimationContext(View view) {
        // Creates a context on first use and stores it, so each view has at most one entry.
        AnimationContext context = sAnimations.get(view);
        if(context==null) {
            context = new AnimationContext();
            sAnimations.put(view, context);
        }
        return context;
    }

    public static class AnimationContext {
        private ArrayList<Runnable> mAnimations;

        public AnimationContext() {
            mAnimations = new ArrayList<Runnable>();
        }

        public void addAnimation(Runnable runnable) {
            mAnimations.add(runnable);
        }

        public void commitAnimations() {
            // Empties the runnables queued by addAnimation.
            mAnimations.clear();
        }
    }

}
