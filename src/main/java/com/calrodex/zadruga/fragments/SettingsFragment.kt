/*
 * Builds a settings screen with a notifications checkbox, a privacy policy link and one switch per
 * entry in the app's sources map, and each control saves its choice through SettingsManager.
 * onCreateView inflates the layout and binds the views. onActivityCreated then sets fonts, wires
 * the listeners and tries to build the source switches, and setUserVisibleHint tries again the
 * first time the page becomes visible. populateSources builds only while the sources container is
 * empty, so whichever call succeeds first fills it and later calls do nothing. All source switches
 * share this fragment as their listener and carry their source id in the view tag.
 */
package com.calrodex.zadruga.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat

import com.calrodex.zadruga.App
import com.calrodex.zadruga.BaseFragment
import com.calrodex.zadruga.R
import com.calrodex.zadruga.helpers.DeviceInfo
import com.calrodex.zadruga.helpers.SettingsManager
import com.calrodex.zadruga.helpers.Utils
import com.google.firebase.crashlytics.FirebaseCrashlytics

class SettingsFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Set on the first visible hint, so the analytics event and the populateSources retry in
     * setUserVisibleHint run at most once per fragment instance.
     */
    private var sourcesShown = false
    private var sourcesLayout: LinearLayout? = null
    /**
     * These four views are assigned in onCreateView, and reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mSourcesLayoutTitle: AppCompatTextView
    lateinit var mNotificationsTitle: AppCompatTextView
    lateinit var mNotificationsCheckBox: AppCompatCheckBox
    lateinit var mPrivacyPolicyTitle: AppCompatTextView

    fun populateSources(inflater: LayoutInflater) {
        // The childCount test stops duplicate switches from being built. A null sourcesLayout
        // gives null, which is not 0, so nothing is built. An empty sourcesMap also skips, which
        // leaves the container empty so a later call can fill it.
        if (isLive() && sourcesLayout?.childCount == 0 && mApp!!.sourcesMap.isNotEmpty()) {
            val mySources = SettingsManager.getMySources(mApp!!)
            val keys = ArrayList<String>()
            for (key in mApp!!.sourcesMap.keys) {
                keys.add(key)
            }
            // Sorting orders the switches by source id, so ids "b" and "a" put the switch for "a"
            // first.
            keys.sort()
            for (sourceId in keys) {
                // custom layout
                val layout = inflater.inflate(R.layout.switch_compat_layout, null) as LinearLayout
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // These margins are raw pixels, while the top padding on the switch goes through
                // dpToPx.
                params.setMargins(50, 30, 50, 30)
                layout.layoutParams = params

                // favicon
                val favicon = layout.findViewById<AppCompatImageView>(R.id.switch_favicon)
                Utils.loadImageUrl(mApp!!.getSourceIcon(sourceId), favicon, false, null)
                favicon.visibility = View.VISIBLE

                // text
                val sourceSwitch = layout.findViewById<SwitchCompat>(R.id.switch_text)
                // onCheckedChanged reads this tag back to learn which source to add or remove.
                sourceSwitch.tag = sourceId
                val source = mApp!!.sourcesMap[sourceId]
                sourceSwitch.text = source?.display!!
                sourceSwitch.textSize = 18F
                sourceSwitch.setTypeface(Utils.getTypeface(mApp!!, "typeface_regular"))
                sourceSwitch.setPadding(0, Utils.dpToPx(mApp!!, 10), 0, 0)
                // The saved state is applied before the listener is attached on the next line, so
                // restoring the selection does not call addSource again.
                sourceSwitch.isChecked = mySources.contains(sourceId)
                sourceSwitch.setOnCheckedChangeListener(this)

                // add to sources layout
                sourcesLayout!!.addView(layout)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)

        if (isLive()) {
            // init fonts
            mSourcesLayoutTitle.setTypeface(
                Utils.getTypeface(
                    requireActivity(),
                    "typeface_bold"
                )
            )
            mNotificationsTitle.setTypeface(
                Utils.getTypeface(
                    requireActivity(),
                    "typeface_bold"
                )
            )
            mNotificationsCheckBox.setTypeface(
                Utils.getTypeface(
                    requireActivity(),
                    "typeface_regular"
                )
            )
            mPrivacyPolicyTitle.setTypeface(
                Utils.getTypeface(
                    requireActivity(),
                    "typeface_bold"
                )
            )

            // privacy policy url
            mPrivacyPolicyTitle.setOnClickListener {
                // Any throwable from the network check or from starting the activity, such as no
                // app able to open the link, is caught here. It shows the no-browser message and
                // is recorded to Crashlytics.
                try {
                    // When mApp is null, the activity's application context cast to App is used
                    // instead.
                    if (DeviceInfo.isNetworkAvailable(mApp ?: requireActivity().applicationContext as App)) {
                        val intent = Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("http://publisher.example/pravila"))
                        startActivity(intent)
                        mApp?.logEvent("privacy_policy")
                    } else {
                        Toast.makeText(
                            mApp ?: requireActivity().applicationContext as App,
                            R.string.message_no_internet, Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (t: Throwable) {
                    Toast.makeText(
                        mApp ?: requireActivity().applicationContext as App,
                        R.string.message_error_no_browser, Toast.LENGTH_LONG
                    ).show()
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }
            }

            // notifications checkbox
            mNotificationsCheckBox.isChecked =
                SettingsManager.shouldShowNotifications(mApp!!)
            // Attached after the saved value is set above, so that first assignment does not write
            // the setting back.
            mNotificationsCheckBox.setOnCheckedChangeListener { _, isChecked ->
                SettingsManager.setShowNotifications(
                    mApp!!,
                    isChecked
                )
            }

            // my sources layout
            populateSources(requireActivity().layoutInflater)
        }
    }

    /**
     * Every source switch shares this listener. Checking adds the tag's source id to the saved
     * selection and unchecking removes it. Nothing is saved while isLive() is false.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isLive()) {
            if (isChecked) {
                SettingsManager.addSource(requireActivity(), buttonView?.tag.toString())
            } else {
                SettingsManager.removeSource(requireActivity(), buttonView?.tag.toString())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Utils.log(TAG, "onCreateView")
        val rootView = inflater.inflate(R.layout.fragment_settings, container, false)

        // views
        sourcesLayout = rootView.findViewById(R.id.settings_sources)
        mSourcesLayoutTitle = rootView.findViewById(R.id.settings_sources_title)
        mNotificationsTitle = rootView.findViewById(R.id.settings_notifications_title)
        mNotificationsCheckBox = rootView.findViewById(R.id.settings_notifications_checkbox)
        mPrivacyPolicyTitle = rootView.findViewById(R.id.settings_privacy_policy_title)

        return rootView
    }

    /**
     * This can run before the view exists. In that case isLive guards the populateSources call,
     * but sourcesShown is already true, so later visible hints will not retry and
     * onActivityCreated does the building.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(TAG, "setUserVisibleHint")
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && !sourcesShown) {
            sourcesShown = true
            // analytics
            mApp?.logEvent(TAG)
            if (isLive()) {
                // build the source switches once the fragment is visible
                populateSources(requireActivity().layoutInflater)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The simple class name serves both as the log tag and as the analytics event name in
         * setUserVisibleHint.
         */
        val TAG: String = SettingsFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(): SettingsFragment {
            val fragment = SettingsFragment()
            val args = Bundle()
            // The arguments bundle is empty, and this fragment reads no arguments.
            fragment.arguments = args
            return fragment
        }
    }
}
