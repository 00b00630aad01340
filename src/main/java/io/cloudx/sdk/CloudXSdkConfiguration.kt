package io.cloudx.sdk

/** Marker interface for SDK configuration. */
public interface CloudXSdkConfiguration
