/*
 * One static mode flag that screens read and write across activities.
 */
package unnamed;

/**
 * This holds the editor's state shared between screens. In mode 0 the background screen places
 * MyStickerActivity.erasedBitmap on its canvas.
 */
public class EditorState {
    public static int mode = 0;
}
