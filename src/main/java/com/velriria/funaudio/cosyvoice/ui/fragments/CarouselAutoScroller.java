/*
 * Self-rescheduling runnable that moves the home banner pager forward one page every 4000 ms on
 * the fragment's main handler. A run ends the loop by not posting again when the binding is gone,
 * the fragment is detached, the data state is EMPTY, or the adapter is not a BannerAdapter holding
 * more than one banner.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.os.Handler;

import androidx.viewpager2.widget.ViewPager2;

import androidx.recyclerview.widget.RecyclerView;

import com.velriria.funaudio.cosyvoice.databinding.HomeBinding;

public final class CarouselAutoScroller implements Runnable {
    public final HomeFragment fragment;

    public CarouselAutoScroller(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        HomeBinding binding = this.fragment.getBinding();
        if (binding == null || !this.fragment.isAdded() || this.fragment.dataState == HomeFragment.HomeDataState.EMPTY) {
            return;
        }
        ViewPager2 viewPager = binding.bannerPager;
        RecyclerView.Adapter<?> notifier = viewPager.getAdapter();
        BannerAdapter bannerAdapter = notifier instanceof BannerAdapter ? (BannerAdapter) notifier : null;
        if (bannerAdapter == null || bannerAdapter.getBanners().size() <= 1) {
            return;
        }
        // While the pager is being scrolled, only reschedule
        if (viewPager.getScrollState() != 0) {
            Handler handler = this.fragment.getMainHandler();
            handler.postDelayed(this, 4000L);
            return;
        }
        // Smooth-scrolls one page forward, then posts itself once more, so each run leaves at most
        // one pending callback.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        Handler handler2 = this.fragment.getMainHandler();
        handler2.postDelayed(this, 4000L);
    }
}
