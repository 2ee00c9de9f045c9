/*
 * Immutable value holding one wave's drawing parameters: color, stroke width, amplitude,
 * frequency, speed, phase offset and alpha. It compares, hashes and prints field by field.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

public final class WaveStyle {
    public final int color;
    public final float lineWidth;
    public final float amplitude;
    public final float frequency;
    public final float speed;
    public final float phaseOffset;
    public final float alpha;

    public WaveStyle(int color, float lineWidth, float amplitude, float frequency, float speed, float phaseOffset,
            float alpha) {
        this.color = color;
        this.lineWidth = lineWidth;
        this.amplitude = amplitude;
        this.frequency = frequency;
        this.speed = speed;
        this.phaseOffset = phaseOffset;
        this.alpha = alpha;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WaveStyle)) {
            return false;
        }
        WaveStyle other = (WaveStyle) o;
        if (color != other.color) {
            return false;
        }
        // Float.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0. This
        // matches Float.hashCode and keeps equal styles hashing alike.
        if (Float.compare(lineWidth, other.lineWidth) != 0) {
            return false;
        }
        if (Float.compare(amplitude, other.amplitude) != 0) {
            return false;
        }
        if (Float.compare(frequency, other.frequency) != 0) {
            return false;
        }
        if (Float.compare(speed, other.speed) != 0) {
            return false;
        }
        if (Float.compare(phaseOffset, other.phaseOffset) != 0) {
            return false;
        }
        return Float.compare(alpha, other.alpha) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order, adding each hash and then multiplying by 31. The
        // last field, alpha, is added without a multiply, giving ((h(color)·31 + h(lineWidth))·31
        // + …)·31 + h(alpha).
        int result = Integer.hashCode(color) * 31;
        result = (Float.hashCode(lineWidth) + result) * 31;
        result = (Float.hashCode(amplitude) + result) * 31;
        result = (Float.hashCode(frequency) + result) * 31;
        result = (Float.hashCode(speed) + result) * 31;
        result = (Float.hashCode(phaseOffset) + result) * 31;
        return Float.hashCode(alpha) + result;
    }

    @Override
    public final String toString() {
        return "WaveStyle(color=" + color + ", lineWidth=" + lineWidth + ", amplitude=" + amplitude + ", frequency="
                + frequency + ", speed=" + speed + ", phaseOffset=" + phaseOffset + ", alpha=" + alpha + ")";
    }
}
