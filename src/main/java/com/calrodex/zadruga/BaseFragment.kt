/*
 * Base fragment that caches the App instance at the first of onAttach, onActivityCreated or
 * onResume to run. isLive checks that the app, the host activity and the attachment are all
 * present before they are used.
 */
package com.calrodex.zadruga

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
    var mApp: App? = null

    fun isLive(): Boolean {
        return mApp != null && activity != null && isAdded
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (mApp == null)
            mApp = activity?.applicationContext as App
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (mApp == null)
            mApp = context.applicationContext as App
    }

    override fun onResume() {
        super.onResume()
        if (mApp == null)
            mApp = activity?.applicationContext as App
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
