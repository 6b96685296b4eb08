package com.alletro.zive.fragments.dashboard

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.alletro.zive.R
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.alletro.zive.graph.GraphPoint
import com.alletro.zive.graph.GraphViewContainer

/**
 * Holds one point list per channel, indexed by the subset number the driver reports.
 */
class LiveECGFragment : Fragment() {

    /**
     * Counts only channel 0 entries, so in three-channel mode it counts sample sets rather than
     * every callback.
     */
    private var totalDataEntriesReceived: ULong = 0u

    private val _ecgData = arrayListOf<ArrayList<GraphPoint>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Flag will cause device to not go to sleep.
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The other screens let the device sleep again.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_live_ecg, container, false)

        val backButton = rootView.findViewById<Button>(R.id.backButton)
        backButton.setOnClickListener {
            findNavController().popBackStack()
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The driver callback is not assumed to run on the main thread, so graph setup, which
        // touches views, is posted to the UI thread. A reply after the user has left is dropped.
        ZiveBluetoothDriver.instance.requestECGModeValue { ecgMode: UInt ->
            activity?.runOnUiThread {
                if (this.view != null) initializeGraphs(ecgMode)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Stops the stream with the view, so callbacks do not keep arriving after requireView()
        // has no view.
        ZiveBluetoothDriver.instance.stopECGData()
    }

    private fun initializeGraphs(ecgMode: UInt)
    {
        Log.d("Zive", "ecgMode ${ecgMode}")
        //Create arrays for the number of outputs, afresh for a new view
        _ecgData.clear()
        when(ecgMode)
        {
            // Modes 0 and 1 use one channel and mode 3 uses three; any other mode adds no lists.
            0u, 1u -> {
                _ecgData.add(arrayListOf<GraphPoint>())
            }
            3u -> {
                _ecgData.add(arrayListOf<GraphPoint>())
                _ecgData.add(arrayListOf<GraphPoint>())
                _ecgData.add(arrayListOf<GraphPoint>())
            }
        }

        //Initialize Viewer.
        requireView().findViewById<GraphViewContainer>(R.id.graphViewContainer).initializeForECGMode(ecgMode)
        subscribeToDataListeners()
    }

    private fun subscribeToDataListeners()
    {
        println("ZiveBluetoothDriver.instance.requestECGData")
        ZiveBluetoothDriver.instance.requestECGData { value: UInt, subset: Int, timestamp: Long ->
            // The samples arrive on the driver's thread. The lists are drawn on the UI thread, so
            // they change only there, and only a view still there gets them.
            activity?.runOnUiThread {
                println(timestamp.toString())
                val tickTime = ZiveBluetoothDriver.ecgDataRate - 1
                // Shift back earlier points that are too close to the new timestamp
                var timestampToScan:Long = timestamp
                // Walks back from the newest point and moves each point that sits closer than tickTime
                // to the one after it. For example, with tickTime 3, points at 95 and 100, and a new
                // point at 101, the 100 becomes 98 and the loop stops at 95 because 95 + 3 <= 98.
                for(x in _ecgData[subset].count()-1 downTo 0)
                {
                    if(_ecgData[subset][x].timestamp + tickTime <= timestampToScan)
                    {
                        break;
                    }
                    timestampToScan -= tickTime
                    _ecgData[subset][x] = GraphPoint(
                        _ecgData[subset][x].value,
                        timestampToScan)
                }

                // Centres the raw count on 4194304 (8388608 / 2) and scales it, so 4194304 gives 0 and
                // 8388608 gives 2.5 / 3.5 * 1000, about 714.29.
                val dacValue = ((value.toDouble() - (8388608 / 2.0))*2*2.5 / 8388608) / 3.5*1000

                _ecgData[subset].add(GraphPoint(
                    dacValue,
                    timestamp))

                if(subset == 0)
                {
                    totalDataEntriesReceived++
                }

                // With one channel only subset 0 is drawn, in slot 0. With three channels each subset
                // goes to its own slot. The whole list is passed on every sample.
                if(_ecgData.size == 1)
                {
                    if(subset == 0)
                    {
                        view?.findViewById<GraphViewContainer>(R.id.graphViewContainer)?.
                            passGraphDataset(_ecgData[subset], 0)
                    }
                }
                else if(_ecgData.size == 3)
                {
                    view?.findViewById<GraphViewContainer>(R.id.graphViewContainer)?.
                        passGraphDataset(_ecgData[subset], subset)
                }
            }
        }
    }
}
