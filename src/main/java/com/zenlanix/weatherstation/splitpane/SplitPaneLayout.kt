/*
 * Lays out only its first two children along one axis, with a splitter strip between them,
 * measuring each pane to exactly its share and drawing the splitter over the children. The one
 * piece of position state is the first pane's size. init and setSplitterPosition may park a value
 * in pendingPosition while the size is unknown; onMeasure resolves it or clamps the current
 * position to the room; onLayout places the splitter rectangle and children from the result.
 * Touches near the splitter are taken from the children and dragged, and the drag's end goes
 * through applyPosition to the listener.
 */
package com.zenlanix.weatherstation.splitpane

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.zenlanix.weatherstation.R

/**
 * Two panes side by side (horizontal) or one above the other (vertical) with a draggable splitter
 * between them. The splitter position is the size in pixels of the first pane; the second pane
 * takes what is left after the splitter.
 */
class SplitPaneLayout : ViewGroup {

    /**
     * Told after every change of the position: fromUser is true only for a drag that has ended.
     */
    interface OnSplitterPositionChangedListener {
        fun onSplitterPositionChanged(splitPaneLayout: SplitPaneLayout, fromUser: Boolean)
    }

    var orientation = ORIENTATION_HORIZONTAL
        private set
    /**
     * Thickness of the splitter in pixels, subtracted from the room before the panes share it.
     */
    private var splitterSize = 12
    private var splitterMovable = true
    /**
     * Smallest pane size a drag may leave; positions set in code ignore it.
     */
    private var paneSizeMin = 0
    private var splitterTouchSlop = 0
    private var splitterDrawable: Drawable? = null
    private var splitterDraggingDrawable: Drawable? = null

    // A position set before the first layout is kept here and applied once the size is known.
    private var pendingPosition = POSITION_UNSET
    /**
     * Pixels from the start to the splitter, POSITION_UNSET until the first measure with room;
     * every assignment clamps it to 0 or more.
     */
    private var position = POSITION_UNSET
    /**
     * Set in every onLayout; drawing and hit testing use the rect of the last layout.
     */
    private val splitterRect = Rect()
    private var isDragging = false
    private var listener: OnSplitterPositionChangedListener? = null

    /**
     * The size of the first pane in pixels, 0 before the first layout.
     */
    val splitterPosition: Int
        get() = if (position == POSITION_UNSET) 0 else position

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // The system default, replaced below when the splitterTouchSlop attribute is set.
        splitterTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
        val array = context.obtainStyledAttributes(attrs, R.styleable.SplitPaneLayout)
        orientation = array.getInt(R.styleable.SplitPaneLayout_orientation, orientation)
        splitterSize = array.getDimensionPixelSize(R.styleable.SplitPaneLayout_splitterSize, splitterSize)
        splitterMovable = array.getBoolean(R.styleable.SplitPaneLayout_splitterMovable, splitterMovable)
        paneSizeMin = array.getDimensionPixelSize(R.styleable.SplitPaneLayout_paneSizeMin, paneSizeMin)
        splitterTouchSlop = array.getDimensionPixelSize(R.styleable.SplitPaneLayout_splitterTouchSlop, splitterTouchSlop)
        // The start position is either a fraction (0.3 = 30 % for the first pane) or a dimension.
        val positionValue = array.peekValue(R.styleable.SplitPaneLayout_splitterPosition)
        if (positionValue != null) {
            // Fractions are stored as -(1 + percent) so they cannot be mistaken for a pixel value:
            // e.g. 30% becomes -31, which onMeasure turns back into length * 30 / 100, 300 for a
            // length of 1000.
            pendingPosition = if (positionValue.type == android.util.TypedValue.TYPE_FRACTION)
                -(1 + Math.round(array.getFraction(R.styleable.SplitPaneLayout_splitterPosition, 100, 100, 50f)))
            else array.getDimensionPixelSize(R.styleable.SplitPaneLayout_splitterPosition, 0)
        }
        // Without a splitterBackground attribute the default drawable is chosen by orientation.
        splitterDrawable = array.getDrawable(R.styleable.SplitPaneLayout_splitterBackground)
            ?: ContextCompat.getDrawable(context,
                if (orientation == ORIENTATION_HORIZONTAL) R.drawable.splitter_bg_v else R.drawable.splitter_bg_h)
        splitterDraggingDrawable = array.getDrawable(R.styleable.SplitPaneLayout_splitterDraggingBackground)
            ?: ColorDrawable(0x8833B5E5.toInt())
        array.recycle()
        setWillNotDraw(false)
    }

    fun setOnSplitterPositionChangedListener(listener: OnSplitterPositionChangedListener?) {
        this.listener = listener
    }

    /**
     * Puts the splitter at [position] pixels from the start (left or top). 0 gives the whole room
     * to the second pane. Before the first layout the position is kept until the size is known;
     * afterwards the listener is told with fromUser = false.
     */
    fun setSplitterPosition(position: Int) {
        // width and height are 0 before layout, so length() is 0 or less and the value is parked;
        // a negative request becomes 0 so it is never read as a percentage.
        if (length() <= 0) {
            pendingPosition = position.coerceAtLeast(0)
            return
        }
        applyPosition(position, false)
    }

    // The room the two panes share along the orientation.
    private fun length(): Int =
        (if (orientation == ORIENTATION_HORIZONTAL) width - paddingLeft - paddingRight
        else height - paddingTop - paddingBottom) - splitterSize

    // A set position is clamped to 0..length; a drag keeps paneSizeMin free on both sides.
    private fun applyPosition(newPosition: Int, fromUser: Boolean) {
        val length = length().coerceAtLeast(0)
        val clamped = if (fromUser)
            // The two bounds meet in the middle when paneSizeMin is large: with length 1000 and
            // paneSizeMin 100 the range is 100..900, with paneSizeMin 600 it is 500..500, so the
            // lower bound never exceeds the upper.
            newPosition.coerceIn(paneSizeMin.coerceAtMost(length / 2), (length - paneSizeMin).coerceAtLeast(length / 2))
        else newPosition.coerceIn(0, length)
        val changed = clamped != position
        position = clamped
        // Only a real change asks for a new layout, but the listener is called every time.
        if (changed) requestLayout()
        listener?.onSplitterPositionChanged(this, fromUser)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The layout takes the full size of both specs, whatever their mode.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val innerWidth = width - paddingLeft - paddingRight
        val innerHeight = height - paddingTop - paddingBottom
        val length = (if (orientation == ORIENTATION_HORIZONTAL) innerWidth else innerHeight) - splitterSize
        // With no room yet, position and pendingPosition stay as they are for a later pass.
        if (length > 0) {
            // A pending value wins over an existing position; with neither, the splitter starts in
            // the middle.
            if (position == POSITION_UNSET || pendingPosition != POSITION_UNSET) {
                val wanted = when {
                    pendingPosition == POSITION_UNSET -> length / 2
                    pendingPosition < 0 -> length * (-pendingPosition - 1) / 100
                    else -> pendingPosition
                }
                pendingPosition = POSITION_UNSET
                position = wanted.coerceIn(0, length)
            } else {
                // A shrink pulls the splitter back inside: e.g. 700 in a length of 500 becomes
                // 500, leaving the second pane 0.
                position = position.coerceIn(0, length)
            }
        }
        val first = splitterPosition
        val second = (length - first).coerceAtLeast(0)
        for (i in 0 until minOf(childCount, 2)) {
            val size = if (i == 0) first else second
            val child = getChildAt(i)
            if (orientation == ORIENTATION_HORIZONTAL) {
                child.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerHeight.coerceAtLeast(0), MeasureSpec.EXACTLY))
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(innerWidth.coerceAtLeast(0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY))
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        val first = splitterPosition
        if (orientation == ORIENTATION_HORIZONTAL) {
            // b - t is the view's own height, so the rect is in local coordinates like the
            // children.
            splitterRect.set(left + first, top, left + first + splitterSize, b - t - paddingBottom)
        } else {
            splitterRect.set(left, top + first, r - l - paddingRight, top + first + splitterSize)
        }
        if (childCount > 0) {
            val child = getChildAt(0)
            // The first child sits at the padding corner with its measured size; the second starts
            // right after the splitter.
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
        if (childCount > 1) {
            val child = getChildAt(1)
            if (orientation == ORIENTATION_HORIZONTAL) {
                child.layout(splitterRect.right, top, splitterRect.right + child.measuredWidth, top + child.measuredHeight)
            } else {
                child.layout(left, splitterRect.bottom, left + child.measuredWidth, splitterRect.bottom + child.measuredHeight)
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val drawable = (if (isDragging) splitterDraggingDrawable else splitterDrawable) ?: return
        drawable.bounds = splitterRect
        drawable.draw(canvas)
    }

    // The splitter catches touches within splitterTouchSlop of it.
    private fun isOnSplitter(x: Int, y: Int): Boolean =
        x >= splitterRect.left - splitterTouchSlop && x <= splitterRect.right + splitterTouchSlop &&
                y >= splitterRect.top - splitterTouchSlop && y <= splitterRect.bottom + splitterTouchSlop

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Taking the down event over the splitter sends the rest of the gesture to onTouchEvent
        // instead of the child under it.
        if (splitterMovable && event.actionMasked == MotionEvent.ACTION_DOWN &&
            isOnSplitter(event.x.toInt(), event.y.toInt())) {
            startDrag()
            return true
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!splitterMovable) return false
        val x = event.x.toInt()
        val y = event.y.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Reached when no child consumed the down; returning false lets the event go to
                // the parent.
                if (!isOnSplitter(x, y)) return false
                startDrag()
            }
            MotionEvent.ACTION_MOVE -> if (isDragging) {
                // The pointer stays at the splitter's centre: e.g. x 500, no padding and
                // splitterSize 12 give position 494.
                val offset = if (orientation == ORIENTATION_HORIZONTAL) x - paddingLeft else y - paddingTop
                // While dragging, only 0..length applies and the listener is not called;
                // paneSizeMin applies when the drag ends.
                position = (offset - splitterSize / 2).coerceIn(0, length().coerceAtLeast(0))
                requestLayout()
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (isDragging) {
                isDragging = false
                // The drag ends within the pane limits; this is the one change told as fromUser.
                applyPosition(position, event.actionMasked == MotionEvent.ACTION_UP)
                invalidate()
            }
        }
        // Once the view is movable, every other event is consumed.
        return true
    }

    private fun startDrag() {
        isDragging = true
        // Keeps parents such as a swipe-to-refresh container from taking over the drag.
        parent?.requestDisallowInterceptTouchEvent(true)
        invalidate()
    }

    companion object {
        const val ORIENTATION_HORIZONTAL = 0
        const val ORIENTATION_VERTICAL = 1
        private const val POSITION_UNSET = Int.MIN_VALUE
    }
}
