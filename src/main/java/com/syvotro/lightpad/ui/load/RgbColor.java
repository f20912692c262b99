package com.syvotro.lightpad.ui.load;

import java.util.Objects;

/**
 * Represents a single RGB value with white, and some associated metadata: a label, a swatch color
 * and a scale value.
 *
 * Color equality is based solely on the RGB, white and scale values.
 */
class RgbColor {

    private final int red;
    private final int green;
    private final int blue;
    private final int white;
    private final String label;
    private final int swatchColor;
    private final float scale;

    private RgbColor(int red, int green, int blue, int white, float scale,
                     String label, int swatchColor) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.white = white;
        this.label = label;
        this.swatchColor = swatchColor;
        this.scale = scale;
    }

    // Clamps a channel value into [min, max]
    private static class ChannelClamp {
        /**
         * Below min gives min, e.g. clamp(-4, 0, 255) = 0 and clamp(300, 0, 255) = 255.
         */
        static int clamp(int c, int min, int max) {
            int rval = min;
            if (c >= min) {
                rval = (c > max) ? max : c;
            }
            return rval;
        }
    }

    /**
     * The four channels are clamped to 0 to 255. scale, label and swatch color are stored unchecked.
     */
    static RgbColor create(int red, int green, int blue, int white, float scale,
                           String label, int swatchColor) {
        red = ChannelClamp.clamp(red, 0, 255);
        green = ChannelClamp.clamp(green, 0, 255);
        blue = ChannelClamp.clamp(blue, 0, 255);
        white = ChannelClamp.clamp(white, 0, 255);
        return new RgbColor(red, green, blue, white, scale, label, swatchColor);
    }

    private float getScale() {
        return scale;
    }

    int getSwatchColor() {
        return swatchColor;
    }

    /**
     * Ignores scale, unlike equals, so a color can match without being equal.
     */
    boolean matches(int red, int green, int blue, int white) {
        return (this.red == red) && (this.green == green) &&
                (this.blue == blue) && (this.white == white);
    }

    int getRed() {
        return red;
    }

    int getGreen() {
        return green;
    }

    int getBlue() {
        return blue;
    }

    int getWhite() {
        return white;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RgbColor)) {
            return false;
        }
        RgbColor other = (RgbColor)obj;
        return (other.getRed() == getRed() && other.getGreen() == getGreen() &&
                other.getBlue() == getBlue() && other.getWhite() == getWhite() &&
                other.getScale() == getScale());
    }

    String getLabel() {
        return label;
    }

    @Override
    public int hashCode() {
        // Built from the same five fields that equals compares, so equal colors hash alike. Label
        // and swatch color are left out of both.
        return Objects.hash(getRed(), getBlue(), getGreen(), getWhite(), getScale());
    }

}
