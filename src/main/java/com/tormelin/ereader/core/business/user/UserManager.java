/*
 * init reads the device guid, the session and the user from the user preferences and posts the
 * user to userObservable; until init runs, guid and userSession are "" and user is null.
 */
package com.tormelin.ereader.core.business.user;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper;

import java.util.UUID;

/**
 * The signed-in user, kept in the user preferences. Fields and getters are static so both Kotlin
 * property and call syntax work.
 */
public final class UserManager {

    public static User user;
    public static String guid = "";
    public static String userSession = "";
    public static final MutableLiveData<User> userObservable = new MutableLiveData<>();

    private UserManager() {
    }

    public static void init() {
        guid = AppPreferencesHelper.userPrefs.getString("guid", "");
        // On a first run, or after the preferences are cleared, a new random UUID is made and
        // stored so later starts reuse it.
        if (guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
            AppPreferencesHelper.userPrefs.putString("guid", guid);
        }
        userSession = AppPreferencesHelper.userPrefs.getString("userSession", "");
        String json = AppPreferencesHelper.userPrefs.getString("user", "");
        // An empty stored JSON means nobody is signed in, so user stays null.
        user = json.isEmpty() ? null : new Gson().fromJson(json, User.class);
        // postValue lets init run off the main thread; observers get the value later, on the main
        // thread.
        userObservable.postValue(user);
    }

    public static User getUser() {
        return user;
    }

    public static String getUserSession() {
        return userSession;
    }
}
