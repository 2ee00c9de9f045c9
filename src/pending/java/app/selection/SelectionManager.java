/*
 * Holds two unrelated kinds of state, and the constructor's mode chooses which. Mode 0 is the
 * shared instance from getInstance: it holds a detect switch, a sampling rate and an IPv6 endpoint
 * config, which resolveIpv6Endpoint uses. Mode 1 keeps chip views in store by id and the checked
 * ids in extra, which select, deselect, getCheckedId and collectCheckedIds manage. The fields are
 * cast to the type of the active mode, so calling methods of the other mode fails with a
 * ClassCastException. onEvent sets the changed flag, which gates both the single-selection lookup
 * and endpoint resolution.
 */
package app.selection;

import app.network.ChipDelegateHost;
import app.network.DetectSwitch;
import app.network.Endpoint;
import app.network.EndpointResolver;
import app.network.NetworkStatus;
import app.network.PendingAction;

import app.util.AppLogger;
import app.util.AppUtils;
import app.util.PropertyReader;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.chip.CheckedStateListener;
import app.endpoint.EndpointConfig;
import app.ime.bridge.BridgeRequest;

import com.google.android.material.chip.ChipGroup;
import com.ta.utdid2.device.UTDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.monitor.Monitor;
import app.monitor.MonitorContext;

import app.config.ConfigCenter;
import app.config.SampleListener;

public final class SelectionManager implements EndpointResolver {
    public static SelectionManager instance;
    public Object holder;
    public boolean changed;
    public final Object store;
    public final Object extra;
    public boolean armed;

    public SelectionManager(int mode) {
        switch (mode) {
            default:
                this.changed = false;
                this.armed = false;
                // The switch and the sample listener start from their defaults and then apply the
                // values held in ConfigCenter.
                DetectSwitch close = new DetectSwitch(1);
                close.closed = false;
                close.update(ConfigCenter.getInstance().get("close_detect_ipv6"));
                this.store = close;
                SampleListener sample = new SampleListener(1);
                sample.rate = 0;
                sample.update(ConfigCenter.getInstance().get("sample_ipv6"));
                this.extra = sample;

                // The default endpoint is a built-in host with mode 1, and custom is false; it
                // stays that way when neither source gives a value.
                EndpointConfig config = new EndpointConfig();
                config.custom = false;
                Endpoint endpoint = new Endpoint();
                config.endpoint = endpoint;
                endpoint.host = "v6-adashx.ut.taobao.com";
                endpoint.mode = 1;
                try {
                    Monitor m = Monitor.instance;
                    String globalConfig = AppUtils.getValue(MonitorContext.instance.context, "utanalytics_tnet_host_port_ipv6");
                    // custom becomes true when either the app value or the property value is
                    // non-empty; both values are passed to parse in turn.
                    if (!TextUtils.isEmpty(globalConfig)) {
                        config.custom = true;
                    }
                    config.parse(globalConfig);
                    String domainConfig = PropertyReader.read(MonitorContext.instance.context, "utanalytics_tnet_host_port_ipv6");
                    if (!TextUtils.isEmpty(domainConfig)) {
                        config.custom = true;
                    }
                    config.parse(domainConfig);
                } catch (Throwable ignored) {
                }

                this.holder = config;
                return;
            case 1:
                this.store = new HashMap<Integer, com.google.android.material.internal.g_2>();
                this.extra = new HashSet<Integer>();
                return;
        }
    }

    public static synchronized SelectionManager getInstance() {
        if (instance == null) {
            // The lazily created instance always uses mode 0, the endpoint mode.
            instance = new SelectionManager(0);
        }
        return instance;
    }

    public boolean select(com.google.android.material.internal.g_2 view) {
        int id = view.getId();
        HashSet<Integer> ids = (HashSet<Integer>) extra;
        // An id that is already checked is a no-op, so select returns true only when it adds a new
        // id.
        if (ids.contains(id)) {
            return false;
        }
        // Before the new view is checked, the view found through getCheckedId is unchecked; this
        // only happens when changed is true.
        int clearId = getCheckedId();
        HashMap<Integer, com.google.android.material.internal.g_2> choices =
                (HashMap<Integer, com.google.android.material.internal.g_2>) store;
        com.google.android.material.internal.g_2 old = choices.get(clearId);
        if (old != null) {
            deselect(old, false);
        }
        boolean added = ids.add(id);
        if (!view.isChecked()) {
            view.setChecked(true);
        }
        return added;
    }

    public ArrayList<Integer> collectCheckedIds(ViewGroup p) {
        // Returns the ids in child order and keeps only children of the g_2 type whose id is in
        // the checked set; it works on a copy of the set.
        HashSet<Integer> ids = new HashSet<Integer>((HashSet<Integer>) extra);
        ArrayList<Integer> checkedIds = new ArrayList<Integer>();
        for (int i = 0; i < p.getChildCount(); i++) {
            View view = p.getChildAt(i);
            if (view instanceof com.google.android.material.internal.g_2 && ids.contains(view.getId())) {
                checkedIds.add(view.getId());
            }
        }
        return checkedIds;
    }

    public int getCheckedId() {
        HashSet<Integer> ids = (HashSet<Integer>) extra;
        // Returns -1 when changed is false or nothing is checked; otherwise it returns one id
        // picked by iteration order.
        return changed && !ids.isEmpty() ? ids.iterator().next() : -1;
    }

    public void applyToChipGroup() {
        ChipDelegateHost host = (ChipDelegateHost) holder;
        if (host == null) {
            return;
        }
        HashSet<Integer> ids = new HashSet<Integer>((HashSet<Integer>) extra);
        ChipGroup p = (ChipGroup) host.target;
        CheckedStateListener listener = p.g;
        if (listener == null) {
            return;
        }
        p.h.collectCheckedIds(p);
        ChipGroup group = (ChipGroup) ((BridgeRequest) listener).mValue;
        if (group.h.changed) {
            group.getCheckedChipId();
            throw null;
        }
    }

    @Override
    public Endpoint resolveIpv6Endpoint() {
        Endpoint result = null;
        // Returns null when changed is true or when IPv6 detection is closed.
        if (!changed && !((DetectSwitch) store).closed) {
            EndpointConfig config = (EndpointConfig) holder;
            // The endpoint is offered only if it was custom-configured or the network status is
            // not restricted.
            if ((config.custom || !NetworkStatus.getInstance().restricted ? (Endpoint) config.endpoint : null) != null) {
                int s;
                synchronized (ViewBinder.class) {
                    s = ViewBinder.state;
                    // A negative state means detection has not run; the state is set to 0 first,
                    // so a throwing detectState leaves 0 and detection is not retried.
                    if (s < 0) {
                        ViewBinder.state = 0;
                        try {
                            ViewBinder.state = s = ViewBinder.detectState();
                        } catch (Exception ignored) {
                        }
                        s = ViewBinder.state;
                    }
                }

                // State 2 returns the endpoint directly, state 3 goes through device sampling, and
                // any other state returns null.
                if (s != 2) {
                    if (s != 3) {
                        return null;
                    }
                    SampleListener sample = (SampleListener) extra;
                    sample.getClass();
                    Monitor m = Monitor.instance;
                    String deviceId = UTDevice.getUtdid(MonitorContext.instance.context);
                    // Sampling fails when there is no device id or when the id equals a fixed
                    // constant.
                    if (deviceId == null || deviceId.equals("ffffffffffffffffffffffff")) {
                        return null;
                    }
                    int hash = Math.abs(AppUtils.hash(deviceId));
                    AppLogger.e("SampleIpv6Listener", "hashcode", hash, "sample", sample.rate);
                    // For example, a hash of 12345 gives 2345, which passes when the rate is 3000;
                    // a rate of 0 lets no device through.
                    if (hash % 10000 >= sample.rate) {
                        return null;
                    }
                }
                // The config is read again, and the custom-or-unrestricted check is applied once
                // more before the endpoint is returned.
                config = (EndpointConfig) holder;
                if (config.custom || !NetworkStatus.getInstance().restricted) {
                    result = (Endpoint) config.endpoint;
                }
            }
        }
        return result;
    }

    public boolean deselect(com.google.android.material.internal.g_2 view, boolean force) {
        int id = view.getId();
        HashSet<Integer> ids = (HashSet<Integer>) extra;
        if (!ids.contains(id)) {
            return false;
        }
        // With force set, the last checked id is never removed: its view is checked again and
        // false is returned, so one selection always remains.
        if (force && ids.size() == 1 && ids.contains(id)) {
            view.setChecked(true);
            return false;
        }
        boolean removed = ids.remove(id);
        // The view is unchecked only if it is currently checked.
        if (view.isChecked()) {
            view.setChecked(false);
        }
        return removed;
    }

    @Override
    public void onEvent(PendingAction action) {
        // Completed actions are ignored.
        if (action.isCompleted()) {
            return;
        }
        // Each time armed is set, it turns changed on once and then clears itself.
        if (armed) {
            changed = true;
            armed = false;
        }
    }
}
