/*
 * Holds an immutable key area made of horizontal bounds plus a visual box, with value semantics:
 * two instances are equal, and hash alike, exactly when all six floats match.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

public final class KeyBounds {
    public final float left;
    public final float right;
    public final float visualBottom;
    public final float visualLeft;
    public final float visualRight;
    public final float visualTop;

    /**
     * The argument order differs from the field order: left and right come first, then the visual
     * box as left, top, right, bottom.
     */
    public KeyBounds(float left, float right, float visualLeft, float visualTop, float visualRight, float visualBottom) {
        this.left = left;
        this.right = right;
        this.visualLeft = visualLeft;
        this.visualTop = visualTop;
        this.visualRight = visualRight;
        this.visualBottom = visualBottom;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyBounds)) {
            return false;
        }
        KeyBounds keyBounds = (KeyBounds) obj;
        // Float.compare rather than == makes NaN equal to NaN and 0.0f differ from -0.0f, which
        // keeps equals consistent with Float.hashCode.
        if (Float.compare(this.left, keyBounds.left) != 0) {
            return false;
        }
        if (Float.compare(this.right, keyBounds.right) != 0) {
            return false;
        }
        if (Float.compare(this.visualLeft, keyBounds.visualLeft) != 0) {
            return false;
        }
        if (Float.compare(this.visualTop, keyBounds.visualTop) != 0) {
            return false;
        }
        if (Float.compare(this.visualRight, keyBounds.visualRight) != 0) {
            return false;
        }
        return Float.compare(this.visualBottom, keyBounds.visualBottom) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds the six fields with the multiplier 31 in constructor order, so swapping two
        // different values usually changes the hash.
        return (((((((((Float.hashCode(this.left) * 31) + Float.hashCode(this.right)) * 31) + Float.hashCode(this.visualLeft)) * 31) + Float.hashCode(this.visualTop)) * 31) + Float.hashCode(this.visualRight)) * 31) + Float.hashCode(this.visualBottom);
    }

    @Override
    public final String toString() {
        return "Item(left=" + this.left + ", right=" + this.right + ", visualLeft=" + this.visualLeft + ", visualTop=" + this.visualTop + ", visualRight=" + this.visualRight + ", visualBottom=" + this.visualBottom + ")";
    }
}
