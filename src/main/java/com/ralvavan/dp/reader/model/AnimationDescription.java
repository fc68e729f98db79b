/*
 * Holds the timing, scale, offset, easing and fade settings of an element's animation, and turns
 * its path data string into an android Path on first request. The Path is cached in a transient
 * field, so after deserialization getPath rebuilds it from the stored string.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Path;

import java.io.Serializable;

/**
 * Animation of a layout element along a path (page units), with scale, fade and easing.
 * Easing: 0 linear, 1 in, 2 out, 3 in-out. Alpha: 0 none, 1 fade-in, 2 fade-out.
 */
public class AnimationDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    private long duration;
    private long delay;
    private boolean looped;
    private boolean reversed;
    private boolean autoPlay;
    private int easing;
    private int alphaAnimType;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private double offsetX;
    private double offsetY;
    /** Path data: absolute "M x,y", "L x,y", "Q x1,y1 x,y", "C x1,y1 x2,y2 x,y" and "Z" commands. */
    private String pathData = "M0,0";
    /**
     * android.graphics.Path is not Serializable, so only pathData is kept and this cache is
     * rebuilt on demand.
     */
    private transient Path path;

    public AnimationDescription(long duration, long delay, boolean looped, boolean reversed, boolean autoPlay, int easing,
            int alphaAnimType, float scaleX, float scaleY, double offsetX, double offsetY, String pathData) {
        this.duration = duration;
        this.delay = delay;
        this.looped = looped;
        this.reversed = reversed;
        this.autoPlay = autoPlay;
        this.easing = easing;
        this.alphaAnimType = alphaAnimType;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Null or blank path data keeps the default "M0,0", so getPath always gets at least one
        // move command.
        if (pathData != null && pathData.trim().length() > 0)
            this.pathData = pathData;
    }

    public long getDuration() {
        return duration;
    }

    public long getDelay() {
        return delay;
    }

    public boolean isLooped() {
        return looped;
    }

    public boolean isReversed() {
        return reversed;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public int getEasing() {
        return easing;
    }

    public int getAlphaAnimType() {
        return alphaAnimType;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    /** Built from the path data on first use; never null. */
    public Path getPath() {
        if (path == null) {
            path = new Path();
            // Spaces go around each command letter, then the string splits on spaces and commas,
            // so "M10,20L30,40" becomes M, 10, 20, L, 30, 40.
            String[] tokens = pathData.replaceAll("([MLQCZmlqcz])", " $1 ").trim().split("[\\s,]+");
            char command = 'M';
            for (int i = 0; i < tokens.length; ) {
                // A number token continues the last command, so "L1,2 3,4" draws two lines;
                // lowercase letters are upper-cased and read as absolute.
                if (Character.isLetter(tokens[i].charAt(0)))
                    command = Character.toUpperCase(tokens[i++].charAt(0));
                // Z reads no numbers, and any bare numbers after it are drawn as lines.
                if (command == 'Z') {
                    path.close();
                    command = 'L';
                    continue;
                }
                // Values read per command: six for C, four for Q, two for M and L.
                int n = command == 'C' ? 6 : command == 'Q' ? 4 : 2;
                float[] v = new float[n];
                for (int k = 0; k < n; k++)
                    v[k] = Float.parseFloat(tokens[i++]);
                if (command == 'M')
                    path.moveTo(v[0], v[1]);
                else if (command == 'L')
                    path.lineTo(v[0], v[1]);
                else if (command == 'Q')
                    path.quadTo(v[0], v[1], v[2], v[3]);
                else
                    path.cubicTo(v[0], v[1], v[2], v[3], v[4], v[5]);
            }
        }
        return path;
    }
}
