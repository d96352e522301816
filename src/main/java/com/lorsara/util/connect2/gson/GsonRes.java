package com.lorsara.util.connect2.gson;

import com.google.gson.JsonElement;

/**
 * A common response with JSON data structure for standard API commands
 */
public final class GsonRes {
    /**
     * Each field keeps its default of 0 or null when the parsed JSON lacks it.
     */
    public int status_code = 0;
    public String reason_phrase = null;
    public int error_code = 0;
    public String error_message = null;
    /**
     * @see com.google.gson.JsonElement
     */
    public JsonElement data = null;
}
