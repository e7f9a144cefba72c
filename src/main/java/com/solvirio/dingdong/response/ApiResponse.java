package com.solvirio.dingdong.response;

/**
 * A parsed speaker-cloud reply: its header ("respbase") and its data, whose type depends on the
 * request.
 */
public class ApiResponse {

    public ResponseBase base;
    public Object data;

    public ApiResponse() {
    }

    public ApiResponse(Object data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return base != null && base.status;
    }

    public class ResponseBase {
        public String returnDesc = "";
        public String returnCode = "";
        public boolean status;
    }
}
