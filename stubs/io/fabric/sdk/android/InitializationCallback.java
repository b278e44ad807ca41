// Stand-in piece of the crash-reporting SDK (see Fabric): told how a kit's initialisation ended.
// Nothing is reported anywhere.
package io.fabric.sdk.android;

class InitializationCallback<Result> {

    void success(Result result) {
    }

    void failure(Exception error) {
    }
}
