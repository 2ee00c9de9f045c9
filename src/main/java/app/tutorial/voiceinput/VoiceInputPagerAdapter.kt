/*
 * Backs a ViewPager2 with one demo fragment and lets the activity get that fragment back.
 * createFragment caches each new fragment by position. getTutorialFragment then tries the cache,
 * the FragmentManager tag, and a type search, in that order, and caches any hit.
 */
package app.tutorial.voiceinput

import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputDemoFragment
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputTutorialActivity

/**
 * Voice input tutorial pager adapter — 1 page only
 */
class VoiceInputPagerAdapter(val activity: VoiceInputTutorialActivity) : FragmentStateAdapter(activity) {

    // 缓存已创建的 Fragment 引用
    val fragments = SparseArray<Fragment>()

    override fun getItemCount(): Int {
        return 1
    }

    /**
     * A new adapter starts with an empty cache, so fragments the manager restores without calling
     * this are found only by the fallbacks.
     */
    override fun createFragment(position: Int): Fragment {
        val fragment = VoiceInputDemoFragment()
        fragments.put(position, fragment)
        return fragment
    }

    fun getTutorialFragment(): Fragment? {
        // 1) 优先命中缓存
        fragments.get(0)?.let { return it }

        val fm: FragmentManager = activity.supportFragmentManager

        // 2) 用 ViewPager2 固定 tag "f0" 查一次
        fm.findFragmentByTag("f0")?.let { f ->
            fragments.put(0, f)
            // Caching the hit makes the next call return from the first step.
            return f
        }

        // 3) 按类型兜底找
        val cast = fm.fragments
            .firstOrNull { it is VoiceInputDemoFragment } as? Fragment

        // When all three lookups miss, null is returned, and callers must handle it.
        if (cast != null) {
            fragments.put(0, cast)
            Logger.i("TutorialAdapter", "getFragment: cache+tag miss at pos=0, recovered via type search")
        } else {
            Logger.w("TutorialAdapter", "getFragment: not found for pos=0 (cache/tag/type all missed)")
        }

        return cast
    }
}
