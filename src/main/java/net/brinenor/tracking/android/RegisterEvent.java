/*
 * A register event with the member's login account id; a null id omits the key.
 */
package net.brinenor.tracking.android;

final class RegisterEvent extends Event {

    RegisterEvent(String trackingId, String appVersion, String referrer, Member member) {
        super("register", trackingId, appVersion, referrer);
        json.put("loginAccountId", member.loginAccountId);
    }
}
