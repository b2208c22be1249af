/*
 * Pairs a tid with its PushConfig and report URL, and derives an app id from tids above 10000.
 */
package com.transsion.athena.entry.config;

public class TidConfigBean {

    private long tid;
    private int appId = 0;
    private PushConfig tidConfig = new PushConfig();
    private String url;

    public TidConfigBean() {

    }

    public TidConfigBean(long tid, PushConfig tidConfig) {
        this.tid = tid;
        this.tidConfig = tidConfig;
    }

    /**
     * The app id is the first four decimal digits, e.g. 12345678 gives 1234. The two-argument
     * constructor leaves appId at 0.
     */
    public void setTid(int tid) {
        this.tid = tid;
        if (tid > 10000) {
            appId = Integer.parseInt(String.valueOf(tid).substring(0, 4));
        }
    }

    public long getTid() {
        return tid;
    }

    public int getAppId() {
        return appId;
    }

    public void setTidConfig(PushConfig tidConfig) {
        this.tidConfig = tidConfig;
    }

    public PushConfig getTidConfig() {
        return tidConfig;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A push duration of -1, or the -60000 produced by a server cv of -1, counts as disabled.
     */
    public boolean isEnable() {
        if (tidConfig != null) {
            return tidConfig.getPushDuration() >= 0;
        }
        return false;
    }
}
