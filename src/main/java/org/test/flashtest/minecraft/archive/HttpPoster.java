/*
 * Passes a URL and form parameters to the util HTTP poster, with null as its third argument, and
 * returns its response string.
 */
package org.test.flashtest.minecraft.archive;

import java.util.Map;

public class HttpPoster {

    public String post(String url, Map<String, String> params) {
        org.test.flashtest.util.HttpPoster poster = new org.test.flashtest.util.HttpPoster();

        return poster.post(url, params, null);
    }

}
