/*
 * Resolves one of several color resources to a packed color int for SelreTraTodoFragment. Because
 * it implements Kotlin's Function0, the lookup runs only when invoke is called. Each call reads
 * the resource again, and nothing is cached.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import com.velriria.funaudio.cosyvoice.R;
import androidx.core.content.ContextCompat;

import kotlin.jvm.functions.Function0;

public final class ColorResolver implements Function0<Integer> {
    // selects which color resource is resolved
    public final int mode;
    public final SelreTraTodoFragment fragment;

    public ColorResolver(SelreTraTodoFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final Integer invoke() {
        // Modes 0 and 3 give the same accent color. Any mode outside 0 to 5, including negative
        // ones, takes the default branch.
        switch (this.mode) {
            case 0:
                // requireContext throws IllegalStateException if the fragment is not attached, so
                // invoke must run only while the fragment has a context.
                return Integer.valueOf(ContextCompat.getColor(this.fragment.requireContext(), R.color.memo_todo_accent));
            case 1:
                return Integer.valueOf(ContextCompat.getColor(this.fragment.requireContext(), R.color.login_cancel_button_text));
            case 2:
                return Integer.valueOf(ContextCompat.getColor(this.fragment.requireContext(), 2131035294));
            case 3:
                return Integer.valueOf(ContextCompat.getColor(this.fragment.requireContext(), R.color.memo_todo_accent));
            case 4:
                return Integer.valueOf(ContextCompat.getColor(this.fragment.requireContext(), 2131035295));
            case 5:
                return Integer.valueOf(ContextCompat.getColor(this.fragment.requireContext(), R.color.memo_todo_match_bg));
            default:
                return Integer.valueOf(ContextCompat.getColor(this.fragment.requireContext(), R.color.memo_todo_current_match_bg));
        }
    }
}
