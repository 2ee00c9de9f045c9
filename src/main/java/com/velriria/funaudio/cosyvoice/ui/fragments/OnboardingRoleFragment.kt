/*
 * First onboarding page, showing selectable roles as bubbles in a BubbleCloudLayout. onAttach
 * keeps the host as the listener when it implements Action. onCreateView inflates the layout and
 * checks it by hand before binding. onViewCreated adds one bubble per RoleSpecTable entry and
 * makes any bubble selection call the listener. The binding exists only between onCreateView and
 * onDestroyView.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBindings
import com.velriria.funaudio.cosyvoice.Action
import com.velriria.funaudio.cosyvoice.databinding.OnboardingFragmentRoleBinding
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.RoleSpecTable
import com.velriria.funaudio.cosyvoice.ui.widgets.BubbleCloudLayout

/**
 * 引导页：角色选择页，以气泡云展示可选角色。
 */
class OnboardingRoleFragment : Fragment() {

    var binding: OnboardingFragmentRoleBinding? = null
    /**
     * Stays null when the host context does not implement Action; bubble selection then does
     * nothing.
     */
    var listener: Action? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Logger.d(TAG, "onAttach")
        if (context is Action) {
            listener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.onboarding_fragment_role, container, false)
        // missingId always holds the next view to check, so the exception names the first absent
        // view in the order bubble_cloud, title_view, subtitle_view.
        var missingId = R.id.bubble_cloud
        val bubbleCloud = ViewBindings.findChildViewById<BubbleCloudLayout>(view, R.id.bubble_cloud)
        if (bubbleCloud != null) {
            missingId = R.id.title_view
            if (ViewBindings.findChildViewById<TextView>(view, R.id.title_view) != null) {
                missingId = R.id.subtitle_view
                if (ViewBindings.findChildViewById<TextView>(view, R.id.subtitle_view) != null) {
                    // Assumes the layout root is a LinearLayout; any other root type throws
                    // ClassCastException here.
                    val root = view as LinearLayout
                    binding = OnboardingFragmentRoleBinding.bind(root)
                    return root
                }
            }
        }
        // Reached when any of the three required children is absent. For example, with
        // bubble_cloud present but title_view missing, the message names title_view.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the view tree be released while the fragment instance lives
        // on. After this point, any binding!! access throws.
        binding = null
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        Logger.d(TAG, "onViewCreated")

        // 按 RoleSpecTable 装配角色气泡，标签文案走 getString 以支持多语言。
        (binding!!.bubbleCloud as BubbleCloudLayout).let { cloud ->
            RoleSpecTable.roles.forEach { spec ->
                val label = getString(spec.labelRes)
                // Bubbles are added in the order of RoleSpecTable.roles, each with its design
                // position and diameter.
                cloud.addBubble(label, spec.designX, spec.designY, spec.designDiameter)
            }
            // The callback ignores which bubble was chosen and only calls execute. The listener is
            // read at selection time, so a listener set after onViewCreated is still used.
            cloud.onBubbleSelected = { listener?.execute() }
        }
    }

    companion object {
        private const val TAG = "OnboardingRoleFragment"
    }
}
