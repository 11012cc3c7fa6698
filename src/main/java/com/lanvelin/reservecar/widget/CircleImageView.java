/*
 * Draws the image drawable as a circle inside a solid ring of the border colour. initAttrs reads
 * the border colour and width from the styled attributes into a Paint. onMeasure subtracts twice
 * the border width from each side to get the content size. onDraw fills a circle in the border
 * colour, then draws the drawable scaled to the smaller content side and clipped to a circle by
 * makeCircle, offset by the border width. The two setters change the ring colour or width and
 * request a redraw.
 */
package com.lanvelin.reservecar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanvelin.reservecar.AttrResources;

/**
 * 自定义ImageView:圆形
 */
public class CircleImageView extends ImageView {
    private int contentWidth;//内容宽度
    private int contentHeight;//内容高度
    private int borderColor = Color.WHITE;//外圈颜色
    private int borderWidth;//外圈宽度
    private Paint paint;
    private Bitmap bitmap;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs, defStyle);
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = null;
        if ( attrs != null ) {
            // Attributes are matched by index within AttrResources.Styleable.CircleImageView:
            // index 0 sets the border colour and index 1 the border width.
            typedArray = context.obtainStyledAttributes( attrs, AttrResources.Styleable.CircleImageView);
            int indexCount = typedArray.length();
            for ( int i = 0; i < indexCount; i++ ) {
                int attr = typedArray.getIndex( i );
                switch ( attr ) {
                    case 0:
                        borderColor = typedArray.getColor( attr, Color.WHITE );
                        break;
                    case 1:
                        // getDimension returns pixels as a float; the cast drops the fraction.
                        borderWidth = ( int ) typedArray.getDimension( attr, 0 );
                        break;
                    default:
                        break;

                }
            }
        }
        // 将边界色设置到paint
        paint = new Paint();
        paint.setColor( borderColor );
        paint.setAntiAlias( true );
        if ( typedArray != null ) {
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureSize(widthMeasureSpec);
        int height = measureSize(heightMeasureSpec);

        // Example: an exact 100x100 size with a 4-px border leaves 92x92 for the image.
        contentWidth = width - borderWidth * 2;
        contentHeight = height - borderWidth * 2;

        setMeasuredDimension(width, height);
    }

    private int measureSize(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int measureSize;
        if(specMode == MeasureSpec.EXACTLY) {
            measureSize = specSize;
        }
        else {
            // Without an EXACTLY spec the size falls back to contentWidth from the previous
            // measure pass, which is 0 before any pass has run.
            measureSize = contentWidth;

        }

        return measureSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        loadBitmap();
        if(bitmap != null) {
            // Example: content 92x80 gives min 80 and centre 40; the ring has radius 44 centred at
            // (44, 44), and the 80-px image circle drawn at offset 4 sits inside it, leaving a
            // 4-px ring.
            int min = Math.min(contentWidth, contentHeight);
            int circleCenter = min / 2;

            // bitmap now holds the scaled copy; when a drawable is set, the next onDraw reloads
            // its bitmap first, so scaling starts again from the source.
            bitmap = Bitmap.createScaledBitmap(bitmap, min, min, false);

            canvas.drawCircle(
                    borderWidth +circleCenter,
                    borderWidth + circleCenter,
                    borderWidth + circleCenter,
                    paint);
            Bitmap circleBitmap = makeCircle(bitmap, min);

            canvas.drawBitmap(circleBitmap, borderWidth, borderWidth, null);
        }
    }

    private Bitmap makeCircle(Bitmap bitmap, int pixels) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap output = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // The opaque disc drawn first is the mask; with SRC_IN, the bitmap drawn next keeps only
        // the pixels that fall on the disc.
        canvas.drawCircle(pixels/2, pixels/2, pixels/2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    private void loadBitmap() {
        // getDrawable's result is cast to BitmapDrawable; a null drawable leaves bitmap as it was.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
        if(bitmapDrawable != null) {
            bitmap = bitmapDrawable.getBitmap();
        }
    }

    /**
     * 设置外圆颜色
     */
    public void setOutCircleColor(int borderColor) {
        // Only the paint changes; the borderColor field keeps the value read from the attributes.
        if(paint != null) {
            paint.setColor(borderColor);
        }
        invalidate();
    }

    /**
     * 设置外圆宽度
     */
    public void setOutCircleWidth(int borderWidth) {
        // contentWidth and contentHeight change only on the next measure, so invalidate alone
        // redraws with the new offset but the old content size.
        this.borderWidth = borderWidth;
        invalidate();
    }
}
