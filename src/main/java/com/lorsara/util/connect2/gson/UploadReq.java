package com.lorsara.util.connect2.gson;

import com.lorsara.util.connect2.ApiRequest;

/**
 * A common request for uploading a file and specified options with JSON data structure
 */
public class UploadReq extends ApiRequest {
	
	public final String file_uri, opt_name, opt_value;	// ***MUST not be null to avoid NULL string***
	public final boolean abortContentLength;
	
	public UploadReq(String file_uri, String opt_name, String opt_value, boolean abortContentLength) {
		// Null inputs are stored as empty strings, so these three fields are never null.
		this.file_uri = file_uri == null ? "" : file_uri;
		this.opt_name = opt_name == null ? "" : opt_name;
		this.opt_value = opt_value == null ? "" : opt_value;
		this.abortContentLength = abortContentLength;
	}
}
