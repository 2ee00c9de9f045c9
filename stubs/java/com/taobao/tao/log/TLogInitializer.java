// Stand-in for the TLog SDK's TLogInitializer: only the members this app calls; it records the settings.
package com.taobao.tao.log;

import android.content.Context;

public class TLogInitializer {
    private static final TLogInitializer INSTANCE = new TLogInitializer();

    private volatile Builder settings;

    public static TLogInitializer getInstance() {
        return INSTANCE;
    }

    public Builder builder(Context context, LogLevel logLevel, String namePrefix, String dirName,
                           String appKey, String appVersion) {
        return new Builder(this, context, logLevel, namePrefix, dirName, appKey, appVersion);
    }

    /** Collects the settings; init() records them on the initializer. */
    public static class Builder {
        private final TLogInitializer owner;
        private final Context context;
        private final LogLevel logLevel;
        private final String namePrefix;
        private final String dirName;
        private final String appKey;
        private final String appVersion;
        private boolean useDataStoreLog;
        private String securityKey;

        Builder(TLogInitializer owner, Context context, LogLevel logLevel, String namePrefix,
                String dirName, String appKey, String appVersion) {
            this.owner = owner;
            this.context = context;
            this.logLevel = logLevel;
            this.namePrefix = namePrefix;
            this.dirName = dirName;
            this.appKey = appKey;
            this.appVersion = appVersion;
        }

        public Builder useDataStoreLog(boolean useDataStoreLog) {
            this.useDataStoreLog = useDataStoreLog;
            return this;
        }

        public Builder setSecurityKey(String securityKey) {
            this.securityKey = securityKey;
            return this;
        }

        public void init() {
            owner.settings = this;
        }
    }
}
