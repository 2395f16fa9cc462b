/*
 * Binds the delay radio group (0, 3, 5 seconds), the frame rate group (15, 24, 30) and two
 * switches to SaveUtil properties. The stored values set the starting state, and each listener
 * writes back.
 */
package com.mirinex.abalone.ui.activity

import android.os.Bundle
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import com.mirinex.abalone.R
import com.mirinex.abalone.utils.SaveUtil
import kotlinx.android.synthetic.main.activity_setting.*

// The recording settings Home1Fragment reads; each change is stored at once.
class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        bind(setting_delay_group, mapOf(R.id.setting_delay_0 to 0, R.id.setting_delay_3 to 3, R.id.setting_delay_5 to 5),
            SaveUtil.delayTime) { SaveUtil.delayTime = it }
        bind(setting_frames_group, mapOf(R.id.setting_frames_15 to 15, R.id.setting_frames_24 to 24, R.id.setting_frames_30 to 30),
            SaveUtil.frames) { SaveUtil.frames = it }
        // Set before its listener is attached, so restoring the stored value does not write it
        // again.
        setting_shake_stop.isChecked = SaveUtil.shakeStop
        setting_shake_stop.setOnCheckedChangeListener { _, checked -> SaveUtil.shakeStop = checked }
        setting_lock_continue.isChecked = SaveUtil.lockContinue
        setting_lock_continue.setOnCheckedChangeListener { _, checked -> SaveUtil.lockContinue = checked }
    }

    // Checks the stored value's button, then stores the value of each newly checked one.
    private fun bind(group: RadioGroup, values: Map<Int, Int>, stored: Int, save: (Int) -> Unit) {
        // This runs before the listener exists, so checking the stored button saves nothing; a
        // stored value that matches no button, such as 60 frames, leaves none checked.
        values.forEach { (id, value) -> if (value == stored) group.check(id) }
        // getValue throws for an id missing from the map, so each button in the group needs an
        // entry; for example, checking setting_frames_24 saves 24.
        group.setOnCheckedChangeListener { _, id -> save(values.getValue(id)) }
    }
}
