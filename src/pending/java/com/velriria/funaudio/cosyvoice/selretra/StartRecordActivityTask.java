package com.velriria.funaudio.cosyvoice.selretra;

import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity;
import com.velriria.funaudio.cosyvoice.ui.MainActivity;

import callback.ActionCallback;
import intent.RecordIntentFactory;
import kotlin.Unit;
import pip.HistoryDetailBinding;

/**
 * 启动新建录音页面；kind 非 0 时要求进入后立即切换画中画。
 */
public final class StartRecordActivityTask implements ActionCallback {

    public final HistoryDetailBinding host;
    public final int kind;

    public StartRecordActivityTask(HistoryDetailBinding host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final Object execute() {
        Unit unitResult = Unit.INSTANCE;
        HistoryDetailBinding host = this.host;
        switch (this.kind) {
            case 0:
                host.l();
                // Resets the holder before the new record page starts. The service read here is
                // not used.
                SelreTraService service = SelreTraHolder.INSTANCE;
                SelreTraHolder.reset();
                int i0 = NewRecordActivity.DEFAULT_INDEX;
                MainActivity h0 = (MainActivity) host.activity;
                h0.startActivity(RecordIntentFactory.create(h0, null, 30, null).setFlags(537001984));
                return unitResult;
            default:
                // The static flag is set before the activity starts, so the new page sees the
                // pending picture-in-picture entry together with the extra.
                AudioMimeTypes.pendingPipEntry = true;
                host.l();
                int i1 = NewRecordActivity.DEFAULT_INDEX;
                MainActivity h1 = (MainActivity) host.activity;
                h1.startActivity(RecordIntentFactory.create(h1, null, 30, null)
                        .putExtra("enter_pip_immediately", true)
                        .setFlags(537001984));
                return unitResult;
        }
    }
}
