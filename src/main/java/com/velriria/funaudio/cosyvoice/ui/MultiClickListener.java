/*
 * Handles a tap on a clipboard history row. An expanded row collapses, and the panel forgets it if
 * it was the panel's open row. A collapsed row instead pastes its copied text through the input
 * method service that the panel's listener wraps. The three Object fields carry the row's
 * ExpandablePanel, its ClipboardHistoryPanel and the ClipboardHistoryAdapter, and they are cast
 * only inside the branch.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.view.View;

import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.CopiedItem;
import com.velriria.funaudio.cosyvoice.ShortcutBarSync;
import com.velriria.funaudio.cosyvoice.ui.widgets.ClipboardHistoryAdapter;
import com.velriria.funaudio.cosyvoice.ui.widgets.ClipboardHistoryPanel;
import com.velriria.funaudio.cosyvoice.ui.widgets.ExpandablePanel;
import com.velriria.funaudio.cosyvoice.ui.widgets.WidgetMarker;

// Shared click handler; the meaning of target, payload and extra depends on the mode.
// Build copy: mode 2, a tap on a clipboard history row. The whole file stays in src/pending/java
// until the rest of its modes join.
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
        // Only mode 2 is handled; with any other mode a click does nothing.
        switch (this.mode){
            case 2:
                ExpandablePanel expandablePanel=(ExpandablePanel)target;
                boolean expanded=expandablePanel.expanded;
                ClipboardHistoryPanel clipboardHistoryPanel=(ClipboardHistoryPanel)payload;
                if(expanded){
                    expandablePanel.collapse(true);
                    if(clipboardHistoryPanel.openPanel==expandablePanel){
                        clipboardHistoryPanel.openPanel=null;
                    }
                }else{
                    int itemIndex=expandablePanel.currentPosition();
                    // A value of -1 means the row has no current position. Together with the size
                    // check, index 3 in a three-item list is ignored, while index 2 pastes the
                    // last item.
                    if(itemIndex!=-1){
                        ClipboardHistoryAdapter clipboardHistoryAdapter=(ClipboardHistoryAdapter)extra;
                        if(itemIndex<clipboardHistoryAdapter.getItems().size()){
                            WidgetMarker listener=clipboardHistoryPanel.getListener();
                            // Without a listener nothing is pasted, and the listener must be a
                            // ShortcutBarSync or the cast fails.
                            if(listener!=null){
                                String content=((CopiedItem)clipboardHistoryAdapter.getItems().get(itemIndex)).getContent();
                                FunAudioInputMethodService funAudioInputMethodService=((ShortcutBarSync)listener).service;
                                funAudioInputMethodService.invalidateVoiceReplacement("clipboard_paste");
                                funAudioInputMethodService.callbackHolder.commitText(content);
                            }
                        }
                    }
                }
                break;
        }
    }
}
