package com.zentafen.kms.sdk.ed;

import org.junit.BeforeClass;

/** Plain HTTP under a context path; the stand-in refuses a request without this kid header. */
public class HttpTransportTest extends AbstractTransportCase {

    @BeforeClass
    public static void startHttp() throws Exception {
        start(new String[] {"transport", "HTTP", "kid", "kid-7", "contextPath", "/kms"},
                "kms.transport", "HTTP", "kms.kcspKid", "kid-7", "kms.contextPath", "/kms");
    }
}
