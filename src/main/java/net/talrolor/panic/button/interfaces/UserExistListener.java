package net.talrolor.panic.button.interfaces;

/**
 * Callback for the result of a user-existence check, with the caller's code alongside.
 */
public interface UserExistListener {

    void isUserExist(boolean isSuccess,int from);
}
