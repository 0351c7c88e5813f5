/*
 * ImageView that shows its drawable cut to a circle (shapeType 0) or to a rounded rectangle
 * (shapeType 1, corner radius from attributes, 10dp by default). onDraw scales the drawable into
 * an offscreen bitmap the size of the view, then masks it with a black shape bitmap using DST_IN.
 * The result is kept behind a weak reference for later frames. invalidate discards the cached
 * result and recycles the mask, so the next draw rebuilds both.
 */
package com.ralnozo.sdkdemo.bll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.ralnozo.sdkdemo.R;

import java.lang.ref.WeakReference;

@SuppressLint("AppCompatCustomView")
public class RectImageView extends ImageView {
    private Paint paint;
    private int radius;
    /**
     * Weak, so the garbage collector may drop the rendered bitmap; onDraw rebuilds one that is
     * cleared or recycled.
     */
    private WeakReference<Bitmap> cacheRef;
    /**
     * 绘制类型: 0 正圆形, 1 圆角矩形
     */
    private int shapeType;

    /**
     * 构造
     *
     * @param context
     */
    public RectImageView(Context context) {
        this(context, null);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    /**
     * 构造
     *
     * @param context
     * @param attrs
     */
    public RectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);

        /**
         * 获取自定义属性
         */
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundImageViewByXfermode);
        // Index 0 is the corner radius in pixels and index 1 the shape type; they default to 10dp,
        // converted by screen density, and to circle.
        radius = ta
                .getDimensionPixelSize(
                        0,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                10, getResources().getDisplayMetrics()));
        Log.e("TAG", "" + radius);
        shapeType = ta.getInt(1, 0);
        ta.recycle();
    }

    /**
     * 测量视图尺寸
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        /* If circle shape, then width=height */
        if (shapeType == 0) {
            int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(size, size);
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        try {
            Bitmap output = null;
            if (cacheRef != null)
                output = cacheRef.get();
            if (output == null || output.isRecycled()) {
                Drawable d = getDrawable();
                if (d != null) {
                    int width = d.getIntrinsicWidth();
                    int height = d.getIntrinsicHeight();
                    // Needs a nonzero view size: createBitmap throws otherwise, and the catch
                    // below only prints it.
                    output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas dstCanvas = new Canvas(output);
                    float scaleWidth = 0;
                    // Scales to cover the view. A 200x100 view with a 50x50 drawable gives scaleW
                    // 4 and scaleH 2, so 4 is used and the drawable is drawn 200x200 from the
                    // top-left, with the overflow falling outside the bitmap.
                    if (shapeType == 1) {
                        final float scaleW = getWidth() * 1.0f / width;
                        final float scaleH = getHeight() * 1.0f / height;
                        scaleWidth = Math.max(scaleW, scaleH);
                    } else {
                        // Scales the drawable's shorter side to the view width: a 100x50 drawable
                        // in a 200-wide view gets a scale of 4 and is drawn 400x200 from the
                        // top-left.
                        scaleWidth = getWidth() * 1.0f / Math.min(width, height);
                    }
                    d.setBounds(0, 0, (int) (width * scaleWidth), (int) (height * scaleWidth));
                    d.draw(dstCanvas);
                    if (maskBitmap == null || maskBitmap.isRecycled())
                        maskBitmap = getBitmap();
                    paint.reset();
                    paint.setFilterBitmap(false);
                    // DST_IN keeps the drawable's pixels only where the mask is opaque, scaled by
                    // the mask's alpha, so everything outside the shape becomes transparent.
                    paint.setXfermode(xfermode);

                    dstCanvas.drawBitmap(maskBitmap, 0, 0, paint);
                    paint.setXfermode(null);

                    canvas.drawBitmap(output, 0, 0, null);
                    cacheRef = new WeakReference<Bitmap>(output);
                }

            }
            if (output != null) {
                paint.setXfermode(null);
                canvas.drawBitmap(output, 0, 0, paint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用于遮罩的位图
     *
     * @return 圆角矩形或正圆形的遮罩位图
     */
    public Bitmap getBitmap() {
        // 生成相同大小的图片
        Bitmap output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // 形成画布
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color = Color.BLACK;
        paint.setColor(color);
        if (shapeType == 1) {
            // 圆角矩形遮罩
            canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, paint);
        } else
            // 按正圆进行裁剪
            canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() / 2, paint);
        return output;
    }

    private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private Bitmap maskBitmap;

    /**
     * Any invalidate, including the framework's calls when the drawable changes, forces a fresh
     * render and a fresh mask on the next draw.
     */
    @Override
    public void invalidate() {
        cacheRef = null;
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        super.invalidate();
    }
}
