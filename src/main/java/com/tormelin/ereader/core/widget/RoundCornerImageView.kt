/*
 * Image view that clips its picture to a rectangle with its own radius for each corner. It can
 * also stroke a border around the image, lay a colour over it and set its height from a
 * width-to-height ratio. Setters store a value, recompute the inner radii, rebuild the rects and
 * paths they depend on, then invalidate, and onSizeChanged rebuilds them once the size is known.
 * To draw, the drawable is turned into a bitmap and wrapped in a BitmapShader whose matrix fits it
 * inside the border. The image is painted through innerPath, and the border and overlay through
 * the outer path.
 */
package com.tormelin.ereader.core.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.tormelin.ereader.core.R
import kotlin.math.max

class RoundCornerImageView : AppCompatImageView {
    private var foregroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var imagePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var borderPaint: Paint = Paint()

    /**
     * Outer outline, inset by half the border width so the stroke, which is centred on this line,
     * stays inside the view.
     */
    private var rectF = RectF()
    private val path = Path()

    private var innerRadius = 0f//内部矩形的半径

    /**
     * Radii of the image area, each the outer radius minus half the border width, set by
     * mathInnerRadius.
     */
    private var innerTopLeftRadius = 0f
    private var innerTopRightRadius = 0f
    private var innerBottomLeftRadius = 0f
    private var innerBottomRightRadius = 0f

    /**
     * Image area, inset by the full border width; innerPath is built from it and the bitmap is
     * clipped to it.
     */
    private var innerRectF = RectF()
    private val innerPath = Path()

    /**
     * One matrix is reused for every shader built in generateBitmapShader.
     */
    private var _matrix: Matrix? = Matrix()

    /**
     * 0 means no overlay: onDraw skips the fill when this is 0.
     */
    private var _foregroundColor = 0

    //边框宽度
    private var _borderWidth = 0f

    //边框颜色
    private var _borderColor = 0

    //圆角半径
    private var _radius = 0f

    //四个圆角半径
    private var _topLeftRadius = 0f
    private var _topRightRadius = 0f
    private var _bottomLeftRadius = 0f
    private var _bottomRightRadius = 0f

    //图片宽高比
    private var _ratio = 0f

    init {
        foregroundPaint.style = Paint.Style.FILL

        borderPaint.isAntiAlias = true//防止锯齿
        borderPaint.style = Paint.Style.STROKE//设置为空心
    }


    /**
     * Maps the bitmap onto the area inside the border. A bitmap that already matches is only moved
     * by the border width, and FIT_XY stretches each axis on its own. Every other scaleType scales
     * both axes by the larger factor and centres the result, so the area is covered and the
     * overflow is cut off.
     */
    private fun generateBitmapShader(drawable: Drawable): BitmapShader {
        val bitmap = toBitmap(drawable)
        val bitmapShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        val availableWidth = round(width - 2 * _borderWidth)
        val availableHeight = round(height - 2 * _borderWidth)
        val widthFit = bitmapWidth < 0 || bitmapWidth == availableWidth
        val heightFit = bitmapHeight < 0 || bitmapHeight == availableHeight
        val widthScale = availableWidth / bitmapWidth.toFloat()
        val heightScale = availableHeight / bitmapHeight.toFloat()
        val scaleToFit = max(widthScale, heightScale)
        if (bitmapWidth > 0 && bitmapHeight > 0) {
            drawable.setBounds(0, 0, bitmapWidth, bitmapHeight)
            if (widthFit && heightFit) {
                //不需缩放
                _matrix?.setTranslate(_borderWidth, _borderWidth)
            } else if (ImageView.ScaleType.FIT_XY == scaleType) {
                _matrix?.setScale(widthScale, heightScale)
                _matrix?.postTranslate(_borderWidth, _borderWidth)
            } else {
                var dx = 0f
                var dy = 0f
                // The aspect ratios are compared by cross-multiplying. For example, with a 200x100
                // area and a 100x100 bitmap, the scale is 2 and 10000 is not greater than 20000,
                // so dy = (100 - 200) * 0.5 = -50 and the bitmap is cropped evenly at top and
                // bottom.
                if (bitmapWidth * availableHeight > availableWidth * bitmapHeight) {
                    dx = (availableWidth - bitmapWidth * scaleToFit) * 0.5f
                } else {
                    dy = (availableHeight - bitmapHeight * scaleToFit) * 0.5f
                }
                _matrix?.setScale(scaleToFit, scaleToFit)
                _matrix?.postTranslate(_borderWidth + dx, _borderWidth + dy)
            }
        } else {
            // When the bitmap has no positive size, the matrix is reset to identity.
            drawable.setBounds(0, 0, availableWidth, availableHeight)
            _matrix?.reset()
        }
        bitmapShader.setLocalMatrix(_matrix)
        return bitmapShader
    }

    /**
     * The inner path lies half a border width inside the outer one, so each radius shrinks by that
     * amount. For example, radius 20 with border 8 gives 16.
     */
    private fun mathInnerRadius() {
        innerRadius = _radius - _borderWidth / 2
        innerTopLeftRadius = _topLeftRadius - _borderWidth / 2
        innerTopRightRadius = _topRightRadius - _borderWidth / 2
        innerBottomLeftRadius = _bottomLeftRadius - _borderWidth / 2
        innerBottomRightRadius = _bottomRightRadius - _borderWidth / 2
    }

    /**
     * Rebuilds both outlines from the current rects and radii, using the same x and y radius at
     * each corner. It must run after resetRect and mathInnerRadius, whose results it reads.
     */
    private fun resetPath() {
        path.reset()
        path.addRoundRect(rectF, floatArrayOf(
            _topLeftRadius, _topLeftRadius, _topRightRadius, _topRightRadius,
            _bottomLeftRadius, _bottomLeftRadius, _bottomRightRadius, _bottomRightRadius
        ), Path.Direction.CW)
        path.close()

        innerPath.reset()
        innerPath.addRoundRect(innerRectF, floatArrayOf(
            innerTopLeftRadius, innerTopLeftRadius, innerTopRightRadius, innerTopRightRadius,
            innerBottomLeftRadius, innerBottomLeftRadius, innerBottomRightRadius, innerBottomRightRadius
        ), Path.Direction.CW)
        innerPath.close()
    }

    /**
     * Uses width and height, so the result only means something after layout. For example, a
     * 100x100 view with border 4 gives rectF 2..98 and innerRectF 4..96.
     */
    private fun resetRect() {
        rectF = RectF(_borderWidth / 2, _borderWidth / 2, width - _borderWidth / 2, height - _borderWidth / 2)
        innerRectF = RectF(_borderWidth, _borderWidth, width - _borderWidth, height - _borderWidth)
    }

    /**
     * @param topLeftRadius 左上角圆角半径
     * @param topRightRadius 右上角圆角半径
     * @param bottomLeftRadius 左下角圆角半径
     * @param bottomRightRadius 右下角圆角半径
     */
    fun setRadius(topLeftRadius: Float = 0f, topRightRadius: Float = 0f, bottomLeftRadius: Float = 0f, bottomRightRadius: Float = 0f) {
        // Leaves _radius unchanged, so getRadius still reports the old uniform value.
        this._topLeftRadius = topLeftRadius
        this._topRightRadius = topRightRadius
        this._bottomLeftRadius = bottomLeftRadius
        this._bottomRightRadius = bottomRightRadius
        mathInnerRadius()
        resetPath()
        invalidate()
    }

    /**
     * 设置图片宽高比
     */
    @JvmName("setRatio")
    fun setRatio(ratio: Float) {
        this._ratio = ratio
        // A relayout is needed because the ratio only takes effect in onMeasure.
        requestLayout()
    }

    /**
     * 获取图片宽高比
     */
    @JvmName("getRatio")
    fun getRatio(): Float = _ratio

    /**
     * 设置边框颜色
     */
    @JvmName("setBorderColor")
    fun setBorderColor(color: Int) {
        _borderColor = color
        invalidate()
    }

    /**
     * 获取边框颜色
     */
    @JvmName("getBorderColor")
    fun getBorderColor() = _borderColor

    /**
     * 设置边框宽度
     */
    @JvmName("setBorderWidth")
    fun setBorderWidth(value: Float) {
        // The border width changes both the insets and the inner radii, so the radii and rects are
        // rebuilt before the paths that use them.
        _borderWidth = value
        mathInnerRadius()
        resetRect()
        resetPath()
        invalidate()
    }

    /**
     * 获取边框宽度
     */
    @JvmName("getBorderWidth")
    fun getBorderWidth() = _borderWidth

    /**
     * 图片四个圆角弧度
     */
    @JvmName("setRadius")
    fun setRadius(value: Float) {
        // Rects are not rebuilt, because they depend only on the size and the border.
        setAllRadius(value)
        mathInnerRadius()
        resetPath()
        invalidate()
    }

    /**
     * 图片四个圆角弧度
     */
    @JvmName("getRadius")
    fun getRadius() = _radius

    /**
     * Unlike the per-corner setters, this also writes _radius.
     */
    private fun setAllRadius(value: Float) {
        _radius = value
        _topLeftRadius = value
        _topRightRadius = value
        _bottomLeftRadius = value
        _bottomRightRadius = value
    }

    /**
     * 图片左上角圆角弧度
     */
    @JvmName("setTopLeftRadius")
    fun setTopLeftRadius(value: Float) {
        // Changing one corner keeps the other corners and _radius.
        _topLeftRadius = value
        mathInnerRadius()
        resetPath()
        invalidate()
    }

    @JvmName("getTopLeftRadius")
    fun getTopLeftRadius() = _topLeftRadius

    /**
     * 图片右上角圆角弧度
     */
    @JvmName("setTopRightRadius")
    fun setTopRightRadius(value: Float) {
        _topRightRadius = value
        mathInnerRadius()
        resetPath()
        invalidate()
    }

    @JvmName("getTopRightRadius")
    fun getTopRightRadius() = _topRightRadius

    /**
     * 图片左下角圆角弧度
     */
    @JvmName("setBottomLeftRadius")
    fun setBottomLeftRadius(value: Float) {
        _bottomLeftRadius = value
        mathInnerRadius()
        resetPath()
        invalidate()
    }

    @JvmName("getBottomLeftRadius")
    fun getBottomLeftRadius() = _bottomLeftRadius

    /**
     * 图片右下角圆角弧度
     */
    @JvmName("setBottomRightRadius")
    fun setBottomRightRadius(value: Float) {
        _bottomRightRadius = value
        mathInnerRadius()
        resetPath()
        invalidate()
    }

    @JvmName("getBottomRightRadius")
    fun getBottomRightRadius() = _bottomRightRadius

    /**
     * 设置覆盖颜色
     */
    @JvmName("setForegroundColor")
    fun setForegroundColor(value: Int) {
        _foregroundColor = value
        invalidate()
    }

    /**
     * 获取覆盖颜色
     */
    @JvmName("getForegroundColor")
    fun getForegroundColor() = _foregroundColor


    /**
     * Math.round on a Float returns an Int and rounds halves up; for example, 99.5 becomes 100.
     */
    private fun round(value: Float) = Math.round(value)

    /**
     * Falls back to normal ImageView drawing when there is no border and no radius, or no
     * drawable. Otherwise the shader is rebuilt on every draw and the image is painted only
     * through innerPath. The overlay is drawn afterwards in either case.
     */
    override fun onDraw(canvas: Canvas) {
        if (_borderWidth == 0f && _radius == 0f && _topLeftRadius == 0f && _topRightRadius == 0f && _bottomLeftRadius == 0f && _bottomRightRadius == 0f) {
            super.onDraw(canvas)
        } else if (drawable == null) {
            super.onDraw(canvas)
        } else {
            borderPaint.color = _borderColor
            borderPaint.strokeWidth = _borderWidth
            imagePaint.shader = generateBitmapShader(drawable)
            canvas.drawPath(innerPath, imagePaint)
            // The border is stroked after the image, so it covers the seam between the two paths.
            if (_borderWidth > 0) canvas.drawPath(path, borderPaint)
        }

        if (getForegroundColor() != 0) {
            foregroundPaint.color = _foregroundColor
            // The fill covers the whole outer path, border included.
            canvas.drawPath(path, foregroundPaint)
        }
    }


    /**
     * With a ratio set, the height comes from the offered width and both spec modes are ignored.
     * For example, width 300 with ratio 1.5 gives height 200.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (_ratio == 0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            setMeasuredDimension(width, round(width / _ratio))
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The rects and paths are rebuilt here because they need the final width and height.
        resetRect()
        resetPath()
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new bitmap,
     * in RGB_565 only when it reports OPAQUE and ARGB_8888 otherwise.
     */
    private fun toBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        } else {
            val bitmapConfig = if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
            val bitmap = if (drawable is ColorDrawable) {
                // A colour is uniform, so a 2x2 bitmap is enough; the shader matrix scales it up
                // to fill the area.
                Bitmap.createBitmap(2, 2, bitmapConfig)
            } else {
                // A drawable without a size of its own (a shape or a gradient) is drawn at the
                // view's size.
                Bitmap.createBitmap(
                    drawable.intrinsicWidth.takeIf { it > 0 } ?: max(width, 1),
                    drawable.intrinsicHeight.takeIf { it > 0 } ?: max(height, 1),
                    bitmapConfig
                )
            }
            val canvas = Canvas(bitmap)
            // The bounds are set to the bitmap size so the drawable fills all of it.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }


    constructor(context: Context) : super(context)
    /**
     * Only this constructor reads XML attributes; the other two leave every value at 0.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView)
        _foregroundColor = ta.getColor(R.styleable.RoundCornerImageView_foregroundColor, 0)
        _borderWidth = ta.getDimension(R.styleable.RoundCornerImageView_borderWidth, 0f)
        _borderColor = ta.getColor(R.styleable.RoundCornerImageView_borderColor, 0)
        _radius = ta.getDimension(R.styleable.RoundCornerImageView_radius, 0f)
        _topLeftRadius = ta.getDimension(R.styleable.RoundCornerImageView_top_left_radius, 0f)
        _topRightRadius = ta.getDimension(R.styleable.RoundCornerImageView_top_right_radius, 0f)
        _bottomLeftRadius = ta.getDimension(R.styleable.RoundCornerImageView_bottom_left_radius, 0f)
        _bottomRightRadius = ta.getDimension(R.styleable.RoundCornerImageView_bottom_right_radius, 0f)
        // A positive radius attribute overrides all the per-corner attributes.
        if (_radius > 0) {
            setAllRadius(_radius)
        }
        // Rects and paths are not built here because the size is still 0; onSizeChanged builds
        // them.
        mathInnerRadius()
        _ratio = ta.getFloat(R.styleable.RoundCornerImageView_ratio, 0f)
        ta.recycle()
    }
    
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
