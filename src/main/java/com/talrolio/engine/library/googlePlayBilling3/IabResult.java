package com.talrolio.engine.library.googlePlayBilling3;

/** Outcome of a billing call: a response code (IabHelper's constants) and a message. */
public class IabResult {
    private int response_;
    private String message_;

    public IabResult(int response, String message) {
        response_ = response;
        message_ = message;
    }

    public boolean isSuccess() {
        return response_ == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message_ + " (response " + response_ + ")";
    }
}
