/*
 * Shows the user's activities in a spinner loaded from the server, and on Enter fetches the chosen
 * activity's detail and hands it to the host activity. The host must implement OnActivitySelected;
 * onAttach casts it once and every button reports through it. onStart calls fetchList, which
 * passes this fragment as the ActivityListTask callback and shows the progress bar; onList or
 * onError then hides it. mActivityList is one list shared by the adapter, onList and the Enter
 * button, so the spinner position read on Enter indexes the same data the spinner shows.
 */
package com.galnoro.mome.ui.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import com.galnoro.model.Activity
import com.galnoro.model.ActivityManager
import com.galnoro.mome.MoMeApplication
import com.galnoro.mome.R
import com.galnoro.mome.server.ActivityListTask
import com.galnoro.mome.server.MoMeApiManager
import com.galnoro.mome.util.Preference

class ActivitySelectFragment : Fragment(), ActivityListTask.OnActivityList {
    private lateinit var rootView: View
    private var mArrayAdapter: ActivityAdapter? = null
    /**
     * The adapter is built on this same instance, so onList and onActivityResult change it in
     * place and then notify the adapter; assigning a new list here would leave the spinner showing
     * the old one.
     */
    private var mActivityList = ArrayList<Activity>()
    private var mOnActivitySelected: OnActivitySelected? = null

    companion object {
        private val TAG = ActivitySelectFragment::class.java.simpleName

        fun newInstance(): ActivitySelectFragment {
            return ActivitySelectFragment()
        }
    }

    interface OnActivitySelected {
        fun onSelected(activity:Activity)
        fun onNoSelection()
        fun onUseCode()
        fun unauthorized()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        try {
            // The cast uses the host activity rather than the context argument; a host without the
            // interface fails at attach time with a ClassCastException naming it.
            mOnActivitySelected = activity as OnActivitySelected;
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement OnActivitySelected");
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_activity_selection, container, false)

        rootView.findViewById<TextView>(R.id.tv_create_activity).setOnClickListener{
            mOnActivitySelected?.onNoSelection()
        }

        rootView.findViewById<TextView>(R.id.tv_grant_activity).setOnClickListener {
            mOnActivitySelected?.onUseCode()
        }

        rootView.findViewById<Button>(R.id.btn_enter).setOnClickListener {
            val position = rootView.findViewById<Spinner>(R.id.spn_select_activity).selectedItemPosition

            // A negative position means the spinner has no selected item, for example after an
            // empty list, and is handled like the create link.
            if (position < 0) {
                // No item selected
                mOnActivitySelected?.onNoSelection()
            } else {
                val activity = mActivityList[position]
                view!!.findViewById<ProgressBar>(R.id.pb_fetch_list).visibility = View.VISIBLE
                // Both callbacks use view?. because the fragment's view may be gone by the time
                // the detail request finishes.
                MoMeApiManager.getActivityDetail(activity.id, {
                    mOnActivitySelected?.onSelected(it)
                    view?.findViewById<ProgressBar>(R.id.pb_fetch_list)?.visibility = View.GONE
                }, {
                    // Clearing the current activity also stops onList from preselecting it on the
                    // next fetch.
                    ActivityManager.currentActivity = null
                    Snackbar.make(rootView, "Activity Open Failed", Snackbar.LENGTH_LONG).show()
                    view?.findViewById<ProgressBar>(R.id.pb_fetch_list)?.visibility = View.GONE
                })

            }
        }

        rootView.findViewById<ImageView>(R.id.iv_cross_logout).setOnClickListener {
            mOnActivitySelected?.unauthorized()
        }




        try {
            // Reads Spinner's private mPopup field by reflection to cap the dropdown at 500 px; if
            // the field is missing or is not a ListPopupWindow, the exception is only logged and
            // the default height stays.
            with(Spinner::class.java.getDeclaredField("mPopup")) {
                isAccessible = true

                // Get private mPopup member variable and try cast to ListPopupWindow
                with(get(rootView.findViewById<Spinner>(R.id.spn_select_activity)) as ListPopupWindow) {
                    // Set popupWindow height to 500px
                    height = 500
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, e.toString())
        }

        mArrayAdapter = ActivityAdapter(activity!!, android.R.layout.simple_spinner_dropdown_item, mActivityList)
        rootView.findViewById<Spinner>(R.id.spn_select_activity).adapter = mArrayAdapter //Attach it up!



        return rootView
    }

    override fun onStart() {
        super.onStart()
        // The list is fetched again each time the fragment starts; fetchList needs view, which
        // exists by now because onStart runs after onCreateView.
        fetchList()
    }


    override fun onList(list: List<Activity>) {
        mActivityList.clear()
        mActivityList.addAll(list)

        mArrayAdapter?.notifyDataSetChanged()

        // The loop keeps the first index whose id matches the current activity, or -1 if none
        // does: for ids [a, b, c] with current b, selection is 1.
        val currentActivityId = ActivityManager.currentActivity?.id ?: ""

        var selection = -1
        for ((index, activity) in list.withIndex()) {
            if (activity.id == currentActivityId) {
                selection = index
                break
            }
        }

        rootView.findViewById<Spinner>(R.id.spn_select_activity).setSelection(selection)

        val btnEnter = rootView.findViewById<Button>(R.id.btn_enter)
        btnEnter.isClickable = true

        view!!.findViewById<ProgressBar>(R.id.pb_fetch_list)?.visibility = View.GONE

        if (mActivityList.isEmpty()) {
            Snackbar.make(rootView, R.string.msg_activity_list_empty, Snackbar.LENGTH_LONG).show()
        }

    }

    /**
     * A 401 hands control to the host as an unauthorized session; every other code only shows a
     * failure message.
     */
    override fun onError(code: Int) {
        view!!.findViewById<ProgressBar>(R.id.pb_fetch_list).visibility = View.GONE

        if (code == 401) {
            mOnActivitySelected?.unauthorized()
        } else {
            Snackbar.make(rootView, R.string.msg_activity_list_fetch_failed, Snackbar.LENGTH_LONG).show()
        }
    }


    private fun fetchList() {
        ActivityListTask.get(this@ActivitySelectFragment, MoMeApplication.instance.access_token)
        view!!.findViewById<ProgressBar>(R.id.pb_fetch_list).visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The login flag is read from the "loginstatus" preference; when logged out the list is
        // emptied so no stale activities stay selectable.
        val isLogin by Preference("loginstatus", false)
        if (isLogin) {
            fetchList()
        } else {
            mActivityList.clear()
            mArrayAdapter?.notifyDataSetChanged()
        }
    }

    private inner class ActivityAdapter(
            context: Context,
            private val ourResource: Int,
            objects: List<Activity>) : ArrayAdapter<Activity>(context, ourResource, objects) {
        private val ourInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused as a TextView; otherwise the spinner resource is inflated.
            // Text comes from the Activity's toString and is always set to black.
            val view = convertView as TextView? ?: ourInflater.inflate(ourResource, parent, false) as TextView
            val activity = getItem(position) as Activity
            view.text = activity.toString()

            view.setTextColor(Color.BLACK)

            return view
        }
    }
}
