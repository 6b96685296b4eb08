package com.alletro.zive.graph

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import kotlin.math.min

/**
 * Container laying out one or three ECG graph views and handling horizontal scrolling over them
 */
class GraphViewContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ViewGroup(context, attrs, defStyleAttr, defStyleRes) {

    private var graphViews = ArrayList<GraphView>()
    
    private var currentGraphStyle = GraphView.Style.continuous

    /**
     * Pixels per data point, so width / scale is the number of points that fit across the view.
     */
    private val _horizontalScale = 4.0f
    private var _scrollHorizontalOffset = 0
    private var _scrollHorizontalOffsetOnTouch = 0
    private var _scrollHorizontalInProgress = false
    private var _scrollTouchEventInitialPoint = 0.0f

    private var _lastDatasetTimestamp = 0L
    private var _lastDatasetSize = 0
    private var _lastGraphRenderRangeFrom = 0

    /**
     * Index of the graph that carries the return-to-front button; touches are tested against its
     * rectangle.
     */
    private var _primaryGraphIndex = 0

    //*******************************************************************//
    //*                           ----Helpers----                      * //
    /**
     * Configure ecg graphs set depending on ECG mode
     */
    fun initializeForECGMode(ecgMode: UInt) {
        
        // Each call appends views. Modes other than 0, 1 and 3 add none, and layout handles only
        // one or three children.
        when (ecgMode.toInt()) {
            0, 1 -> { // One channel
                _addGraphView("")
            }

            3 -> {
                _addGraphView("II")
                _addGraphView("I")
                _addGraphView("III")
                // Views were added as II, I, III, so index 1 is lead I.
                _primaryGraphIndex = 1
            }
        }
    }

    /**
     * Pass dataset to be displayed as one of underlying graph views
     * @param dataset - dataset to be displayed.
     * @param subset - index of graph view used to display dataset
     */
    fun passGraphDataset(dataset: ArrayList<GraphPoint>, subset: Int) {
        if (subset >= graphViews.size)
            return

        // A subset index past the added views is ignored.
        graphViews[subset].updateDataset(dataset)

        // The dataset must be non-empty because its last point is read. The size and timestamp
        // kept are from whichever subset was passed last.
        _lastDatasetSize = dataset.size
        _lastDatasetTimestamp = dataset[_lastDatasetSize - 1].timestamp
    }

    /**
     * Change graph style between ECG presentation styles
     */
    fun switchGraphStyle() {
        currentGraphStyle = if (currentGraphStyle == GraphView.Style.continuous)
            GraphView.Style.loop
        else
            GraphView.Style.continuous
        graphViews.forEach { it.setStyle(currentGraphStyle) }
    }
    //*                           ----Helpers----                      * //
    //*******************************************************************//

    //*******************************************************************//
    //*                         ----Internals----                      * //

    /**
     * This method handles addition of graph views.
     */
    private fun _addGraphView(title: String) {
        
        val gv = GraphView(context, title)
        gv.setHorizontalScale(_horizontalScale)
        addView(gv)
        graphViews.add(gv)
    }

    override fun shouldDelayChildPressedState():Boolean {
        return false
    }

    /**
     * @inheritDoc
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        if (childCount == 1) {
            if (width > height)
                getChildAt(0).layout(0, 0, width, height)
            else {
                // In portrait the single graph is a width-by-width square centred vertically, e.g.
                // 1080x1920 gives top 420 and bottom 1500.
                val horizontalline = height / 2
                val graphViewHalfHeight = width / 2
                getChildAt(0).layout(0, horizontalline - graphViewHalfHeight, width, horizontalline + graphViewHalfHeight)
            }
        } else if (childCount == 3) {

            // Integer division leaves any remainder rows unused at the bottom.
            val workHeight = height / childCount
            val orderToLay = intArrayOf(1,0,2)

            for (i in 0 until childCount)
                getChildAt(orderToLay[i]).layout(0, i * workHeight , width, (i + 1) * workHeight )
        }
    }


    /**
     * @inheritDoc
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {

        // Intercept all touches so that scrolling is handled by this container
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        when (event.action) {

            MotionEvent.ACTION_DOWN -> {

                // calculate rect for return to whole data graph button.
                val returnButtonRectGesture = Rect(
                    graphViews[_primaryGraphIndex].returnToFrontButtonRect.left,
                    graphViews[_primaryGraphIndex].returnToFrontButtonRect.top + graphViews[_primaryGraphIndex].top,
                    graphViews[_primaryGraphIndex].returnToFrontButtonRect.right,
                    graphViews[_primaryGraphIndex].returnToFrontButtonRect.bottom + graphViews[_primaryGraphIndex].top
                )

                // if pressed position is in this rect realize 'Return to whole data graph'
                val x = event.getX(0).toInt()
                val y = event.getY(0).toInt()
                // The button rect is in the child's coordinates, so only the vertical offset is
                // added. Children always start at x = 0.
                if (returnButtonRectGesture.contains(x, y)) {
                    _lastGraphRenderRangeFrom = 0
                    _scrollHorizontalOffset = 0
                    graphViews[_primaryGraphIndex].enableBackToFrontButton(false)
                    _setRenderFromIndexToAllGraphs( -1)
                    return true
                }

                // Scrolling starts only when there are more points than fit in the width.
                if (_lastDatasetSize > width / _horizontalScale) {
                    _scrollHorizontalInProgress = true
                    _scrollTouchEventInitialPoint = event.getX(0)

                    _scrollHorizontalOffsetOnTouch = _scrollHorizontalOffset
                    if (_scrollHorizontalOffsetOnTouch == 0) {
                        // Anchors on the first point of the newest full screen, e.g. 2000 points
                        // at width 1080 gives 2000 - 270 = 1730.
                        _lastGraphRenderRangeFrom = _lastDatasetSize - (width / _horizontalScale).toInt()
                        graphViews[_primaryGraphIndex].enableBackToFrontButton(true)
                    }
                }
            }

            MotionEvent.ACTION_UP -> {

                if (_scrollHorizontalInProgress) {
                    _scrollHorizontalInProgress = false
                    // Finger travel in pixels becomes points. Dragging right 400 px gives +100, so
                    // rendering starts at 1630 and shows older data.
                    _scrollHorizontalOffset = _scrollHorizontalOffsetOnTouch + ((event.getX(0) - _scrollTouchEventInitialPoint)/_horizontalScale).toInt()

                    if (_lastDatasetSize != 0) {

                        // Dragging back to or past the newest screen leaves scroll mode and
                        // returns every graph to the default -1 start.
                        if (_lastGraphRenderRangeFrom - _scrollHorizontalOffset >= _lastDatasetSize - (width / _horizontalScale).toInt()) {
                            // Return to most left item of graph
                            _scrollHorizontalOffset = 0
                            _lastGraphRenderRangeFrom = 0
                            graphViews[_primaryGraphIndex].enableBackToFrontButton(false)
                            _setRenderFromIndexToAllGraphs( -1)
                            return true
                        } else {
                            //Acquire controlled range to render the graph
                            _scrollHorizontalOffset = min(_scrollHorizontalOffset, _lastGraphRenderRangeFrom)
                        }
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {

                if (_scrollHorizontalInProgress) {

                    _scrollHorizontalOffset = _scrollHorizontalOffsetOnTouch + ((event.getX(0) - _scrollTouchEventInitialPoint)/_horizontalScale).toInt()

                    if (_lastDatasetSize != 0) {
                        // A nonzero offset is required, so a touch that has not moved does not
                        // reset the view.
                        if (_lastGraphRenderRangeFrom - _scrollHorizontalOffset >= _lastDatasetSize - (width / _horizontalScale).toInt() && _scrollHorizontalOffset != 0) {
                            _scrollHorizontalOffset = - (_lastDatasetSize - (width / _horizontalScale).toInt() - _lastGraphRenderRangeFrom - 1)
                            //Set flag to false, to avoid counting offset
                            _scrollHorizontalInProgress = false
                            // Return to most left item of graph
                            _scrollHorizontalOffset = 0
                            _lastGraphRenderRangeFrom = 0
                            graphViews[_primaryGraphIndex].enableBackToFrontButton(false)
                            _setRenderFromIndexToAllGraphs( -1)
                            return true
                        } else
                        //Acquire controlled range to render the graph
                            _scrollHorizontalOffset = min(_scrollHorizontalOffset, _lastGraphRenderRangeFrom)
                    }
                }
            }


        }

        //set point from which to start to render points
        if (_scrollHorizontalInProgress)
            // The same start index goes to every graph so all leads stay aligned.
            _setRenderFromIndexToAllGraphs((_lastGraphRenderRangeFrom - _scrollHorizontalOffset))

        return true
    }

    private fun _setRenderFromIndexToAllGraphs(index: Int) {
        graphViews.forEach {
            it.setGraphRenderFromIndex(index)
        }
    }
}
