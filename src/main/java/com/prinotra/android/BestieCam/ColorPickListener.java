package com.prinotra.android.BestieCam;

/**
 * Passes each picked color to the editor's canvas through setImageAlpha; canvasView must already
 * exist.
 */
class ColorPickListener implements ColorHelper.ColorSelectedListener
{
    final BeautyEditor editor;

    @Override
    public void onColorSelected(int color)
    {
        editor.canvasView.setImageAlpha(color);
    }

    ColorPickListener(BeautyEditor editor) { this.editor = editor; }
}
