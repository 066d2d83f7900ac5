// Stand-in for the social-sharing SDK's UMSsoHandler: a sign-in handler that takes the result of
// the sign-in activity.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
    public abstract void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
