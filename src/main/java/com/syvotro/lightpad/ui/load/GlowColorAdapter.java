/*
 * Lists the palette colors in a RecyclerView, plus one extra row for a starting color that the
 * palette lacks, and marks the selected row with a check icon. Row positions map straight to
 * palette indexes through ColorPalette.colorAt, and a null result stands for the extra row. A row
 * click passes its position to the listener and then moves the check mark by rebinding every row.
 */
package com.syvotro.lightpad.ui.load;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotro.lightpad.R;

class GlowColorAdapter extends RecyclerView.Adapter<GlowColorAdapter.GlowColorViewHolder> {
    interface OnColorClickListener {
        void onColorSelected(int index);
    }

    private final OnColorClickListener listener;
    private final RgbColor customColor;
    /**
     * Compared with equals in bindHolder to decide which row shows the check icon.
     */
    private RgbColor selectedColor;

    GlowColorAdapter(RgbColor current, OnColorClickListener listener) {
        selectedColor = current;
        this.listener = listener;

        // A color missing from the palette is listed as an extra entry after the palette colors
        customColor = ColorPalette.indexOfColor(selectedColor) < 0 ? selectedColor : null;
    }

    /**
     * A position past the palette gives null from colorAt, so the extra row's color is selected
     * instead; every row is then rebound so the old check icon is cleared.
     */
    private void select(int index) {
        selectedColor = ColorPalette.colorAt(index);
        if (selectedColor == null) selectedColor = customColor;
        notifyDataSetChanged();
    }

    public GlowColorViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_glow_color_list_item, parent, false);
        return new GlowColorViewHolder(v);
    }

    /**
     * The click handler captures the position given at bind time, so the listener receives the
     * same index that picked this row's color.
     */
    public void bindHolder(GlowColorViewHolder holder, final int position) {
        RgbColor color = ColorPalette.colorAt(position);
        if (color == null) color = customColor;
        if (color != null) {
            holder.nameText.setText(color.getLabel());
            holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, color.equals(selectedColor) ? R.drawable.ic_check : 0, 0);
            // The value from getSwatchColor is passed as the tint color.
            holder.swatch.setColorFilter(color.getSwatchColor(), PorterDuff.Mode.DARKEN);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onColorSelected(position);
                    select(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // For example, a ten-color palette with a current color outside it gives 11 rows, the last
        // being the custom one.
        return ColorPalette.getColors().size() + (customColor != null ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(GlowColorViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public GlowColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class GlowColorViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final TextView nameText;
        final ImageView swatch;

        GlowColorViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.text);
            swatch = (ImageView) itemView.findViewById(R.id.lightpad_glow_color);
        }
    }
}
