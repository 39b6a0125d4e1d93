/*
 * Reply to a request for a service the library doesn't handle; it carries only the request's id
 * and the unsupported-API error number.
 */
package com.baidu.carlife.platform.response;

import com.baidu.carlife.platform.communication.CLConstants;

public class CLUnsupportAPIResp extends CLResponse {

    public CLUnsupportAPIResp(long requestId) {
        this.requestId = requestId;
        this.errorNo = CLConstants.ERROR_UNSUPPORT_API;
    }

    @Override
    public int getResponseType() {
        return RESPONSE_UNSUPPORT_API;
    }
}
