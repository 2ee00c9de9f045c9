/*
 * Value object that pairs a tag string with a string resource id, with equality and hashing over
 * both fields.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

public final class FeedbackTag {
    public final String value;
    public final int labelResId;

    public FeedbackTag(String value, int labelResId) {
        super();
        this.value = value;
        this.labelResId = labelResId;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("FeedbackTag(value=").append(this.value).append(", labelResId=");
        return builder.append(this.labelResId).append(")").toString();
    }

    @Override
    public final int hashCode() {
        // Computes the value's hash times 31 plus the label id; for example, a value hash of 10
        // and an id of 3 give 313. A null value throws here.
        return Integer.hashCode(this.labelResId) + this.value.hashCode() * 31;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FeedbackTag)) {
            return false;
        }
        FeedbackTag that = (FeedbackTag) other;
        return this.value.equals(that.value)
                && this.labelResId == that.labelResId;
    }
}
