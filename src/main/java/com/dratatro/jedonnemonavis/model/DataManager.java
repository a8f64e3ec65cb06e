package com.dratatro.jedonnemonavis.model;

import android.content.Context;

import com.dratatro.jedonnemonavis.model.CommunicationManager.WebserviceException;
import com.dratatro.jedonnemonavis.model.object.Feedback;
import com.dratatro.jedonnemonavis.model.object.JobCategory;
import com.dratatro.jedonnemonavis.model.object.Product;
import com.dratatro.jedonnemonavis.model.object.User;
import com.dratatro.jedonnemonavis.utils.MyLog;
import com.dratatro.jedonnemonavis.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds the session state (credentials, guid, profile, job list) restored from the preferences and
 * mirrors back to them whatever must survive a restart.
 */
public class DataManager {
	private static final String TAG = DataManager.class.getSimpleName();
	protected static DataManager m_instance;
	private String username;
	private String userpwdhash;
	private String usersalt;
	private String userguid;
	private User userProfile;
	private boolean userIsValidated;
	private ArrayList<JobCategory> listJob;
    private int productIdToFeedback;
    private String m_LastknownGuidForPushUnregister;

	/**
	 * Rebuilds the session from the preferences, so a saved login counts as authenticated without
	 * a new request. The push guid starts equal to the stored guid.
	 */
	private DataManager(Context context) {
		this.username = PrefsManager.getInstance().getLogin(context);
		this.userpwdhash = PrefsManager.getInstance().getPasswordHash(context);
		this.usersalt = PrefsManager.getInstance().getUserSalt(context);
		this.userguid = PrefsManager.getInstance().getUserGUID(context);
        this.m_LastknownGuidForPushUnregister = this.userguid;
		this.userIsValidated = PrefsManager.getInstance().isUserValidated(context);
	}

	/**
	 * Only the context of the first call is used to build the instance; later contexts are ignored
	 * here.
	 */
	public static synchronized DataManager getInstance(Context context) {
		if (null == m_instance) {
			m_instance = new DataManager(context);
		}
		return m_instance;
	}

	/* User data */
	/* ********* */
	/**
	 * If the user is authenticated and the user information is not already
	 * retrieved or if forceRetrieve is true: retrieve the current user profile
	 * from the server. Result is stored in a local variable and the user is
	 * marked as validated.
	 * 
	 * @param context
	 *            where this operation occurs.
	 * @param forceRetrieve
	 *            must the user profile be updated
	 * @return true if success.
	 * @throws WebserviceException 
	 */
	synchronized public boolean retrieveUserProfile(Context context,
			boolean forceRetrieve) throws WebserviceException {
		boolean success = true;

		// Returns true without any request when the profile is cached or the user is not
		// authenticated.
		if (userIsAuthenticated() && (userProfile == null || forceRetrieve)) {
			/* The user is not already retrieved, make the request */
			userProfile = CommunicationManager.getInstance()
					.requestGetUser(context);
			// The field stays null on failure, so the next call asks the server again.
			if (userProfile == null) {
				MyLog.d(TAG,
						"Get the user profile. FAIL (user not validated?)");
				success = false;
			} else {
				/* Just to be sure : save the user guid */
				setUserGUID(userProfile.id, context);
				/* Indicate that the user is validated */
				userIsValidated = true;
				// Persisted so that the constructor restores the validated state after a restart.
				PrefsManager.getInstance().setUserValidated(userIsValidated,
						context);
				MyLog.d(TAG, "Get the user profile. OK");
			}
		} else {
			MyLog.d(TAG, "User profile is still ready.");
		}
		return success;
	}

	/* Others data */
	/* *********** */
	/**
	 * If the list of job category is not already retrieved: retrieve the list
	 * from the server. Result is stored in a local variable.
	 * 
	 * @param context
	 *            where this operation occurs.
	 * @return true if success.
	 * @throws WebserviceException 
	 */
	synchronized public boolean retrieveJobCategory(Context context) throws WebserviceException {
		boolean success = true;

		// A cached list, even an empty one, is never fetched again; a failed fetch leaves it null
		// so the next call retries.
		if (listJob == null) {
			/* The list job category is empty make the request */
			listJob = CommunicationManager.getInstance().requestGetSocioProfCat(
					context);
			if (listJob == null) {
				MyLog.d(TAG, "Get the list of job category. FAIL");
				success = false;
			} else {
				MyLog.d(TAG, "Get the list of job category. OK");
			}
		} else {
			MyLog.d(TAG, "The list of job category is ready.");
		}
		return success;
	}

	/* CommunicationManager proxy */
	/* ************************** */
	public ArrayList<Feedback> getUserFeedBacks(Context context) throws WebserviceException {
		return CommunicationManager.getInstance().requestGetFeedbacks(context);
	}

	public Product getProduct(Context context, int productID) throws WebserviceException {
		return CommunicationManager.getInstance().requestGetProduct(context, productID);
	}

	public Feedback getFeedback(Context context, int feedbackID) throws WebserviceException {
		return CommunicationManager.getInstance().requestGetFeedback(context, feedbackID);
	}

	public Feedback putFeedback(Context context, Feedback feedback) throws WebserviceException {
		Feedback feedbackResponse = CommunicationManager.getInstance()
				.requestPutFeedback(context, feedback);

		/*
		 * If the user is not authenticated, set the guid with the one returned
		 * by the server
		 */
		if (!DataManager.getInstance(context).userIsAuthenticated()
				&& feedbackResponse != null && feedbackResponse.user != null
				&& feedbackResponse.user.id != null) {
			// setUserGUID still ignores ids of 5 characters or fewer.
			setUserGUID(feedbackResponse.user.id, context);
		}
		return feedbackResponse;
	}

	public boolean putTextFeedbackMessage(Context context, String messageText, int feedbackID) throws WebserviceException {
		return CommunicationManager.getInstance().requestPutTextFeedbackMessage(context, messageText, feedbackID);
	}
	public boolean putAudioFeedbackMessage(Context context, File soundFile, int feedbackID) throws WebserviceException {
		return CommunicationManager.getInstance().requestPutAudioFeedbackMessage(context, soundFile, feedbackID);
	}

	public boolean createUser(Context context, String username,
			String password) throws WebserviceException {
		boolean success = true;

		/* Create the new user in the server */
		User userResponse = CommunicationManager.getInstance().requestCreateUser(context, username,
				password);

		if (null != userResponse) {
			MyLog.d(TAG, "Creation of the user account succeeded.");
			setUsername(username);
			// The salt must be set before setUserpwd, which hashes with the stored salt.
			setUserSalt(userResponse.usersalt);
			setUserpwd(password);
			// Only the salted hash is stored, never the plain password.
			PrefsManager.getInstance().saveAuthentication(
					this.username, this.userpwdhash, this.usersalt, context);
		} else {
			MyLog.d(TAG, "Creation of the user account failed.");
			success = false;
		}
		return success;
	}

	public boolean saveUserProfile(Context context) throws WebserviceException {
		boolean success = true;
		User userResponse = CommunicationManager.getInstance()
				.requestSaveUserProfile(context, userProfile);

		if (null == userResponse) {
			success = false;
		} else {
			setUserGUID(userResponse.id, context);
		}
		return success;
	}

	/**
	 * Get a new user password.
	 * 
	 * @param context
	 *            .
	 * @param username
	 *            the login.
	 * @return true if success.
	 * @throws WebserviceException 
	 */
	public boolean getNewUserPassword(Context context, String username) throws WebserviceException {
		boolean success = CommunicationManager.getInstance()
				.requestUserPasswordLost(context, username);

		if (success) {
			MyLog.d(TAG, "Asking a new user password succeeded.");
		} else {
			MyLog.d(TAG, "Asking a new user password failed.");
		}
		return success;
	}

	/**
	 * Log the user in with the given credentials and save them in the
	 * preferences on success.
	 * 
	 * @return true if the given user credentials work on server side.
	 * @throws WebserviceException 
	 */
	public boolean login(Context context, String login, String password) throws WebserviceException {
		boolean success = true;
		/* Retrieve the user salt */
		User user = getUserSalt(context, login);

		if ((user != null) && (user.usersalt != null)) {
			setUsername(login);
			// The salt must be set before setUserpwd, which hashes with the stored salt.
			setUserSalt(user.usersalt);
			setUserpwd(password);
			// The fields must be filled first: retrieveUserProfile only makes a request when
			// userIsAuthenticated is true, so credentials that it refuses fail the login.
			success = userIsAuthenticated() && retrieveUserProfile(context, true);
			if (success) {
				PrefsManager.getInstance().saveAuthentication(
						this.username, this.userpwdhash, this.usersalt, context);
				MyLog.d(TAG, "Login OK");
			} else {
				// Only the fields are reset; credentials saved earlier in the preferences stay
				// there.
				setUserSalt(null);
				setUsername(null);
				setUserpwd(null);
				MyLog.d(TAG, "Login FAILED");
			}
		} else {
			MyLog.d(TAG, "Fail to retrieve the user salt.");
			success = false;
		}
		return success;
	}

	/**
	 * Log out the current user.
	 * 
	 * @return true if success.
	 */
	public boolean logout(Context context) {
		boolean success = false;

		setUserSalt(null);
		setUsername(null);
		setUserpwd(null);
		// A null guid always passes the check in setUserGUID, so the stored guid is removed too.
		setUserGUID(null, context);
		userProfile = null;
		userIsValidated = false;
		// The single & runs both writes even if the first fails; success needs both commits.
		if ((PrefsManager.getInstance().setUserValidated(userIsValidated,
				context))
				& (PrefsManager.getInstance().saveAuthentication(
						null, null, null,
						context))) {
			MyLog.d(TAG, "logout OK");
			success = true;
		} else {
			MyLog.d(TAG, "logout FAIL");
		}
		return success;
	}

	/**
	 * Get the user salt.
	 * 
	 * @param context
	 * @param username
	 *            the login.
	 * @return the user salt or null if something failed.
	 * @throws WebserviceException 
	 */
	private User getUserSalt(Context context, String username) throws WebserviceException {
		User user = CommunicationManager.getInstance()
				.requestGetUserSalt(context, username);

		return user;
	}

	/**
	 * @return the productIdToFeedback
	 */
	public int getProductIdToFeedback() {
		return productIdToFeedback;
	}

	/**
	 * @param productIdToFeedback
	 *            the productIdToFeedback to set
	 */
	public void setProductIdToFeedback(int productIdToFeedback) {
		this.productIdToFeedback = productIdToFeedback;
	}

	/* Basic getter */
	/* *********** */
	public boolean userIsAuthenticated() {
		// A computed hash is 88 characters, so in practice this rejects null values and logins
		// shorter than 3 characters.
		return (username != null) && (userpwdhash != null)
				&& (username.length() >= 3) && (userpwdhash.length() >= 3);
	}

	public boolean userIsAuthenticatedAndValidated() {
		return userIsAuthenticated() && userIsValidated;
	}

	public String getUsername() {
		return username;
	}

	public String getUserpwdhash() {
		return userpwdhash;
	}

	public String getUserGUID() {
		return this.userguid;
	}

	/**
	 * Null always clears the guid. A non-null guid of 5 characters or fewer, or one equal to the
	 * current one, is ignored and not saved.
	 */
	public void setUserGUID(String guid, Context context) {
		/*
		 * Set the guid only if the new one is null, or if its size is
		 * greater than 5 and it is different to the current one
		 */
		if ((guid == null)
				|| ((guid.length() > 5) && (!guid.equals(this.userguid)))) {
			this.userguid = guid;
            // Keeps the last non-null guid after logout sets userguid to null.
            if (guid != null)
                this.m_LastknownGuidForPushUnregister = guid;
			/* Save it in the SharedPreferences */
			PrefsManager.getInstance().saveGUID(guid, context);
			MyLog.d(TAG, "New guid saved: " + guid);
		}
	}

	public User getUserProfile() {
		return userProfile;
	}

	public ArrayList<JobCategory> getListJob() {
		return listJob;
	}

	/**
	 * Retrieve a job category with its ID.
	 * 
	 * @param id
	 * @return the job category or null if not found.
	 */
	public JobCategory getJobById(int id) {
		JobCategory job;

		// Linear scan that returns the first match; null if the list was never loaded or has no
		// such id.
		if (listJob != null) {
			for (Iterator<JobCategory> iterator = listJob.iterator(); iterator
					.hasNext();) {
				job = iterator.next();
				if (job.id == id) {
					return job;
				}
			}
		}
		return null;
	}

	/* Calculation for SYMFONY */
	/* *********************** */
	/**
	 * Hash the password for the Symfony API.
	 * 
	 * @param raw
	 *            - password.
	 * @param salt
	 * @return the base64 encoded SHA512 hash.
	 */
	private static String symfonyHashPwd(String raw, String salt) {
		// A null password or salt gives a null hash, and the user then counts as not
		// authenticated.
		String result = null;
		if (null != raw && null != salt) {
			/* Concatenation of the password and the salt */
			String salted = raw + "{" + salt + "}";
			/* The salted password in byte array */
			byte[] saltedByte = salted.getBytes();
			/* The number of hash interation to do (see the Symfony api) */
			int iterations = 5000;

			try {
				/* Hash once */
				byte[] hashResult = Utils.sha512(saltedByte);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Each round hashes the previous 64-byte digest followed by the salted bytes.
				// reset lets one buffer serve every round.
				for (int i = 1; i < iterations; i++) {
					/* Hash again and again */
					baos.reset();
					baos.write(hashResult);
					baos.write(saltedByte);
					hashResult = Utils.sha512(baos.toByteArray());
				}
				/* Encode to base64 */
				String b64Result = Utils.base64EncodeToString(hashResult);
				result = b64Result;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static String generateRandomPassword() {
		SecureRandom random = new SecureRandom();
		// 130 random bits in base 32 give at most 26 characters, fewer when the leading digits are
		// zero.
		return new java.math.BigInteger(130, random).toString(32);
	}

	/* Basic setter */
	/* ************ */
	private void setUsername(String username) {
		this.username = username;
	}

	private void setUserSalt(String usersalt) {
		this.usersalt = usersalt;
	}

	private void setUserpwd(String userpwd) {
		// A password shorter than 2 characters gives a null hash. The hash uses the salt already
		// in the field.
		if (null != userpwd && userpwd.length() > 1) {
			this.userpwdhash = symfonyHashPwd(userpwd, this.usersalt);
			MyLog.d(TAG, "user password hash set");
		} else {
			this.userpwdhash = null;
			MyLog.d(TAG, "user password hash = null");
		}
	}

}
