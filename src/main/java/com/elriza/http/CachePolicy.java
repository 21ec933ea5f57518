package com.elriza.http;

/**
 * 缓存策略注解（接口方式）.<br/>
 */
public @interface CachePolicy {
    /**
     * 只请求网络.<br/>
     */
    int NETWORK_ONLY = 0;
    /**
     * 只请求缓存.<br/>
     */
    int CACHE_ONLY = 1;
    /**
     * 优先请求缓存，缓存没有再请求网络.<br/>
     */
    int CACHE_THEN_NETWORK = 2;
    /**
     * 优先请求网络，网络失败请求缓存.<br/>
     */
    int NETWORK_THEN_CACHE = 3;
}
