/*
 * Shows the user's recorded sequences one month at a time and lets them request a PDF for one of
 * them. When the view is created, it asks ZiveAPIManager for the sequences and reduces each one to
 * its earliest and latest recording start. These are stored in _sequenceEntries, along with how
 * many months back the earliest one lies. The selected month is held as an offset from the current
 * month; the back and forward buttons move it through _incMonthOffset, which refilters
 * _filteredSequenceEntries and rebuilds the list. Tapping a row sends that entry's span to the
 * server, and each reply received while the fragment is attached is shown in a dialog.
 */
package com.alletro.zive.fragments.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.alletro.zive.R
import com.alletro.zive.fragments.utils.NotCancelableDialogFragment
import com.alletro.zive.network.ZiveAPIManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale

class SequentialRecordingsFragment : Fragment() {

    /**
     * Lowest offset the back button allows. It stays 0 until the sequences arrive, and is then set
     * from the earliest recording start.
     */
    private var _minMonthOffset: Int = 0
    /**
     * Months between the current month and the shown one: 0 is the current month and -1 the month
     * before. _incMonthOffset never raises it above 0.
     */
    private var _selectedMonthOffset: Long = 0
    /**
     * Month (1 to 12) and year derived from _selectedMonthOffset; these feed only the labels,
     * while filtering works from the offset.
     */
    private var _selectedMonth: Int = 0
    private var _selectedYear: Int = 0
    /**
     * One entry per server sequence that has at least one start time, filled in onViewCreated and
     * only read afterwards.
     */
    private val _sequenceEntries: ArrayList<SequenceEntry> = ArrayList()
    /**
     * Entries of the selected month in the same order as _sequenceEntries. List row positions
     * index into it, so it must be refilled before each adapter is built.
     */
    private val _filteredSequenceEntries: ArrayList<SequenceEntry> = ArrayList()

    /**
     * Starting on today's month matches offset 0, so the labels and the filter agree before any
     * button is pressed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initially selected month will be current month
        _selectedMonth = LocalDate.now().monthValue
        _selectedYear = LocalDate.now().year
    }

    /**
     * The month label uses the enum name, for example MARCH. The list stays empty behind the
     * progress bar until the request in onViewCreated answers.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View =
            inflater.inflate(R.layout.fragment_sequential_recordings, container, false)

        // go back button setup
        var goBackButton = view.findViewById<MaterialButton>(R.id.goBackButton)
        // Back steps are not bounded in _incMonthOffset; they rely on this button's enabled state,
        // which that method updates.
        goBackButton!!.setOnClickListener {
            _incMonthOffset(-1)
        }

        // go forward button setup
        val goForwardButton = view.findViewById<MaterialButton>(R.id.goForwardButton)
        // Forward presses while the current month is shown are ignored inside _incMonthOffset.
        goForwardButton!!.setOnClickListener {
            _incMonthOffset(1)
        }

        // init month/year labels
        view.findViewById<TextView>(R.id.monthTextView).setText(
            LocalDate.of(
                _selectedYear,
                _selectedMonth,
                1
            ).month.toString()
        )
        view.findViewById<TextView>(R.id.yearTextView)
            .setText(_selectedYear.toString())

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // retrieve sequences
        val zapi = ZiveAPIManager.getInstance()
        // UI changes in this callback go through runOnUiThread, so they run on the main thread
        // whichever thread calls back.
        zapi.getSequentialRecordings { error, response ->
            // Nothing is shown once the user has left the screen.
            if (!isAdded) return@getSequentialRecordings
            // An error string or a missing response ends loading with a dialog whose OK leaves
            // this screen.
            if (error != null || response == null) {
                _showAPIRequestError(error ?: "response is null!")
                return@getSequentialRecordings
            }
            if (!response.success) {
                _showAPIRequestError("response GetSequentialUserRecordings.success is false!")
                return@getSequentialRecordings
            }
            if (response.sequences == null) {
                _showAPIRequestError("response GetSequentialUserRecordings.success is false!")
                return@getSequentialRecordings
            }

            // convert retrieved data into sequence entries
            var minTimestamp = Date().time
            response.sequences.forEach {
                // Null sequences and sequences without a recordings list are skipped.
                if (it?.recordings == null) {
                    return@forEach
                }
                var entryTimestamps: ArrayList<Long> = ArrayList()
                // Null recordings and recordings without a start time are dropped before sorting.
                it.recordings.forEach {
                    if (it?.recordingStartedAt != null)
                        entryTimestamps.add(it.recordingStartedAt)
                }
                // After sorting, the first element is the earliest start and the last is the
                // latest. For example, starts 300, 100 and 200 give an entry from 100 to 300; the
                // end is the last start, not the end of a recording.
                entryTimestamps.sort()
                // A sequence without any start time has no span to list.
                if (entryTimestamps.isEmpty()) return@forEach
                _sequenceEntries.add(
                    SequenceEntry(
                        entryTimestamps.get(0),
                        entryTimestamps.get(entryTimestamps.count() - 1)
                    )
                )

                if (entryTimestamps[0] < minTimestamp)
                    minTimestamp = entryTimestamps[0]
            }
            val minTimestampAsLocalDate =
                Instant.ofEpochMilli(minTimestamp).atZone(ZoneId.systemDefault()).toLocalDate()
            // This is zero or negative and counts calendar months back to the month of the earliest
            // recording start. For example, if today is the 10th and the earliest start is the 20th
            // three months earlier, the result is -3.
            _minMonthOffset =
                ChronoUnit.MONTHS.between(LocalDate.now().withDayOfMonth(1), minTimestampAsLocalDate.withDayOfMonth(1)).toInt()

            // filter sequence entries for the selected month
            _filterSequenceEntries()

            // map sequence strings
            val sequenceEntriesAsStrings = _filteredSequenceEntries.map {
                // Rows show local time in the device's zone, 24-hour, with uuuu as the year field.
                val formatter =
                    DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss", Locale.ENGLISH)
                val entryStart =
                    Instant.ofEpochMilli(it.start).atZone(ZoneId.systemDefault())
                        .toLocalDateTime()
                val entryEnd = Instant.ofEpochMilli(it.end).atZone(ZoneId.systemDefault())
                    .toLocalDateTime()
                // Each row reads "start - end" with both sides in the format above.
                return@map "${entryStart.format(formatter)} - ${entryEnd.format(formatter)}"
            }

            // populate list
            requireActivity().runOnUiThread {
                // "no records" label
                val noRecordsTextView = view.findViewById<TextView>(R.id.noRecordsTextView)
                // The label shows only when the selected month has no entries.
                noRecordsTextView.visibility =
                    if (sequenceEntriesAsStrings.count() == 0) View.VISIBLE else View.GONE

                // The click position matches _filteredSequenceEntries because the strings were
                // mapped from it in order.
                val adapter = RecyclerAdapter(sequenceEntriesAsStrings)
                adapter.setOnItemClickListener { position ->
                    // generate and send pdf
                    _generatePdf(_filteredSequenceEntries[position])
                }
                // The progress bar that was shown during loading is hidden once the list is ready.
                view.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.INVISIBLE
                view.findViewById<RecyclerView>(R.id.sequentialRecordingRecyclerView).layoutManager =
                    LinearLayoutManager(context)
                view.findViewById<RecyclerView>(R.id.sequentialRecordingRecyclerView).adapter =
                    adapter
            }
        }
    }


    //
    // private methods
    //

    private fun _incMonthOffset(incBy: Long) {
        // Forward steps stop at the current month, offset 0.
        if (incBy > 0 && _selectedMonthOffset >= 0)
            return; // cannot be more than current month

        // update month offset
        _selectedMonthOffset += incBy
        // Recomputing from the first of the current month rolls the year correctly: a current
        // month of January with offset -1 gives December of the previous year.
        val date = LocalDate.of(LocalDate.now().year, LocalDate.now().month, 1)
            .plusMonths(_selectedMonthOffset)
        _selectedMonth = date.month.value
        _selectedYear = date.year

        // update label
        requireActivity().runOnUiThread {
            val view = requireView()
            // Forward is enabled only while behind the current month; back is enabled only while
            // the offset is above _minMonthOffset.
            view.findViewById<MaterialButton>(R.id.goForwardButton).isEnabled =
                _selectedMonthOffset < 0
            view.findViewById<MaterialButton>(R.id.goBackButton).isEnabled =
                _selectedMonthOffset > _minMonthOffset
            view.findViewById<TextView>(R.id.monthTextView).setText(
                LocalDate.of(
                    _selectedYear,
                    _selectedMonth,
                    1
                ).month.toString()
            )
            view.findViewById<TextView>(R.id.yearTextView)
                .setText(_selectedYear.toString())
        }

        // update and populate list
        _filterSequenceEntries()
        // This repeats the row formatting from onViewCreated so that a month change shows the same
        // text.
        val sequenceEntriesAsStrings = _filteredSequenceEntries.map {
            val formatter =
                DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss", Locale.ENGLISH)
            val entryStart =
                Instant.ofEpochMilli(it.start).atZone(ZoneId.systemDefault())
                    .toLocalDateTime()
            val entryEnd = Instant.ofEpochMilli(it.end).atZone(ZoneId.systemDefault())
                .toLocalDateTime()
            return@map "${entryStart.format(formatter)} - ${entryEnd.format(formatter)}"
        }

        requireActivity().runOnUiThread {

            val view = requireView()

            // "no records" label
            val noRecordsTextView = view.findViewById<TextView>(R.id.noRecordsTextView)
            noRecordsTextView.visibility =
                if (sequenceEntriesAsStrings.count() == 0) View.VISIBLE else View.GONE
            view.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.INVISIBLE

            // A new adapter is built each time, and its click positions index the freshly filtered
            // list.
            val adapter =
                RecyclerAdapter(
                    sequenceEntriesAsStrings
                )
            adapter.setOnItemClickListener { position ->
                // generate and send pdf
                _generatePdf(_filteredSequenceEntries[position])
            }
            view.findViewById<RecyclerView>(R.id.sequentialRecordingRecyclerView).layoutManager =
                LinearLayoutManager(view.context)
            view.findViewById<RecyclerView>(R.id.sequentialRecordingRecyclerView).adapter =
                adapter
        }
    }

    /**
     * Keeps an entry only if both its first and last start lie in the selected month. For example,
     * an entry starting on the 30th and ending on the 2nd of the next month is in neither month's
     * list.
     */
    private fun _filterSequenceEntries() {
        // filter sequence entries for the selected month
        _filteredSequenceEntries.clear()
        val selectedMonthStart = LocalDate.of(LocalDate.now().year, LocalDate.now().month, 1)
            .plusMonths(_selectedMonthOffset)
        // Month bounds are taken at midnight in the system default zone, as the rows are
        // formatted, and multiplied by 1000 so they compare with the millisecond timestamps in
        // SequenceEntry.
        val selectedMonthStartTimeInterval =
            selectedMonthStart.atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000
        val selectedMonthEnd = selectedMonthStart.plusMonths(1)
        val selectedMonthEndTimeInterval =
            selectedMonthEnd.atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000
        _sequenceEntries.forEach {
            // The end is compared with the next month's first midnight, inclusive, so an end
            // exactly at that instant still counts for this month.
            if (it.start >= selectedMonthStartTimeInterval && it.end <= selectedMonthEndTimeInterval) {
                _filteredSequenceEntries.add(it)
            }
        }
    }

    /**
     * Shows the progress bar, sends the entry's first and last start in milliseconds, and reports
     * the reply in a dialog.
     */
    private fun _generatePdf(sequenceEntry: SequenceEntry) {
        val view = requireView()
        view.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.VISIBLE
        val zapi = ZiveAPIManager.getInstance()
        zapi.generateRecordingSequencePdf(
            sequenceEntry.start,
            sequenceEntry.end
        ) { error, response ->
            // Nothing is shown once the user has left the screen.
            if (!isAdded) return@generateRecordingSequencePdf
            // The bar is hidden before any dialog, whether the request succeeded or failed.
            requireView().findViewById<ProgressBar>(R.id.loadingProgressBar).visibility =
                View.INVISIBLE

            // An error string or a missing response is shown with the server's message appended.
            if (error != null || response == null) {
                _showPdfGenerateError(error ?: "response is null!")
                return@generateRecordingSequencePdf
            }
            if (!response.success) {
                _showPdfGenerateError("response.success is false!")
                return@generateRecordingSequencePdf
            }
            _showPdfGeneratorReturnedSuccess()
        }
    }

    /**
     * The load error and both PDF dialogs pop this fragment off the back stack on OK, so each one
     * returns the user to the previous screen.
     */
    private fun _showAPIRequestError(errorMessage: String) {
        val dialog = NotCancelableDialogFragment(
            "Request Failed\n\nUnable to retrieve your sequential recordings. Please try again.\n\n" + errorMessage,
            "OK"
        ) {
            findNavController().popBackStack()
        }
        // The dialog is shown on the parent fragment manager under the tag "error".
        dialog.show(parentFragmentManager, "error")
    }

    private fun _showPdfGenerateError(errorMessage: String) {
        val dialog = NotCancelableDialogFragment(
            "Request Failed\n\nServer resonded with an error.\n\n$errorMessage",
            "OK"
        ) {
            findNavController().popBackStack()
        }
        dialog.show(parentFragmentManager, "error")
    }

    /**
     * Success only means the request was accepted; the PDF itself is sent later by email, per the
     * message.
     */
    private fun _showPdfGeneratorReturnedSuccess() {
        val dialog = NotCancelableDialogFragment(
            "The request to generate your PDF has been sent to our server and once it's ready it will be sent directly to your email.",
            "OK"
        ) {
            findNavController().popBackStack()
        }
        dialog.show(parentFragmentManager, "success")
    }


    //
    // data types
    //

    data class SequenceEntry(val start: Long, val end: Long)


}
