/*
 * Holds a fixed, ordered palette of RgbColor entries built once by the static initializer and
 * offers lookups by list position, by equality and by four channel values. The order of the add
 * calls defines each entry's index, so indexOfColor and colorAt are inverses for entries in the
 * list. Lookups never use the display name, and two entries share the name "Orange". The list is
 * returned without copying, so any change a caller makes to it shifts the indexes seen by every
 * other method.
 */
package com.syvotro.lightpad.ui.load;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * This provides a color-palette for user to select-from
 */
class ColorPalette {
    /**
     * Shared by every lookup and filled only in the static block below; getColors hands out this
     * same instance.
     */
    private final static List<RgbColor> colors = new ArrayList<>();

    static { // Initialize the static colors list...
        // Index 0; the add order here is the index order used by colorAt and indexOfColor.
        colors.add(RgbColor.create(  3, 229, 226,   0, 1f, "Blue", Color.rgb(  3, 229, 226)));
        colors.add(RgbColor.create(255,  86,   0,   0, 1f, "Orange", Color.rgb(255,  86,   0)));
        colors.add(RgbColor.create(142,   0, 255,   0, 1f, "Purple", Color.rgb(142,   0, 255)));
        // The only entry whose fourth create argument is nonzero; its Color.rgb value is white
        // even though its first three arguments are all zero.
        colors.add(RgbColor.create(  0,   0,   0, 255, 1f, "White", Color.rgb(255, 255, 255)));
        // For this entry and the next three, the Color.rgb value differs from the first three
        // create arguments, so the two must not be assumed equal.
        colors.add(RgbColor.create(  0,   0, 255,   0, 1f, "Blueberry", Color.rgb( 17, 148, 255)));
        colors.add(RgbColor.create(255,  53, 128,   0, 1f, "Bubble Gum", Color.rgb(242, 138, 193)));
        colors.add(RgbColor.create(255,   0, 191,   0, 1f, "Dragon Fruit", Color.rgb(255,  86, 190)));
        colors.add(RgbColor.create(127,   0, 255,   0, 1f, "Grape", Color.rgb(210, 112, 249)));
        colors.add(RgbColor.create(255,  53,  53,   0, 1f, "Grapefruit", Color.rgb(255,  53,  53)));
        colors.add(RgbColor.create( 53, 179, 255,   0, 1f, "Ice", Color.rgb( 53, 179, 255)));
        colors.add(RgbColor.create(154,  53, 255,   0, 1f, "Lavender", Color.rgb(154,  53, 255)));
        colors.add(RgbColor.create(255, 255,   0,   0, 1f, "Lemon", Color.rgb(255, 255,   0)));
        colors.add(RgbColor.create(  0, 255,   0,   0, 1f, "Lime", Color.rgb(  0, 255,   0)));
        colors.add(RgbColor.create(127, 255,   0,   0, 1f, "Melon", Color.rgb(127, 255,   0)));
        colors.add(RgbColor.create( 41, 255,  10,   0, 1f, "Mint", Color.rgb( 41, 255,  10)));
        // A second entry named "Orange" with different values from index 1; name alone does not
        // identify an entry.
        colors.add(RgbColor.create(255,  30,   0,   0, 1f, "Orange", Color.rgb(255,  30,   0)));
        colors.add(RgbColor.create( 53, 103, 255,   0, 1f, "Periwinkle", Color.rgb( 53, 103, 255)));
        colors.add(RgbColor.create( 31,   0, 255,   0, 1f, "Plum", Color.rgb( 31,   0, 255)));
        colors.add(RgbColor.create( 80, 220,   0,   0, 1f, "Pomelo", Color.rgb( 80, 220,   0)));
        colors.add(RgbColor.create(255,  10,  10,   0, 1f, "Raspberry", Color.rgb(255,  10,  10)));
        colors.add(RgbColor.create(  0, 255, 255,   0, 1f, "Sky", Color.rgb(  0, 255, 255)));
        colors.add(RgbColor.create(255,   0,   0,   0, 1f, "Strawberry", Color.rgb(255,   0,   0)));
        colors.add(RgbColor.create( 59, 255,  31,   0, 1f, "Sweetsop", Color.rgb( 59, 255,  31)));
        colors.add(RgbColor.create(255,  95,   0,   0, 1f, "Tangerine", Color.rgb(255,  95,   0)));
        colors.add(RgbColor.create(  0, 159, 255,   0, 1f, "Water", Color.rgb(  0, 159, 255)));
    }

    static int indexOfColor(RgbColor color) {
        // Relies on RgbColor equality and returns -1 when no entry is equal.
        return colors.indexOf(color);
    }

    static RgbColor colorAt(int index) {
        // Out-of-range indexes give null instead of throwing; with the 25 entries above,
        // colorAt(24) is "Water" and colorAt(25) is null.
        return (index < 0 || index >= colors.size()) ? null : colors.get(index);
    }

    static RgbColor findColor(int red, int green, int blue, int white) {
        // Linear scan in list order, so if several entries match, the lowest index wins.
        for (RgbColor color : colors) {
            if (color.matches(red, green, blue, white)) {
                return color;
            }
        }
        // Null means no palette entry matches these four values.
        return null;
    }

    static List<RgbColor> getColors() {
        // The live backing list, not a copy.
        return colors;
    }

}
