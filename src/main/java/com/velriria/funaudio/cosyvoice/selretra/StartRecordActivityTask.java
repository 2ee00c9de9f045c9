/*
 * Leaves the history detail view for the recording page. It hides the host and starts the activity
 * built by RecordIntentFactory, and it can ask that page to enter picture-in-picture at once.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import com.velriria.funaudio.cosyvoice.ui.MainActivity;

import app.network.support.RecordIntentFactory;
import app.ui.HistoryDetailBinding;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 启动新建录音页面；kind 非 0 时要求进入后立即切换画中画。
 */
public final class StartRecordActivityTask implements Function0<Object> {

    public final HistoryDetailBinding host;
    /**
     * 0 opens the page normally; any other value also raises the picture-in-picture request.
     */
    public final int kind;

    public StartRecordActivityTask(HistoryDetailBinding host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final Object invoke() {
        Unit unitResult = Unit.INSTANCE;
        HistoryDetailBinding host = this.host;
        switch (this.kind) {
            case 0:
                host.hide();
                // The held session goes on: the recording page comes back to the front over it.
                MainActivity h0 = (MainActivity) host.getActivity();
                // Both branches use the same launch flags, so the two launches differ only in the
                // enter_pip_immediately extra and the pipRequested flag.
                h0.startActivity(RecordIntentFactory.createRecordIntent(h0, "", null).setFlags(537001984));
                return unitResult;
            default:
                // The static flag is raised before hide and startActivity run, so it is already
                // set by the time the new page starts.
                AudioMimeTypes.pipRequested = true;
                host.hide();
                MainActivity h1 = (MainActivity) host.getActivity();
                h1.startActivity(RecordIntentFactory.createRecordIntent(h1, "", null)
                        .putExtra("enter_pip_immediately", true)
                        .setFlags(537001984));
                return unitResult;
        }
    }
}
