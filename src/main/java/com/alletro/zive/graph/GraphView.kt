/*
 * Draws a line chart of GraphPoint samples over a millivolt grid and a time grid, then overlays
 * labels, an optional title and a "Return to Front" button. updateDataset swaps in the whole
 * sample list. onDraw asks _getGraphRenderRange for a start index and a padded vertical range, and
 * every grid, line and label helper shares that range. Each sample index takes _horizontalScale
 * pixels. The visible window is either the newest width/_horizontalScale samples or starts at an
 * index set through setGraphRenderFromIndex. onDraw invalidates itself, so the view redraws
 * continuously while attached.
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
import kotlin.math.min

class GraphView @JvmOverloads constructor(context: Context, private var title : String, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : View(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Chosen through setStyle; onDraw draws the data line and _drawGrid computes its horizontal
     * alignment only for continuous, and updateDataset advances loopGraphIndex only for loop.
     */
    enum class Style {
        continuous,
        loop
    }

    /**
     * Null until the first updateDataset; onDraw draws data, grid and labels only once this holds
     * at least two points.
     */
    private var dataset : ArrayList<GraphPoint>? = null
    /**
     * Overwritten with the size of the latest list on each update rather than summed; _drawGrid
     * compares it with the view width.
     */
    private var totalDataEntriesReceived : ULong = 0u
    /**
     * Advanced once per update in loop style while the list is wider than the view, wrapping to 0
     * after width - 3.
     */
    private var loopGraphIndex : Int = 0
    private var style : Style = Style.continuous
    private var _initialDatasetEntrySecondIndex : UInt? = null
    /**
     * -1 means the window follows the newest samples; any other value is the dataset index drawn
     * at the left edge.
     */
    private var _graphRenderFromIndex : Int = -1
    private val _returnToFrontButtonTitle = "Return to Front"
    private val _returnToFrontButtonPaint = Paint()
    private val _returnToFrontButtonTitleBounds = Rect()
    private var _backToFrontButtonEnabled : Boolean = false

    /**
     * The button text is measured once here, so returnToFrontButtonRect only covers the text after
     * the view has been attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        _returnToFrontButtonPaint.setARGB(255, 0, 0, 0)
        _returnToFrontButtonPaint.textSize = 30.0f
        _returnToFrontButtonPaint.typeface = Typeface.MONOSPACE
        _returnToFrontButtonPaint.getTextBounds(_returnToFrontButtonTitle, 0, _returnToFrontButtonTitle.length, _returnToFrontButtonTitleBounds)
    }

    /**
     * Not range-checked; _getGraphRenderRange indexes the dataset from here, so the value must
     * leave a full window inside the list.
     */
    fun setGraphRenderFromIndex(index : Int) {
        _graphRenderFromIndex = index
    }

    fun enableBackToFrontButton(bEnable : Boolean) {
        _backToFrontButtonEnabled = bEnable
    }

    /**
     * Top-right box with the text size plus 40px each way, rebuilt on every read. For example,
     * width 1000 and text 300x22 gives (650, 10, 990, 72).
     */
    val returnToFrontButtonRect : Rect get() {
        return Rect(width - 50 - _returnToFrontButtonTitleBounds.width(), 10, width - 10, _returnToFrontButtonTitleBounds.height() + 50)
    }

    private val _msPerPixel = 5
    /**
     * Pixels per sample, so a window holds width/_horizontalScale samples; a width of 1000 at
     * scale 4 shows 250 samples.
     */
    private var _horizontalScale = 1f
    fun setHorizontalScale(scale : Float) {
        _horizontalScale = scale
    }

    private val _graphColor = Color.parseColor("#a51222")
    private val _thickLineColor = Color.parseColor("#BBBBBB")
    private val _thinLineColor = Color.parseColor("#CCCCCC")

    // _verticalPadding is for drawing a little extra room on top and bottom of graph
    private val _verticalPadding = 0.05 // 0.20 would be +/- 20% additional range

    /**
     * Keeps the given list itself as the dataset. The second-of-minute stamp is taken only on the
     * very first call, while dataset is still null.
     */
    fun updateDataset(newDataset: ArrayList<GraphPoint>) {
        if(dataset == null)
            _initialDatasetEntrySecondIndex = ((Date().time/1000) % 60).toUInt() // captures only the second within the minute, no milliseconds
        dataset = newDataset
        totalDataEntriesReceived = newDataset.count().toULong();
        // Example: with width 1000, loopGraphIndex cycles through 0..997, advancing one step per
        // update.
        if(dataset != null && style == Style.loop && dataset!!.size > width) {
            loopGraphIndex++
            if(loopGraphIndex > width - 3)
                loopGraphIndex = 0
        }
    }

    /**
     * Entering loop style restarts loopGraphIndex at 0; switching back to continuous leaves it as
     * it is.
     */
    fun setStyle(newStyle: Style) {
        style = newStyle
        if(style == Style.loop) {
            loopGraphIndex = 0
        }
    }

    /**
     * Drawing order sets the layering: the grid goes first, the data line over it, then the title,
     * interruption lines, labels and button on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        var paint = Paint()
        paint.color = Color.GRAY
        // Gray border along the top pixel row; the next one runs along the bottom row.
        canvas.drawLine(0f, 0f, width.toFloat(), 0f, paint)

        paint = Paint()
        paint.color = Color.GRAY
        canvas.drawLine(0f, (height-1).toFloat(), width.toFloat(), (height-1).toFloat(), paint)

        // Sentinels replaced by the padded range whenever the data block runs; the labels below
        // only use them in that case.
        var minVoltage = Double.MAX_VALUE //smallest value in dataset
        var maxVoltage = -Double.MAX_VALUE //largest value in dataset
        var graphRenderRange : GraphRenderRange? = null;
        // At least two points are needed to form one line segment.
        if(dataset != null && dataset!!.size > 1) {
            //-------- DRAW DATA ----------
            var paint = Paint()
            graphRenderRange = _getGraphRenderRange()

            _drawGrid(canvas, graphRenderRange.minVertical, graphRenderRange.maxVertical)
            _drawGridVerticalLines(canvas, graphRenderRange)

            minVoltage = graphRenderRange.minVertical
            maxVoltage = graphRenderRange.maxVertical
            // Value-to-pixel mapping: y = height - (v - min)/range * height, so min lands on the
            // bottom edge and max on the top edge.
            val range = (graphRenderRange.maxVertical - graphRenderRange.minVertical).toFloat()
            val minF = minVoltage.toFloat()
            paint.color = _graphColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            if(style == Style.continuous) {
                // Segment i joins sample i to i + 1, and stopping below size - 2 keeps i + 1 in
                // bounds. Example: size 1000, width 1000, scale 4 gives from 750, so i runs
                // 750..997 and draws 248 segments from x 0 to about 992.
                for(i in graphRenderRange.fromHorizontal until min(dataset!!.size-2, graphRenderRange.fromHorizontal + (width/_horizontalScale).toInt())) {
                    canvas.drawLine((i - graphRenderRange.fromHorizontal).toFloat() * _horizontalScale, height.toFloat() - ((dataset!![i].value.toFloat() - minF) / range) * height, (i - graphRenderRange.fromHorizontal + 1).toFloat() * _horizontalScale, height.toFloat() - ((dataset!![i + 1].value.toFloat() - minF) / range) * height, paint)
                }
            }
            else if(style == Style.loop) {
                // NOT HANDLED
            }
        }

        //-------- DRAW TITLE (if set) ----------
        if(title.length > 0) {
            // The title sits in the top-right corner on a mostly opaque white box (alpha 223),
            // with half the padding as margin around the box.
            val padding = 10f
            val titlePaint = Paint()
            titlePaint.setARGB(255, 0, 0, 0)
            titlePaint.textSize = 30.0f
            titlePaint.typeface = Typeface.MONOSPACE
            val titleBounds = Rect()
            titlePaint.getTextBounds(title, 0, title.length, titleBounds)
            val titleBackPaint = Paint()
            titleBackPaint.setARGB(223, 255, 255, 255)
            canvas.drawRect(Rect((width - titleBounds.width() - padding - padding / 2f).toInt(), (padding / 2f).toInt(), (width - padding / 2f).toInt(), (titleBounds.height() + padding + padding / 2f).toInt()), titleBackPaint)
            canvas.drawText(title, width.toFloat() - titleBounds.width() - padding, titleBounds.height() + padding, titlePaint)
        }

        //-------- DRAW LABELS ----------
        if(dataset != null && graphRenderRange != null) {
            // Drawn only when a render range was computed in this pass, so a dataset with fewer
            // than two points gets no labels.
            _drawGridInterruptionLines(canvas, graphRenderRange)
            _drawGridVerticalAxisLabels(canvas, minVoltage, maxVoltage) // vertical axis labels
            _drawGridHorizontalAxisLabels(canvas, graphRenderRange)

            if(_backToFrontButtonEnabled) {
                _drawBackToFrontButton(canvas)
            }
        }

        // Each frame queues the next one; after detachment the cycle stops.
        if(isAttachedToWindow) // invalidates (causes redraw) continuously
            invalidate()
    }

    /**
     * fromHorizontal is the first dataset index drawn; minVertical and maxVertical are the padded
     * value range mapped to the bottom and top edges.
     */
    data class GraphRenderRange(val fromHorizontal : Int, val minVertical : Double, val maxVertical : Double)

    /**
     * Finds the min and max over the visible window, then widens both by _verticalPadding of the
     * amplitude. For example, raw -1..2 has amplitude 3, overshoot 0.15 and result -1.15..2.15.
     */
    private fun _getGraphRenderRange() : GraphRenderRange {
        var minValue: Double = Double.MAX_VALUE //smallest value in dataset
        var maxValue: Double = -Double.MAX_VALUE //largest value in dataset
        /**
         * Example: count 1000, width 1000, scale 4 gives 750; with only 100 samples it clamps to 0
         * so drawing starts at the first sample.
         */
        var fromHorizontalWithoutScrollOffset : Int = max(dataset!!.count() - (width/_horizontalScale).toInt(), 0) // max dataset points to show for full width of canvas; start index = max dataset points less canvas width
        val fromHorizontal = if(-1 != _graphRenderFromIndex) _graphRenderFromIndex else fromHorizontalWithoutScrollOffset

        /**
         * Inclusive range. From 0 with 100 samples it scans 0..98; from 750 with 1000 samples it
         * scans 750..998.
         */
        for (i in fromHorizontal .. fromHorizontal + min((width/_horizontalScale).toInt() - 2, dataset!!.count() - 2)) {
            if(minValue > this.dataset!![i].value)
                minValue = this.dataset!![i].value
            if(maxValue < this.dataset!![i].value)
                maxValue = this.dataset!![i].value
        }

        // apply padding for top and bottom of graph
        val amplitude = maxValue - minValue
        val overshoot = amplitude * _verticalPadding
        minValue -= overshoot
        maxValue += overshoot

        return GraphRenderRange(fromHorizontal, minValue, maxValue)
    }

    /**
     * Draws a vertical line at each sample where the 100ms bucket changes from the previous
     * sample. It is thick when the new bucket starts a whole second and thin otherwise. Starting
     * at max(from - 1, 1) keeps i - 1 valid; i = from - 1 maps to a negative x, left of the view.
     */
    private fun _drawGridVerticalLines(canvas : Canvas, graphRenderRange : GraphRenderRange) {
        var paintDark = Paint()
        paintDark.color = _thickLineColor
        paintDark.style = Paint.Style.STROKE
        paintDark.strokeWidth = 2f

        var paintBright = Paint()
        paintBright.color = _thinLineColor
        paintBright.style = Paint.Style.FILL

        for(i in max(graphRenderRange.fromHorizontal - 1, 1) until min(dataset!!.count() - 1, graphRenderRange.fromHorizontal + (width/_horizontalScale).toInt())) {
            val prevTenthSecondCount = dataset!![i - 1].timestamp / 100L // 100ms intervals
            val currentTenthSecondCount = dataset!![i].timestamp / 100L  // 100ms intervals

            if(prevTenthSecondCount != currentTenthSecondCount) {
                val xOffset = (i - graphRenderRange.fromHorizontal).toFloat() * _horizontalScale

                // Example: timestamp 12000 gives bucket 120, which ends in 0, so the line is
                // thick; 12100 gives bucket 121 and a thin line.
                if(dataset!![i].timestamp / 100L % 10L == 0L) // 100ms intervals
                    canvas.drawLine(xOffset, 0f, xOffset, height.toFloat(), paintDark)
                else
                    canvas.drawLine(xOffset, 0f, xOffset, height.toFloat(), paintBright)
            }
        }
    }

    /**
     * Draws a red line where the whole-second count jumps by two or more between neighbouring
     * samples, meaning at least one full second had no samples.
     */
    private fun _drawGridInterruptionLines(canvas: Canvas, graphRenderRange : GraphRenderRange) {
        var paintRed = Paint()
        paintRed.color = Color.RED
        paintRed.style = Paint.Style.STROKE
        paintRed.strokeWidth = 2f

        for (i in max(graphRenderRange.fromHorizontal - 1, 1) until min(dataset!!.count() - 1, graphRenderRange.fromHorizontal + (width/_horizontalScale).toInt())) {
            val prevSecondCount = dataset!![i - 1].timestamp / 1000L // divide by 1000 to get rid of ms, we want second blocks
            val currentSecondCount = dataset!![i].timestamp / 1000L

            // Example: 5000ms then 7100ms gives 5 < 6, so a red line is drawn; 5900ms then 6100ms
            // gives 5 < 5, so none is drawn.
            if(prevSecondCount < currentSecondCount - 1L) {
                val xOffset = (i - graphRenderRange.fromHorizontal).toFloat() * _horizontalScale
                canvas.drawLine(xOffset, 0f, xOffset, height.toFloat(), paintRed)
            }
        }
    }

    /**
     * Labels every integer value ("N" + "mV") at the height where its grid line falls, using
     * height/amplitude pixels per unit. Example: range -1.15..2.15 at height 330 puts 100px
     * between units, so "2mV" sits at y 15, "1mV" at 115, "0mV" at 215 and "-1mV" at 315.
     */
    private fun _drawGridVerticalAxisLabels(canvas : Canvas, minValue : Double, maxValue : Double) {
        // vertical
        val amplitude = maxValue - minValue
        val majorLinesIntCount = amplitude.toInt() + 1
        // For a negative max such as -0.3, toInt gives 0 and the offset -0.3. The correction below
        // makes it 0.7 and the first label -1, which lies 0.7 units below the top.
        var majorLineInitialOriginOffset = (maxValue - maxValue.toInt().toDouble()) // range 0.0 to 1.0
        val majorLineOffset: Double = height.toDouble() / amplitude // offset in pixels between major lines (e.g. between +1 and +2)
        var majorLineInitialAxisLabelIndex = maxValue.toInt()

        if (majorLineInitialOriginOffset < 0.0) {
            majorLineInitialOriginOffset += 1.0 // range 0.0 to 1.0
            majorLineInitialAxisLabelIndex -= 1
        }

        val majorLineInitialOriginOffsetInPixels = majorLineInitialOriginOffset * majorLineOffset // offset in pixels, from top of canvas, where the first major line from top must be drawn relative to canvas

        var vertAxisTextPaint = Paint()
        vertAxisTextPaint.setARGB(255, 0, 0, 0)
        vertAxisTextPaint.textSize = 30.0f
        vertAxisTextPaint.typeface = Typeface.MONOSPACE
        var vertAxisTextBackPaint = Paint()
        vertAxisTextBackPaint.setARGB(223, 255, 255, 255)

        var labelsDrawnVertical = 0

        var vertMostRecentLabelHeightOffset = 0f

        for (i in 0 .. majorLinesIntCount-1) {
            val majorLineAxisLabel = "" + (majorLineInitialAxisLabelIndex - i) + "mV"
            val majorLineAxisLabelBounds = Rect()
            vertAxisTextPaint.getTextBounds(majorLineAxisLabel, 0, majorLineAxisLabel.length, majorLineAxisLabelBounds)

            val verticalLabelHeightOffset = (majorLineInitialOriginOffsetInPixels + i.toDouble() * majorLineOffset).toFloat()

            // don't crowd vertical axis labels; only draw if there's enough space
            if (verticalLabelHeightOffset - vertMostRecentLabelHeightOffset > majorLineAxisLabelBounds.height() * 2) {
                vertMostRecentLabelHeightOffset = verticalLabelHeightOffset

                val verticalLabelTopExtent = (majorLineInitialOriginOffsetInPixels.toFloat() - majorLineAxisLabelBounds.height() + i.toDouble() * majorLineOffset).toInt()
                val verticalLabelBottomExtent = verticalLabelTopExtent + majorLineAxisLabelBounds.height()

                // The label is drawn only if its box overlaps the view vertically.
                if(verticalLabelBottomExtent >= 0 && verticalLabelTopExtent < height) { // can vertically fit the label
                    labelsDrawnVertical++

                    canvas.drawRect(Rect(0, (majorLineInitialOriginOffsetInPixels.toFloat() - majorLineAxisLabelBounds.height() + i.toDouble() * majorLineOffset).toInt(), majorLineAxisLabelBounds.width(), (majorLineInitialOriginOffsetInPixels + i.toDouble() * majorLineOffset).toInt()), vertAxisTextBackPaint)
                    // The text baseline sits on the grid line, so the label rests just above it.
                    canvas.drawText(majorLineAxisLabel, 0f, (majorLineInitialOriginOffsetInPixels + i.toDouble() * majorLineOffset).toFloat(), vertAxisTextPaint)
                }
            }
        }

        // if we didn't draw max and min labels, draw them at extents
        if(labelsDrawnVertical < 2) {
            val maxVoltageLabel = "" + maxValue.format(5) + "mV"
            val maxVoltageLabelBounds = Rect()
            vertAxisTextPaint.getTextBounds(maxVoltageLabel, 0, maxVoltageLabel.length, maxVoltageLabelBounds)
            var vertMaxScaleLabelBackRect = Rect(0, 0, maxVoltageLabelBounds.width(), maxVoltageLabelBounds.height())
            canvas.drawRect(vertMaxScaleLabelBackRect, vertAxisTextBackPaint)
            canvas.drawText(maxVoltageLabel, 0f, maxVoltageLabelBounds.height().toFloat(), vertAxisTextPaint)

            val minVoltageLabel = "" + minValue.format(5) + "mV"
            // Reuses the max label's Rect to measure the min label.
            vertAxisTextPaint.getTextBounds(minVoltageLabel, 0, minVoltageLabel.length, maxVoltageLabelBounds)
            vertMaxScaleLabelBackRect = Rect(0, height - maxVoltageLabelBounds.height(), maxVoltageLabelBounds.width(), height)
            canvas.drawRect(vertMaxScaleLabelBackRect, vertAxisTextBackPaint)
            canvas.drawText(minVoltageLabel, 0f, height.toFloat(), vertAxisTextPaint)
        }
    }

    /**
     * At each sample that starts the next consecutive second, writes a bottom label at the
     * sample's x. The label is the second within the minute, or "HHhMMm" on a minute boundary.
     * Jumps of two or more seconds get no label here; the red interruption line marks them
     * instead.
     */
    private fun _drawGridHorizontalAxisLabels(canvas : Canvas, graphRenderRange : GraphRenderRange) {
        var horizAxisTextPaint = Paint()
        horizAxisTextPaint.setARGB(255, 0, 0, 0)
        horizAxisTextPaint.textSize = 30.0f
        horizAxisTextPaint.typeface = Typeface.MONOSPACE
        var horizAxisTextBackPaint = Paint()
        horizAxisTextBackPaint.setARGB(223, 255, 255, 255)

        for(i in max(graphRenderRange.fromHorizontal - 1, 1) until min(dataset!!.count() - 1, graphRenderRange.fromHorizontal+ (width/_horizontalScale).toInt())) {
            val prevSecondCount = dataset!![i - 1].timestamp / 1000L // divide by 1000 to get rid of ms, we want second blocks
            val currentSecondCount = dataset!![i].timestamp / 1000L

            if (prevSecondCount == currentSecondCount - 1L) {
                var horizAxisTimeLabel: String
                // Example: 125300ms gives 5300 % 60000 / 1000 = 5, so the label is "5"; 120400ms
                // gives 0, which selects the hour-minute label.
                val currentTimeInSecondsRemainder = (dataset!![i].timestamp % 60000L) / 1000L

                if (0L == currentTimeInSecondsRemainder) {
                    // SimpleDateFormat without arguments formats in the device's default locale
                    // and time zone.
                    val sdfHour = SimpleDateFormat("HH")
                    val currentHour: String = sdfHour.format(dataset!![i].timestamp)
                    val sdfMinute = SimpleDateFormat("mm")
                    val currentMinute: String = sdfMinute.format(dataset!![i].timestamp)
                    horizAxisTimeLabel = "" + currentHour + "h" + currentMinute + "m"
                } else {
                    horizAxisTimeLabel = "" + currentTimeInSecondsRemainder
                }

                val horizAxisLabelBounds = Rect()
                horizAxisTextPaint.getTextBounds(horizAxisTimeLabel, 0, horizAxisTimeLabel.length, horizAxisLabelBounds)

                // The label's left edge aligns with the sample's x; the box behind it is the
                // label's own measured size.
                val xOffset = ((i - graphRenderRange.fromHorizontal) * _horizontalScale).toInt()


                canvas.drawRect(Rect(xOffset, height - horizAxisLabelBounds.height(), xOffset + horizAxisLabelBounds.width(), height), horizAxisTextBackPaint) // bottom of canvas
                canvas.drawText(horizAxisTimeLabel, xOffset.toFloat(), height.toFloat(), horizAxisTextPaint) // bottom of canvas
            }
        }
    }

    /**
     * Draws horizontal value grid lines: thick ones at every integer value and thin ones every
     * 0.1, using the same origin math as the vertical axis labels so that lines and labels line
     * up.
     */
    private fun _drawGrid(canvas : Canvas, minValue : Double, maxValue : Double) {
        var paint = Paint()

        // vertical
        val amplitude = maxValue - minValue
        // The loop below runs 0..count inclusive. Amplitude 3.3 gives count 3 and four thick lines
        // at y 15, 115, 215 and 315 in the 330px example.
        val majorLinesIntCount = amplitude.toInt()
        var majorLineInitialOriginOffset = (maxValue - maxValue.toInt().toDouble()) // range 0.0 to 1.0
        val majorLineOffset: Double = height.toDouble() / amplitude // offset in pixels between major lines (e.g. between +1 and +2)

        if (majorLineInitialOriginOffset < 0.0) {
            majorLineInitialOriginOffset += 1.0 // range 0.0 to 1.0
        }

        val majorLineInitialOriginOffsetInPixels = majorLineInitialOriginOffset * majorLineOffset

        // when total data entries recorded are more than the width of widget, account for any alignment offset from the left edge of widget
        var majorHorizontalInitialOriginOffset = 0
        val majorHorizontalLinesIntCount = width / 200
        val majorHorizontalLineOffset = 200
        if(style == Style.continuous) {
            if (totalDataEntriesReceived > width.toULong()) {
                majorHorizontalInitialOriginOffset =
                    ((if (_graphRenderFromIndex != -1) _graphRenderFromIndex.toULong() else totalDataEntriesReceived - width.toULong()) % majorHorizontalLineOffset.toUInt()).toInt()
                if (majorHorizontalInitialOriginOffset > 0)
                    majorHorizontalInitialOriginOffset = majorHorizontalLineOffset - majorHorizontalInitialOriginOffset
            }
        }

        // draw horizontal minor lines
        paint.color = _thinLineColor
        paint.style = Paint.Style.FILL

        // The minor spacing is one tenth of the major spacing; 100px per unit gives 10px.
        val minorLinesIntCount = (amplitude / 0.1).toInt() // 1mV/10 = 0.1mV each
        val minorLineOffset = (height.toDouble() / amplitude) * 0.1

        // The fractional part of max*10 places the first thin line. Max 2.15 gives about 0.5,
        // which is 5px at 10px spacing.
        var minorLineInitialOriginOffset = maxValue * 10.0 - (maxValue * 10.0).toInt()

        if (minorLineInitialOriginOffset < 0.0) {
            minorLineInitialOriginOffset += 1.0 // range 0.0 to 1.0
        }

        // This lines up the minor index with the major lines: a major offset of 0.15 gives 10 - 1
        // = 9. Index 1 then hits (9 + 1) % 10 == 0 and is skipped, and it lies at 5 + 10 = 15px,
        // exactly on the first major line.
        val minorLineSkipOffsetVertical = 10 - (majorLineInitialOriginOffset / 0.1).toInt()

        val minorLineInitialOriginOffsetInPixels = minorLineInitialOriginOffset * minorLineOffset  // offset in pixels, from top of canvas, where the first minor line from top must be drawn relative to canvas

        // Thin lines are drawn only when they are at least 2px apart, so a tall value range does
        // not fill the view with them.
        if(minorLineOffset >= 2) {
            for (i in 0..minorLinesIntCount - 1) {
                if ((minorLineSkipOffsetVertical + i) % 10 != 0) { // skip minor lines that fall on major lines
                    canvas.drawLine(0f, (minorLineInitialOriginOffsetInPixels + i.toDouble() * minorLineOffset).toFloat(), width.toFloat(), (minorLineInitialOriginOffsetInPixels + i.toDouble() * minorLineOffset).toFloat(), paint)
                }
            }
        }

        val minorHorizontalLinesIntCount = width / 20
        val minorHorizontalLineOffset = 20
        val minorLineSkipOffsetHorizontal = 10 - (majorHorizontalInitialOriginOffset / minorHorizontalLineOffset)

        if (totalDataEntriesReceived > width.toULong()) {
            var minorHorizontalInitialOriginOffset =
                ((if (_graphRenderFromIndex != -1) _graphRenderFromIndex.toULong() else totalDataEntriesReceived - width.toULong()) % minorHorizontalLineOffset.toUInt()).toInt()
            if (minorHorizontalInitialOriginOffset > 0)
                minorHorizontalInitialOriginOffset = minorHorizontalLineOffset - minorHorizontalInitialOriginOffset
        }

        // draw horizontal major lines
        paint.color = _thickLineColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f

        // Major lines are drawn after the minor ones so that they cover them.
        for (i in 0 .. majorLinesIntCount) {
            canvas.drawLine(0f, (majorLineInitialOriginOffsetInPixels + i.toDouble() * majorLineOffset).toFloat(), width.toFloat(), (majorLineInitialOriginOffsetInPixels + i.toDouble() * majorLineOffset).toFloat(), paint)
        }
    }

    /**
     * Fills returnToFrontButtonRect and places the text 20px inside it on each side: left at width
     * - 30 - textW, baseline at 30 + textH.
     */
    private fun _drawBackToFrontButton(canvas: Canvas) {
        val backPaint = Paint()
        backPaint.setARGB(223, 255, 255, 255) // white half transparent
        canvas.drawRect(returnToFrontButtonRect, backPaint)
        canvas.drawText(_returnToFrontButtonTitle, width.toFloat() - 30f - _returnToFrontButtonTitleBounds.width(), 30f + _returnToFrontButtonTitleBounds.height(), _returnToFrontButtonPaint) // top of canvas
    }
}

/**
 * Extension for Double type to extend it with format function
 * Use as e.g. (1.0/value).format(1)
 */
fun Double.format(digits: Int) = String.format("%.${digits}f", this)
