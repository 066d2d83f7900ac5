// Stand-in for the social-sharing SDK's SocializeConfig: the sign-in (SSO) configuration. No SSO
// handler is ever registered here, so getSsoHandler always returns null.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
    private static final SocializeConfig INSTANCE = new SocializeConfig();

    private SocializeConfig() {
    }

    /** Never returns null. */
    public static SocializeConfig getSocializeConfig() {
        return INSTANCE;
    }

    /** Returns null: no SSO handler is registered for any request code. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
