package io.cloudx.sdk.internal.httpclient
