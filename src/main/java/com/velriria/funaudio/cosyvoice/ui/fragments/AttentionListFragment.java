/*
 * Fragment subclass with no members, so it adds nothing to Fragment's behavior.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import androidx.fragment.app.Fragment;

public final class AttentionListFragment extends Fragment {

}
