/*
 * Keeps an ordered list of sprite motions along with movable, rotatable, scalable and touchable
 * flags. play hands each motion to playMotion in list order, and animateViewForMotionWithReverse
 * branches on a motion's type string.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

public class BKSpriteView {
  private ArrayList<BKSpriteViewMotion> mMotions = new ArrayList<BKSpriteViewMotion>();
  private boolean mMovable;
  private boolean mRotatable;
  private boolean mScalable;
  private boolean mTouchable;

  public void play() {
    playMotions();
  }

  public void stop() {

  }

  public void pause() {

  }

  public void resume() {

  }

  public void animateViewForMotionWithReverse(BKSpriteViewMotion motion, boolean reverse) {
    // Uses case-sensitive equals on the type, so a null type throws NullPointerException.
    if (motion.getType().equals("scale")) {

    } else if (motion.getType().equals("move")) {

    } else if (motion.getType().equals("rotate")) {

    } else if (motion.getType().equals("fade")) {

    }
  }

  public void playMotion(BKSpriteViewMotion motion) {
  }

  public void playReverseMotion(BKSpriteViewMotion motion) {
  }

  public void playMotions() {
    for (BKSpriteViewMotion motion : mMotions) {
      playMotion(motion);
    }
  }

  public void stopMotions() {

  }

  public void pauseMotions() {

  }

  public void resumeMotions() {

  }
}
