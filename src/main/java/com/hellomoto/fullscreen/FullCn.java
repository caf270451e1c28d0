package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas base class of the phone. GameScreen uses only what Canvas already gives
 * (setFullScreenMode, repaint, paint, the key and hide callbacks), so nothing is added here.
 */
public abstract class FullCn extends Canvas {
}
