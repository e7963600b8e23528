/*
 * Builds a scrolling grid of plain colour swatches. buildColorPalette produces the list of ARGB
 * ints, and toColorInt converts each HSV triple at full opacity. createColorGrid binds the list to
 * a GridView whose adapter turns every cell into an empty, square, coloured TextView.
 */
package com.melromex.helper;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

public class ColorGridHelper {

    /**
     * Side length of a swatch and the grid's column width, in pixels.
     */
    private static int cellSize = 60;

    public static View createColorGrid(Context context) {
        GridView gridView = new GridView(context);

        gridView.setLayoutParams(new GridView.LayoutParams(
                GridView.LayoutParams.MATCH_PARENT,
                GridView.LayoutParams.MATCH_PARENT));

        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(cellSize);
        gridView.setHorizontalSpacing(0);
        gridView.setVerticalSpacing(0);
        // AUTO_FIT fits as many cellSize columns as possible, and stretching spreads the leftover
        // width across them. For example, a 400 px grid minus 10 px of padding fits six 60 px
        // columns, and each stretches to 65.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setBackgroundColor(Color.TRANSPARENT);
        gridView.setPadding(5, 5, 5, 5);
        gridView.setGravity(Gravity.CENTER);

        final ArrayList<Integer> colors = buildColorPalette();

        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(
                context, android.R.layout.simple_list_item_1, colors) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setBackgroundColor(colors.get(position));
                // The adapter's default text is cleared so each cell shows only its colour.
                tv.setText("");
                tv.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT));

                AbsListView.LayoutParams params = (AbsListView.LayoutParams) tv.getLayoutParams();
                params.width = cellSize;
                params.height = cellSize;
                tv.setLayoutParams(params);
                tv.requestLayout();

                return tv;
            }
        };

        gridView.setAdapter(adapter);

        return gridView;
    }


    /**
     * Hue runs from 0 to 360 in steps of 20, giving 19 values per pass. The order is saturated
     * colours, then three lighter tints per hue, then two darker shades, then a zero-saturation
     * grey ramp from black in value steps of 0.1.
     */
    public static ArrayList<Integer> buildColorPalette() {
        ArrayList<Integer> colors = new ArrayList<Integer>();

        for (float h = 0; h <= 360; h+=20) {
            colors.add(toColorInt(h, 1.0f, 1.0f));
        }

        for (float h = 0; h <= 360; h+=20) {
            colors.add(toColorInt(h, 0.25f, 1.0f));
            colors.add(toColorInt(h, 0.50f, 1.0f));
            colors.add(toColorInt(h, 0.75f, 1.0f));
        }

        for (float h = 0; h <= 360; h+=20) {
            colors.add(toColorInt(h, 1.0f, 0.50f));
            colors.add(toColorInt(h, 1.0f, 0.75f));
        }

        for (float v = 0; v <= 1.0f; v += 0.1f) {
            colors.add(toColorInt(0, 0, v));
        }

        return colors;
    }

    /**
     * h is in degrees, s and v run from 0 to 1, and alpha is fixed at 255.
     */
    public static int toColorInt(float h, float s, float v) {
        float[] arr = {h, s, v};
        return Color.HSVToColor(255, arr);
    }
}
