/*
 * Computes a rectangle's new left, top, width and height during a pinch and writes them into a
 * caller-supplied array of at least four floats.
 */
package com.rallalia.app;

final class PinchGeometry {
    private PinchGeometry() {}

    // Scales the rectangle around the pinch focus, keeping its size between 0.5 and 2000 units.
    static void apply(
            float[] out,
            float left,
            float top,
            float width,
            float height,
            float startFocusX,
            float startFocusY,
            float focusX,
            float focusY,
            float startSpan,
            float span
    ) {
        float scale = Math.min(span / startSpan, Math.min(2000f / width, 2000f / height));
        // The lower bound is applied last, so it wins if the bounds conflict. For example, width
        // 100, height 50, startSpan 100 and span 300 give scale 3, a width of 300 and a height of
        // 150.
        scale = Math.max(Math.max(0.5f / width, 0.5f / height), scale);
        // Keeps the point that was under the starting focus under the current focus, which also
        // pans the rectangle as the fingers move.
        out[0] = focusX - (startFocusX - left) * scale;
        out[1] = focusY - (startFocusY - top) * scale;
        out[2] = width * scale;
        out[3] = height * scale;
    }
}
