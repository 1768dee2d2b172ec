/*
 * Layout enums for orientation and nine-way gravity, with float wrappers around Math's degree and
 * radian conversions.
 */
package net.jalsavo.papyrus.basekit;

public class BKGeometry {

    /* Graphics Extensions */

    public enum BKOrientation {
        Horizontal,
        Vertical
    }

    public enum BKGravity {
        Center,
        Top,
        Bottom,
        Left,
        Right,
        TopLeft,
        BottomLeft,
        TopRight,
        BottomRight;

        /**
         * Each test checks one edge, so a corner counts for two edges: TopLeft makes both isTop
         * and isLeft true.
         */
        public static boolean isTop(BKGravity gravity) {
            return (gravity == Top || gravity == TopLeft || gravity == TopRight);
        }

        public static boolean isBottom(BKGravity gravity) {
            return (gravity == Bottom || gravity == BottomLeft || gravity == BottomRight);
        }

        public static boolean isLeft(BKGravity gravity) {
            return (gravity == Left || gravity == TopLeft || gravity == BottomLeft);
        }

        public static boolean isRight(BKGravity gravity) {
            return (gravity == Right || gravity == TopRight || gravity == BottomRight);
        }

        /**
         * Horizontally centred means there is no Left or Right part, so Center, Top and Bottom
         * qualify; TopLeft fails both centre tests.
         */
        public static boolean isHorzCenter(BKGravity gravity) {
            return (gravity == Center || gravity == Top || gravity == Bottom);
        }

        public static boolean isVertCenter(BKGravity gravity) {
            return (gravity == Center || gravity == Left || gravity == Right);
        }
    }

    public static float radiansToDegrees(float radians) {
        // Widens to double for Math.toDegrees and narrows the result back, so only float precision
        // is kept; pi as a float gives about 180.
        return (float)Math.toDegrees((double)radians);
    }

    public static float degreesToRadians(float degrees) {
        return (float)Math.toRadians((double)degrees);
    }

}
