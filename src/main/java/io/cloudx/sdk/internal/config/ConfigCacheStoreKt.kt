package io.cloudx.sdk.internal.config
