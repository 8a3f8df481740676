/*
 * Drives a camera preview screen: it wires the capture, flash, photo/video mode,
 * recording-direction and camera-number controls, and it runs a slide-up panel that edits config
 * items through two horizontal lists. User actions and broadcast recognition events are passed to
 * the host activity through OnPreviewListener, which the host must implement. The detection
 * receiver is registered in onAttach, before any view exists, and is unregistered in onDetach. The
 * preview surface is handed to the host in onResume and taken back in onPause. Recording,
 * detecting and direction flags live in the companion object, so every instance of this fragment
 * shares them.
 */
package com.galnoro.mome.ui.main

import android.animation.Animator
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.galnoro.cognition.DetectedReceiver
import com.galnoro.device.StatusCollector
import com.galnoro.developer.Developer
import com.galnoro.model.Activity
import com.galnoro.model.ActivityManager
import com.galnoro.mome.ConfigManager
import com.galnoro.mome.MainActivity
import com.galnoro.mome.R
import com.galnoro.mome.model.ConfigItem
import com.galnoro.mome.server.MoMeApiManager
import com.galnoro.mome.ui.CountView
import com.galnoro.mome.ui.ShotButton
import com.galnoro.mome.util.Preference

/**
 * Serves as the listener for the mode selector, for every clickable view here (including rows the
 * config adapters create, which get this fragment as listener) and for local config changes.
 */
class PreviewFragment : Fragment(), CountView.OnChangeListener, View.OnClickListener, ConfigManager.OnLocalConfigListener {

    /**
     * Companion fields are shared by all instances and outlive view recreation; the first three
     * are memory-only and are re-read from MainActivity in onResume.
     */
    companion object {
        private var isDetecting = false
        private var isRecordBackward = false
        private var isRecording = false

        /**
         * Read and written through the Preference delegate under the given keys and defaults;
         * isAutoRecord becomes true when any cognition start option is selected, and onDetected
         * requires it.
         */
        private var isAutoRecord by Preference("auto_record", false)
        private var isRecordVideo by Preference("record_video", true)
        private var isFlashLightOn by Preference("flash_on", false)
    }

    /**
     * Mirrors the CountView index, with 0 for photo and 1 for video, so doIndex can ignore a
     * repeated index.
     */
    private var currModeTag = 1
    /**
     * Re-applied through setType on every onResume, so a type set before the view exists still
     * takes effect.
     */
    private var activityType = Activity.Types.MOMENT

    private var cameraViewBack: SurfaceView? = null

    private var mCallback: OnPreviewListener? = null
    private var mDetectedReceiver: DetectedReceiver? = null

    private var mConfigAdapter: ConfigAdapter? = null
    /**
     * Holds one option adapter per config item; initMainAdapters rebuilds it, and confirm writes
     * each adapter's selection back into its item.
     */
    private var mConfigOptionAdapters = hashMapOf<ConfigItem, ConfigOptionAdapter>()

    /**
     * Only ever holds the auto-hide of the swap layout, so removeCallbacksAndMessages(null)
     * cancels just that pending hide.
     */
    private val closeSwapLayoutHandler = Handler(Looper.getMainLooper())

    /**
     * Debounce for detections: one is acted on only when at least mTimeGap ms have passed since
     * the last accepted one.
     */
    private var mLastDetectTime = 0L
    private var mTimeGap = 5000L

    /**
     * Set in onCreateView; the methods reach the layout through either rootView!! or view!!, so
     * they need a created view.
     */
    internal var rootView: View? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // A host that is not an OnPreviewListener fails at attach time, with a message naming
            // the activity.
            mCallback = activity as OnPreviewListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement OnPreviewListener")
        }
        // No receiver is registered when the context is null.
        context?.let { registerDetectReceiver(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.rootView = inflater.inflate(R.layout.fragment_preview, container, false)
        val rootView = this.rootView!!

        cameraViewBack = rootView.findViewById(R.id.camera_view_back)

        rootView.findViewById<ShotButton>(R.id.btn_record).setOnClickListener(this)
        // The button starts in the not-recording state, with the saved video and auto-record
        // flags.
        rootView.findViewById<ShotButton>(R.id.btn_record).setStatus(isRecordVideo, false, isAutoRecord)
        rootView.findViewById<ImageButton>(R.id.btn_flash).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btn_flash).setImageResource(if (isFlashLightOn) R.drawable.ic_outline_flash_on_24px else R.drawable.ic_outline_flash_off_24px)
        // currModeTag is kept equal to the initial CountView index, so that index does not count
        // as a change in doIndex.
        if (isRecordVideo) {
            currModeTag = 1
            rootView.findViewById<CountView>(R.id.record_type).setIndex(1)
        } else {
            currModeTag = 0
            rootView.findViewById<CountView>(R.id.record_type).setIndex(0)
        }
        rootView.findViewById<CountView>(R.id.record_type).setOnChangeListener(this)
        // ConfigManager gets the resources here, before either config panel can be opened.
        ConfigManager.init(rootView.resources)

        rootView.findViewById<ImageButton>(R.id.btn_swap).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.tv_record_forward).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.tv_record_backward).setOnClickListener(this)

        rootView.findViewById<TextView>(R.id.tv_config_local_open).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.tv_config_open).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.btn_config_confirm).setOnClickListener(this)
        rootView.findViewById<View>(R.id.v_config_cancel).setOnClickListener(this)

        rootView.findViewById<TextView>(R.id.tv_cam_num).setOnClickListener(this)

        return this.rootView
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_flash -> {
                isFlashLightOn = !isFlashLightOn
                rootView!!.findViewById<ImageButton>(R.id.btn_flash).setImageResource(if (isFlashLightOn) R.drawable.ic_outline_flash_on_24px else R.drawable.ic_outline_flash_off_24px)
            }
            // false marks a manual capture; detection-triggered recording passes true from
            // onDetected.
            R.id.btn_record -> if (isRecordVideo) mCallback?.onRecord(false) else mCallback?.onTakePhoto(false)
            R.id.tv_record_forward -> swapRecordMode(false)
            R.id.tv_record_backward -> swapRecordMode(true)
            R.id.btn_swap -> {
                // A manual close cancels the pending auto-hide; opening schedules a hide after
                // 3000 ms, which does nothing if the view is gone by then.
                if (view!!.findViewById<LinearLayout>(R.id.ll_swap).visibility == View.VISIBLE) {
                    closeSwapLayoutHandler.removeCallbacksAndMessages(null)
                    view!!.findViewById<LinearLayout>(R.id.ll_swap).visibility = View.GONE
                } else {
                    view!!.findViewById<LinearLayout>(R.id.ll_swap).visibility = View.VISIBLE
                    closeSwapLayoutHandler.postDelayed({ view?.findViewById<LinearLayout>(R.id.ll_swap)?.visibility = View.GONE }, 3000L)
                }
            }
            R.id.tv_config_open -> {
                val configs = ConfigManager.items()
                // An empty server config list only shows a message, and the panel stays closed.
                if (configs.isEmpty()) Snackbar.make(rootView!!, R.string.msg_no_configs, Snackbar.LENGTH_SHORT).show()
                else {
                    initMainAdapters(configs)
                    showConfigLayout(true)
                }
            }
            R.id.tv_config_local_open -> {
                // The local list opens the panel even when it is empty.
                initMainAdapters(ConfigManager.localItems())
                showConfigLayout(true)
            }
            R.id.btn_config_confirm -> {
                // Confirm writes the selection of every option adapter into its item, not only the
                // one on screen, then slides the panel away.
                ConfigManager.selectedItem = null
                for ((ci, coa) in mConfigOptionAdapters) {
                    ci.content = coa.getSelected()
                }
                showConfigLayout(false)
            }
            R.id.v_config_cancel -> {
                // Cancel only clears the selection of the item on screen and leaves the panel
                // open; with no selected item the map lookup gives null and nothing happens.
                val coa = mConfigOptionAdapters[ConfigManager.selectedItem]
                coa?.clearSelect()
                coa?.notifyDataSetChanged()
            }
            R.id.item_config -> {
                // Config rows carry their ConfigItem in the view tag.
                val ci = v!!.tag as ConfigItem
                initSubAdapter(ci)
            }
            R.id.item_config_option -> {
                // no op
            }
            R.id.tv_cam_num -> {
                val ab = AlertDialog.Builder(activity)
                var items: Array<CharSequence> = arrayOf()
                // Builds four labels from the format string, for indexes 0 to 3, and pre-selects
                // the stored camera position or 0.
                repeat(4) {
                    items = items.plus(String.format(resources.getString(R.string.label_cam_str), it))
                }
                ab.setSingleChoiceItems(items, ActivityManager.mCamPosition ?: 0, { dialog, which ->
                    if (ActivityManager.mCamPosition == null || (ActivityManager.mCamPosition!! != which)) {
                        MoMeApiManager.addCameraSetting(
                            ActivityManager.currentActivity!!.id,
                            which,
                            StatusCollector.deviceId!!,
                            {
                                view!!.findViewById<TextView>(R.id.tv_cam_num).text = String.format(resources.getString(R.string.label_cam_str), which)
                                ActivityManager.mCamPosition = which
                                dialog.dismiss()
                            },
                            {
                                Snackbar.make(rootView!!, "Failed", Snackbar.LENGTH_LONG).show()
                                dialog.dismiss()
                            }
                        )
                    }
                })
                ab.setNegativeButton("Cancel", null)
                ab.show()
            }
        }
    }

    /**
     * Shows the camera-number label only for MULTICAM and hides it for MOMENT while keeping its
     * space; other types leave it as it is. The camera setting is fetched for any type, and
     * ActivityManager.currentActivity must be non-null.
     */
    fun setType(type: Activity.Types) {
        this.activityType = type
        when (activityType) {
            Activity.Types.MOMENT -> rootView?.findViewById<TextView>(R.id.tv_cam_num)?.visibility = View.INVISIBLE
            Activity.Types.MULTICAM -> rootView?.findViewById<TextView>(R.id.tv_cam_num)?.visibility = View.VISIBLE
            else -> {
            }
        }
        MoMeApiManager.getCameraSetting(ActivityManager.currentActivity!!.id, { cam, amount ->
            cam?.let {
                // The answer may come after the view is gone; the text is then not set.
                view?.findViewById<TextView>(R.id.tv_cam_num)?.text = String.format(resources.getString(R.string.label_cam_str), it)
                ActivityManager.mCamPosition = it
            }
            // The position and the amount are applied independently, and each is skipped when
            // null.
            amount?.let { ActivityManager.mCamAmount = it }
        }, {})
    }

    /**
     * Refuses while recording; otherwise the host hears only about a real change of direction, and
     * the swap layout closes in both cases.
     */
    private fun swapRecordMode(isBackward: Boolean) {

        if (isRecording) {
            Snackbar.make(rootView!!, R.string.msg_swap_failed_because_recording, Snackbar.LENGTH_LONG).show()
        } else {
            if (isRecordBackward != isBackward) {
                setRecordBackward(isBackward)
                mCallback?.onRecordModeChange(isBackward)
            }
            view!!.findViewById<LinearLayout>(R.id.ll_swap).visibility = View.GONE
        }
    }

    /**
     * Fills the item list, then builds one option adapter per item. The two cognition keys take
     * their selection from ConfigManager; SINGLE and MULTIPLE items use their content when it is a
     * List; anything else starts empty. The adapter allows multi-select only for MULTIPLE. The
     * first supported item's options are shown first.
     */
    private fun initMainAdapters(configs: List<ConfigItem>) {
        rootView!!.findViewById<RecyclerView>(R.id.rv_configs).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            mConfigAdapter = ConfigAdapter(configs, this@PreviewFragment)
            adapter = mConfigAdapter
        }

        mConfigOptionAdapters.clear()
        for (ci in configs) {
            val selectedOptions = when {
                ci.key == "cognition_start" -> ConfigManager.getConfigCognitionStartSelected()
                ci.key == "cognition_stop" -> ConfigManager.getConfigCognitionStopSelected()
                ci.type() == ConfigItem.Type.SINGLE || ci.type() == ConfigItem.Type.MULTIPLE -> if (ci.content is List<*>) ci.content as List<Int> else emptyList()
                else -> emptyList()
            }
            mConfigOptionAdapters[ci] = ConfigOptionAdapter(ci.options, selectedOptions, this@PreviewFragment, ci.type() == ConfigItem.Type.MULTIPLE)
        }

        initSubAdapter(mConfigAdapter?.firstSupportedItem())
    }

    private fun initSubAdapter(ci: ConfigItem?) {
        // Records the shown item in ConfigManager, which cancel uses to find its adapter; a null
        // item leaves the options list without an adapter.
        ConfigManager.selectedItem = ci
        rootView!!.findViewById<RecyclerView>(R.id.rv_options).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = mConfigOptionAdapters[ci]
        }
    }

    /**
     * Does nothing if the panel is already in the requested state. Showing places the panel one
     * panel-height down, animates it to -30 and then snaps it to 0: a panel 400 px high moves from
     * 400 to -30 and ends at 0. Hiding moves it from 0 down by the root height and then sets it to
     * GONE.
     */
    private fun showConfigLayout(ifShow: Boolean) {
        val isShowing = view!!.findViewById<View>(R.id.layout_config).visibility == View.VISIBLE
        if (isShowing == ifShow) return

        if (ifShow) {
            view!!.findViewById<View>(R.id.layout_config).animate().translationY(-30.0F)
                    .setDuration(200).setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {}
                        override fun onAnimationEnd(animation: Animator?) {
                            view!!.findViewById<View>(R.id.layout_config).translationY = 0.0F
                        }

                        override fun onAnimationCancel(animation: Animator?) {}
                        override fun onAnimationStart(animation: Animator?) {
                            view!!.findViewById<View>(R.id.layout_config).visibility = View.VISIBLE
                            view!!.findViewById<View>(R.id.layout_config).translationY = view!!.findViewById<View>(R.id.layout_config).height.toFloat()
                        }
                    })
        } else {
            view!!.findViewById<View>(R.id.layout_config).animate().translationY(rootView!!.height.toFloat())
                    .setDuration(200).setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {}

                        override fun onAnimationEnd(animation: Animator?) {
                            view!!.findViewById<View>(R.id.layout_config).visibility = View.GONE
                        }

                        override fun onAnimationCancel(animation: Animator?) {}

                        override fun onAnimationStart(animation: Animator?) {
                            view!!.findViewById<View>(R.id.layout_config).translationY = 0.0F
                        }
                    })
        }
    }

    /**
     * An index other than 0 or 1 updates currModeTag but not isRecordVideo; setDetectionStatus is
     * re-run to redraw the button for the new mode.
     */
    override fun doIndex(index: Int) {
        if (index == currModeTag) return

        currModeTag = index
        when (index) {
            0 -> isRecordVideo = false
            1 -> isRecordVideo = true
        }

        setDetectionStatus(isDetecting)
    }

    override fun onResume() {
        super.onResume()

        // Detecting and direction state come from MainActivity, and fall back to false for any
        // other host.
        setType(activityType)
        setDetectionStatus((activity as? MainActivity)?.isDetecting() ?: false)
        setRecordBackward((activity as? MainActivity)?.isRecordBackward() ?: false)
        mCallback?.onPreviewAttached(cameraViewBack!!)
        mCallback?.onCognitionChange(ConfigManager.getConfigCognitionTypeUsingMap())

        // The local-config subscription lasts from onResume to onPause.
        ConfigManager.setOnLocalConfigListener(this)
    }

    override fun onPause() {
        super.onPause()
        ConfigManager.setOnLocalConfigListener(null)
        mCallback?.onPreviewDetached(cameraViewBack!!)
    }

    override fun onDetach() {
        // Unregisters before super.onDetach, while activity is still available.
        activity?.unregisterReceiver(mDetectedReceiver)
        super.onDetach()
    }

    override fun onCognitionChange(types: HashMap<String, Boolean>) {
        // The types argument is ignored; the flag and the map forwarded to the host are both
        // re-read from ConfigManager.
        isAutoRecord = ConfigManager.getConfigCognitionStartSelected().isNotEmpty()
        mCallback?.onCognitionChange(ConfigManager.getConfigCognitionTypeUsingMap())
    }

    private fun registerDetectReceiver(context: Context) {
        mDetectedReceiver = object : DetectedReceiver() {
            override fun onError() {
                Snackbar.make(rootView!!, "Recognition Error", Snackbar.LENGTH_LONG).show()
            }

            // When not recording, a key counts if it is a selected start trigger; while recording,
            // it counts if it is a selected stop trigger.
            private fun isTrigger(key: String) = ((!isRecording && ConfigManager.getConfigCognitionStart(key)) || (isRecording && ConfigManager.getConfigCognitionStop(key)))

            override fun onEvent(type: String) {
                // Each event type maps to one cognition key; unknown types are ignored.
                when (type) {
                    "typeHandshake" -> if (isTrigger("handshake")) onDetected(R.string.msg_detected_handshake)
                    "typeCar" -> if (isTrigger("car")) onDetected(R.string.msg_detected_car)
                    "typeBasketball" -> if (isTrigger("basketball")) onDetected(R.string.msg_detected_basketball)
                    "typeWave" -> if (isTrigger("wave")) onDetected(R.string.msg_detected_wave)
                    "typeThumb" -> if (isTrigger("thumb")) onDetected(R.string.msg_detected_thumb)
                }
            }
        }

        DetectedReceiver.register(context, mDetectedReceiver!!)
    }

    private fun onDetected(msgStrId: Int) {
        // Detect-only mode lowers the gap to 200 ms for the rest of the fragment's life, and it
        // only shows the message without recording.
        val detectOnly = Developer.isDetectOnly()
        if (detectOnly) {
            mTimeGap = 200L
        }

        val ts = System.currentTimeMillis()
        // An event passes only when the gap has elapsed, nothing is recording and auto-record is
        // on. Example: with a 5000 ms gap and the last accepted event at 7000, an event at 10000
        // is dropped and one at 12000 passes.
        if (ts - mLastDetectTime >= mTimeGap && !isRecording && isAutoRecord) {
            Snackbar.make(rootView!!, msgStrId, Snackbar.LENGTH_LONG).show()
            mLastDetectTime = ts

            if (!detectOnly) {
                mCallback?.onRecord(true)
            }
        }
    }

    /**
     * The chosen direction is drawn white and the other dark gray; needs the view, so it runs only
     * from onResume and swapRecordMode.
     */
    private fun setRecordBackward(b: Boolean) {
        isRecordBackward = b

        if (isRecordBackward) {
            view!!.findViewById<TextView>(R.id.tv_record_forward).setTextColor(resources.getColor(R.color.darkGray, context?.theme))
            view!!.findViewById<TextView>(R.id.tv_record_backward).setTextColor(resources.getColor(R.color.white, context?.theme))
        } else {
            view!!.findViewById<TextView>(R.id.tv_record_forward).setTextColor(resources.getColor(R.color.white, context?.theme))
            view!!.findViewById<TextView>(R.id.tv_record_backward).setTextColor(resources.getColor(R.color.darkGray, context?.theme))
        }
    }

    fun setRecordStatus(b: Boolean) {
        // Does nothing while the fragment has no view. The null check below only covers a layout
        // without this button.
        if (view == null) return
        isRecording = b
        // The button is also redrawn with the current video mode and auto-record flag.
        if (view!!.findViewById<ShotButton>(R.id.btn_record) != null) {
            view!!.findViewById<ShotButton>(R.id.btn_record).setStatus(isRecordVideo, isRecording, isAutoRecord)
        }
    }

    fun setDetectionStatus(b: Boolean) {
        // isDetecting stays unchanged while there is no view.
        if (view == null) return
        isDetecting = b
        if (isDetecting) {
            // Resetting the time to 0 when detection starts lets the first event pass the gap
            // check at once.
            mLastDetectTime = 0L
        }
        if (view!!.findViewById<LinearLayout>(R.id.ll_start_icon_list) != null) {
            view!!.findViewById<LinearLayout>(R.id.ll_start_icon_list).removeAllViews()
            // Rebuilds the start icon row from the selected indexes; each index is turned into a
            // key by ConfigManager. The margins are in pixels.
            for (i in ConfigManager.getConfigCognitionStartSelected()) {
                val iconName = ConfigManager.getConfigCognitionKeyByIndex(i)
                val newIcon = ImageView(context)
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
                lp.setMargins(16, 0, 16, 0)
                newIcon.layoutParams = lp
                newIcon.adjustViewBounds = true
                newIcon.setColorFilter(Color.WHITE)
                // icon drawables are looked up by the cognition key name
                val drawableField = R.drawable::class.java.getDeclaredField("ic_cognition_$iconName")
                // The field is static, so the argument given to getInt is ignored; a key with no
                // ic_cognition_ drawable makes getDeclaredField throw NoSuchFieldException.
                newIcon.setImageResource(drawableField.getInt(drawableField))
                view!!.findViewById<LinearLayout>(R.id.ll_start_icon_list).addView(newIcon)
            }
        }
        if (view!!.findViewById<LinearLayout>(R.id.ll_stop_icon_list) != null) {
            view!!.findViewById<LinearLayout>(R.id.ll_stop_icon_list).removeAllViews()
            // The stop icon row is built the same way from the stop selection.
            for (i in ConfigManager.getConfigCognitionStopSelected()) {
                val iconName = ConfigManager.getConfigCognitionKeyByIndex(i)
                val newIcon = ImageView(context)
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
                lp.setMargins(16, 0, 16, 0)
                newIcon.layoutParams = lp
                newIcon.adjustViewBounds = true
                newIcon.setColorFilter(Color.WHITE)
                val drawableField = R.drawable::class.java.getDeclaredField("ic_cognition_$iconName")
                newIcon.setImageResource(drawableField.getInt(drawableField))
                view!!.findViewById<LinearLayout>(R.id.ll_stop_icon_list).addView(newIcon)
            }
        }
        // The record button is redrawn last, so it reflects the new flags.
        if (view!!.findViewById<ShotButton>(R.id.btn_record) != null) {
            view!!.findViewById<ShotButton>(R.id.btn_record).setStatus(isRecordVideo, isRecording, isAutoRecord)
        }
    }

    fun setUploadingStatus(b: Boolean) {
        if (view == null) return
        if (view!!.findViewById<TextView>(R.id.tv_uploading) != null) {
            // INVISIBLE keeps the label's space in the layout.
            view!!.findViewById<TextView>(R.id.tv_uploading).visibility = if (b) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Implemented by the host activity. Attach and detach come in pairs from onResume and onPause,
     * and isAuto is true only for recording triggered by detection.
     */
    interface OnPreviewListener {
        fun onPreviewAttached(sv: SurfaceView)
        fun onPreviewDetached(sv: SurfaceView)
        fun onCognitionChange(types: HashMap<String, Boolean>)
        fun onRecord(isAuto: Boolean)
        fun onTakePhoto(isAuto: Boolean)
        fun onRecordModeChange(isBackward: Boolean)
    }

}
