package com.lorsara.util.connect2.gson;

import com.lorsara.util.connect2.ApiRequest;

/**
 * Represents a request with no fields (empty object).
 */
public final class DummyReq extends ApiRequest {
}
