// Stand-in for the text-encoding detector library (com.encoding.detect.core), which is not served:
// it hands the bytes on to juniversalchardet (Mozilla's universal charset detector, from Maven
// Central), which does the detection.
package com.encoding.detect.core;

import org.mozilla.universalchardet.UniversalDetector;

public class EncodingDetector {

    /** The detected encoding; its name is null where none was recognised. */
    public static class Result {
        private final String name;

        Result(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final UniversalDetector detector = new UniversalDetector(null);

    public void feed(byte[] data, int length) {
        detector.handleData(data, 0, length);
    }

    public Result getResult() {
        detector.dataEnd();
        return new Result(detector.getDetectedCharset());
    }
}
