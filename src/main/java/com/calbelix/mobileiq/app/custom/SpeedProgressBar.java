/*
 * Draws a horizontal speed gauge: a progress bar whose fill and moving indicator place a speed on
 * a piecewise scale of seven equal sections, with resolution labels above and a labelled tick
 * scale below. setSpeedProgressSection converts a speed into a target progress and a per-frame
 * step, then posts progressAnimator. The animator raises the progress every 30 ms, swaps the
 * indicator image by range, and notifies the finish listener on arrival. Each setProgress
 * invalidates the view, and onDraw fits the layers between the indicator and the bottom margin,
 * sizes the progress layer to the current fraction and draws the indicator at its right edge,
 * while onMeasure reserves the extra height.
 */
package com.calbelix.mobileiq.app.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

import com.calbelix.mobileiq.AppResources.DrawableRes;
import com.calbelix.mobileiq.AppResources.IdRes;
import com.calbelix.mobileiq.AppResources.Styleables;

public class SpeedProgressBar extends ProgressBar {
    private static final String TAG = SpeedProgressBar.class.getSimpleName();
    /**
     * Width of one gauge section in progress units; the seven sections span 7 * 2925 = 20475, just
     * below MAX_PROGRESS.
     */
    private static final int SECTION_SIZE = 2925;
    private int offset = 0;
    private boolean debug = false;

    private int bottomMargin = 30;

    /**
     * Eight labels, one per tick drawn by drawSpeedScale, matching the eight entries of
     * speedThresholds.
     */
    private String[] speedLabels = {"64K", "512K", "1M",
            "2M", "4M", "8M", "10M", "20M"};


    /**
     * Size in speed units of each section, equal to speedThresholds[i+1] - speedThresholds[i],
     * e.g. 1024 for 1024..2048; used to scale a speed within its section.
     */
    private int[] sectionRates = { 512, 512, 1024,
    		2048, 4096, 2048, 10240 };
    
    /**
     * Section boundaries in the units of setSpeedProgressSection's argument; section i covers
     * (speedThresholds[i], speedThresholds[i+1]].
     */
    private int[] speedThresholds = {0, 512, 1024, 2048, 4096, 8192, 10240,  
    		20480};
    
    private int targetProgress = 0;
    private static final int MAX_PROGRESS = 20480;
    /**
     * Progress added per animation frame, set by setSpeedProgressSection and never below 1.
     */
    private int step;

    private int[] speedDrawableIds = {DrawableRes.speed_car, DrawableRes.speed_plane, DrawableRes.speed_light};

    /**
     * Lazy cache for speedDrawableIds, filled by progressAnimator the first time each progress
     * range is reached.
     */
    private Drawable[] speedDrawables = new Drawable[3];

    /**
     * Drawn above the bar at the progress edge; the bounds set in setIndicatorDrawable also give
     * the extra height added in onMeasure.
     */
    private Drawable indicatorDrawable;

    private OnAnimationFinishListener animationFinishListener;

    public interface OnAnimationFinishListener {
        void onAnimationFinished(SpeedProgressBar speedProgressBar);
    }

    public SpeedProgressBar(Context context) {
        this(context, null);
    }

    public SpeedProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Text sizes are in pixels. The indicator read from the styled attributes is replaced right
     * afterwards by the first speed drawable, so from XML only the offset attribute takes effect.
     */
    public SpeedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        resolutionPaint.density = this.getResources().getDisplayMetrics().density;
        resolutionPaint.setColor(0xFFCF381D);
        resolutionPaint.setTextAlign(Align.CENTER);
        resolutionPaint.setTextSize(18.0f);
        resolutionPaint.setFakeBoldText(false);

        tickPaint = new TextPaint();
        tickPaint.density = this.getResources().getDisplayMetrics().density;
        tickPaint.setColor(0xFFC7C7C7);
        tickPaint.setTextAlign(Align.CENTER);
        tickPaint.setTextSize(12.0f);
        tickPaint.setStyle(Paint.Style.FILL);
        tickPaint.setStrokeWidth(2.0f);
        tickPaint.setFakeBoldText(true);

        speedLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        speedLabelPaint.density = this.getResources().getDisplayMetrics().density;
        speedLabelPaint.setColor(0xFF262626);
        speedLabelPaint.setTextAlign(Align.CENTER);
        speedLabelPaint.setTextSize(15.0f);

        TypedArray taArray = context.obtainStyledAttributes(attrs, Styleables.mSppedProgressBar,
                defStyleAttr, 0);

        if (taArray != null) {
            indicatorDrawable = taArray
                    .getDrawable(Styleables.mSppedProgressBar_progressIndicator);
            offset = (int) taArray.getDimension(Styleables.mSppedProgressBar_offset, 0);

            if (debug) {
                Log.d(TAG, "init from attr.xml:" + indicatorDrawable + " offset:" + offset);
            }
            taArray.recycle();
        }
        setIndicatorDrawable(getResources().getDrawable(speedDrawableIds[0]));

        setProgress(0);
        setMax(MAX_PROGRESS);
    }

    /**
     * Runs every 30 ms while progress is below targetProgress, adding step each frame, so progress
     * can pass the target by less than one step. Once progress is at or above the target it stops
     * reposting and notifies the listener. Progress only moves upward, so a target below the
     * current progress ends the animation at once.
     */
    Runnable progressAnimator = new Runnable() {

        @Override
        public void run() {
            
        	int curProgress = SpeedProgressBar.this.getProgress();
        	if(SpeedProgressBar.this.getProgress() < SpeedProgressBar.this.targetProgress) {

                Drawable curDrawable = null;
                
                // The indicator is chosen from the progress before this frame's step. Up to 3
                // sections (8775, the 2048 boundary) gives the first drawable, up to 4.5 sections
                // (13162, midway through 4096..8192) the second, and anything beyond that the
                // third. At progress 0 none is chosen and the current indicator stays.
                if(curProgress > 0 && curProgress <= SECTION_SIZE*3) {
                	curDrawable = SpeedProgressBar.this.speedDrawables[0];
                    if(curDrawable == null) {
                        curDrawable = SpeedProgressBar.this.getResources().getDrawable(SpeedProgressBar.this.speedDrawableIds[0]);
                        SpeedProgressBar.this.speedDrawables[0] = curDrawable;
                    }
                }
                else if(curProgress > SECTION_SIZE*3 && curProgress <= SECTION_SIZE*4.5) {
                    curDrawable = SpeedProgressBar.this.speedDrawables[1];
                    if(curDrawable == null) {
                        curDrawable = SpeedProgressBar.this.getResources().getDrawable(SpeedProgressBar.this.speedDrawableIds[1]);
                        SpeedProgressBar.this.speedDrawables[1] = curDrawable;
                    }
                }
                else if(curProgress > SECTION_SIZE*4.5) {
                    curDrawable = SpeedProgressBar.this.speedDrawables[2];
                    if(curDrawable == null) {
                        curDrawable = SpeedProgressBar.this.getResources().getDrawable(SpeedProgressBar.this.speedDrawableIds[2]);
                        SpeedProgressBar.this.speedDrawables[2] = curDrawable;
                    }
                }

                int newProgress = curProgress + SpeedProgressBar.this.step;
                SpeedProgressBar.this.setProgress(newProgress);
                if(curDrawable != null) {
                    SpeedProgressBar.this.setIndicatorDrawable(curDrawable);
                }

                // Posting through the view keeps every frame on the UI thread.
                SpeedProgressBar.this.postDelayed(progressAnimator, 30);
        	}
        	else {
                if(SpeedProgressBar.this.animationFinishListener != null) {
                    SpeedProgressBar.this.animationFinishListener.onAnimationFinished(SpeedProgressBar.this);
                }
        	}

            
        }
        
    };

    /**
     * Returns 0 rather than dividing when max is 0.
     */
    private float progressToFraction(int progress) {
        if (getMax() > 0) {
            return (float) progress / (float) getMax();
        }
        return 0;
    }

    /**
     * Stretches the layer with id progress from the layer's left edge across the current fraction
     * of its width, e.g. width 600 at progress 10240 of 20480 gives right = left + 300. Its bottom
     * is lifted by bottomMargin to leave room for the scale. Does nothing unless the progress
     * drawable is a LayerDrawable.
     */
    private void updateProgressLayer() {
        Drawable drawable = getProgressDrawable();
        if (drawable == null || !(drawable instanceof LayerDrawable)) {
            return;
        }
        LayerDrawable layerDrawable = (LayerDrawable) drawable;
        float scale = progressToFraction(getProgress());
        Drawable progressDrawable = layerDrawable.findDrawableByLayerId(IdRes.progress);

        if (debug) {
            Log.d(TAG, "scale:" + scale + "  layerRect:" + layerDrawable.getBounds());
        }
        if (progressDrawable != null) {
            int layerWidth = layerDrawable.getBounds().right - layerDrawable.getBounds().left;

            Rect pRect = progressDrawable.getBounds();
            if (debug) {
                Log.d(TAG, "pBounds:" + pRect + "  layerWidth:" + layerWidth + "  update:"
                        + (layerWidth * scale));
            }
            pRect.left = layerDrawable.getBounds().left;
            pRect.bottom = layerDrawable.getBounds().bottom - bottomMargin;
            pRect.right = pRect.left + (int) (layerWidth * scale);
            progressDrawable.setBounds(pRect);
        }
    }
    
    private TextPaint resolutionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    
    private void drawResolutionLabels(Canvas canvas){
    	// Labels sit at 1/4, 2/4 and 3/4 of the width, e.g. 100, 200 and 300 for width 400, with
    	// their baseline 10 px above the indicator's bottom edge.
    	int partWidth = getMeasuredWidth()/4;
    	canvas.drawText("480P", partWidth, getIndicatorHeight() - 10, resolutionPaint);
    	canvas.drawText("720P", partWidth*2, getIndicatorHeight() - 10, resolutionPaint);
    	canvas.drawText("1080P", partWidth*3, getIndicatorHeight() - 10, resolutionPaint);
    }
    
    private TextPaint tickPaint;
    private TextPaint speedLabelPaint;
    private void drawSpeedScale(Canvas canvas){
    	// Splits the width into seven gaps for eight ticks. The first and last ticks are inset 20
    	// px from the edges and the six inner ones sit at partWidth * i, e.g. 100..600 for width
    	// 700. Ticks are 8 px tall and start 2 px into the bottom margin, and label baselines sit
    	// 2 px above the bottom.
    	int partWidth = getMeasuredWidth() / (speedLabels.length-1);
    	int y = getMeasuredHeight()-bottomMargin+2;
    	int height = 8;
    	canvas.drawLine(20, y, 20, y + height, tickPaint);
    	canvas.drawText(speedLabels[0], 20, getMeasuredHeight()-2, speedLabelPaint);
    	for(int i=1; i<speedLabels.length-1; ++i){
    		canvas.drawLine(partWidth*i, y, partWidth*i, y + height, tickPaint);
    		canvas.drawText(speedLabels[i], partWidth*i, getMeasuredHeight()-2, speedLabelPaint);
    	}
    	canvas.drawLine(getMeasuredWidth()-20, y, getMeasuredWidth()-20, y + height, tickPaint);
    	canvas.drawText(speedLabels[speedLabels.length-1], getMeasuredWidth()-20, getMeasuredHeight()-2, speedLabelPaint);
    	
    }

    /**
     * Both sizes come from the bounds set in setIndicatorDrawable, which are the intrinsic size.
     */
    private int getIndicatorWidth() {
        return indicatorDrawable == null ? 0 : indicatorDrawable.copyBounds().width();
    }

    private int getIndicatorHeight() {
        return indicatorDrawable == null ? 0 : indicatorDrawable.copyBounds().height();
    }

    /**
     * Shifts the indicator left by this many pixels in onDraw.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: the layer bounds are fitted and the progress layer sized before
        // super.onDraw paints the bar, and labels, scale and finally the indicator are drawn over
        // it.
        Drawable drawable = getProgressDrawable();

        if (indicatorDrawable != null) {
            // change progress layer area
            if (drawable != null && drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;

                for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                    if (debug) {
                        Log.d(TAG, "beforeItemRect:" + layerDrawable.getDrawable(i).getBounds());
                    }
                    // update rectangle area height, in which item layer display
                    layerDrawable.getDrawable(i).getBounds().top = getIndicatorHeight();
                    layerDrawable.getDrawable(i).getBounds().bottom = getMeasuredHeight() - bottomMargin;

                    if (debug) {
                        Log.d(TAG,
                                "adjustItemRect:"
                                        + layerDrawable.getDrawable(i).getBounds()
                                        + " layer height:"
                                        + layerDrawable.getDrawable(i).getBounds().height());
                    }
                }
            }
            else {
                if (drawable != null) {
                    // Without layers the whole drawable is fitted below the indicator's intrinsic
                    // height.
                    drawable.getBounds().top = indicatorDrawable.getIntrinsicHeight();
                    drawable.getBounds().bottom = getMeasuredHeight() - bottomMargin;
                }
            }
        }
        // scale the progress layer to the current progress
        updateProgressLayer();
        
        super.onDraw(canvas);
        
        drawResolutionLabels(canvas);
        
        drawSpeedScale(canvas);

        // update indicator's offset after bar.onDraw and draw indicator
        if (indicatorDrawable != null) {
            canvas.save();
            // dx is the right edge of the drawn progress, falling back to the whole drawable's
            // right edge.
            int dx = 0;
            if (drawable != null && drawable instanceof LayerDrawable) {
                // progress drawable area
                Drawable progressDrawable = ((LayerDrawable) drawable)
                        .findDrawableByLayerId(IdRes.progress);
                if (progressDrawable != null) {
                    dx = progressDrawable.getBounds().right;
                }
                else {
                    dx = drawable.getBounds().right;
                }

                if (debug) {
                    Log.d(TAG, "pRect:" + progressDrawable.getBounds() + "  dx:" + dx);
                }
            }
            else {
                dx = drawable != null ? drawable.getBounds().right : 0;
            }
            if (debug) {
                Log.d(TAG, "indicator/2:" + getIndicatorWidth() / 2 + " offset:" + offset
                        + "  pleft:" + getPaddingLeft());
            }
            // Centers the indicator on dx, then applies offset and the left padding.
            canvas.translate(
                    dx - getIndicatorWidth() / 2 - offset + getPaddingLeft(), 0);
            indicatorDrawable.draw(canvas);
            // Restores the canvas so the translation does not carry into later drawing.
            canvas.restore();
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the width and grows the height by the indicator height above the bar and by
        // bottomMargin below it for the scale.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (indicatorDrawable != null) {
            int newWidth = getMeasuredWidth();
            int newHeight = getMeasuredHeight() + getIndicatorHeight() + bottomMargin;

            if (debug) {
                Log.d(TAG, "measure,width:" + newWidth + " height:" + getMeasuredHeight()
                        + " indicator`w:" + getIndicatorWidth() + " indicator`h:"
                        + getIndicatorHeight());
            }
            setMeasuredDimension(newWidth, newHeight);
        }
    }

    /**
     * Bounds start at the origin with the intrinsic size, and onDraw positions the drawable by
     * translating the canvas. The argument must not be null.
     */
    public void setIndicatorDrawable(Drawable drawable) {
        indicatorDrawable = drawable;
        Rect rect = new Rect(0, 0, indicatorDrawable.getIntrinsicWidth(),
                indicatorDrawable.getIntrinsicHeight());
        indicatorDrawable.setBounds(rect);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        invalidate();
    }

    /**
     * Maps a speed to targetProgress piecewise linearly and restarts the animation. For example,
     * 768 lies in (512, 1024], section 1: 2925 * 1 + 2925 / 512 * 256 = 4387, which is under 5840,
     * so step = 4387 / 30 = 146. A speed exactly on a boundary, such as 1024, gives 2 * 2925 =
     * 5850 and step 5850 / 50 = 117.
     */
    public void setSpeedProgressSection(int speedSize) {
    	int indicatorPos = -1;
    	targetProgress = 0;
    	
    	for(int i=0; i<speedThresholds.length-1; ++i){
    		if(speedThresholds[i] < speedSize && speedSize <= speedThresholds[i+1]){
    			indicatorPos = i;
    			break;
    		}
    	}
        
        if(indicatorPos != -1) {
        	if(speedThresholds[indicatorPos + 1] == speedSize) {
        	    targetProgress = (indicatorPos + 1) * SECTION_SIZE;
        	}
        	else {
        	    targetProgress = (int) (SECTION_SIZE * indicatorPos + SECTION_SIZE / (double)sectionRates[indicatorPos] * (speedSize - speedThresholds[indicatorPos]));
        	}
        }
        else {
        	// Speeds of 0 or less stay at 0, and speeds above 20480 are pinned to seven sections,
        	// 20475.
        	if(speedSize <= speedThresholds[0]) {
        		targetProgress = 0;
        	}
        	else if(speedSize >= speedThresholds[speedThresholds.length -1]) {
        		targetProgress = (speedThresholds.length - 1) * SECTION_SIZE;
        	}
        }

        // compute drawable's inc/time
        if (targetProgress > 5840) {
            // Larger targets are spread over 50 frames instead of 30, e.g. 20475 moves by 409 per
            // frame.
            step = (int) (targetProgress * 1.0 / 50);
        }
        else {
            step = (int) (targetProgress * 1.0 / 30);
        }
        // keep the animation moving for small targets
        if (step < 1) {
            step = 1;
        }

        // start animation
        removeCallbacks(progressAnimator);
        // Posted through the view, which holds it until attached. Removing pending callbacks
        // first keeps only one animator chain running.
        post(progressAnimator);
    }

    /**
     * progressAnimator calls this listener, passing this bar, each time an animation reaches its
     * target.
     */
    public void setmOnAnimationFinishListener(OnAnimationFinishListener mOnAnimationFinishListener) {
        this.animationFinishListener = mOnAnimationFinishListener;
    }
}
