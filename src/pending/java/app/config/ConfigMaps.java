/*
 * Holds one namespace's decoded values by key in three concurrent maps; IndexProtoFile.readKvRange
 * fills the first two, for sources 0 and 1.
 */
package app.config;

import java.util.concurrent.ConcurrentHashMap;

import model.OrangeProtoKV;

/**
 * @Description: 配置存储管理类Map
 */
public final class ConfigMaps {
    public final ConcurrentHashMap<String, OrangeProtoKV> primaryValues = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, OrangeProtoKV> secondaryValues = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, OrangeProtoKV> tertiaryValues = new ConcurrentHashMap<>();

}
