/*
 * Stand-in for the emulator library's game screen: no renderer is rebuilt here, so it is one
 * plain dark shape filling its container. mRenderer.mGL2JNILib is the emulator.
 */
package com.van.fceux;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class GL2JNIView extends View {

    public static class Renderer {
        public final GL2JNILib mGL2JNILib = new GL2JNILib();
    }

    public final Renderer mRenderer = new Renderer();

    public GL2JNIView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(20, 20, 40));
    }
}
