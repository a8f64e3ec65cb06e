package com.dratatro.jedonnemonavis.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.dratatro.jedonnemonavis.utils.MyLog;

/**
 * Every value lives in the default SharedPreferences under the keys below. Writes use commit,
 * which runs synchronously and reports whether the value was stored.
 */
public class PrefsManager {
	
	private final static String TAG = PrefsManager.class.getSimpleName();
	
	private static final String PREF_USER_LOGIN = "user_login";
	private static final String PREF_USER_PASSWORD_HASH = "user_password_hash";
	private static final String PREF_USER_SALT = "user_salt";
	private static final String PREF_USER_GUID = "user_guid";
	private static final String PREF_USER_IS_VALIDATED = "user_is_validated";
	private static final String PREF_APP_COOKIE_SET = "app_cookie_set";
	private static PrefsManager _instance;

	private PrefsManager() {
	}

	/**
	 * Get the unique instance of the PrefsManager.
	 * 
	 * @return the PrefsManager instance.
	 */
	public synchronized static PrefsManager getInstance() {
		if (_instance == null) {
			_instance = new PrefsManager();
		}
		return _instance;
	}

	/**
	 * Sauvegarder dans les préférences le nom d'utilisateur, le hash de son mot
	 * de passe et son salt
	 * 
	 * @param login
	 * @param my_password_hash
	 * @param my_salt
	 * @param context
	 */
	public synchronized boolean saveAuthentication(String login,
			String my_password_hash, String my_salt, Context context) {
		// A null value removes its key, so the getters then return null; logout saves three nulls
		// this way.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor prefsEditor = prefs.edit();
		/* On stocke le nom d'utilisateur */
		prefsEditor.putString(PREF_USER_LOGIN, login);
		/* On stocke le password hash */
		prefsEditor.putString(PREF_USER_PASSWORD_HASH, my_password_hash);
		/* On stocke le salt */
		prefsEditor.putString(PREF_USER_SALT, my_salt);
		/* On valide le tout */
		boolean success = prefsEditor.commit();
		// The three keys go in one commit, so they are stored together or not at all.
		if (success) {
			MyLog.d(TAG, "Succeed to write user information in preferences.");
		} else {
			MyLog.d(TAG, "Fail to write user information in preferences.");
		}
		return success;
	}

    /**
     * The commit result is only logged, never returned to the caller.
     */
    public synchronized void setCookieSet(Context context, boolean bSet) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(PREF_APP_COOKIE_SET, bSet);
        /* On valide le tout */
        boolean success = prefsEditor.commit();
        if (success) {
            MyLog.d(TAG, "Succeed to write cookieSet in preferences.");
        } else {
            MyLog.d(TAG, "Fail to write cookieSet in preferences.");
        }
    }

    public boolean getCookieSet(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // False when the key was never written.
        boolean bSet = prefs.getBoolean(PREF_APP_COOKIE_SET, false);
        return bSet;
    }

	public synchronized boolean saveGUID(String my_guid, Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A null guid removes the key, so getUserGUID then returns null.
		Editor prefsEditor = prefs.edit();
		/* On stocke le guid */
		prefsEditor.putString(PREF_USER_GUID, my_guid);
		/* On valide le tout */
		boolean success = prefsEditor.commit();
		if (success) {
			MyLog.d(TAG, "Succeed to write guid in preferences.");
		} else {
			MyLog.d(TAG, "Fail to write guid in preferences.");
		}
		return success;
	}

	/**
	 * Sauvegarder dans les préférences si l'utilisateur a été validé sur le
	 * serveur
	 * 
	 * @param isValidated
	 * @param context
	 */
	public synchronized boolean setUserValidated(boolean isValidated,
			Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor prefsEditor = prefs.edit();
		/* On stocke le statut de validation */
		prefsEditor.putBoolean(PREF_USER_IS_VALIDATED, isValidated);
		/* On valide le tout */
		boolean success = prefsEditor.commit();
		if (success) {
			MyLog.d(TAG,
					"Succeed to write user validated status in preferences.");
		} else {
			MyLog.d(TAG, "Fail to write user validated status in preferences.");
		}
		return success;
	}

	/**
	 * Récupérer le nom d'utilisateur associé au login
	 * 
	 * @param context
	 * @return
	 */
	public String getLogin(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Null when the key is absent. The getters are not synchronized, unlike the writers.
		return prefs.getString(PREF_USER_LOGIN, null);
	}

	/**
	 * Récupérer le hash du mot de passe de l'utilisateur
	 * 
	 * @param context
	 * @return
	 */
	public String getPasswordHash(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_USER_PASSWORD_HASH, null);
	}

	/**
	 * Récupérer le salt de l'utilisateur
	 * 
	 * @param context
	 * @return
	 */
	public String getUserSalt(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_USER_SALT, null);
	}

	/**
	 * Récupérer le guid de l'utilisateur
	 * 
	 * @param context
	 * @return
	 */
	public String getUserGUID(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_USER_GUID, null);
	}

	/**
	 * Retrouver dans les préférences si l'utilisateur a été enregistré sur le
	 * serveur.
	 * 
	 * @param context
	 * @return
	 */
	public boolean isUserValidated(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// False when never stored, so a fresh install starts unvalidated.
		return prefs.getBoolean(PREF_USER_IS_VALIDATED, false);
	}

}
