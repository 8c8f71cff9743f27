/*
 * Draws upload and download samples as two lines over a three-segment vertical scale, with grid
 * lines and axis labels. addSample keeps a sliding window of samples, rescales the axis to powers
 * of two around the largest sample, rebuilds the two cached paths and requests a redraw. onDraw
 * only paints those cached paths and the grid. setLabels supplies the labels and pixel geometry,
 * and the curves are not drawn until it has been called.
 */
package com.calbelix.mobileiq.app.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.view.View;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class CurveView extends View {

    public static String TAG = "MobileIq::ChartView";
    /**
     * Left x of the plot; the first sample is drawn here and labels are right-aligned 5px to its
     * left.
     */
    public int originX = 80;
    /**
     * Axis line and label anchor; setLabels sets it to 10 + 3 * gridStep.
     */
    public int baselineY = 160;
    public int labelWidth = 55;
    /**
     * Pixel height of one scale segment; three segments stack above bottomY.
     */
    public int gridStep = 40;
    public int rightX = 400;
    public int bottomY = 160;
    /**
     * Four axis labels, index 0 at the bottom; updateScale rewrites entries 1 to 3 and leaves
     * entry 0 as given.
     */
    public  String[] labels;
    /**
     * Window size: each list keeps at most maxPoints + 1 samples, drawn 20px apart.
     */
    public int maxPoints = 20;
    private List<Long> uploadSamples = new ArrayList<Long>();
    private List<Long> downloadSamples = new ArrayList<Long>();

    private PathEffect[] pathEffects;
    private int[] lineColors;
    private Path uploadPath;
    private Path downloadPath;
    /**
     * Values at the four scale marks from the bottom; updateScale sets entries 1 to 3 to 2^(k-2),
     * 2^(k-1) and 2^k.
     */
    public long[] scaleValues;
    private boolean hasLabels;

    private Context context = null;

    public CurveView(Context context) {
        super(context);
        this.context = context;
        pathEffects = new PathEffect[2];
        lineColors = new int[] {
                Color.parseColor("#49BCCB"),
                Color.parseColor("#E7605E")
        };
        scaleValues = new long[] { 0, 1, 2,4};
        uploadPath = new Path();
        downloadPath = new Path();
        pathEffects[0] = new CornerPathEffect(10);
        pathEffects[1] = new CornerPathEffect(10);
        hasLabels = false;
        // Seeds both lists so they are never empty; updateScale returns early here because labels
        // is still null.
        addSample(0, 0);
    }

    /**
     * Interpolates linearly inside the segment that holds the value, using integer percentages, so
     * a value equal to a mark lands on that mark's grid line. With gridStep 40, bottomY 160 and
     * marks 1024, 2048, 4096, the value 3072 gives (3072 - 2048) * 100 / 2048 = 50, then 40 * 50 /
     * 100 = 20, so y = 160 - 80 - 20 = 60.
     */
    public float valueToY(long value) {
        // each grid step covers one segment of the scale; values above the top segment map to 0
        float result = 0;
        if (value <= scaleValues[1]) {
            float offset = (float)(gridStep *( value * 100 / scaleValues[1])
                    / 100);
            // Offsets under 5px are raised to 5, so a zero sample sits 5px above the bottom.
            result = bottomY - (offset < 5 ? 5 : offset);
        } else if (value <= scaleValues[2]) {
            result = (float)(bottomY - gridStep - gridStep *( (value - scaleValues[1])
                    * 100 / (scaleValues[2] - scaleValues[1])) / 100);
        } else if (value <= scaleValues[3]) {
            result = (float)(bottomY - gridStep * 2 - gridStep *( (value - scaleValues[2])
                    * 100 / (scaleValues[3] - scaleValues[2])) / 100);
        }
        return result;
    }

    /**
     * Counts binary digits, giving 1 for 0, 1 or any negative value; 5 halves to 2, 1, 0 and gives
     * 3.
     */
    public  int bitLength(Long n)   {
        n=n/2;
        int k=1;
        while(n>0){
            n=n/2;
            k++;
        }
        return k;
    }

    /**
     * Repeated multiplication; b of 0 or less returns 1.
     */
    public long power(int a, int b)
    {
        long result = 1;
        for (int index = 0; index < b; index++)
        {
            result *= a;
        }
        return result;
    }

    /**
     * Chooses marks so that a largest sample k bits long stays under the top mark 2^k. For
     * example, a maximum of 5000 has k = 13, which gives marks 2048, 4096 and 8192. Maxima of 0 or
     * 1 keep the marks 1, 2 and 4. The labels array must hold at least four entries.
     */
    public void updateScale() {
        if (labels != null) {
            try {
                int bitLength = bitLength(getMaxTraffic());

                if (bitLength < 2) {
                    scaleValues[1] = 1;
                    scaleValues[2] = 2;
                    scaleValues[3] = 4;
                } else {
                    scaleValues[1] = power(2, bitLength-2);
                    scaleValues[2] =power(2, bitLength-1);
                    scaleValues[3] =power(2, bitLength);
                }
                labels[1] = ByteFormatter.formatBytes(scaleValues[1],false,false);
                labels[2] = ByteFormatter.formatBytes(scaleValues[2],false,false);
                labels[3] = ByteFormatter.formatBytes(scaleValues[3],false,false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends one sample to each list, then rescales, rebuilds the paths and calls invalidate so
     * onDraw repaints. Exceptions are printed and swallowed.
     */
    public void addSample(long up, long down) {
        try {
            // Uses > rather than >=, so the window reaches maxPoints + 1 samples; with maxPoints
            // 15 the newest is drawn at originX + 300.
            if (uploadSamples.size() > maxPoints) {
                uploadSamples.remove(0);
            }
            uploadSamples.add(up);

            if (downloadSamples.size() > maxPoints) {
                downloadSamples.remove(0);
            }
            downloadSamples.add(down);
            updateScale();
            rebuildPaths();
            invalidate();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the view size from dp to pixels with 10px margins. It does not rescale or rebuild
     * the paths, so the cached curves and labels 1 to 3 catch up only at the next addSample.
     */
    public void setLabels(String[] labels, int dpWidth, int dpHeight) {
        this.labels = labels;
        rightX = DeviceInfo.getInstance().dpToPx(context, dpWidth-20) - 10;
        bottomY = DeviceInfo.getInstance().dpToPx(context, dpHeight) - 10;

        // With rightX 400 the window is (400 - 80 - 20) / 20 = 15 points.
        maxPoints = (rightX - originX - 20) / 20;
        // Three segments above y = 10; baselineY trails bottomY by the remainder, e.g. bottomY 161
        // gives gridStep 50 and baselineY 160.
        this.gridStep = (bottomY - 10)/ 3;
        this.baselineY = 10 + 3 * gridStep;

        hasLabels = true;
    }

    public void rebuildPaths() {
        uploadPath.reset();
        if (uploadSamples.size() > 0)
            uploadPath.moveTo(originX, valueToY(uploadSamples.get(0)));
        // Until the window fills, the loop starts at 0 and repeats the first point after moveTo;
        // after that it starts at 1.
        for (int i = uploadSamples.size() < maxPoints ? 0 : 1; i < uploadSamples.size(); i++) {
            uploadPath.lineTo(originX + i * 20, valueToY(uploadSamples.get(i)));
        }
        downloadPath.reset();
        if (downloadSamples.size() > 0)
            downloadPath.moveTo(originX, valueToY(downloadSamples.get(0)));
        for (int i = downloadSamples.size() < maxPoints ? 0 : 1; i < downloadSamples.size(); i++) {
            downloadPath.lineTo(originX + i * 20, valueToY(downloadSamples.get(i)));
        }
    }

    /**
     * get(0) needs a sample in each list, which the seed sample ensures because addSample removes
     * only just before it adds.
     */
    public long getMaxTraffic() {
        long maxUP = uploadSamples.get(0);
        for (int i = 1; i < uploadSamples.size(); i++) {
            if (uploadSamples.get(i) > maxUP) {
                maxUP = uploadSamples.get(i);
            }
        }

        long maxDOWN = downloadSamples.get(0);
        for (int i = 1; i < downloadSamples.size(); i++) {
            maxDOWN = downloadSamples.get(i) > maxDOWN ? downloadSamples.get(i) : maxDOWN;
        }

        return maxUP > maxDOWN ? maxUP : maxDOWN;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        new Color();
        final int neutralColor = 0xff4aacdd;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // The upload line uses the first colour and the download line the second, both with
        // corners rounded by CornerPathEffect(10).
        if (hasLabels) {
            paint.setStrokeWidth(2);
            paint.setPathEffect(pathEffects[0]);
            paint.setColor(lineColors[0]);
            canvas.drawPath(uploadPath, paint);
            paint.setPathEffect(pathEffects[1]);
            paint.setColor(lineColors[1]);
            canvas.drawPath(downloadPath, paint);
        }

        Paint gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(0xffd5d5d5);

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setStrokeWidth(3);
        p.setColor(neutralColor);

        Paint linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(2);
        linePaint.setColor(neutralColor);

        paint.setTextSize(14);
        paint.setStrokeWidth(1);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(Color.parseColor("#828282"));

        // Grid lines for marks 1 to 3 sit at the heights valueToY gives those marks; a null or
        // short label array only skips the text.
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                canvas.drawLine(originX, bottomY - gridStep * i,
                        rightX, bottomY - gridStep * i + 1, gridPaint);
            }
            try {
                canvas.drawText(labels[i], originX - 5, 5 + baselineY - gridStep * i, paint);
            } catch (Exception e) {}
        }
        canvas.drawLine(originX, baselineY, rightX, baselineY, paint);
    }
}
