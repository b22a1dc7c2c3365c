/*
 * A dialog fragment that lets the user pick a start and end time for one camera and returns the
 * range through the fragment result API. onCreate reads the camera and start time placed in the
 * arguments by newInstance and resolves the camera's time zone. onCreateView then embeds a
 * DateTimePicker, stores each start/end pair the picker reports, and wires the buttons. Pressing
 * OK validates the range and may show a three-hour warning. It then opens a confirmation dialog,
 * and only that dialog's OK posts the result under RESULT_KEY_RANGE.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import ru.sytator.mobile.sytator.R
import ru.sytator.mobile.sytator.api.pojo.CameraInfo
import ru.sytator.mobile.sytator.custom.SYTATORApplication
import ru.sytator.mobile.sytator.custom.datetimepicker.utils.DateUtils
import ru.sytator.mobile.sytator.utils.Utils

class DateTimePickerDialog : DialogFragment() {

    companion object {
        const val ARG_CAMERA_INFO = "arg_camera_info"
        const val ARG_START_TIME = "arg_start_time"

        public const val RESULT_KEY_RANGE = "result_key_range"

        public const val KEY_START_DATA = "key_start_data"
        public const val KEY_END_DATA = "key_end_data"

        @JvmStatic
        fun newInstance(cameraInfo: CameraInfo, startTime: Long): DateTimePickerDialog {
            val fragment = DateTimePickerDialog()
            fragment.arguments = Bundle().apply {
                putParcelable(ARG_CAMERA_INFO, cameraInfo)
                putLong(ARG_START_TIME, startTime)
            }
            return fragment
        }
    }

    private lateinit var tZ: TimeZone

    private var startTime: Long = 0L

    private lateinit var cameraInfo: CameraInfo

    private lateinit var dateTimePicker: DateTimePicker

    private lateinit var startData: WheelsData
    private lateinit var endData: WheelsData

    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms, the longest range accepted without trimming.
     */
    private val THREE_HOURS = 3 * 60 * 60 * 1000L

    /**
     * Becomes true after the first warning about a long range. The next OK press on a long range
     * trims the range instead of warning again. The flag is reset only on that trimming path.
     */
    private var threeHoursAlreadyShowed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = requireArguments()
        cameraInfo = arguments.getParcelable(ARG_CAMERA_INFO)
            ?: error("CameraInfo is required")
        startTime = arguments.getLong(ARG_START_TIME)
        tZ = Utils.getCameraTimeZone(cameraInfo)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Sets DateUtils.timeZone to the camera zone before the picker is built.
        DateUtils.timeZone = tZ
        val view = inflater.inflate(R.layout.date_time_picker_layout, container, false)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dateTimePicker = DateTimePicker(requireContext(), startTime, tZ)
        val container = view.findViewById<LinearLayout>(R.id.date_time_container)
        container.removeAllViews()
        container.addView(dateTimePicker)
        initButtons(view)
        initPickerListener()

        return view
    }

    private fun initPickerListener(){
        // Each callback replaces both stored ends, so OK always works on the most recent pair the
        // picker reported.
        dateTimePicker.setDateChangeListener(object : DateTimePicker.DateChangeListener{
            override fun onDateChanged(startData: WheelsData, endData: WheelsData) {
                this@DateTimePickerDialog.startData = startData
                this@DateTimePickerDialog.endData = endData
            }
        })
    }

    private fun initButtons(view: View){
        val errorView = view.findViewById<TextView>(R.id.bottom_subtitleText)
        view.findViewById<TextView>(R.id.ok_btn).setOnClickListener {
            val currentTimeMillis = Calendar.getInstance().timeInMillis
            // Checks run in order: start before end, then end not in the future, then length.
            // Example: 10:00 to 14:00 in the past spans 4 h, so the first OK shows the warning and
            // the second OK trims the end to 13:00 and asks for confirmation.
            if(startData.timestamp < endData.timestamp){
                // Timestamps are compared as epoch millis, so the zone does not affect this
                // comparison, only the time shown in the message.
                if(endData.timestamp > currentTimeMillis){
                    // The current time is shown in the camera zone tZ, as the picked times are.
                    errorView.text = resources.getString(R.string.setEndTimeBeforeCurrentText,
                        SimpleDateFormat("y d MMM HH:mm", Locale.getDefault()).apply { timeZone = tZ }.format(Calendar.getInstance().apply { timeInMillis = currentTimeMillis }.time))
                    setRedColor(errorView)
                } else if(endData.timestamp - startData.timestamp > THREE_HOURS){

                    if(threeHoursAlreadyShowed){
                        threeHoursAlreadyShowed = false
                        // This changes endData in place, and that same object goes into the result
                        // bundle, so the trimmed end is what gets sent.
                        endData.timestamp = startData.timestamp + THREE_HOURS
                        showConfirmDownloadDialog()
                        setDefaultBottomHint(errorView)
                        return@setOnClickListener
                    }

                    threeHoursAlreadyShowed = true
                    errorView.text = resources.getString(R.string.durationMoreThanThreeHoursText)
                    setRedColor(errorView)
                } else {
                    showConfirmDownloadDialog()
                    setDefaultBottomHint(errorView)
                }
            } else {
                // An equal start and end also lands here.
                errorView.text = resources.getString(R.string.needStartBeforeEndText)
                setRedColor(errorView)
            }
        }

        view.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            dismiss()
        }
    }

    private fun setDefaultBottomHint(errorView: TextView){
        // Undoes setRedColor: it clears the red line on the picker and restores the gray hint
        // text.
        dateTimePicker.setDefaultLine()
        errorView.text = resources.getString(R.string.download_video_bottom_hint)
        errorView.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.medium_gray))
    }

    /**
     * The caller sets the message text itself; this method only turns the line and the text red.
     */
    private fun setRedColor(errorView: TextView){
        dateTimePicker.setRedLine()
        errorView.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.red))
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun showConfirmDownloadDialog() {
        val alertDialog = AlertDialog.Builder(context, R.style.BaseDialogStyle)

        val alertDialogView = View.inflate(context, R.layout.yes_no_dialog_for_download, null)
        alertDialog.setCustomTitle(alertDialogView)
        val alertDialogWindow = alertDialog.create()

        val textTv = alertDialogView.findViewById<TextView>(R.id.mine_text)

        // Uses the camera zone tZ.
        val formatter = SimpleDateFormat("y d MMM HH:mm", Locale.getDefault()).apply { timeZone = tZ }
        val format = Calendar.getInstance()
        format.timeInMillis = startData.timestamp
        val start = formatter.format(format.time)

        format.timeInMillis = endData.timestamp
        val end = formatter.format(format.time)

        textTv.text = getString(R.string.are_you_doing_download_video_by_range_text, cameraInfo.name, start, end)

        // Cancelling the confirmation closes this picker dialog as well, and no result is sent.
        alertDialogView.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            alertDialogWindow.dismiss()
            this.dismiss()
        }
        alertDialogView.findViewById<TextView>(R.id.ok_btn).setOnClickListener {
            sendResultAndClose()
            alertDialogWindow.dismiss()
        }
        alertDialogWindow.show()
    }

    /**
     * Listeners registered on parentFragmentManager for RESULT_KEY_RANGE read both WheelsData
     * objects back as parcelables under KEY_START_DATA and KEY_END_DATA.
     */
    private fun sendResultAndClose() {
        val bundle = Bundle().apply {
            putParcelable(KEY_START_DATA, startData)
            putParcelable(KEY_END_DATA, endData)
        }
        parentFragmentManager.setFragmentResult(RESULT_KEY_RANGE, bundle)
        dismiss()
    }
}
