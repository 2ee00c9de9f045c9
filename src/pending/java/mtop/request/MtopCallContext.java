package mtop.request;

import listener.MtopListener;

import cache.MtopCache;

import info.MtopHeaderInfo;
import info.MtopStatusInfo;

import java.util.HashMap;

import mtopsdk.mtop.common.ApiID;
import mtopsdk.mtop.common.MtopNetworkProp;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopBuilder;

/**
 * Carries all state of one mtop call; every field is public and mutable, so the order in which
 * callers fill them decides what later steps see.
 */
public final class MtopCallContext {
	/**
     * the id of this call
     */
    public ApiID       apiId;

    /**
     * mtop instance of this call
     */
    public Mtop        mtop;

    /**
     * builder of this call
     */
    public MtopBuilder builder;

    /**
     * listener for this mtop request
     */
    public MtopListener   listener;

    /**
     * request of this call
     */
    public MtopRequest request;

    /**
     * cache handler
     */
    public MtopCache handler;

    /**
     * response of this call
     */
    public MtopResponse response;

    /**
     * async call or sync call
     *
     * 是否为异步调用
     */
    public boolean async;
	
	/**
     * retry times of this call
     */
    public int retryTimes;

    /**
     * url of this call
     */
    public String url;

    public boolean sessionValid;

    public boolean cached;

    /**
     * if request has been cancelled or not
     */
    public boolean cancelled;

    /**
     * header fields of the result
     */
    public MtopHeaderInfo headerInfo;

    /**
     * network properties of this call
     */
    public MtopNetworkProp networkProp;

    public boolean     followRedirect;

    public HashMap headers;

    public MtopStatusInfo statusInfo;

    /**
     * return type of this call
     */
    @SuppressWarnings("rawtypes")
    public Class       responseType;
    
    /**
     * Returns an empty string when no header info is set, so it can be appended to log text
     * without a null check.
     */
    public final String describeHeaders() {
        // Only the header fields are appended, with a leading comma, e.g. ", headerFields={...}".
        return headerInfo != null ? ", headerFields=" + headerInfo.headerFields : "";
    }
}
