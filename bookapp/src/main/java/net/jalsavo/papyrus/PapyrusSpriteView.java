/*
 * Shows a sprite object: either one still image or a frame-by-frame animation, with optional
 * audio, fade-in, hiding, touch actions and drag rotation. setObject reads the properties through
 * the helper and builds the frame names base_1.ext, base_2.ext and so on. It fills a
 * name-to-drawable map, with the default image standing in for any frame that must first be
 * loaded. didActivate calls doAnimation, which polls every 10 ms while frames are pending. It then
 * plays audio, shows frame 0 and, after the optional delay and fade-in, starts a repeating timer.
 * Each tick moves mStep on and counts cycles in mRepeatStep; stopAnimation, didDeactivate and
 * release cancel the timer, and the last two also clear queued handler callbacks.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.AffineTransform;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSpriteView extends PapyrusObjectView implements BKAudioPlayer.Delegate {

    private BKImageView mImageView;
    private String mAudio;
    private Drawable mImage;
    private ArrayList<String> mImageNames;
    private HashMap<String,Drawable> mImages;
    private BKAudioPlayer mAudioPlayer;
    private float mFs;
    private float mDelay;
    private boolean mLastFrameIsFirst;
    private boolean mHidesWhenStopped;
    private float mScale;
    private boolean mFadeIn;
    private float mFadeInDuration;
    private boolean mTouchable;
    private boolean mPlayWhenTouched;
    private boolean mStopWhenTouched;
    private boolean mRotatable;
    private float mHidesAfterTime;

    private String mMotion;
    private String mActionWhenFinished;
    private String mActionWhenTouched;
    private HashMap<String,Object> mParamsWhenFinished;
    private HashMap<String,Object> mParamsWhenTouched;

    // 動的に処理を設定するためのタイマー
    private Timer mTimer;

    // アニメーションの処理で使用する
    private int mFrameCount;
    /**
     * Index of the frame now shown; it changes only through setAnimationFrame.
     */
    private int mStep;
    private int mRepeat;
    /**
     * Cycles left in the current run, reset from mRepeat by tickTimer and lowered at each wrap.
     */
    private int mRepeatStep;

    // 画像の読み込みを待ってからアニメーションを開始するかどうか
    private boolean mLazyPlaying;
    /**
     * Frames still loading; load callbacks count it down and doAnimation waits for zero.
     */
    private int mPendingFrames;
    private Handler mHandler;

    // 回転の基準点
    private Point mPreviousPoint;

    /**
     * Uses content-size when it is non-zero. Otherwise it measures the first frame for animated
     * sprites or the named file for still ones, then falls back to default-image if the size is
     * still zero. Example: "cat.png" with frame-count 4 measures "cat_1.png".
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect) {
        String filename;

        Size contentSize = helper.resolveSizeForProperty("content-size");
        if (contentSize.equals(new Size(0, 0))) {
            // コンテンツサイズが設定されていないときは各コンテンツより自動計算する。
            filename = helper.valueForProperty("filename");
            String frameCount = helper.valueForProperty("frame-count");
            if (BKString.getIntegerValue(frameCount) > 0) {
                // Splits at dots and keeps only the first two pieces, so a name without a dot
                // makes token[1] throw.
                String[] token = filename.split("\\.");
                filename = String.format("%s_1.%s", token[0], token[1]);
                contentSize = PapyrusObjectView.getSizeForImageNamed(filename, helper);
            } else if (filename.length() > 0) {
                contentSize = PapyrusObjectView.getSizeForImageNamed(filename, helper);
            }
            if (contentSize.equals(new Size(0, 0))) {
                filename = helper.valueForProperty("default-image");
                if (filename.length() > 0) {
                    contentSize = PapyrusObjectView.getSizeForImageNamed(filename, helper);
                }
            }
        }
        return contentSize;
    }

    public PapyrusSpriteView(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Handler() binds to the looper of the thread running initAttributes. Delayed starts,
        // hides and load polling are posted here and cleared together in didDeactivate and
        // release.
        mHandler = new Handler();
        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The image view covers the bounds, resizes with this view and fits each image inside, so
        // a frame change only swaps its drawable.
        mImageView = new BKImageView(getContext(), getBounds());
        // 幅と高さを自動調整する
        mImageView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mImageView.setScaleMode(BKView.BKContentMode.FIT);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        this.addView(mImageView);
    }

    /**
     * Reads every sprite property, prepares either the frame images or one image, then shows frame
     * 0. Defaults are 0.2 s per frame, repeat once, no delay and scale 1.
     */
    @Override
    public void setObject(final PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        String filename;
        int frameCount;
        String repeat;

        filename = helper.valueForProperty("filename", "");

        frameCount = helper.intValueForProperty("frame-count", 0);

        repeat = helper.valueForProperty("repeat", "1");

        mAudio = helper.valueForProperty("audio", "");
        // Seconds per frame; tickTimer passes 0.2 to the timer as 200 ms.
        mFs = helper.floatValueForProperty("fs", 0.2f);
        mDelay = helper.floatValueForProperty("delay", 0);
        mLastFrameIsFirst = helper.boolValueForProperty("last-frame-is-first", false);
        mHidesWhenStopped = helper.boolValueForProperty("hides-when-stopped", false);

        mFadeIn = helper.boolValueForProperty("fadein", false);
        mFadeInDuration = helper.floatValueForProperty("fadein-duration", 0.2f);

        mTouchable = helper.boolValueForProperty("touchable", false);
        mPlayWhenTouched = helper.boolValueForProperty("play-when-touched", false);
        mStopWhenTouched = helper.boolValueForProperty("stop-when-touched", false);

        mHidesAfterTime = helper.floatValueForProperty("hides-after-time", 0);

        mRotatable = helper.boolValueForProperty("rotatable", false);
        mScale = helper.floatValueForProperty("scale", 1);
        mMotion = helper.valueForProperty("motion", "");

        if (frameCount > 0) {
            // コマ送りアニメーションである。

            mFrameCount = frameCount;

            // Frame names count from 1: "walk.png" with frame-count 3 gives walk_1.png, walk_2.png
            // and walk_3.png.
            String[] token = filename.split("\\.");
            ArrayList<String> imageNames = new ArrayList<String>();
            for (int i = 0; i < mFrameCount; i++) {
                final String imageName = String.format("%s_%d.%s", token[0], i+1, token[1]);
                imageNames.add(imageName);
            }

            final HashMap<String,Drawable> imageDict = new HashMap<String,Drawable>();
            for (final String imageName : imageNames) {
                // Frames already available go straight into the map. Each missing frame is
                // counted, loaded asynchronously and replaced by the default image meanwhile. Its
                // callback later overwrites the entry in the same map and publishes the map.
                PapyrusImage image = getImageNamed(imageName, this.isImageDownloadable());
                if (image != null) {
                    imageDict.put(imageName, image.getDrawable());
                } else {
                    mLazyPlaying = true;
                    mPendingFrames++;
                    loadImageForName(imageName, new RunBlock() {
                        public void run(Object object) {
                            PapyrusImage image = (PapyrusImage)object;
                            imageDict.put(imageName, image.getDrawable());
                            mPendingFrames--;
                            PapyrusSpriteView.this.setImages(imageDict);
                        }
                    });
                    imageDict.put(imageName, getDefaultImage().getDrawable());
                }
            }

            this.setImageNames(imageNames);
            // If any frame is pending, mImages stays null until the first load callback calls
            // setImages, so setAnimationFrame shows nothing from the map before then.
            if (mLazyPlaying == false) {
                this.setImages(imageDict);
            }

        } else {
            // 一枚画像のコンテンツである。

            PapyrusImage image = getImageNamed(filename, this.isImageDownloadable());
            if (image != null) {
                this.setImage(image.getDrawable());
            } else {
                // A still image that must be loaded shows the default image until the callback
                // swaps in the loaded drawable.
                loadImageForName(filename, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        PapyrusImage image = (PapyrusImage)object;
                        PapyrusSpriteView.this.setImage(image.getDrawable());
                    }
                });
                setImage(getDefaultImage().getDrawable());
            }
        }

        // repeat "0" means no end. It becomes Integer.MAX_VALUE - 1 cycles, and only reaching 0
        // stops the timer.
        if (repeat.equals("0")) {
            mRepeat = Integer.MAX_VALUE - 1;
        } else {
            mRepeat = BKString.getIntegerValue(repeat);
        }

        // Fade-in sprites start transparent; startAnimation brings them to full alpha.
        if (mFadeIn) {
            this.setAlpha(0);
        }

        // Params are read only when an action is named, so otherwise they stay null.
        mActionWhenFinished = valueForProperty("action-when-finished", null);
        if (mActionWhenFinished != null) {
            mParamsWhenFinished = paramsForProperty("params-when-finished");
        }

        mActionWhenTouched = valueForProperty("action-when-touched", null);
        if (mActionWhenTouched != null) {
            mParamsWhenTouched = paramsForProperty("params-when-touched");
        }

        // For a still image mFrameCount is 0, so this changes nothing.
        setAnimationFrame(0);
    }

    /* Public Methods */

    public void setAudio(String audio) {
        mAudio = audio;
    }

    public void setImage(Drawable image) {
        mImageView.setImageDrawable(image);
    }

    public Drawable getImage() {
        return mImageView.getImageDrawable();
    }

    public void setImageNames(ArrayList<String> imageNames) {
        mImageNames = imageNames;
    }

    public ArrayList<String> getImageNames() {
        return mImageNames;
    }

    /**
     * Frames are looked up here by the names from setImageNames. Load callbacks call this again
     * with the same map object.
     */
    public void setImages(HashMap<String,Drawable> images) {
        mImages = images;
    }

    private void setScaleMode(BKView.BKContentMode scaleMode) {
        mImageView.setScaleMode(scaleMode);
    }

    private BKView.BKContentMode getScaleMode() {
        return mImageView.getScaleMode();
    }

    /* Private Methods */

    private void playAudio() {
        String path;
        // Resolves the audio name in the "Audios" resources; nothing plays when no path is found.
        path = getResourcePathWithName(mAudio, "Audios");
        if (path != null) {
            mAudioPlayer.playWithURL(URLUtils.getFileURLWithPath(path), BKMediaTime.getFullTime());
        }
    }

    private void stopAudio() {
        mAudioPlayer.stop();
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // Only frame animations start on activation, and play-when-touched sprites wait for a
        // touch instead.
        if (mFrameCount > 0) {
            if (mPlayWhenTouched == false) {
                doAnimation();
            }
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Besides stopping the timer, this drops pending delayed start, hide and polling runnables
        // so none fires after deactivation.
        stopAnimation();
        mHandler.removeCallbacksAndMessages(null);
    }

    private boolean doMotion() {
        if (mMotion == null) {
            return false;
        }

        this.setAlpha(1);
        mImageView.setTransform(AffineTransform.makeScale(mScale, mScale));

        if (mMotion.equals("scale-zoom")) {
            float scaleTo = floatValueForProperty("scale-to", 0);
            float duration = floatValueForProperty("motion-duration", 3);
            final float finalScale;
            if (scaleTo == 0) {
                finalScale = 0.01f;
            } else {
                finalScale = scaleTo;
            }
            BKAnimator.animateWithDuration((long)duration * 1000, new Runnable() {
                public void run() {
                    mImageView.setTransform(AffineTransform.makeScale(finalScale, finalScale));
                }
            }, new BKAnimator.AnimationHandler() {
                @Override
                public void onComplete() {
                    if (mActionWhenFinished.length() > 0) {
                        PapyrusActionParams params;
                        if (mParamsWhenFinished != null) {
                            params = new PapyrusDataActionParams(mParamsWhenFinished);
                        } else {
                            params = new PapyrusObjectActionParams(getObject());
                            params.setPrefix("finished-");
                        }
                        getDelegate().objectViewDidFireAction(PapyrusSpriteView.this, mActionWhenFinished, params);
                    }
                }
            });
            return true;
        }

        return false;
    }

    // 全ての画像を読み込むとダウンロードが発生するもの。
    // デフォルトの画像を登録しておいて処理をする。
    //　画像を読み終わったタイミングでアニメーションする感じ。

    private void doAnimation() {
        // While frames load, doAnimation re-posts itself every 10 ms. The call that sees
        // mPendingFrames at 0 clears the flag, so the already-posted next call runs the body
        // below.
        if (mLazyPlaying) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doAnimation();
                }
            }, 10);
            if (mPendingFrames == 0) {
                mLazyPlaying = false;
            }
            return;
        }

        // Audio starts at once, before any delay or fade-in.
        if (mAudio.length() > 0) { playAudio(); }

        if (mFadeIn) { this.setAlpha(0); }

        // Cancelling first keeps a repeated call from leaving two timers running.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        setAnimationFrame(0);

        // mDelay is in seconds: 0.5 waits 500 ms before startAnimation.
        if (mDelay > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAnimation();
                }
            }, (long)(mDelay * 1000));
        } else {
            startAnimation();
        }

        // The hide time counts from this call, not from the end of the delay, and hiding does not
        // cancel the frame timer.
        if (mHidesAfterTime > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideAnimation();
                }
            }, (long)(mHidesAfterTime * 1000));
        }
    }

    private void startAnimation() {
        // Without fade-in the sprite is shown at once. With fade-in, alpha animates to 1 over
        // fadein-duration, and the frame timer starts only when that animation completes.
        if (mFadeIn == false) { this.setAlpha(1); }
        if (mFadeIn) {
            BKAnimator.animateWithDuration((long)(mFadeInDuration * 1000), new Runnable() {
                public void run() {
                    PapyrusSpriteView.this.setAlpha(1);
                }
            }, new BKAnimator.AnimationHandler() {
                public void onComplete() {
                    tickTimer();
                }
            });
        } else {
            tickTimer();
        }
    }

    private void tickTimer() {
        // Each run restarts at index 0 with the full repeat count.
        mStep = 0;
        mRepeatStep = mRepeat;
        // The handler uses the main looper, so ticks run on the main thread.
        mTimer = TimerUtils.createScheduledTimer((long)(mFs * 1000), true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Ticks still queued after a cancel find mTimer null and are dropped.
                if (mTimer != null) {
                    animationTimerCallback();
                }
            }
        });
    }

    private void stopAnimation() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // Stopping may hide the sprite and may reset it to frame 0; otherwise the last shown frame
        // stays.
        if (mHidesWhenStopped) {
            hideAnimation();
        }

        if (mLastFrameIsFirst) {
            setAnimationFrame(0);
        }
    }

    /**
     * Hides by alpha only, leaving the view in place, and resets to the first frame.
     */
    private void hideAnimation() {
        this.setAlpha(0);
        setAnimationFrame(0);
    }

    private boolean isAnimating() {
        return mTimer != null;
    }

    /**
     * Shows one frame per tick and counts a cycle each time the index wraps. Example with 3 frames
     * and repeat 1: ticks show frames 1 and 2. The next wrap drops mRepeatStep to 0 and stops with
     * frame 2 still showing. With repeat 2, the first wrap shows frame 0 and goes on.
     */
    private void animationTimerCallback() {
        if (isAnimating()) {
            int nextFrame = mStep;
            nextFrame++;
            if (nextFrame >= mFrameCount) {
                if (mRepeatStep > 0) {
                    mRepeatStep--;
                }
                nextFrame = 0;
            }
            // Only the untouched endless count matches here. After a wrap it is one lower and
            // falls through, but keeps running because only 0 stops.
            if (mRepeatStep == Integer.MAX_VALUE - 1) {
                // 繰り返し続けるときの処理なので何もしない。
            } else if (mRepeatStep == 0) {
                stopAnimation();
                return;
            }
            setAnimationFrame(nextFrame);
        }
    }

    private void setAnimationFrame(int step) {
        // Ignores indices past the last frame and any call made before images are set.
        if (step < mFrameCount && mImages != null) {
            mStep = step;
            String imageName = mImageNames.get(step);
            mImageView.setImageDrawable(mImages.get(imageName));
        }
    }

    /* Delegate */

    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean successful) {

    }

    /* Override Methods */

    @Override
    public void touchesBegan(MotionEvent touch) {
        super.touchesBegan(touch);

        // The press point is the fixed pivot for the drag angle and is not updated while moving.
        if (mRotatable) {
            mPreviousPoint = BKView.getLocationInView(touch, this);
        }
    }

    @Override
    public void touchesMoved(MotionEvent touch) {
        super.touchesMoved(touch);

        if (mRotatable) {
            Point touchPoint = BKView.getLocationInView(touch, this);
            transformSpinnerWithTouchPoint(touchPoint);
        }
    }

    @Override
    public void touchesEnded(MotionEvent touch) {
        super.touchesEnded(touch);

        // Only touchable sprites react. A named touch action takes precedence. Otherwise a running
        // animation stops only with stop-when-touched, and a stopped one restarts through
        // startAnimation without the audio, delay or frame reset of doAnimation.
        if (mTouchable) {
            if (mActionWhenTouched != null && mActionWhenTouched.length() > 0) {
                PapyrusActionParams params;
                if (mParamsWhenTouched != null) {
                    params = new PapyrusDataActionParams(mParamsWhenTouched);
                } else {
                    // Without explicit params, the object's own properties are passed under the
                    // "touched-" prefix.
                    params = new PapyrusObjectActionParams(getObject());
                    params.setPrefix("touched-");
                }
                getDelegate().objectViewDidFireAction(this, mActionWhenTouched, params);
            } else {
                if (isAnimating()) {
                    if (mStopWhenTouched) {
                        mTimer.cancel();
                        stopAnimation();
                        stopAudio();
                    }
                } else {
                    startAnimation();
                }
            }
        }
    }

    /* Private Methods */

    private void transformSpinnerWithTouchPoint(Point touchPoint) {
        // Takes the angle of the vector from the current touch to the press point. Example: press
        // (100,100) and touch (100,50) give atan2(50, 0) = 90 degrees. The rotation is set on this
        // whole view, not on the image view.
        double delta_x = mPreviousPoint.x - touchPoint.x;
        double delta_y = mPreviousPoint.y - touchPoint.y;

        double radians = Math.atan2(delta_y, delta_x);
        double degrees = Math.toDegrees(radians);

        setTransform(AffineTransform.makeRotation((float)degrees));
    }

    @Override
    public void release() {
        // Stops the timer, callbacks and audio, frees the player, and drops images and strings.
        if (mTimer != null) { mTimer.cancel(); mTimer = null; }
        mHandler.removeCallbacksAndMessages(null);
        stopAudio();
        mAudioPlayer.release();

        mImageView.setImageDrawable(null);
        mImageNames = null;
        mImages = null;
        mAudio = null;
        mMotion = null;
        mActionWhenFinished = null;
        mActionWhenTouched = null;
    }
}
