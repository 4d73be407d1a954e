/*
 * Response headers as name to values; headers can be null, which AssetInfo.Builder.withResponse
 * allows.
 */
package com.inmobi;

import java.util.List;
import java.util.Map;

/**
 * The headers of an asset's HTTP response.
 */
public final class ResponseInfo {
    public Map<String, List<String>> headers;
}
