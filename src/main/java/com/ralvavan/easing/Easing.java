package com.ralvavan.easing;

/**
 * Timing curves: ease maps the elapsed fraction t (0..1) to the animated fraction (0..1).
 */
public enum Easing
{
    LINEAR, QUADRATIC_IN, QUADRATIC_OUT, QUADRATIC_IN_OUT;

    public float ease(float t)
    {
        switch (this)
        {
            case QUADRATIC_IN:
                return t * t;
            case QUADRATIC_OUT:
                return t * (2 - t);
            case QUADRATIC_IN_OUT:
                return t < 0.5f ? 2 * t * t : -1 + (4 - 2 * t) * t;
            default:
                return t;
        }
    }
}
