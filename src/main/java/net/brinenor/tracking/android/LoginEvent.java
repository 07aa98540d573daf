/*
 * A login event with the member's login account id; a null id omits the key.
 */
package net.brinenor.tracking.android;

final class LoginEvent extends Event {

    LoginEvent(String trackingId, String appVersion, String referrer, Member member) {
        super("login", trackingId, appVersion, referrer);
        json.put("loginAccountId", member.loginAccountId);
    }
}
