/*
 * Wraps one DateTimePickerComposeView in a LinearLayout, building it from a start time and a time
 * zone and adding it as a child. This class also passes a DateChangeListener and a red-line flag
 * through to that inner view. The listener is stored here and pushed again through setAttributes
 * each time it is set, so a listener given after construction still reaches the inner view.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import java.util.TimeZone
import ru.sytator.mobile.sytator.ClientBuildConfig
import ru.sytator.mobile.sytator.custom.datetimepicker.utils.DateUtils

class DateTimePicker : LinearLayout {

    private lateinit var context: Context
    private var dateChangeListener: DateChangeListener? = null
    private var pickerView: DateTimePickerComposeView? = null

    /**
     * With no start time or zone given, this uses DateUtils.currentTime and
     * ClientBuildConfig.SERVICE_TIMEZONE. Every constructor chains down to the five-argument one,
     * which calls init.
     */
    constructor(context: Context) : this(context, DateUtils.currentTime, ClientBuildConfig.SERVICE_TIMEZONE)

    constructor(context: Context, startTime: Long, timeZone: TimeZone) : this(context, null, startTime, timeZone)

    constructor(context: Context, attrs: AttributeSet?, startTime: Long, timeZone: TimeZone) : this(context, attrs, 0, startTime, timeZone)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, startTime: Long, timeZone: TimeZone) : super(context, attrs, defStyleAttr) {
        init(context, attrs, startTime, timeZone)
    }

    private fun init(context: Context, attrs: AttributeSet?, startTime: Long, timeZone: TimeZone) {
        this.context = context
        pickerView = DateTimePickerComposeView(context, attrs, startTime, timeZone)
        setAttributes()
        addView(pickerView)
    }


    /**
     * Each call also turns the selector effect back on, not only the listener.
     */
    private fun setAttributes() {
        pickerView?.selectorEffectEnabled = true
        pickerView?.setDataChangeListener(dateChangeListener)
    }

    fun setDateChangeListener(dateChangeListener: DateChangeListener) {
        this.dateChangeListener = dateChangeListener
        setAttributes()
    }

    fun setRedLine(){
        pickerView?.isRedLine = true
    }

    fun setDefaultLine(){
        pickerView?.isRedLine = false
    }

    interface DateChangeListener {
        fun onDateChanged(startData: WheelsData, endData: WheelsData)
    }
}
