/*
 * Serializable pair of a request and its attempt number; serializing it also requires the
 * BaseRequest it holds to be serializable.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.semaphore.model.request.BaseRequest;

import java.io.Serializable;

class PendingRequest implements Serializable {
    private BaseRequest request;
    private int attempt;

    public PendingRequest(BaseRequest request, int attempt) {
        this.request = request;
        this.attempt = attempt;
    }

    public BaseRequest getRequest() {
        return request;
    }
}
