package net.brinenor.tracking.android;

import android.text.TextUtils;

/**
 * A member, with an optional login account id.
 */
public final class Member {

    final String loginAccountId;

    public Member(String loginAccountId) {
        this.loginAccountId = loginAccountId;
    }

    boolean hasLoginAccountId() {
        // Both null and "" count as no id.
        return !TextUtils.isEmpty(loginAccountId);
    }
}
