package com.prinotra.android.BestieCam;

/**
 * Passes each picked color to the editor's canvas as the saying text color; canvasView must
 * already exist.
 */
class ColorPickListener implements ColorHelper.ColorSelectedListener
{
    final BeautyEditor editor;

    @Override
    public void onColorSelected(int color)
    {
        editor.canvasView.setSayingColor(color);
    }

    ColorPickListener(BeautyEditor editor) { this.editor = editor; }
}
