package com.mirinex.abalone.ui.activity

import android.os.Bundle
import android.widget.CompoundButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import com.mirinex.abalone.R
import com.mirinex.abalone.utils.SaveUtil

/**
 * The recording settings Home1Fragment reads: countdown, frame rate, stop on shake,
 * keep recording when the screen goes off. Each change is stored at once.
 */
class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setTitle(R.string.setting_title)

        bindGroup(
            R.id.setting_delay_group,
            mapOf(R.id.setting_delay_0 to 0, R.id.setting_delay_3 to 3, R.id.setting_delay_5 to 5),
            SaveUtil.delayTime
        ) { SaveUtil.delayTime = it }
        bindGroup(
            R.id.setting_frames_group,
            mapOf(R.id.setting_frames_15 to 15, R.id.setting_frames_24 to 24, R.id.setting_frames_30 to 30),
            SaveUtil.frames
        ) { SaveUtil.frames = it }

        val shake = findViewById<CompoundButton>(R.id.setting_shake_stop)
        shake.isChecked = SaveUtil.shakeStop
        shake.setOnCheckedChangeListener { _, checked -> SaveUtil.shakeStop = checked }

        val lock = findViewById<CompoundButton>(R.id.setting_lock_continue)
        lock.isChecked = SaveUtil.lockContinue
        lock.setOnCheckedChangeListener { _, checked -> SaveUtil.lockContinue = checked }
    }

    /**
     * Checks the button of the stored value, then stores the value of each newly checked button.
     */
    private fun bindGroup(groupId: Int, values: Map<Int, Int>, stored: Int, save: (Int) -> Unit) {
        val group = findViewById<RadioGroup>(groupId)
        val checkedId = values.entries.firstOrNull { it.value == stored }?.key
        if (checkedId != null) group.check(checkedId)
        group.setOnCheckedChangeListener { _, id -> values[id]?.let(save) }
    }
}
