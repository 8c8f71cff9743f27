/*
 * Draws a run of text as a pill-shaped chip with a round avatar at its start. The constructor
 * fixes the width and builds a single-line, end-ellipsized layout once; getSize reports that width
 * and widens line metrics to fit the avatar, setBitmap prepares the avatar shader, and draw paints
 * background, avatar and text in that order.
 */
package com.rey.material.span;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

/**
 * A {@link ChipSpan} is a {@link ReplacementSpan} used to draw a chip with an avatar and a text.
 */
public class ChipSpan extends ReplacementSpan{
    private Paint paint;

    private CharSequence text;
    private BoringLayout layout;
    private TextPaint textPaint;
    private Bitmap bitmap;
    private BitmapShader shader;
    private Matrix matrix;
    private RectF rect;

    private int width;
    private int size;
    private int paddingStart;
    private int paddingEnd;
    private int color; /*chip background color*/

    public ChipSpan(CharSequence text, int avatarSize, int maxWidth, int paddingStart, int paddingEnd, Typeface typeface, int textColor, int textSize, int avatarBgColor){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);

        textPaint = new TextPaint(paint);
        rect = new RectF();
        matrix = new Matrix();

        this.text = text;
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
        color = avatarBgColor;
        size = avatarSize;

        // Natural width is text width plus both paddings plus the avatar size, capped at maxWidth;
        // text 60, paddings 8 and 8 and avatar 32 give 108, which a maxWidth of 100 cuts to 100.
        width = Math.round(Math.min(maxWidth, paint.measureText(text, 0, text.length()) + paddingStart + paddingEnd + size));

        // Room left for text; in the example above 100 − 8 − 8 − 32 = 52, so the layout ellipsizes
        // at the end any text wider than 52.
        int avaiableWidth = Math.max(0, width - this.paddingStart - this.paddingEnd - this.size);

        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();

        BoringLayout.Metrics boringMetrics = new BoringLayout.Metrics();
        boringMetrics.width = Math.round(textPaint.measureText(this.text, 0, this.text.length()) + 0.5f);
        boringMetrics.ascent = metrics.ascent;
        boringMetrics.bottom = metrics.bottom;
        boringMetrics.descent = metrics.descent;
        boringMetrics.top = metrics.top;
        boringMetrics.leading = metrics.leading;

        layout = BoringLayout.make(this.text, textPaint, avaiableWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, boringMetrics, true, TextUtils.TruncateAt.END, avaiableWidth);
    }

    /**
     * Set the avatar.
     *
     * @param bitmap The avatar bitmap.
     */
    public void setBitmap(Bitmap bitmap){
        if(this.bitmap != bitmap){
            this.bitmap = bitmap;
            if(this.bitmap != null) {
                shader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                matrix.reset();
                // Scaling by the shorter side makes the bitmap cover the whole avatar square, and
                // the overflow is then centered; a 64×128 bitmap with size 32 gets scale 0.5 and
                // an offset of (0, −16).
                float scale = (float) size / Math.min(this.bitmap.getWidth(), this.bitmap.getHeight());
                matrix.setScale(scale, scale, 0, 0);
                matrix.postTranslate((size - this.bitmap.getWidth() * scale) / 2, (size - this.bitmap.getHeight() * scale) / 2);
                shader.setLocalMatrix(matrix);
            }
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if(fm != null){
            // Grows ascent and descent evenly around the text's vertical center until the avatar
            // height fits, so the line is tall enough for the chip.
            int center = (fm.ascent + fm.descent) / 2;
            fm.ascent = Math.min(fm.ascent, center - size/2);
            fm.descent = Math.max(fm.descent, center + size/2);
            fm.top = Math.min(fm.top, fm.ascent);
            fm.bottom = Math.max(fm.bottom, fm.descent);
        }

        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.save();
        canvas.translate(x, top);

        final float halfSize = size/2f;

        // The same paint drew the avatar with its shader last time, so the shader is cleared
        // before the flat background is filled.
        this.paint.setShader(null);

        this.paint.setColor(color);
        // Left half-circle, right half-circle and the rectangle between their centers together
        // form the pill, as tall as the avatar.
        rect.set(1, 0, size + 1, size);
        canvas.drawArc(rect, 90, 180, true, this.paint);
        rect.set(width - size, 0, width, size);
        canvas.drawArc(rect, 270, 180, true, this.paint);
        rect.set(halfSize, 0, width - halfSize, size);
        canvas.drawRect(rect, this.paint);

        /*draw avatar*/
        if(bitmap != null){
            this.paint.setShader(shader);
            canvas.drawCircle(halfSize, halfSize, halfSize, this.paint);
        }

        /*draw text*/
        if(this.text != null && layout != null){
            // Moves past the avatar and start padding and centers the layout vertically within the
            // chip's height.
            canvas.translate(size + paddingStart, (size - layout.getHeight())/2f);
            layout.draw(canvas);
        }

        canvas.restore();
    }
}
