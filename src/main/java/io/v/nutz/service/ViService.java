/*
 * Smallest shared service contract: fetch an entity of type T by its string id.
 */
package io.v.nutz.service;

/**
 * 通用Service接口
 */
public interface ViService<T> {
    T fetch(String id);
}
