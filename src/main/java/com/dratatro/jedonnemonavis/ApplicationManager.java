package com.dratatro.jedonnemonavis;

import android.content.Context;
import android.os.Environment;

import com.dratatro.jedonnemonavis.utils.ImageLoader;

import java.io.File;

/**
 * classe de gestion et de configuration globale de l'application 
 */
public class ApplicationManager
{
	public static final boolean DEBUG = false;
	
	public static final int LOG_LEVEL = 0x000000FF;
	
	// adresse du serveur : propriété système "jedonnemonavis.server", par défaut le serveur de production
	private static final String SERVER_HOST = System.getProperty("jedonnemonavis.server", "http://api-host.example");
	public static final String WEBSERVICE_HOST = SERVER_HOST + "/api/";
	public static final String SCAN_URL_FORMAT = SERVER_HOST + "/p/";
	public static final String URL_FIRST_LAUNCH = SERVER_HOST + "/webapp/appinfo";
	public static final String URL_CGU = SERVER_HOST + "/static/apps/cgu.html";
	
    public static final String LOCAL_IMAGE_CACHE_DIRECTORY_NAME =	"IFeedbackNow_ImageCache";
    public static final String LOCAL_SOUND_CACHE_DIRECTORY_NAME =	"IFeedbackNow_SoundCache";
	public static final String AUDIO_RECORD_FILENAME =				"newfeedback.wav";
	public static final String AUDIO_MESSAGE_RECORD_FILENAME =		"newmessagefeedback.wav";
	
	public static final int WEBSERVICE_CONNECTION_TIMEOUT =			30000;
	public static final int WEBSERVICE_DATARETRIEVAL_TIMEOUT =		30000;
	
	public static final String WEBSERVICE_HEADER_USER_AGENT_VERSION = "0.2.0";
	
	//====================================================================================================
	//====================================================================================================
	
	/**
	 * retourne une instance du moteur de téléchargement/gestion d'image 
	 */
	public static ImageLoader getImageLoader(Context context)
	{
		ImageLoader imageloader = new ImageLoader(LOCAL_IMAGE_CACHE_DIRECTORY_NAME, 0, context);
		return imageloader;
	}
	
	/**
	 * retourne le fichier cible pour enregistrer un nouveau son
	 */
	public static File getAudioRecordedFile()
	{
		File dir = new File(Environment.getExternalStorageDirectory(), ApplicationManager.LOCAL_SOUND_CACHE_DIRECTORY_NAME);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
		
		File outputfile = new File(dir, AUDIO_RECORD_FILENAME);
		return outputfile;		
	}
	
	/**
	 * retourne le fichier cible pour enregistrer un nouveau son de réponse à un feedback
	 */
	public static File getMessageAudioRecordedFile()
	{
		File dir = new File(Environment.getExternalStorageDirectory(), ApplicationManager.LOCAL_SOUND_CACHE_DIRECTORY_NAME);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
		
		File outputfile = new File(dir, AUDIO_MESSAGE_RECORD_FILENAME);
		return outputfile;		
	}
}
