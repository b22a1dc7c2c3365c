/*
 * A full-screen dialog that lets the user turn the motion, human, sound and bookmark switches on
 * or off, then apply or reset the events filter. A listener on each switch copies its state into a
 * matching boolean field. Apply builds an EventsFilter from those fields, saves them to
 * preferences as a set of names, passes the filter to EventsManager, posts a fragment result under
 * RESULT_KEY and dismisses. Reset clears the saved set and the manager's filter, then posts the
 * same result. When the view is created, any saved set restores the fields and switches, so the
 * views must be bound before loading.
 */
package ru.sytator.mobile.sytator.utils.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import ru.sytator.mobile.sytator.R
import ru.sytator.mobile.sytator.ui.main.EventsManager
import ru.sytator.mobile.sytator.utils.pref.PreferencesController

class EventsFilterDialog : DialogFragment() {

    private lateinit var motionSwitch: SwitchCompat
    private lateinit var humanSwitch: SwitchCompat
    private lateinit var soundSwitch: SwitchCompat
    private lateinit var bookmarkSwitch: SwitchCompat

    private var motionOn = false
    private var humanOn = false
    private var soundOn = false
    private var bookmarkedOn = false

    private val prefController = PreferencesController.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is created, which is why it is called here
        // and not in onCreateView.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_events_filters, container, false)
        initViews(view)
        // Must run after initViews because it writes to the lateinit switches; setting isChecked
        // there also fires the listeners, which store the same values again.
        loadSavedState()
        return view
    }

    private fun initViews(root: View) {
        // Toolbar
        root.findViewById<ImageView>(R.id.events_filter_toolbar_back)
            .setOnClickListener { dismiss() }

        motionSwitch = root.findViewById(R.id.motion_switch)
        humanSwitch = root.findViewById(R.id.human_switch)
        soundSwitch = root.findViewById(R.id.sound_switch)
        bookmarkSwitch = root.findViewById(R.id.bookmark_switch)

        motionSwitch.setOnCheckedChangeListener { _, isChecked -> motionOn = isChecked }
        humanSwitch.setOnCheckedChangeListener { _, isChecked -> humanOn = isChecked }
        soundSwitch.setOnCheckedChangeListener { _, isChecked -> soundOn = isChecked }
        bookmarkSwitch.setOnCheckedChangeListener { _, isChecked -> bookmarkedOn = isChecked }

        root.findViewById<Button>(R.id.apply_filter_btn)
            .setOnClickListener { applyFilter() }

        root.findViewById<Button>(R.id.reset_filter_btn)
            .setOnClickListener { resetFilter() }

        // These toolbar views are looked up as nullable, so if the layout lacks them the safe
        // calls skip them.
        root.findViewById<ImageView?>(R.id.toolbar_back_arrow)?.setOnClickListener { dismiss() }
        root.findViewById<TextView?>(R.id.toolbar_title)?.setText(R.string.filters)
    }

    private fun applyFilter() {
        // Only switches that are on add a type, so with all three off the set is empty.
        val eventTypes = mutableSetOf<EventType>()
        if (motionOn) eventTypes += EventType.MOTION
        if (humanOn) eventTypes += EventType.HUMAN
        if (soundOn) eventTypes += EventType.SOUND

        val filter = EventsFilter(types = eventTypes, isBookmarked = bookmarkedOn)
        // For example, motion and bookmark on are saved as {"MOTION", "BOOKMARKED"}.
        saveState(eventTypes, bookmarkedOn)
        EventsManager.getInstance().setFilter(filter)

        // Listeners on the parent fragment manager registered for RESULT_KEY receive this bundle;
        // "updated" is always true here.
        val result = Bundle().apply { putBoolean("updated", true) }
        parentFragmentManager.setFragmentResult(RESULT_KEY, result)
        dismiss()
    }

    private fun resetFilter() {
        // With the stored set cleared, loadSavedState returns early next time, and the switches
        // stay as inflated.
        prefController.eventsFilterProperties = null
        EventsManager.getInstance().removeFilter()

        val result = Bundle().apply { putBoolean("updated", true) }
        parentFragmentManager.setFragmentResult(RESULT_KEY, result)
        dismiss()
    }

    private fun saveState(types: Set<EventType>, bookmarked: Boolean) {
        // Enum names are stored so loadSavedState can match them by name; "BOOKMARKED" shares the
        // set as an extra marker that is not an EventType.
        val set = types.map { it.name }.toMutableSet()
        if (bookmarked) set += "BOOKMARKED"
        prefController.eventsFilterProperties = set
    }

    private fun loadSavedState() {
        // With no saved set, the fields stay false and the switches keep their layout state.
        val saved = prefController.eventsFilterProperties ?: return
        motionOn = saved.contains(EventType.MOTION.name)
        humanOn = saved.contains(EventType.HUMAN.name)
        soundOn = saved.contains(EventType.SOUND.name)
        bookmarkedOn = saved.contains("BOOKMARKED")

        motionSwitch.isChecked = motionOn
        humanSwitch.isChecked = humanOn
        soundSwitch.isChecked = soundOn
        bookmarkSwitch.isChecked = bookmarkedOn
    }

    companion object {
        private const val TAG = "EventsFilterDialog"
        const val RESULT_KEY = "events_filter_result"

        /**
         * Besides creating the dialog, this shows it right away under TAG and returns that
         * instance; each call creates and shows a new one.
         */
        fun newInstance(fm: FragmentManager): EventsFilterDialog {
            val dialog = EventsFilterDialog()
            dialog.show(fm, TAG)
            return dialog
        }
    }
}
