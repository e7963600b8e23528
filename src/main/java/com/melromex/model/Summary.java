/*
 * Describes one summary box: border and color strings, four integer margins, a query string and an
 * ordered list of text lines.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class Summary {

    private String border;
    private int bottomMargin;
    private String color;
    private int leftMargin;
    private String query;
    private int rightMargin;

    /**
     * Starts empty and has no setter, so it changes only through the list that getTexts returns.
     */
    private List<Summary.Text> texts = new ArrayList<>();
    private int topMargin;


    public String getBorder() {
        return border;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public String getColor() {
        return color;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public String getQuery() {
        return query;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public List<Text> getTexts() {
        return texts;
    }

    public int getTopMargin() {
        return topMargin;
    }

    /**
     * Non-static inner class, so each Text instance needs an enclosing Summary; code outside
     * Summary creates one with the form summary.new Text().
     */
    public class Text {

        private String color;
        private int size;
        private boolean bold;
        /**
         * Stored as an int like size, so an unset alignment or size reads 0.
         */
        private int alignment;
        private String li;
        private String ri;
        private String value;


        public int getAlignment() {
            return alignment;
        }

        public String getColor() {
            return color;
        }

        public String getLi() {
            return li;
        }

        public String getRi() {
            return ri;
        }

        public int getSize() {
            return size;
        }

        public String getValue() {
            return value;
        }

        public boolean isBold() {
            return bold;
        }
    }
}
