/*
 * Builds a hue-and-shade color chooser and shows it in one of three dialog layouts, reporting the
 * chosen color through ColorSelectedListener. ColorPickerView fills a 256-entry hue strip once,
 * then a 256x256 table of shades derived from one base color. Touching the hue strip rebuilds that
 * table, and touching the shade box picks an entry from it. showPicker gives the view the listener
 * and dialog, so taps on the view's own drawn buttons report the color and close the dialog.
 * showAlertPicker and showSkinPicker instead use real dialog buttons that read getColor when
 * clicked.
 */
package com.prinotra.android.BestieCam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.android.BestieCam.libapi.AppUtil;

public class ColorHelper {
    public static void showPicker(Context context, final int currentColor, final ColorSelectedListener listener) {
        // Zero sizes keep the view's default dimensions, because the overload below calls setSizes
        // only when all three are positive.
        showPicker(context, currentColor, listener, 0, 0, 0);
    }


    /**
     * show the color picker in a dialog, optionally with fixed sizes
     */
    public static void showPicker(Context context, final int currentColor,
                                  final ColorSelectedListener listener, float fixedCellWidth, float fixedHueBarHeight, float fixedShadeHeight) {
        try {
            //create dialog
            final Dialog colorPickerDialog = new Dialog(context, ExtraResourceIdTable.resourceId);
            colorPickerDialog.setCancelable(true);
            colorPickerDialog.setCanceledOnTouchOutside(true);

            //create the color picker view..
            LinearLayout outerLayout = new LinearLayout(context);
            outerLayout.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            outerLayout.setGravity(android.view.Gravity.CENTER);

            int padding = AppUtil.dp2Px(5.0F);
            outerLayout.setPadding(padding, padding, padding, padding);
            outerLayout.setBackgroundResource(IdResIds.dialogBackground);

            //add title at top..
            String title = context.getString(ResourceIdTable.resourceIdLowerT2);
            if (title != null) {
                TextView textView = new TextView(context);
                textView.setText(title);
                padding = AppUtil.dp2Px(5.0F);
                textView.setPadding(padding, 0, 0, 0);
                textView.setTypeface(Typeface.DEFAULT_BOLD); //make bold

                outerLayout.addView(textView, layoutParams);
            }

            final ColorPickerView selectControl = new ColorPickerView(context, currentColor);
            // All three sizes must be positive, or the dp defaults from the constructor stay. For
            // example, cellWidth 2 makes the hue bar 2*256 = 512 px wide.
            if (fixedCellWidth > 0 && fixedHueBarHeight > 0 && fixedShadeHeight > 0) {
                selectControl.setSizes(fixedCellWidth, fixedHueBarHeight, fixedShadeHeight);
            }
            // Only this path sets the callback. With it, the view draws Cancel/Select text on its
            // two swatches and handles taps on them; without it, those swatches are display only.
            selectControl.setCallback(listener, colorPickerDialog);
            outerLayout.addView(selectControl, layoutParams);

            //sets the custom view to the dialog
            colorPickerDialog.setContentView(outerLayout);

            //show the dialog
            colorPickerDialog.show();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }


    /**
     * get a view's background color
     */
    public static int getViewColor(View v) {
        // Black is returned whenever the background is not a ColorDrawable, including when there
        // is no background at all.
        int result = Color.BLACK; //default

        Drawable bg = v.getBackground();
        if (bg instanceof ColorDrawable) {
            result = ((ColorDrawable) bg).getColor();
        }

        return result;
    }


    /**
     * show color picker wrapped in an alert dialog
     */
    public static void showAlertPicker(final Context context, final int currentColor, final ColorSelectedListener listener) {
        try {
            //create a new LinearLayout
            LinearLayout outerLayout = new LinearLayout(context);
            outerLayout.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            outerLayout.setGravity(android.view.Gravity.CENTER);
            int padding = AppUtil.dp2Px(5.0F);
            outerLayout.setPadding(0, padding, 0, 0);

            //create the color picker view..
            final ColorPickerView selectControl = new ColorPickerView(context, currentColor);
            outerLayout.addView(selectControl, layoutParams);

            // The positive handler reads getColor at click time, so it reports whatever the user
            // last picked in the view.
            AlertDialog alertBox =
                    new AlertDialog.Builder(context)
                            .setTitle(ResourceIdTable.resourceIdLowerT2)
                            .setView(outerLayout)

                            //Controls
                            .setCancelable(true) //on phone back button

                            //Buttons
                            .setPositiveButton(ResourceIdTable.resourceIdLowerC2, (dialog, which) -> {
									//callback: color selected
									listener.onColorSelected(selectControl.getColor());

									dialog.dismiss();
								})

                            .setNegativeButton(ResourceIdTable.resourceIdG1, (dialog, which) -> dialog.dismiss())
                            .create();

            // Touches outside are ignored, so only the back key or one of the two buttons closes
            // this dialog.
            alertBox.setCanceledOnTouchOutside(false); //no touch outside

            alertBox.show();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }


    /**
     * special color picker for the Skin brush tool
     */
    public static void showSkinPicker(final Context context, final int currentColor, final ColorSelectedListener listener) {
        try {
            //create dialog
            final Dialog colorPickerDialog = new Dialog(context);
            colorPickerDialog.setCancelable(true);
            // Outside touches are ignored here, so the user must choose a button or press back.
            colorPickerDialog.setCanceledOnTouchOutside(false);

            //create the color picker view..
            LinearLayout outerLayout = new LinearLayout(context);
            outerLayout.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            outerLayout.setGravity(android.view.Gravity.CENTER);

            int padding = AppUtil.dp2Px(5.0F);
            outerLayout.setPadding(padding, padding, padding, padding);

            //add title at top..
            String title = context.getString(ResourceIdTable.resourceIdLowerT2);
            if (title != null) {
                TextView textView = new TextView(context);
                textView.setText(title);
                padding = AppUtil.dp2Px(5.0F);
                textView.setPadding(padding, 0, 0, 0);
                textView.setTypeface(Typeface.DEFAULT_BOLD); //bold style
                outerLayout.addView(textView, layoutParams);
            }

            final ColorPickerView selectControl = new ColorPickerView(context, currentColor);
            outerLayout.addView(selectControl, layoutParams);

            //create bottom layout
            LinearLayout btnLayout = new LinearLayout(context);
            btnLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Right gravity pushes the buttons to the right edge. Because cancelBtn is added
            // first, it sits left of selectBtn.
            btnLayout.setGravity(android.view.Gravity.RIGHT);

            //create select button
            Button selectBtn = new Button(context);
            selectBtn.setText(ResourceIdTable.resourceIdLowerC2);
            selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //callback: color selected
                    listener.onColorSelected(selectControl.getColor());

                    colorPickerDialog.dismiss();
                }
            });

            //create cancel button
            Button cancelBtn = new Button(context);
            cancelBtn.setText(ResourceIdTable.resourceIdG1);
            cancelBtn.setOnClickListener(view -> colorPickerDialog.dismiss());

            //add buttons to bottom layout
            btnLayout.addView(cancelBtn);
            btnLayout.addView(selectBtn);
            outerLayout.addView(btnLayout, layoutParams); //add bottom layout to main layout

            //sets the custom view to the dialog
            colorPickerDialog.setContentView(outerLayout);

            //show the dialog
            colorPickerDialog.show();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }


    /**
     * The color selection view
     */
    public static class ColorPickerView extends View {
        private float circleRadius;
        /**
         * hue is in degrees from 0 to 360, derived from the touch position on the hue bar.
         * selectorX/selectorY are the selection circle's center in view pixels.
         */
        private float hue = 0, selectorX = 0, selectorY = 0, padding;
        /**
         * hueBarWidth is always cellWidth*256, and shadeTop is 2*margin + hueBarHeight. setSizes
         * and the constructor both keep these derived values in step.
         */
        private float cellWidth, hueBarHeight, hueBarWidth, shadeHeight, shadeTop, buttonHeight, margin;
        private int initialColor;

        /**
         * Filled once by buildHueColors. Index 0 is at the left of the bar and index 255 at the
         * right.
         */
        private final int [] hueColors = new int[256]; //hold all color selection of hue bar

        //shade colors, 256x256, buffer of all saturation selections for different hue
        private int [] shadeColors = new int[256*256]; //hold all shades colors of a hue

        //the current selected color
        private int selectedColor;

        private String cancelText = "Cancel";
        private String selectText = "Select";

        //drawing objects
        private Paint strokePaint;
        private Paint fillPaint;
        private Paint textPaint;

        //callback
        private ColorSelectedListener listener = null;
        /**
         * When set, this view dismisses the dialog itself after Cancel or Select.
         */
        private Dialog dialog = null; //dialog holding this view

        /**
         * Setting a non-null listener turns on the drawn button text in onDraw and the button hit
         * tests in onTouchEvent.
         */
        public void setCallback(final ColorSelectedListener listener, final Dialog dialog) {
            this.listener = listener; //save callback
            this.dialog = dialog;
        }


        /**
         * Recomputes the derived geometry from the three inputs and uses the margin set in the
         * constructor. selectorY is reset to the top of the moved shade box, but selectorX keeps
         * its value.
         */
        public void setSizes(float cellWidth, float hueBarHeight, float shadeHeight) {
            this.cellWidth = cellWidth;
            this.hueBarWidth = cellWidth * 256;
            this.hueBarHeight = hueBarHeight;
            this.shadeTop = this.margin * 2 + hueBarHeight;
            this.shadeHeight = shadeHeight;
            this.selectorY = this.shadeTop + this.circleRadius;
        }


        /**
         * Fields are set in order: sizes first, then paints, then the hue and shade tables, and
         * last the selector position, which depends on padding, shadeTop and circleRadius.
         */
        public ColorPickerView(Context context, int color) {
            super(context);

            try {
                this.padding = AppUtil.dp2Px(5.0F);
                this.margin = AppUtil.dp2Px(5.0F);
                this.cellWidth = AppUtil.dp2Px(1.1F);
                this.hueBarWidth = this.cellWidth * 256;
                this.hueBarHeight = AppUtil.dp2Px(25.0F); //default
                this.shadeTop = this.margin * 2 + this.hueBarHeight; //shades are below the hue bar
                this.shadeHeight = AppUtil.dp2Px(130.0F);
                this.circleRadius = AppUtil.dp2Px(4.0F);
                this.buttonHeight = AppUtil.dp2Px(30.0F);

                this.initialColor = color; //remember initial color

                cancelText = context.getString(ResourceIdTable.resourceIdG1);
                selectText = context.getString(ResourceIdTable.resourceIdLowerC2);

                strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setStyle(Paint.Style.STROKE);

                textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize( AppUtil.dp2Px(14.0F) );

                fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaint.setStyle(Paint.Style.FILL);

                buildHueColors();
                // The first shade table is built from the starting color itself, not from a
                // hue-bar entry, so the shades match the color the picker opened with.
                buildShadeColors(this.initialColor);

                // Starts as initialColor and stays so until updateSelection first runs on a touch.
                this.selectedColor = this.initialColor;

                //place selection circle at top left of shade box
                this.selectorX = padding + this.circleRadius;
                this.selectorY = this.shadeTop + this.circleRadius;
            } catch (Exception ex) {
                AppUtil.handleException(ex);
            }
        }

        /**
         * build hue colors
         */
        private void buildHueColors() {
            // Six ramps each step j by 6 over 0..252, giving 43 values per ramp and 258 in total.
            // The length guard keeps the first 256, so the last two values of the final ramp are
            // dropped. The ramps run red→magenta→blue→cyan→green→yellow→red.
            try {
                final float b = 6;
                int i = 0;

                for (float j = 0; j < 256; j += b, i++) {
                    if (i < hueColors.length) hueColors[i] = Color.rgb(255, 0, (int) j);
                }
                for (float j = 0; j < 256; j += b, i++) {
                    if (i < hueColors.length) hueColors[i] = Color.rgb(255 - (int) j, 0, 255);
                }
                for (float j = 0; j < 256; j += b, i++) {
                    if (i < hueColors.length) hueColors[i] = Color.rgb(0, (int) j, 255);
                }
                for (float j = 0; j < 256; j += b, i++) {
                    if (i < hueColors.length) hueColors[i] = Color.rgb(0, 255, 255 - (int) j);
                }
                for (float j = 0; j < 256; j += b, i++) {
                    if (i < hueColors.length) hueColors[i] = Color.rgb((int) j, 255, 0);
                }
                for (float j = 0; j < 256; j += b, i++) {
                    if (i < hueColors.length) hueColors[i] = Color.rgb(255, 255 - (int) j, 0);
                }
            } catch (Exception ex) {
                AppUtil.handleException(ex);
            }
        }


        /**
         * build all suitable shades for a specific hue color
         */
        private void buildShadeColors(final int hue) {
            // Row s, column l is stored at index s*256 + l. Row 0 blends from white (l=0) to the
            // base color (l=255); each later row scales row 0 by (255-s)/255. For base red
            // (255,0,0): row 0, l=0 is white, row 0, l=255 is red, and row 255 is black.
            try {
                int [] tempHueColors = new int[256];

                int i = 0;
                for (int s = 0; s < 256; s++) {
                    for (int l = 0; l < 256; l++, i++) {
                        if (s == 0) {
                            this.shadeColors[i] = Color.rgb(
                                    255 - (255 - Color.red(hue)) * l / 255,
                                    255 - (255 - Color.green(hue)) * l / 255,
                                    255 - (255 - Color.blue(hue)) * l / 255);

                            // Row 0 is saved here because every later row is derived from it,
                            // column by column.
                            tempHueColors[l] = this.shadeColors[i];
                        } else {
                            int shade = 255 - s;
                            this.shadeColors[i] = Color.rgb(
                                    Color.red(tempHueColors[l]) * shade / 255,
                                    Color.green(tempHueColors[l]) * shade / 255,
                                    shade * Color.blue(tempHueColors[l]) / 255);
                        }
                    }
                }
            } catch (Exception ex) {
                AppUtil.handleException(ex);
            }
        }

        /**
         * Uses the same index formula as onDraw. For example, hue 180 gives 255 - 127 = 128. An
         * index outside the table falls back to initialColor.
         */
        private int getSelectHueColor() {
            int x = this.initialColor;

            try {
                int i = 255 - (int) (this.hue * 255 / 360);
                if (i >= 0 && i < hueColors.length) {
                    x = hueColors[i];
                }
            } catch (Exception ex) {
                AppUtil.handleException(ex);
            }

            return x;
        }

        /**
         * update the selected color from the current selector position
         */
        private void updateSelection() {
            try {
                //compute index of: hue & shade
                float rx = selectorX - padding; //make x relative to drawing area
                float ry = selectorY - shadeTop; //make y relative to drawing area

                // The column runs from 0 at the left edge to 255 at the right, capped by min. For
                // example, rx = hueBarWidth/2 gives 256 - 128 = 128. The row grows from about 0 at
                // the top of the box to 255 at the bottom, which selects increasingly darker rows.
                int shd = Math.min(255, 256 - Math.round((hueBarWidth - rx) / hueBarWidth * 256)),
                        hue = 255 - Math.round((shadeHeight - ry) / shadeHeight * 256);

                int i = hue * 256 + shd;
                // An index outside the range this check allows leaves selectedColor unchanged.
                if (i > 0 && i < shadeColors.length) this.selectedColor = this.shadeColors[i];

                // Repaints the view so the selection circle and the current-color swatch show the
                // change.
                invalidate();
            } catch (Exception ex) {
                AppUtil.handleException(ex);
            }
        }

        /**
         * get select color
         */
        public int getColor() {
            return this.selectedColor;
        }

        @Override
        protected void onDraw(Canvas canvas) {

            try {
                //draw hue select color rectangle
                int i, ihue = 255 - (int) (this.hue * 255 / 360);
                for (i = 0; i < 256; i++) {
                    if (ihue != i) {
                        this.strokePaint.setColor(hueColors[i]);
                        this.strokePaint.setStrokeWidth(this.cellWidth + 1);
                    } else { //selected hue gets a thicker black line
                        this.strokePaint.setColor(Color.BLACK);
                        this.strokePaint.setStrokeWidth(this.cellWidth + 2);
                    }

                    float x0 = padding + i * this.cellWidth;
                    float y0 = margin;
                    canvas.drawLine(x0, y0, x0, y0 + this.hueBarHeight, this.strokePaint);
                }

                //draw shade select control
                for (i = 0; i < 256; i++) {
                    // Only row 0 is read. Each column is drawn as a vertical gradient to black,
                    // which matches the later rows because they scale row 0 linearly toward black.
                    // This avoids drawing 65536 cells.
                    int shade = shadeColors[i];

                    int[] shadeBG = {shade, Color.BLACK};

                    float y0 = this.shadeTop;
                    LinearGradient gradient = new LinearGradient(0, y0, 0, y0 + this.shadeHeight, shadeBG, null, Shader.TileMode.REPEAT);
                    this.fillPaint.setShader(gradient);

                    float x0 = padding + i * this.cellWidth;
                    canvas.drawRect(x0, y0, x0 + this.cellWidth, y0 + this.shadeHeight, this.fillPaint);
                }
                // Clears the shader so the swatch rectangles below draw in their solid fill
                // colors.
                this.fillPaint.setShader(null); //clear shader

                //draw select circle
                if (this.selectorX != 0 && this.selectorY != 0) {
                    strokePaint.setColor(Color.BLACK);
                    strokePaint.setStrokeWidth(this.cellWidth);
                    canvas.drawCircle(this.selectorX, this.selectorY, this.circleRadius, this.strokePaint);
                }

                //draw old color button
                float btnTop = this.shadeTop + this.shadeHeight + this.margin;
                float mx = padding + this.hueBarWidth / 2;

                this.strokePaint.setStrokeWidth(1);
                this.fillPaint.setColor(this.initialColor); //old color
                canvas.drawRect(padding, btnTop, mx - padding, btnTop + this.buttonHeight, this.fillPaint);
                canvas.drawRect(padding, btnTop, mx - padding, btnTop + this.buttonHeight, this.strokePaint);

                //draw current color button
                float x0 = padding + this.hueBarWidth;
                float x1 = mx + padding;
                float y0 = btnTop;
                float y1 = btnTop + this.buttonHeight;

                this.fillPaint.setColor(this.selectedColor); //new color
                canvas.drawRect(x1, y0, x0, y1, fillPaint);
                canvas.drawRect(x1, y0, x0, y1, this.strokePaint);

                if (this.listener != null) {//draw the cancel and select button
                    //get height of the text
                    Rect bounds = new Rect();
                    this.textPaint.getTextBounds("a", 0, 1, bounds);
                    float centerHeight = bounds.height() / 2;

                    //cancel button
                    if ( (Color.red(this.initialColor) + Color.green(this.initialColor) + Color.blue(this.initialColor)) < 384 ) {
                        this.textPaint.setColor(Color.WHITE);
                    } else {
                        this.textPaint.setColor(Color.BLACK);
                    }
                    // The left swatch spans padding..mx-padding, so its center is mx/2 =
                    // hueBarWidth/4 + padding/2, which is what this x expression works out to. The
                    // baseline is dropped by half the height of "a" to center the text vertically.
                    canvas.drawText(cancelText, mx - (this.hueBarWidth / 4) - (this.padding /2), btnTop + this.buttonHeight /2 + centerHeight, this.textPaint);

                    //ok buttton
                    if ( (Color.red(this.selectedColor) + Color.green(this.selectedColor) + Color.blue(this.selectedColor)) < 384 ) {
                        this.textPaint.setColor(Color.WHITE);
                    } else {
                        this.textPaint.setColor(Color.BLACK);
                    }
                    canvas.drawText(selectText, mx + (this.hueBarWidth / 4) + (this.padding /2), btnTop + this.buttonHeight /2 + centerHeight , this.textPaint);
                }
            } catch (Exception ex) {
                AppUtil.handleException(ex);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec,
                                 int heightMeasureSpec) {
            //set our view size..
            int w = Math.round(this.hueBarWidth + (this.padding * 2));
            // The measure specs are ignored, so the view always asks for exactly the space its
            // drawing uses: the width of the bar plus side padding, and the height of everything
            // down to the swatches plus two margins.
            int h = Math.round(this.shadeTop + this.shadeHeight + this.buttonHeight + (2 * this.margin));

            setMeasuredDimension(w, h);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            try {
                float x0 = event.getX();
                float y0 = event.getY();

                //set Hue
                if (x0 > padding && x0 < padding + this.hueBarWidth && y0 > this.margin && y0 < this.margin + this.hueBarHeight) {
                    // Touch x maps inversely to degrees: the left end gives 360 and the right end
                    // about 0. getSelectHueColor then turns that back into an index that rises
                    // from left to right.
                    this.hue = (this.hueBarWidth - (x0 - padding)) * 360 / this.hueBarWidth;
                    // Changing the hue rebuilds all 65536 shades from the new hue-bar color before
                    // the selection is reread.
                    buildShadeColors(getSelectHueColor());

                    //requires place the selector at top right if prev with same color
                    if (this.selectorX == padding + this.circleRadius && this.selectorY == this.shadeTop + this.circleRadius) {
                        this.selectorX = padding + this.hueBarWidth - this.circleRadius;
                    }

                    //reflect new hue into selected color
                    updateSelection();
                }

                //set select shade
                if (x0 > padding && x0 < padding + this.hueBarWidth && y0 > this.shadeTop && y0 < this.shadeTop + this.shadeHeight) {
                    this.selectorX = x0;
                    this.selectorY = y0; //place selection marker

                    //reflect new hue into selected color
                    updateSelection();
                }

                //-----------
                boolean isTouchUp = event.getAction() == MotionEvent.ACTION_UP;
                // Button taps count only on release, and only when a listener was set through
                // setCallback.
                if (this.listener != null && isTouchUp) {//button event: Cancel & Select

                    float btnTop = this.shadeTop + this.shadeHeight + this.margin;
                    float mx = padding + this.hueBarWidth / 2;

                    // These hit rectangles match the swatches drawn in onDraw. The left one only
                    // closes the dialog; the right one reports selectedColor first.
                    if (x0 > padding && x0 < mx - padding && y0 > btnTop && y0 < btnTop + this.buttonHeight) {
                        //cancel button kills the dialog..
                        if (this.dialog != null) this.dialog.dismiss();
                    } else if (x0 > mx + padding && x0 < this.hueBarWidth + padding && y0 > btnTop && y0 < btnTop + this.buttonHeight) {
                        //select button updates the calling control..

                        //callback: color selected
                        this.listener.onColorSelected(this.selectedColor);

                        //kill the dialog..
                        if (this.dialog != null) this.dialog.dismiss();
                    }

                }
            } catch (Exception ex) {
                AppUtil.handleException(ex);
            }

            // Always returns true to consume the event, so the view keeps receiving moves and the
            // release for the same gesture.
            return true;
        }
    }


    /**
     * color selection callback
     */
    public interface ColorSelectedListener {
        /**
         * Called once with the chosen color, from whichever path selected it: the view's Select
         * area or a dialog's positive/select button.
         */
        void onColorSelected(int color); //callback
    }


}
