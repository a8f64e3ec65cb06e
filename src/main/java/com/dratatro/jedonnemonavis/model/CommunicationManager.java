/*
 * Wraps the app's JSON web API. Each public request method builds a path and, where needed, a JSON
 * or multipart body, then calls requestWebService. That method checks connectivity, sets the
 * X-WSSE, Client-GUID, User-Agent and Accept-Language headers, executes the request and maps the
 * reply. A 200 reply is decoded with Jackson into the caller's TypeReference, or becomes Boolean
 * true when no type is given; any other outcome is thrown as WebserviceException. Credentials and
 * the client GUID are read from DataManager on every call, and the single shared instance reuses
 * one Jackson mapper and factory.
 */
package com.dratatro.jedonnemonavis.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratatro.jedonnemonavis.ApplicationManager;
import com.dratatro.jedonnemonavis.model.object.Feedback;
import com.dratatro.jedonnemonavis.model.object.JobCategory;
import com.dratatro.jedonnemonavis.model.object.Product;
import com.dratatro.jedonnemonavis.model.object.User;
import com.dratatro.jedonnemonavis.utils.MyLog;
import com.dratatro.jedonnemonavis.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationManager
{
	/**
	 * Compared with equals in requestWebService; any other string is rejected with
	 * STATUS_CODE_METHOD_NOT_SUPPORTED.
	 */
	public static final String METHOD_GET = "GET"; 
	public static final String METHOD_POST = "POST"; 
	public static final String METHOD_PUT = "PUT"; 
	public static final String METHOD_DELETE = "DELETE";

	private static final String TAG = CommunicationManager.class.getSimpleName();
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	protected static CommunicationManager m_instance;

	/**
	 * Reused for every response: the factory opens a parser over the response stream and the
	 * mapper binds it to the requested type.
	 */
	private ObjectMapper objectMapper;
	private JsonFactory jsonFactory;
	

	//====================================================================================================
	//====================================================================================================

	private CommunicationManager()
	{
		objectMapper = new ObjectMapper();
		jsonFactory = new JsonFactory();
	}

	/**
	 * Synchronized so that two threads making the first call cannot create two instances.
	 */
	public static synchronized CommunicationManager getInstance()
	{
		if(m_instance==null)
			m_instance = new CommunicationManager();
		return m_instance;
	}

	// PUBLIC REQUEST METHODS 
	
	
	public ArrayList<Feedback> requestGetFeedbacks(Context context) throws WebserviceException
	{
		// The TypeReference keeps the element type, so Jackson fills the list with Feedback
		// objects instead of maps.
		@SuppressWarnings("unchecked")
		ArrayList<Feedback> items =(ArrayList<Feedback>)requestWebService(context, "accounts/my-feedbacks", new TypeReference<ArrayList<Feedback>>(){}, METHOD_GET, null);
		return items;
	}
		
	public Product requestGetProduct(Context context, int productID) throws WebserviceException
	{
		// For example, productID 42 gives the path products/42, and the reply body is bound to a
		// Product.
		Product item =(Product)requestWebService(context, "products/"+productID, new TypeReference<Product>(){}, METHOD_GET, null);
		return item;
	}
	
	public Feedback requestGetFeedback(Context context, int feedbackID) throws WebserviceException
	{
		Feedback item =(Feedback)requestWebService(context, "feedbacks/"+feedbackID, new TypeReference<Feedback>(){}, METHOD_GET, null);
		return item;
	}
	
	
	/**
	 * Returns null when the multipart body cannot be built. Otherwise it posts to
	 * products/{product id}/feedbacks and returns the server's Feedback, or throws
	 * WebserviceException.
	 */
	public Feedback requestPutFeedback(Context context, Feedback feedback) throws WebserviceException 
	{
		Feedback result = null;
		
		MultipartEntity postData = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		try
		{
			// The contentData part always carries the feedback's JSON; the image and voice-track
			// parts are added only when present.
			postData.addPart("contentData", new StringBody(feedback.toJSON(), "text/plain", Charset.forName("UTF-8")));
			
			if(feedback.imageToSend!=null)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The bitmap is re-encoded in memory as JPEG at quality 75 before upload.
				feedback.imageToSend.compress(Bitmap.CompressFormat.JPEG, 75, bos);
				byte[] data = bos.toByteArray();
				postData.addPart("image", new ByteArrayBody(data, "photo.jpeg"));
			}
			// A sound file reference that does not exist on disk is skipped rather than read.
			if(feedback.soundFileToSend!=null && feedback.soundFileToSend.exists())
			{
				byte[] data = Utils.readFile(feedback.soundFileToSend);
				postData.addPart("voice-track", new ByteArrayBody(data, "sound.wav"));
			}			
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return result;
		}
		catch (IOException e) {
			e.printStackTrace();
			return result;
		}		

		// Requires feedback.product to be set, because its id forms the path.
		result =(Feedback)requestWebService(context, "products/"+feedback.product.id+"/feedbacks", new TypeReference<Feedback>(){}, METHOD_POST, postData);
		return result;
	}

	/**
	 * Audio and text messages share one private method; the unused argument is passed as null, and
	 * that choice sets the body format.
	 */
	public boolean requestPutAudioFeedbackMessage(Context context, File soundFile, int feedbackID) throws WebserviceException
	{
		return requestPutFeedbackMessage(context, null, soundFile, feedbackID);
	}

	public boolean requestPutTextFeedbackMessage(Context context, String messageText, int feedbackID) throws WebserviceException
	{
		return requestPutFeedbackMessage(context, messageText, null, feedbackID);
	}

	/**
	 * When messageText is non-null, the body is the UTF-8 JSON object {"message": text}. Otherwise
	 * soundFile is read into a multipart body with an empty JSON contentData. Returns false only
	 * when the body cannot be built; server errors are thrown.
	 */
	private boolean requestPutFeedbackMessage(Context context, String messageText, File soundFile, int feedbackID) throws WebserviceException 
	{
		HttpEntity postData;

		try
		{
			if(messageText != null)
			{
				final JSONObject rootObj = new JSONObject();
				try
				{
					rootObj.put("message", messageText);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				String jsonStr = rootObj.toString();
				postData = new StringEntity(jsonStr, HTTP.UTF_8);
			}
			else
			{
				postData = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				byte[] data = Utils.readFile(soundFile);
				((MultipartEntity)postData).addPart("voice-track", new ByteArrayBody(data, "sound.wav"));
				((MultipartEntity)postData).addPart("contentData", new StringBody("{}", "text/plain", Charset.forName("UTF-8")));
			}		
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}		

		// With no TypeReference, requestWebService returns Boolean true on status 200 and throws
		// otherwise, so this comparison is true whenever the call returns.
		return requestWebService(context, "feedbacks/"+feedbackID+"/message", null, METHOD_POST, postData) !=null;
	}
	
	
	public User requestGetUser(Context context) throws WebserviceException
	{
		// The trailing true forces the X-WSSE header, so the profile is fetched with the stored
		// credentials even before DataManager marks the user as authenticated and validated.
		User user =(User)requestWebService(context, "accounts/my-profile", new TypeReference<User>(){}, METHOD_GET, null, true);
		return user;
	}
	
	public ArrayList<JobCategory> requestGetSocioProfCat(Context context) throws WebserviceException
	{
		@SuppressWarnings("unchecked")
		ArrayList<JobCategory> items =(ArrayList<JobCategory>)requestWebService(context, "socio-prof-cat", new TypeReference<ArrayList<JobCategory>>(){}, METHOD_GET, null);
		return items;
	}
	
	public User requestGetUserSalt(Context context, String username) throws WebserviceException
	{
		// The username goes into the query string, so it is percent-encoded with Uri.encode.
		User user =(User)requestWebService(context, "accounts/seed?username="+Uri.encode(username), new TypeReference<User>(){}, METHOD_GET, null);
		return user;
	}
	
	/**
	 * Returns null for a null user or an encoding failure; otherwise it sends a hand-built JSON
	 * body to accounts/my-profile with PUT.
	 */
	public User requestSaveUserProfile(Context context, User user) throws WebserviceException
	{
		User result = null;
		if(user != null)
		{
			// Fields are written only when usable: gender if exactly one character, birth-year if
			// positive, socio-prof-cat if above 1. Zipcode is always written, as an empty string
			// when not positive. Example: gender "F", birthyear 1990, zipcode 0 and socioprofcat 1
			// give {"gender":"F","birth-year":1990,"zipcode":""}.
			String dataContent = "{";
			if(user.gender!=null && user.gender.length()==1) dataContent += "\"gender\":\""+user.gender+"\",";
			if(user.birthyear > 0) dataContent += "\"birth-year\":"+user.birthyear+",";
			if(user.zipcode > 0) dataContent += "\"zipcode\":\""+user.zipcode+"\",";
			else dataContent += "\"zipcode\":\"\",";
			if(user.socioprofcat > 1) dataContent += "\"socio-prof-cat\":"+user.socioprofcat+",";
			// Removes the comma after the last field; since zipcode is always appended with a
			// comma, this step always runs.
			if(dataContent.endsWith(",")) dataContent = dataContent.substring(0, dataContent.length()-1);
			dataContent += "}";

			MyLog.d(TAG, "dataContent="+dataContent);

			StringEntity postData;
			try
			{
				 postData = new StringEntity(dataContent);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				return result;
			}		

			result =(User)requestWebService(context, "accounts/my-profile", new TypeReference<User>(){}, METHOD_PUT, postData);
		}
		
		return result;
	}
	
	/**
	 * Email and password must both be non-null, otherwise null is returned without a request. The
	 * pair is posted as JSON to accounts/my-profile and the created User is returned.
	 */
	public User requestCreateUser(Context context, String email, String password) throws WebserviceException
	{
		User user = null;
		if(email!=null && password!=null)
		{
			StringEntity postData;
			try
			{
				final JSONObject jsonData = new JSONObject();
				jsonData.put("email", email);
				jsonData.put("password", password);
				// Sent with content type text/plain and the UTF-8 charset.
				postData = new StringEntity(jsonData.toString(), "text/plain", HTTP.UTF_8);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				return user;
			}		
			catch (JSONException e)
			{
				e.printStackTrace();
				return user;
			}

			user =(User)requestWebService(context, "accounts/my-profile", new TypeReference<User>(){}, METHOD_POST, postData);
		}
		
		return user;	
	}
	
	public boolean requestUserPasswordLost(Context context, String username) throws WebserviceException
	{
		boolean success = false;
		
		// Usernames of 2 to 255 characters inclusive are sent; anything else, including null,
		// returns false without contacting the server.
		if(username!=null && username.length()>=2 && username.length()<=255)
		{
			StringEntity postData;
			try
			{
				final JSONObject jsonData = new JSONObject();
				jsonData.put("username", username);
				postData = new StringEntity(jsonData.toString(), "text/plain", HTTP.UTF_8);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				return success;
			}		
			catch (JSONException e)
			{
				e.printStackTrace();
				return success;
			}

			// The reply is discarded; reaching the next line means the status was 200, since every
			// failure throws.
			requestWebService(context, "accounts/password-lost", null, METHOD_POST, postData);
			success = true;
		}
		
		return success;
	}	
		
	
	
	// CORE REQUEST WEBSERVICE METHOD - PRIVATE -

	private Object requestWebService(Context context, String serviceUrl, TypeReference<?> typeReference, String method, HttpEntity inputData) throws WebserviceException
	{
		// Without the flag, X-WSSE is sent only when DataManager reports an authenticated,
		// validated user.
		return requestWebService(context, serviceUrl, typeReference, method, inputData, false);
	}
	
	@SuppressLint("DefaultLocale")
	private Object requestWebService(Context context, String serviceUrl, TypeReference<?> typeReference, String method, HttpEntity inputData, boolean forceToUseXWSSE) throws WebserviceException
	{
		// serviceUrl is appended to WEBSERVICE_HOST, so it must be relative and already carry any
		// encoded query string.
		final String urlStr = ApplicationManager.WEBSERVICE_HOST + serviceUrl;

		MyLog.d(TAG, "#####################################################");
		MyLog.d(TAG, "###### requestWebService "+method+" url="+ urlStr);
		
		//On vérifie qu'il y a accès au réseau 
		if(!Utils.isNetworkAvailable(context))
		{
			MyLog.d(TAG, "requestWebService SKIPPED > no network");
			// Fails before DataManager is read or any HTTP client is created.
			throw new WebserviceException(WebserviceException.STATUS_CODE_NO_NETWORK);
		}

		DataManager datamanager = DataManager.getInstance(context);

		//Header "User-Agent" 
		final String headerUserAgent = "IFBN-Api/"+ApplicationManager.WEBSERVICE_HEADER_USER_AGENT_VERSION+" (android/"+Utils.getDeviceName()+")";
		 
		//Header X-WSSE
		String headerXWSSE=null;
		// getXWSSEHeader can return null, and the header is then left off below.
		if(datamanager.userIsAuthenticatedAndValidated() || forceToUseXWSSE)
		{
			String username = datamanager.getUsername();
			String userpasswordhash = datamanager.getUserpwdhash();
			headerXWSSE = getXWSSEHeader(username, userpasswordhash);
		}
		
		
		try
		{
			// A new client is created for each call.
			HttpClient httpClient = new DefaultHttpClient();
			HttpRequestBase request;
			
			
			///////////////////////////////////////
			/////	Prepare the request			///
			///////////////////////////////////////
			if(method.equals(METHOD_GET))
			{
				request = new HttpGet(urlStr);
			}
			else if(method.equals(METHOD_POST))
			{
				request = new HttpPost(urlStr);
			}
			else if(method.equals(METHOD_PUT))
			{
				request = new HttpPut(urlStr);
			}
			else if(method.equals(METHOD_DELETE))
			{
				request = new HttpDelete(urlStr);
			}
			else
			{
				//Not supported
				throw new WebserviceException(WebserviceException.STATUS_CODE_METHOD_NOT_SUPPORTED);
			}
			
			///////////////////////////////////////
			///// 	Setup the connexion	 		///
			///////////////////////////////////////
			// HEADER : X-WSSE
			if(headerXWSSE != null)
			{
				request.setHeader ("X-WSSE", headerXWSSE);
			}
		
			// HEADER : Client-GUID
			if(datamanager.getUserGUID() != null)
			{
				MyLog.d(TAG, "requestWebService: header Client-GUID="+ datamanager.getUserGUID());
				request.setHeader ("Client-GUID", datamanager.getUserGUID());
			}
	
			// HEADER : User-Agent
			MyLog.d(TAG, "requestWebService: header User-Agent="+headerUserAgent);
			request.setHeader("User-Agent", headerUserAgent);
			
			// HEADER : Accept-Language
			String lang = Locale.getDefault().toString();

			// Locale toString gives values such as fr_FR. A non-English default yields "fr_FR,
			// en", while en_US is sent as "en_US" alone.
			if(!Locale.getDefault().getLanguage().equals("en"))
			{
				lang += ", en"; //if it's not the default, put english too as 2nd optional language
			}
			request.setHeader("Accept-Language", lang);
			
			///////////////////////////////////////
			///// 	Write the data if required ///
			///////////////////////////////////////		
			if(inputData != null)
			{
				MyLog.d(TAG, "postData="+inputData);

				// The body is attached only for POST and PUT; inputData passed with GET or DELETE
				// is ignored.
				if(method.equals(METHOD_POST))((HttpPost)request).setEntity(inputData);
				else if(method.equals(METHOD_PUT))((HttpPut)request).setEntity(inputData);
			}
			
			///////////////////////////////////////
			/////		Receive the response	///
			///////////////////////////////////////
			HttpResponse response = httpClient.execute(request);
			InputStream in = new BufferedInputStream(response.getEntity().getContent());

			///////////////////////////////////////
			///// 		Handle the response		///
			///////////////////////////////////////
			
			final int httpStatusCode = response.getStatusLine().getStatusCode();
			// Only 200 counts as success. A 201 or 204 is thrown like a 4xx or 5xx, with the
			// response text as the message.
			if(httpStatusCode != HttpStatus.SC_OK) 
			{
				String responseStr = getResponseText(in);
				
				MyLog.e(TAG, "requestWebService: response ERROR (status_code:"+response.getStatusLine().getStatusCode() + ") content:" + responseStr);
				
				throw new WebserviceException(httpStatusCode, responseStr);
			}
			else
			{
				MyLog.d(TAG, "requestWebService: response OK");
				Object responseObject;
				if(typeReference!=null) 
				{ 
					// The body is streamed straight into the requested type without first being
					// read into a string.
					JsonParser jp = jsonFactory.createJsonParser(in);
					responseObject = objectMapper.readValue(jp, typeReference);
				} 
				else 
				{
					String responseStr = getResponseText(in);
					MyLog.d(TAG, "requestWebService: response content:" + responseStr);
					// Boolean true marks success for callers that only need a non-null result.
					responseObject = true;
				}
				
				return responseObject;
			} 
		}
		catch(WebserviceException wsException)
		{
			// Rethrown unchanged, so codes such as METHOD_NOT_SUPPORTED and HTTP statuses are not
			// rewrapped by the generic catch below.
			throw wsException;
		}
		catch(Exception e) 
		{
			e.printStackTrace();

			// I/O, protocol and Jackson mapping errors all become STATUS_CODE_UNDEFINED_ERRROR,
			// carrying the original message.
			throw new WebserviceException(WebserviceException.STATUS_CODE_UNDEFINED_ERRROR, e.getMessage());
		}
	}
	
	private static String getResponseText(InputStream inStream) 
	{
		// reads the whole stream as a single token
		String text = "";
		try {
			// The \A delimiter matches only at the start of input. On an empty stream, next()
			// throws NoSuchElementException and the empty string is returned.
			text =  new Scanner(inStream).useDelimiter("\\A").next();
		} catch (NoSuchElementException e) {
			
		}
		return text;
	}	
	


	//====================================================================================================
	//====================================================================================================

	
	
	
	
	private static String getXWSSEHeader(String username, String passwordHash)
    {
		// Stays null if a NoSuchAlgorithmException is raised, and the caller then sends no X-WSSE
		// header.
		String header = null;
		
		try
		{
			MyLog.d(TAG, "getXWSSEHeader > username        ="+username);
			
			
			String rand = generateRandomString();
			// The nonce is the md5 of 64 random characters. The raw nonce string feeds the digest,
			// while its Base64 form goes into the header.
			String nonce = Utils.md5(rand.getBytes());
			MyLog.d(TAG, "getXWSSEHeader > nonce           ="+nonce);
			String b64nonce = Utils.base64EncodeToString(nonce.getBytes());
			MyLog.d(TAG, "getXWSSEHeader > b64nonce        ="+b64nonce);
			// Locale.US keeps the digits ASCII whatever the device locale.
			String dateCreated = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(new Date());
			MyLog.d(TAG, "getXWSSEHeader > dateCreated     ="+dateCreated);
			// The digest is Base64(SHA-1(nonce + created + passwordHash)), built from the stored
			// password hash passed in rather than a clear password.
			String strpassword = nonce+dateCreated+passwordHash;
			String passwordDigest = Utils.base64EncodeToString(Utils.sha1(strpassword.getBytes()));
			
			header = "UsernameToken " +
					"Username=\"" + username + "\", " +
					"PasswordDigest=\"" + passwordDigest + "\", " +
					"Nonce=\"" + b64nonce + "\", " +
					"Created=\"" + dateCreated + "\"";
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

        return header;
    }
	
	
    private static String generateRandomString() 
    {
    	 
        SecureRandom generator = new SecureRandom();
        StringBuilder randomStringBuilder = new StringBuilder();
        int randomLength = 64;
        char tempChar;
        for (int i = 0; i < randomLength; i++){
            // nextInt(96) returns 0 to 95, so each character is a code point from 32 to 127.
            tempChar = (char) (generator.nextInt(96) + 32);
            randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }





	/**
	 * The token and device ID go straight into the path
	 * accounts/pushable-device/Android/{token}/{deviceId} with DELETE. Returns true when the
	 * server answers 200 and throws otherwise.
	 */
	public boolean requestUnregisterPushDevice(Context context, String pushToken, String deviceId) throws WebserviceException
	{
		String platform = "Android";
        return requestWebService(context, "accounts/pushable-device/" + platform + "/" + pushToken + "/" + deviceId, null, METHOD_DELETE, null) !=null;
	}

	/**
	 * Posts {"token", "platform":"Android", "device_id"} as UTF-8 JSON; returns false only if the
	 * JSON cannot be built.
	 */
	public boolean requestRegisterPushDevice(Context context, String pushToken, String deviceId) throws WebserviceException
	{
		HttpEntity postData;
		try
		{
			final JSONObject jsonData = new JSONObject();
			jsonData.put("token", pushToken);
			jsonData.put("platform", "Android");
			jsonData.put("device_id", deviceId);

			postData = new StringEntity(jsonData.toString(), HTTP.UTF_8);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}		
		
		return requestWebService(context, "accounts/pushable-device", null, METHOD_POST, postData) != null;
	}
	
	
	//====================================================================================================
	//====================================================================================================
	public class WebserviceException extends Exception
	{
		/**
		 * Negative codes mark local failures, so they stay distinct from the positive HTTP
		 * statuses also stored in statusCode.
		 */
		public static final int STATUS_CODE_METHOD_NOT_SUPPORTED = -102;
		public static final int STATUS_CODE_NO_NETWORK = -101;
		public static final int STATUS_CODE_UNDEFINED_ERRROR = -100;
		private static final long serialVersionUID = 467370249776948948L;
		/**
		 * Holds either the HTTP status of a non-200 reply or one of the negative codes above.
		 */
		public int statusCode;
		
		WebserviceException(int httpstatusCode, String message )
		{ 
			super(message);
			statusCode = httpstatusCode;
		}
		
		WebserviceException(int httpstatusCode)
		{ 
			// Used for local failures that carry no server text.
			this(httpstatusCode, "error occurred."); 
		}    
    }
}
