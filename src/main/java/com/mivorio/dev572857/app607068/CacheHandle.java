package com.mivorio.dev572857.app607068;

/** Marks a connected cache service. */
public interface CacheHandle {
}
