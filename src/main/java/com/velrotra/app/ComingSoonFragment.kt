/*
 * Shows a title and a short text taken from the fragment's arguments, which newInstance packs into
 * a Bundle.
 */
package com.velrotra.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.velrotra.app.databinding.FragmentComingSoonBinding

/** Placeholder screen for sections that aren't built yet. */
class ComingSoonFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentComingSoonBinding.inflate(inflater, container, false)
        // A missing argument shows as empty text.
        b.title.text = arguments?.getString("title").orEmpty()
        b.blurb.text = arguments?.getString("blurb").orEmpty()
        return b.root
    }
    companion object {
        /**
         * Arguments kept in the Bundle are restored when the system recreates the fragment.
         */
        fun newInstance(title: String, blurb: String) =
            ComingSoonFragment().apply { arguments = Bundle().apply { putString("title", title); putString("blurb", blurb) } }
    }
}
