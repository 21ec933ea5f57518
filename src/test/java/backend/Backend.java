package backend;

import com.google.gson.JsonObject;

/** Test access to the state of the server stand-in started last. */
public final class Backend {

    private Backend() {
    }

    private static State st() {
        return Server.last.st;
    }

    /** The SMS code last sent to this phone (the server prints it instead of sending it). */
    public static String sms(String phone) {
        return st().smsCodes.get(phone);
    }

    /** A registered user with the new-user gifts, signed in; returns {userId, token}. */
    public static String[] user(String phone, String password) {
        State.User u = st().newUser(phone, password);
        GiftHandlers.giveRegisterGifts(st(), u);
        st().login(u);
        return new String[]{String.valueOf(u.id), u.token};
    }

    /** The user's server record as JSON (balance, huoqibao, payPassword, card, orders, gifts, ...). */
    public static JsonObject state(String phone) {
        return Server.GSON.toJsonTree(st().byPhone(phone)).getAsJsonObject();
    }
}
