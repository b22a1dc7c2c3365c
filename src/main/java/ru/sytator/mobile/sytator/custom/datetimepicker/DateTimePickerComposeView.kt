/*
 * Hosts the Compose WheelDateTimePicker inside a classic Android View. The selector-effect and
 * red-line flags are backed by Compose MutableState, so setting them from View code recomposes
 * Content with the new values. In contrast, startTime, timeZone and the listener are plain fields,
 * read only when Content runs. Wheel changes reach whichever listener is stored when the change
 * fires, because the callback lambda reads the field at that moment.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import java.util.TimeZone
import ru.sytator.mobile.sytator.custom.datetimepicker.utils.DateUtils

class DateTimePickerComposeView : AbstractComposeView {

    /**
     * Kept false so that attaching the view to a window does not, by itself, create the
     * composition.
     */
    override var shouldCreateCompositionOnAttachedToWindow: Boolean = false
        private set
    var startTime: Long
    private var dateChangeListener: DateTimePicker.DateChangeListener? = null

    /**
     * Defaults to true, and DateTimePicker sets it to true again through setAttributes.
     */
    private val selectorEffectEnabledState: MutableState<Boolean> = mutableStateOf(true)

    var selectorEffectEnabled: Boolean
        get() = selectorEffectEnabledState.value
        set(value) {
            selectorEffectEnabledState.value = value
        }

    private val isRedLineState: MutableState<Boolean> = mutableStateOf(false)
    var isRedLine: Boolean
        get() = isRedLineState.value
        set(value) {
            isRedLineState.value = value
        }

    private val timeZone: TimeZone

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, startTime: Long = DateUtils.currentTime,  timeZone: TimeZone = TimeZone.getDefault()) : super(
        context,
        attrs,
        0
    ) {
        this.timeZone = timeZone
        this.startTime = startTime
    }

    fun setDataChangeListener(dateChangeListener: DateTimePicker.DateChangeListener?){
        this.dateChangeListener = dateChangeListener
    }

    @Composable
    override fun Content() {
        // This is called on every composition and ties disposal of the composition to destruction
        // of the view tree's lifecycle owner.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        WheelDateTimePicker(
            timestamp = startTime,
            selectorEffectEnabled = selectorEffectEnabled,
            timeZone = timeZone,
            onDateChanged = { startData, endData ->
                dateChangeListener?.onDateChanged(startData, endData)
            },
            isRedLine = isRedLine
        )
    }

    override fun getAccessibilityClassName(): CharSequence {
        return javaClass.name
    }
}
