/*
 * Groups small serializable geometry holders with public fields, used for page sizes and
 * page-fraction frames in the model, and two string helpers for colors and booleans read from the
 * document.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * Geometry types and value helpers shared by the document model.
 */
public class Constants {

    public enum FileSourceType { File, Folder, URL }

    public static class Point implements Serializable {
        private static final long serialVersionUID = 1L;
        public double x;
        public double y;

        public Point() {
        }

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class Size implements Serializable {
        private static final long serialVersionUID = 1L;
        public double width;
        public double height;

        public Size() {
        }

        public Size(double width, double height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Rect implements Serializable {
        private static final long serialVersionUID = 1L;
        public Point origin = new Point();
        public Size size = new Size();

        public Rect() {
        }

        public Rect(double x, double y, double width, double height) {
            origin.x = x;
            origin.y = y;
            size.width = width;
            size.height = height;
        }

        /**
         * Zero or negative width or height counts as empty.
         */
        public boolean isEmpty() {
            return size.width <= 0 || size.height <= 0;
        }

        /** True when both rects share an area. */
        public boolean isIntersect(Rect r) {
            // Edges are exclusive, so rects that only touch, like x 0 to 10 and 10 to 20, don't
            // intersect; a null rect never does.
            return r != null && origin.x < r.origin.x + r.size.width && r.origin.x < origin.x + size.width
                    && origin.y < r.origin.y + r.size.height && r.origin.y < origin.y + size.height;
        }

        /** Clips this rect to r, as android.graphics.Rect.intersect does; false (and unchanged) when they don't meet. */
        public boolean intersect(Rect r) {
            // Checked first so that a miss leaves this rect unchanged.
            if (!isIntersect(r))
                return false;
            // Example: (0,0,10,10) clipped by (5,5,10,10) becomes origin (5,5) with size 5 by 5.
            double left = Math.max(origin.x, r.origin.x), top = Math.max(origin.y, r.origin.y);
            double right = Math.min(origin.x + size.width, r.origin.x + r.size.width);
            double bottom = Math.min(origin.y + size.height, r.origin.y + r.size.height);
            origin.x = left;
            origin.y = top;
            size.width = right - left;
            size.height = bottom - top;
            return true;
        }

        /**
         * Left and top edges are inside, right and bottom outside, so (0,0,10,10) contains (0,0)
         * but not (10,5).
         */
        public boolean contains(Point p) {
            return p.x >= origin.x && p.x < origin.x + size.width && p.y >= origin.y && p.y < origin.y + size.height;
        }
    }

    /** "#RRGGBBAA" (or "RRGGBBAA") to "#AARRGGBB" for Color.parseColor; other forms are returned unchanged. */
    public static String RGBAtoARGB(String rgba) {
        String s = rgba.startsWith("#") ? rgba.substring(1) : rgba;
        // Any other length, such as "#RRGGBB", is returned as given.
        if (s.length() != 8)
            return rgba;
        // Example: "#FF000080" gives "#80FF0000", moving the last two digits, the alpha, to the
        // front.
        return "#" + s.substring(6) + s.substring(0, 6);
    }

    /** "true", "yes" or "1" (any case) are true. */
    public static boolean parseBoolean(String value) {
        // Only the "1" check trims, so " 1 " is true but " true " is false; null is false.
        return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.trim().equals("1"));
    }
}
