/*
 * Static slot holding the current UserData for the whole process.
 */
package app.state;

import jp.co.brivalor.bookshelf.model.user.UserData;

public final class UserDataHolder {
    public static UserData userData;
}
