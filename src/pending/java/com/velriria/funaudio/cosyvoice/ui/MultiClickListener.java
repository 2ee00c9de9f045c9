/*
 * Serves taps on four kinds of controls, picked by mode: 0 single-selects an account deletion
 * reason, 1 toggles a feedback tag, 2 collapses or pastes a clipboard history row, and any other
 * value forwards a dictation style row's action. Each branch casts target, payload and extra to
 * its own types, so the creator must supply objects that fit the mode or the click throws
 * ClassCastException. After a selection change, modes 0 and 1 call updateSubmitState on their
 * screen.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.view.View;
import android.widget.TextView;

import com.velriria.funaudio.cosyvoice.DictationStyleItem;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.CopiedItem;
import com.velriria.funaudio.cosyvoice.R;
import com.velriria.funaudio.cosyvoice.ShortcutBarSync;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.fragments.FeedbackBottomSheetFragment;
import com.velriria.funaudio.cosyvoice.ui.fragments.FeedbackTag;
import com.velriria.funaudio.cosyvoice.ui.widgets.ClipboardHistoryAdapter;
import com.velriria.funaudio.cosyvoice.ui.widgets.ClipboardHistoryPanel;
import com.velriria.funaudio.cosyvoice.ui.widgets.ExpandablePanel;
import com.velriria.funaudio.cosyvoice.ui.widgets.WidgetMarker;

import app.ui.lists.DictationStyleAdapter;
import app.ui.lists.DictationStyleHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// Shared click handler; the meaning of target, payload and extra depends on the mode.
public final class MultiClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final Object payload;
    public final Object extra;
    public MultiClickListener(int mode,Object target,Object payload,Object extra){
        this.mode=mode;
        this.target=target;
        this.payload=payload;
        this.extra=extra;
    }
    @Override
    public final void onClick(View view){
        Object payload=this.payload;
        Object extra=this.extra;
        Object target=this.target;
        switch (this.mode){
            case 0:
                AccountDeletionActivity accountDeletionActivity=(AccountDeletionActivity)target;
                accountDeletionActivity.selectedReason=(String)payload;
                ArrayList arrayList=accountDeletionActivity.reasonChips;
                int size=arrayList.size();
                // Every chip is deselected before the tapped chip in extra is selected, so at most
                // one chip ends up selected. The tapped chip is expected to be among reasonChips.
                for(int i=0;i<size;i++){
                    ((TagChipLayout)arrayList.get(i)).setSelected(false);
                }
                ((TagChipLayout)extra).setSelected(true);
                accountDeletionActivity.updateSubmitState();
                break;
            case 1:
                List<FeedbackTag> list=FeedbackBottomSheetFragment.feedbackReasons;
                TextView textView=(TextView)target;
                // The toggled state drives both the text color, brand_primary when selected and
                // text_muted otherwise, and the tag's membership in selectedReasons.
                textView.setSelected(!textView.isSelected());
                textView.setTextColor(textView.getResources().getColor(textView.isSelected()?R.color.brand_primary:R.color.text_muted,null));
                boolean isSelected=textView.isSelected();
                FeedbackBottomSheetFragment feedbackBottomSheetFragment=(FeedbackBottomSheetFragment)payload;
                FeedbackTag feedbackTag=(FeedbackTag)extra;
                Set<String> set=feedbackBottomSheetFragment.selectedReasons;
                String value=feedbackTag.value;
                // selectedReasons is a Set, so adding a value already present or removing an
                // absent one changes nothing. Two tags with the same value share one entry.
                if(isSelected){
                    set.add(value);
                }else{
                    set.remove(value);
                }
                Logger.INSTANCE.d("FeedbackSheet","tag toggled: value="+value+", selected="+textView.isSelected());
                feedbackBottomSheetFragment.updateSubmitState();
                break;
            case 2:
                ExpandablePanel expandablePanel=(ExpandablePanel)target;
                boolean expanded=expandablePanel.expanded;
                ClipboardHistoryPanel clipboardHistoryPanel=(ClipboardHistoryPanel)payload;
                // An expanded row only collapses. openPanel is cleared only when it still points
                // to this row, so another open row is left alone.
                if(expanded){
                    expandablePanel.collapse(true);
                    if(clipboardHistoryPanel.openPanel==expandablePanel){
                        clipboardHistoryPanel.openPanel=null;
                    }
                }else{
                    int itemIndex=expandablePanel.getItemIndex();
                    // A value of -1 means the row has no valid position. With the size check,
                    // index 3 in a three-item list is skipped, while index 2 pastes the last item.
                    if(itemIndex!=-1){
                        ClipboardHistoryAdapter clipboardHistoryAdapter=(ClipboardHistoryAdapter)extra;
                        if(itemIndex<clipboardHistoryAdapter.items.size()){
                            WidgetMarker listener=clipboardHistoryPanel.getListener();
                            // Pasting needs a listener, and it must be a ShortcutBarSync. Its
                            // service first invalidates voice replacement with the reason
                            // clipboard_paste and then receives the text through onTextReady.
                            if(listener!=null){
                                String content=((CopiedItem)clipboardHistoryAdapter.items.get(itemIndex)).content;
                                FunAudioInputMethodService funAudioInputMethodService=((ShortcutBarSync)listener).service;
                                funAudioInputMethodService.invalidateVoiceReplacement("clipboard_paste");
                                funAudioInputMethodService.callbackHolder.onTextReady(content);
                            }
                        }
                    }
                }
                break;
            default:
                ((DictationStyleAdapter)target).onStyleAction.onAction((DictationStyleItem)payload,((DictationStyleHolder)extra).moreButton);
                break;
        }
    }
}
