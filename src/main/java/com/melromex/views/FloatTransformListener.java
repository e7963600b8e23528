/*
 * Package-private callback receiving translation, scale and rotation float values.
 */
package com.melromex.views;

interface FloatTransformListener {
    void onTranslate(float dx, float dy);
    void onScale(float dsx, float dsy, float px);
    void onRotate(float dr, float px, float py, float degrees);
}
