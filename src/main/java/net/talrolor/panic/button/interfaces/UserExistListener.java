package net.talrolor.panic.button.interfaces;

/**
 * Callback for the result of a user-existence check, with an integer status alongside.
 */
public interface UserExistListener {

    void isUserExist(boolean isSuccess,int status);
}
