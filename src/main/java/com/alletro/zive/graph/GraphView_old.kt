/*
 * Draws a scrolling line graph of timestamped values as an Android view, mapping time to x at a
 * fixed 5 ms per pixel and value to y between the lowest and highest values in the visible window.
 * Callers hand over the whole point list through updateDataset and may pin the view to an earlier
 * position with setGraphRenderFromIndex. onDraw asks getGraphRenderRange2, which uses
 * _getFromMillisecondOffset, for the first point to draw and the vertical bounds, then requests
 * another frame while attached. The grid, axis-label and button helpers read the same width,
 * height, entry-count and render-index state to place lines every 20 and 200 pixels.
 */
package com.alletro.zive.graph

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max

class GraphView_old : View {
    /**
     * Result of getGraphRenderRange2: fromHorizontal is the dataset index of the last point at or
     * before the left edge, and the two values are the lowest and highest from that point through
     * the first point past the right edge.
     */
    data class GraphRenderRange (val fromHorizontal: Int, val minVertical: Double, val maxVertical: Double)
    /**
     * continuous is drawn as connected segments by onDraw; loop only changes how updateDataset
     * advances loopGraphIndex.
     */
    enum class Style { continuous, loop }

    /**
     * Holds the caller's list itself, not a copy, so points the caller later adds to that list
     * appear on the next frame; null until the first updateDataset call.
     */
    private var             dataset: ArrayList<GraphPoint>? = null

    /**
     * Advanced by one on each updateDataset in loop style once there are more points than pixels,
     * cycling from 0 up to width - 3 before wrapping back to 0.
     */
    private var             loopGraphIndex: Int = 0
    /**
     * Second within the minute, 0 to 59, at the first updateDataset call;
     * _drawGridHorizontalAxisLabels asserts it is non-null, so that call must come first.
     */
    private var             _initialDatasetEntrySecondIndex: UInt? = null

    /**
     * Set to the size of the latest dataset on each update rather than added to, so it always
     * equals dataset.size.
     */
    private var             totalDataEntriesReceived: ULong = 0u

    private var             title = ""
    private var             style = Style.continuous

    /**
     * -1 means follow the newest data. Any other value is used by _getFromMillisecondOffset as a
     * millisecond offset from the first point, but by the grid and horizontal-label methods as a
     * count of entries.
     */
    private var             _graphRenderFromIndex = -1L

    // TODO: Add a back to front button when a user is scrolled far back into the dataset.
    private val             _returnToFrontButtonTitle = "Return to Front"
    /**
     * Configured, and its title measured, in onAttachedToWindow; the bounds stay empty until then,
     * so the button box only fits the title after attachment.
     */
    private val             _returnToFrontButtonPaint = Paint()
    private val             _returnToFrontButtonTitleBounds = Rect()

    /**
     * At 5 ms per pixel a 1000 px wide view shows 5000 ms of data.
     */
    private val             _msPerPixel = 5 // TODO: This should be dynamic and changeable

    /**
     * Each constructor stores the title and forwards the remaining View arguments, passing 0 for
     * any style value not given.
     */
    constructor(context: Context, title: String) : super(context, null, 0, 0) { this.title = title }
    constructor(context: Context, title: String, attrs: AttributeSet?) : super(context, attrs, 0, 0) { this.title = title}
    constructor(context: Context, title: String, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr, 0) { this.title = title }
    constructor(context: Context, title: String, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) { this.title = title }

    /**
     * Replaces the points shown on the next frame; it does not invalidate, because onDraw already
     * requests a redraw after every frame.
     */
    fun updateDataset(newDataset: ArrayList<GraphPoint>) {
        if (this.dataset == null) {
            // Epoch seconds modulo 60, e.g. a clock time ending in :42 stores 42; later calls keep
            // this value.
            _initialDatasetEntrySecondIndex = (Date().time / 1000 % 60).toUInt()
        }
        this.dataset = newDataset
        totalDataEntriesReceived = newDataset.size.toULong()

        // Example: width 1000 and 1200 points make repeated calls step loopGraphIndex 1, 2, ...
        // 997, then back to 0 on the step that would reach 998.
        if (this.dataset != null && this.style == Style.loop && this.dataset!!.size > this.width) {
            loopGraphIndex += 1
            if (loopGraphIndex > this.width - 3) {
                loopGraphIndex = 0
            }
        }
    }

    fun setStyle(newStyle: Style) {
        this.style = newStyle
        // Only entering loop resets the index; switching to continuous leaves it where it was.
        if (newStyle == Style.loop) {
            loopGraphIndex = 0
        }
    }

    /**
     * Pass -1 to follow the newest data again; onDraw picks up the change on its next frame.
     */
    fun setGraphRenderFromIndex(index: Long) {
        _graphRenderFromIndex = index
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The title is measured once here; _drawBackToFrontButton reads these bounds to size its
        // box.
        _returnToFrontButtonPaint.setARGB(255, 0, 0, 0)
        _returnToFrontButtonPaint.textSize = 30F
        _returnToFrontButtonPaint.typeface = Typeface.MONOSPACE
        _returnToFrontButtonPaint.getTextBounds(_returnToFrontButtonTitle, 0, _returnToFrontButtonTitle.count(), _returnToFrontButtonTitleBounds)
    }

    /**
     * Returns how many milliseconds after the first point the left edge falls. By default the
     * window ends at the last point: a 12000 ms span on a 1000 px view gives 12000 - 5000 = 7000,
     * while a 3000 ms span gives 0 because max keeps the window from starting before the first
     * point. Requires a non-empty dataset.
     */
    private fun _getFromMillisecondOffset(): Long {
        val fromTimestamp = dataset!![0].timestamp // starting point
        val toTimestamp = dataset!![dataset!!.count()-1].timestamp // ending point

        var fromMillisecondOffset = max(toTimestamp - fromTimestamp - this.width * _msPerPixel, 0L) // rendering from some place in the past
        // An explicit render position replaces the computed offset entirely.
        if (-1L != _graphRenderFromIndex) {
            fromMillisecondOffset = _graphRenderFromIndex
        }
        return fromMillisecondOffset
    }

    /**
     * Scans for the first point later than the left edge and steps back one, so the first segment
     * enters from off-screen. It then tracks min and max until a point lies past the right edge;
     * that point is counted because the check follows the update, matching the last segment onDraw
     * draws. If no point is later than the left edge, it returns index 0 with min Double.MAX_VALUE
     * and max -Double.MAX_VALUE.
     */
    fun getGraphRenderRange2(): GraphRenderRange {
        var iterationMinValue = Double.MAX_VALUE
        var iterationMaxValue = -Double.MAX_VALUE
        var iterationFromOffset = 0

        val fromMillisecondOffset = _getFromMillisecondOffset() // offset from the first entry to where rendering starts
        val initialAbsoluteTimestampOffset = dataset!![0].timestamp

        // Find the first index past the render offset
        for (i in 0 until dataset!!.count()) {
            // With a non-negative offset index 0 never passes this test, so i - 1 is at least 0.
            // Example: points at 0, 4000 and 8000 ms with offset 7000 stop at i = 2 and start from
            // the point at 4000 ms.
            if (dataset!![i].timestamp - initialAbsoluteTimestampOffset > fromMillisecondOffset) {
                // The previous index will be our starting point
                iterationFromOffset = i - 1

                // Determine the min and max values from the starting point on
                for (d in i - 1 until dataset!!.count()) {
                    if (iterationMinValue > dataset!![d].value) iterationMinValue = dataset!![d].value
                    if (iterationMaxValue < dataset!![d].value) iterationMaxValue = dataset!![d].value

                    // The window is width * _msPerPixel long, e.g. 5000 ms at 1000 px.
                    if (dataset!![d].timestamp - initialAbsoluteTimestampOffset > fromMillisecondOffset + this.width * _msPerPixel)
                        break // short-circuit; no need to process out any further than the width of the screen
                }

                break
            }
        }

        return GraphRenderRange(iterationFromOffset, iterationMinValue, iterationMaxValue)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint()

        paint.color = Color.GRAY
        // The top row and the bottom row (height - 1) get a gray line on every frame, even with no
        // data.
        canvas.drawLine(0F, 0F, this.width.toFloat(), 0F, paint)
        canvas.drawLine(0F, (this.height-1).toFloat(),this.width.toFloat(), (this.height-1).toFloat(), paint)

        // A segment needs two points, so with one point or no dataset only the frame is drawn.
        if (dataset != null && dataset!!.count() > 1) {
            val renderRange = getGraphRenderRange2()
            // A flat signal has no range: it is given one from 1 below to 1 above its value, so it
            // is drawn across the middle.
            val renderRangeTotalFloat = (renderRange.maxVertical - renderRange.minVertical).toFloat().takeIf { it > 0f } ?: 2f
            // Example: a constant 3.0 gives min 2 and range 2, so y = height - 0.5 * height.
            val renderRangeMinFloat = renderRange.minVertical.toFloat() - (if (renderRange.maxVertical > renderRange.minVertical) 0f else 1f)

            paint.color = Color.BLACK
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2F
            if (style == Style.continuous) {
                val initialAbsoluteTimestampOffset = dataset!![0].timestamp
                // This is an absolute timestamp, the first point's time plus the offset, so
                // subtracting it from a point's time gives that point's distance from the left
                // edge.
                val fromMillisecondOffset = initialAbsoluteTimestampOffset + _getFromMillisecondOffset()

                // Starting at fromHorizontal, whose point is at or before the left edge, gives
                // that point zero or negative x, so the first segment is clipped at the edge
                // rather than starting late.
                for (i in renderRange.fromHorizontal until dataset!!.count() - 1) {
                    // A point past the right edge ends the loop, but the previous pass already
                    // drew the segment reaching it, so the line still runs to the edge.
                    if (dataset!![i].timestamp - fromMillisecondOffset > this.width * _msPerPixel) { // dont pointlessly draw lines off screen all the way to the end of the screen
                        break
                    }

                    // x is milliseconds from the left edge / 5; y runs from height at the minimum
                    // to 0 at the maximum. Example: on a 500 px tall view with range 1 to 3, a
                    // point 2500 ms in with value 2.5 lands at x 500, y 500 - 0.75 * 500 = 125.
                    canvas.drawLine(
                        (dataset!![i  ].timestamp-fromMillisecondOffset).toFloat() / _msPerPixel,
                        (this.height).toFloat() - (dataset!![i  ].value.toFloat() - renderRangeMinFloat) / renderRangeTotalFloat * this.height,
                        (dataset!![i+1].timestamp-fromMillisecondOffset).toFloat() / _msPerPixel,
                        (this.height).toFloat() - (dataset!![i+1].value.toFloat() - renderRangeMinFloat) / renderRangeTotalFloat * this.height,
                        paint
                    )
                }
            }
        }

        if (this.isAttachedToWindow) {
            // Requests another frame after every draw while attached, so dataset changes show
            // without the caller invalidating.
            this.invalidate()
        }
    }

    // Round Major Lines
    // Starting Major Line Offset
    // Round Minor Lines
    // Starting Minor Line Offset
    private fun _drawGrid(canvas: Canvas, min: Double, max: Double) {
        // Draws light minor lines every 0.1 value units and every 20 px, then gray major lines at
        // each whole value and every 200 px on top; minor lines are skipped where a major line
        // falls.
        val paint = Paint()
        // Major Lines: Top of the screen leaves a gap
        
        val offsetVertical = max - min
        val majorVerticalLines = offsetVertical.toInt()
        // The first whole-value line sits below the top by the fractional part of max. Example:
        // min 0.5, max 3.2 and height 540 give 200 px per unit and lines for 3, 2 and 1 at 40, 240
        // and 440 px; majorVerticalLines is 2, and the inclusive loop draws those three.
        var majorVerticalInitialOriginOffset = max - max.toInt()
        if (majorVerticalInitialOriginOffset < 0) majorVerticalInitialOriginOffset += 1 // negative values truncate toward zero, so wrap into [0, 1)

        val horizontalDisplacementPerMajorVerticalLine = (this.height/offsetVertical)
        val majorVerticalInitialOriginOffsetInPixels = majorVerticalInitialOriginOffset * horizontalDisplacementPerMajorVerticalLine

        val majorHorizontalLines = this.width / 200
        val horizontalDisplacementMajor = 200
        var majorHorizontalInitialOriginOffset = 0
        // The grid only scrolls once there are more entries than pixels; entries are counted as
        // one per pixel here.
        if (style == Style.continuous && totalDataEntriesReceived > this.width.toULong()) {
            var offsetHorizontal = totalDataEntriesReceived - this.width.toULong() // render from the last screen
            if (_graphRenderFromIndex != -1L) offsetHorizontal = _graphRenderFromIndex.toULong() // render from some index far back in history
            majorHorizontalInitialOriginOffset = (offsetHorizontal % horizontalDisplacementMajor.toULong()).toInt()
            // Turns the phase into the distance to the next multiple of 200, so lines stay tied to
            // entry indices as data scrolls. Example: 1350 entries on 1000 px give offset 350,
            // phase 150 and the first major line at x 50.
            if (majorHorizontalInitialOriginOffset > 0) majorHorizontalInitialOriginOffset = horizontalDisplacementMajor - majorHorizontalInitialOriginOffset
        }

        // Minor Grid Lines
        paint.color = Color.LTGRAY
        paint.style = Paint.Style.FILL

        // 1) Minus major lines
        val minorVerticalLines = (offsetVertical / 0.1).toInt()
        val horizontalDisplacementMinor = (this.height/offsetVertical) * 0.1
        var minorVerticalInitialOriginOffset = max * 10 - (max * 10).toInt()
        if (minorVerticalInitialOriginOffset < 0) minorVerticalInitialOriginOffset += 1 // negative values truncate toward zero, so wrap into [0, 1)

        // Chosen so that (i + minorVerticalSkipIndex) % 10 is 0 exactly on a major line: max 3.2
        // gives 8, so i = 2, at 40 px, is skipped where the line for 3 is drawn.
        val minorVerticalSkipIndex = (10 - (majorVerticalInitialOriginOffset / 0.1).toInt())
        val minorVerticalInitialOriginOffsetInPixels = minorVerticalInitialOriginOffset * horizontalDisplacementMinor
        // Minor lines closer than 2 px apart are left out entirely.
        if (horizontalDisplacementMinor >= 2) for (i in 0 .. minorVerticalLines - 1) {
            if ((i + minorVerticalSkipIndex) % 10 == 0) continue // skip over major lines

            canvas.drawLine(
                0F,
                (minorVerticalInitialOriginOffsetInPixels + i * horizontalDisplacementMinor).toFloat(),
                this.width.toFloat(),
                (minorVerticalInitialOriginOffsetInPixels + i * horizontalDisplacementMinor).toFloat(),
                paint
            )
        }

        // 1) Minus major lines
        val minorHorizontalLines = this.width / 20

        val horizontalDisplacementMinor2 = 20
        var minorHorizontalInitialOriginOffset = 0

        // Same skipping rule for vertical lines: a major phase of 50 px gives 8, so the minor line
        // at i = 2 is skipped.
        val skipIndex = 10 - majorHorizontalInitialOriginOffset / horizontalDisplacementMinor2
        if (totalDataEntriesReceived > this.width.toULong()) {
            var offsetHorizontal = totalDataEntriesReceived - this.width.toULong() // render from the last screen
            if (_graphRenderFromIndex != -1L) offsetHorizontal = _graphRenderFromIndex.toULong() // render from some index far back in history
            // Example: offset 350 gives 350 mod 20 = 10, so the first minor line is at x 10 and
            // the one at 50 px meets the major line.
            minorHorizontalInitialOriginOffset = (offsetHorizontal % horizontalDisplacementMinor2.toULong()).toInt()
            if (minorHorizontalInitialOriginOffset > 0) minorHorizontalInitialOriginOffset = horizontalDisplacementMinor2 - minorHorizontalInitialOriginOffset
        }
        for (i in 0 .. minorHorizontalLines - 1) {
            if ((i+skipIndex) % 10 == 0) continue // skip over major lines

            canvas.drawLine(
                (minorHorizontalInitialOriginOffset + i * horizontalDisplacementMinor2).toFloat(), 0F,
                (minorHorizontalInitialOriginOffset + i * horizontalDisplacementMinor2).toFloat(), this.height.toFloat(),
                paint
            )
        }

        // Draw Major Lines
        paint.color = Color.GRAY
        // Drawn after the minor lines so the 2 px gray major lines lie on top.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2F
        // The inclusive range draws one more line than the whole units in the range; a line past
        // the bottom falls off the canvas.
        for (i in 0 .. majorVerticalLines) {
            canvas.drawLine(
                0F,
                (majorVerticalInitialOriginOffsetInPixels + i * horizontalDisplacementPerMajorVerticalLine).toFloat(),
                this.width.toFloat(),
                (majorVerticalInitialOriginOffsetInPixels + i * horizontalDisplacementPerMajorVerticalLine).toFloat(),
                paint
            )
        }
        for (i in 0 .. majorHorizontalLines) {
            canvas.drawLine(
                (majorHorizontalInitialOriginOffset + i * horizontalDisplacementMajor).toFloat(), 0F,
                (majorHorizontalInitialOriginOffset + i * horizontalDisplacementMajor).toFloat(), this.height.toFloat(),
                paint
            )
        }
    }

    /**
     * Labels each whole-value line as an integer plus mV with the same phase as _drawGrid, and
     * falls back to the exact min and max when fewer than two labels fit.
     */
    private fun _drawGridVerticalAxisLabels(canvas: Canvas, min: Double, max: Double) {
        val offset = max - min
        var offsetVertical = offset.toInt() + 1
        var majorVerticalInitialOriginOffset = max - max.toInt()
        val horizontalDisplacementPerMajorVerticalLine = (this.height/offset)
        var majorHorizontalLineIndexOffset = max.toInt()
        // For a negative max, toInt truncates toward zero, so both the phase and the top line's
        // value shift down by one. Example: max -0.3 gives phase 0.7 and top label -1mV.
        if (majorVerticalInitialOriginOffset < 0) {
            majorVerticalInitialOriginOffset += 1
            majorHorizontalLineIndexOffset -= 1
        }
        val majorVerticalInitialOriginOffsetInPixels = majorVerticalInitialOriginOffset * horizontalDisplacementPerMajorVerticalLine

        val textPaint = Paint()
        textPaint.setARGB(255, 0, 0, 0)
        textPaint.textSize = 30F
        textPaint.typeface = Typeface.MONOSPACE
        val textBackgroundPaint = Paint()

        textBackgroundPaint.setARGB(223, 255, 255, 255)

        // Baseline of the last printed label; starting at 0 means the first label must be more
        // than two text heights from the top.
        var lastPrintedBottomHeight = 0F
        var renderedText = 0
        for (i in 0 .. offsetVertical - 1){
            val text = (majorHorizontalLineIndexOffset - i).toString() + "mV"
            val textBounds = Rect()
            textPaint.getTextBounds(text, 0, text.length, textBounds)

            // Sure, render that line when major-line text will fit neatly between text
            if ((majorVerticalInitialOriginOffsetInPixels + (i * horizontalDisplacementPerMajorVerticalLine)).toFloat() - lastPrintedBottomHeight > textBounds.height() * 2) {
                // A line too close to the previous label gets none, and the next candidate is
                // still measured from the last printed one.
                lastPrintedBottomHeight = (majorVerticalInitialOriginOffsetInPixels + (i * horizontalDisplacementPerMajorVerticalLine)).toFloat()
            } else {
                continue
            }

            // render text
            val literalPixelHeightOfTextStart = (majorVerticalInitialOriginOffsetInPixels.toFloat() - textBounds.height() + (i * horizontalDisplacementPerMajorVerticalLine)).toInt()
            // Skips labels whose box lies wholly above or below the view.
            if (literalPixelHeightOfTextStart + textBounds.height() < 0 || literalPixelHeightOfTextStart >= this.height ) {
                continue
            }

            renderedText += 1

            // The box spans one text height above the line and the text's width from the left
            // edge, and the baseline sits on the line, so white at alpha 223 lets the grid show
            // faintly through.
            val textBackgroundBounds = Rect(0, (majorVerticalInitialOriginOffsetInPixels.toFloat() - textBounds.height() + (i * horizontalDisplacementPerMajorVerticalLine)).toInt(), textBounds.width(), (majorVerticalInitialOriginOffsetInPixels + (i * horizontalDisplacementPerMajorVerticalLine)).toInt())
            canvas.drawRect(textBackgroundBounds, textBackgroundPaint)
            canvas.drawText(text, 0F, (majorVerticalInitialOriginOffsetInPixels + (i * horizontalDisplacementPerMajorVerticalLine)).toFloat(), textPaint)
        }
        // Any range under 1 gives only one candidate label, so this fallback always runs then.
        if (renderedText < 2) {
            // always render atleast the precise min and max
            var text = "${max.format(5)}mV"
            var textBounds = Rect()
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            // Max goes in the top-left corner with its baseline one text height down; min below
            // sits with its baseline on the bottom edge.
            var textBackgroundBounds = Rect(0, 0, textBounds.width(), textBounds.height())
            canvas.drawRect(textBackgroundBounds, textBackgroundPaint)
            canvas.drawText(text, 0F, textBounds.height().toFloat(), textPaint)

            text = "${min.format(5)}mV"
            textBounds = Rect()
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            textBackgroundBounds = Rect(0, this.height - textBounds.height(), textBounds.width(), this.height)
            canvas.drawRect(textBackgroundBounds, textBackgroundPaint)
            canvas.drawText(text, 0F, this.height.toFloat(), textPaint)
        }
    }

    /**
     * Labels each 200 px column with a second count within the minute, or with hour and minute
     * where that count is 0, treating each column as one second after
     * _initialDatasetEntrySecondIndex.
     */
    private fun _drawGridHorizontalAxisLabels(canvas: Canvas, min: Double, max: Double) {
        val majorHorizontalLines = this.width / 200
        val horizontalDisplacementMajor = 200
        var majorHorizontalIndexOffset : ULong = 0u
        var majorHorizontalInitialOriginOffset = 0
        if (totalDataEntriesReceived > this.width.toULong()) {
            // Example: 1350 entries on 1000 px give 350 / 200 + 1 = 2.
            majorHorizontalIndexOffset = (totalDataEntriesReceived - this.width.toULong()) / horizontalDisplacementMajor.toULong() + 1u // render from the last screen
        }
        if (style == Style.continuous && totalDataEntriesReceived > this.width.toULong()) {
            var offsetHorizontal = totalDataEntriesReceived - this.width.toULong() // render from the last screen
            if (_graphRenderFromIndex != -1L) {
                offsetHorizontal = _graphRenderFromIndex.toULong() // render from some index far back in history
                majorHorizontalIndexOffset = offsetHorizontal / horizontalDisplacementMajor.toULong() + 1u
            }
            majorHorizontalInitialOriginOffset = (offsetHorizontal % horizontalDisplacementMajor.toULong()).toInt()
            if (majorHorizontalInitialOriginOffset > 0) majorHorizontalInitialOriginOffset = horizontalDisplacementMajor - majorHorizontalInitialOriginOffset
            // Keeps the count equal to the first line's entry index / 200: offset 400 has its
            // first line at x 0 and gives 3 - 1 = 2, as does offset 350, whose first line is at
            // entry 400.
            if (majorHorizontalInitialOriginOffset == 0) majorHorizontalIndexOffset -= 1u
        }

        // Draw a rectangle type surface that's translucent, then put text ontop of that
        val textPaint = Paint()
        textPaint.setARGB(255, 0, 0, 0)
        textPaint.textSize = 30F
        textPaint.typeface = Typeface.MONOSPACE
        val textBackgroundPaint = Paint()
        textBackgroundPaint.setARGB(223, 255, 255, 255)

        for (i in 0 .. majorHorizontalLines){
            // Example: start second 42, offset 2 and column 16 give (42 + 16 + 2) % 60 = 0, which
            // is shown as a clock time.
            val index = (_initialDatasetEntrySecondIndex!!.toULong() + i.toULong() + majorHorizontalIndexOffset) % 60u

            var text = ""
            if (index == 0uL) {
                // The second-to-last column reads the current time and each column before it one
                // second earlier; when scrolled back, each entry between the render index and the
                // newest moves it back 5 ms more.
                var timeAtLocation = Date().time - 1000*(majorHorizontalLines-i-1)
                if (_graphRenderFromIndex != -1L) {
                    timeAtLocation = timeAtLocation - ((totalDataEntriesReceived - _graphRenderFromIndex.toULong()) * 5u).toInt().toLong()
                }
                text = "${SimpleDateFormat("HH").format(timeAtLocation)}h${SimpleDateFormat("mm").format(timeAtLocation)}m"

            } else {
                text = "${index}sec"
            }

            val textBounds = Rect()
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            // Each label sits at its line's x on the bottom row, over a one-text-height box.
            val textBackgroundBounds = Rect((i * horizontalDisplacementMajor + majorHorizontalInitialOriginOffset), this.height - textBounds.height(), (i * horizontalDisplacementMajor + majorHorizontalInitialOriginOffset) + textBounds.width(), this.height)
            canvas.drawRect(textBackgroundBounds, textBackgroundPaint)
            canvas.drawText(text, (i * horizontalDisplacementMajor + majorHorizontalInitialOriginOffset).toFloat(), this.height.toFloat(), textPaint)
        }
    }

    /**
     * The box runs from 10 px below the top down to title height + 50, with 20 px on both sides of
     * the title. The title starts 30 + its width in from the right edge, with its baseline at 30 +
     * title height.
     */
    private fun _drawBackToFrontButton(canvas: Canvas) {
        val backgroundPaint = Paint()
        backgroundPaint.setARGB(223, 255, 255, 255)
        canvas.drawRect(Rect(this.width - 50 - _returnToFrontButtonTitleBounds.width(), 10, this.width - 10, _returnToFrontButtonTitleBounds.height() + 50), backgroundPaint)

        canvas.drawText(_returnToFrontButtonTitle, (this.width - 30 - _returnToFrontButtonTitleBounds.width()).toFloat(), (30 + _returnToFrontButtonTitleBounds.height()).toFloat(), _returnToFrontButtonPaint)
    }
}
