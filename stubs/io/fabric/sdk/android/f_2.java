// Stand-in piece of the crash-reporting SDK (see Fabric): told how a kit's initialisation ended.
// Nothing is reported anywhere.
package io.fabric.sdk.android;

class f_2<Result> {

    void a(Result result) {
    }

    void a(Exception error) {
    }
}
