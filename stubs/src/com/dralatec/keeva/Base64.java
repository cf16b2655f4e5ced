// Stand-in for the maker's core module (outside code): Base64 helper, handing on to android.util.Base64.
package com.dralatec.keeva;

public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
