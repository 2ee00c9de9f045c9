/*
 * A Runnable that holds a list of candidate strings and a mode, and pushes them into the input
 * method's views when run. Mode 0 refills the candidate view, mode 1 fills the T9 keyboard, and
 * any other mode updates the bubble. Every branch reads its views through service.voicePanel and
 * skips any step whose view is null. The bubble path also updates service state: it clears
 * bubblePending, sets bubbleExpanded and refreshes the candidate bar's visibility.
 */
package com.velriria.funaudio.cosyvoice

import android.view.View

/**
 * UI更新輔助類 - 候選詞/Bubble 類型更新。
 */
class CandidateUpdateTask2(
    val service: FunAudioInputMethodService,
    val segments: List<String>?,
    val mode: Int
) : Runnable {

    companion object {
        const val MODE_QWERTY_CANDIDATES = 0   // 候選詞更新
        const val MODE_T9_CANDIDATES = 1       // T9鍵盤候選詞
    }

    override fun run() {
        // Any mode other than 0 or 1, such as 2 or -1, takes the bubble branch.
        when (mode) {
            MODE_QWERTY_CANDIDATES -> updateCandidatesUI()

            MODE_T9_CANDIDATES -> updateT9CandidatesUI()

            // 氣泡更新
            else -> updateBubbleUI()
        }
    }

    /** 更新候選視圖 */
    private fun updateCandidatesUI() {
        // With no panel or candidate view, nothing is changed.
        val candidateView = service.voicePanel?.getCandidateView() ?: return
        val keyboardView = candidateView.keyboardView
        val candidatesList = candidateView.candidates

        // 如果有鍵盤視圖
        if (keyboardView != null) {
            // A null segments list gives an empty copy.
            val filteredCandidates = ArrayList<String>()
            segments?.forEach { segment ->
                filteredCandidates.add(segment)
            }

            keyboardView.setHighlightFirst(candidateView.highlightFirst)
            keyboardView.setVoiceCandidates(filteredCandidates)
            // Clearing and refilling candidatesList keeps it the same as the list the keyboard
            // view shows.
            candidatesList.clear()
            candidatesList.addAll(filteredCandidates)
        } else {
            // 更新候选显示
            candidateView.container.removeAllViews()
            // This branch rebuilds the candidate buttons from scratch, so it removes the old views
            // and clears the list first.
            candidateView.placeholderView.visibility = View.GONE
            candidateView.refreshTextSizes()
            candidatesList.clear()
            
            // A null segments list is treated as empty here, as in the
            // keyboard-view branch.
            val finalCandidates = segments ?: emptyList()
            finalCandidates.forEach { candidate ->
                candidateView.addCandidateButton(candidate, finalCandidates)
            }
            
            if (finalCandidates.isNotEmpty()) {
                candidatesList.addAll(finalCandidates)
            }
            // The scroll goes back to the start so the first new candidate is visible.
            candidateView.scrollView.scrollTo(0, 0)
        }
    }
    
    /** T9鍵盤批量更新候選詞 */
    private fun updateT9CandidatesUI() {
        val candidateScrollView = service.voicePanel
        val candidates = segments
        
        if (candidateScrollView != null) {
            // A non-empty list is shown as it is; a null or empty list shows the pinyin sidebar
            // symbols in pinyin mode and nothing otherwise.
            if (candidates != null && candidates.isNotEmpty()) {
                candidateScrollView.getKeyboardContainerView().setCandidates(candidates, false)
            } else {
                val inputController = service.inputSession
                // A null input session counts as not being in pinyin mode.
                if (inputController?.isPinyinMode == true) {
                    val symbols = T9SidebarSymbols.getSymbols(
                        service, 
                        SidebarSymbolType.PINYIN
                    )
                    candidateScrollView.getKeyboardContainerView().setCandidates(symbols, true)
                } else {
                    candidateScrollView.getKeyboardContainerView().setCandidates(emptyList(), false)
                }
            }
        }
        
        // 同步更新 KeyboardContainer 的 pendingCandidates（ME 候选栏）
        val container = service.voicePanel?.keyboardContainer
        if (container != null) {
            // The pending list holds candidates only in pinyin mode; otherwise it is empty.
            val pending = if (candidates != null && service.inputSession?.isPinyinMode == true) {
                candidates
            } else {
                emptyList()
            }
            container.pendingCandidates = pending
            val panel = container.candidateExpandPanel
            if (panel != null) {
                panel.candidates = pending
                // A collapsed panel keeps the new list and renders it only when it is expanded.
                if (panel.isExpanded) {
                    panel.renderCandidates()
                }
            }
        }
    }
    
    /** 更新氣泡視圖 */
    private fun updateBubbleUI() {
        service.bubblePending = false
        val candidateView = service.voicePanel?.getCandidateView()
        
        val hasCandidates = !segments.isNullOrEmpty()
        // This is true only when there are candidates and the composer reports no composition; for
        // example, ["好"] with no composition gives true, so the first candidate is not highlighted
        // and prediction mode is turned on. A null session or composer gives false.
        val isT9Mode = hasCandidates && service.inputSession?.composer?.hasComposition() == false
        
        if (candidateView != null) {
            candidateView.highlightFirst = !isT9Mode
            candidateView.showCandidates(segments, false)
        }
        
        service.bubbleExpanded = hasCandidates
        service.updateCandidateBarVisibility()

        // 更新 KeyboardContainer 候选栏（ME 键盘）
        val container = service.voicePanel?.keyboardContainer
        if (container != null) {
            val panel = container.candidateExpandPanel
            // An open panel reloads its full list using its current filterMode instead of taking
            // segments directly.
            if (hasCandidates && panel != null && panel.isExpanded) {
                val filterMode = panel.filterMode
                val allCandidates = container.loadCandidates(filterMode)
                panel.updateCandidates(allCandidates)
            }
            if (!hasCandidates) {
                val exPanel = container.candidateExpandPanel
                if (exPanel != null && exPanel.isExpanded) {
                    exPanel.reset()
                    // The menu icon is restored only when not in prediction mode.
                    if (!container.candidatePredictionMode) {
                        container.candidateExpandBtn?.setImageResource(R.drawable.ic_menu)
                    }
                }
                // With no candidates, prediction mode is always turned off.
                service.voicePanel?.setCandidatePredictionMode(false)
            }
        }

        if (hasCandidates) {
            val panel = service.voicePanel
            // Prediction mode follows isT9Mode only when an input session exists.
            if (panel != null && service.inputSession != null) {
                panel.setCandidatePredictionMode(isT9Mode)
            }
        }
    }
}
