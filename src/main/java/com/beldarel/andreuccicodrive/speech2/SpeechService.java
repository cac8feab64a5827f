/*
 * Wraps one Android TextToSpeech engine in a process-wide singleton and speaks text synchronously.
 * setContext must run before the first getInstance, which otherwise throws; the callback given to
 * that first call gets onReady or onError once the engine's asynchronous init ends, and callbacks
 * passed later are ignored. speak queues an utterance and blocks its caller until the engine stops
 * speaking. shutdown releases the engine and clears the singleton, so the next getInstance builds
 * a new one from the stored context.
 */
package com.beldarel.andreuccicodrive.speech2;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class SpeechService implements TextToSpeech.OnInitListener {
	
	private SpeechCallback listener;
	
	private TextToSpeech engine;
	private String language = "EN";  //default language
	
	/* singleton */
	private static SpeechService instance;
	
	/* singleton context */
	private static Context appContext;
	
	/**
	 * Ignored while an instance exists, so the context matters only for the first construction or
	 * the first after shutdown.
	 */
	public static synchronized void setContext(Context c){
		if(instance==null){
			appContext = c;
		}
	}
	
	public static synchronized SpeechService getInstance(SpeechCallback l){
		if(instance == null){
			if(appContext!=null)
				instance = new SpeechService(appContext, l);
			else
				throw new RuntimeException("Context not set");
		}
		return instance;
	}
	
	private SpeechService(Context context, SpeechCallback listener){
		
		Log.d("TTSServices","TTSService constructor");
		this.listener = listener;
		this.engine = new TextToSpeech(context,this);
		Log.d("TTSServices","TTSService mytts " + this.engine);
		// onDone and onError notify this object's monitor, waking a thread waiting in speak so it
		// re-checks isSpeaking at once instead of after its 1500 ms timeout.
		engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			
			@Override
			public void onStart(String utteranceId) {
				Log.d("TTSServices", "Start Speaking " + utteranceId);
			}
			
			@Override
			public void onError(String utteranceId) {
				Log.d("TTSServices","Error Speaking " + utteranceId);
				synchronized(SpeechService.this){
					SpeechService.this.notify();
				}
			}
			
			@Override
			public void onDone(String utteranceId) {
				Log.d("TTSServices","Speaking Done " + utteranceId);
				synchronized(SpeechService.this){
					SpeechService.this.notifyAll();
				}
			}
		});
	}

	/**
	 * Never throws: an unavailable locale raises an exception that is caught and printed, leaving
	 * the engine's current language in place.
	 */
	public void setLanguage(String languange){
		try{
			
			Locale loc = new Locale(languange);
			
			if(engine.isLanguageAvailable(loc) == TextToSpeech.LANG_MISSING_DATA || engine.isLanguageAvailable(loc)==TextToSpeech.LANG_NOT_SUPPORTED)
				throw new RuntimeException("Language code not supported, using default locale");
			
			engine.setLanguage(loc);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void speak(String textToSpeak, int volume){
		
		HashMap<String, String> params = new HashMap<String, String>(); 
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(1));
		
		// Maps volume to speech rate: 0 gives 2/11 ≈ 0.18, 4 gives 10/11 ≈ 0.91, 10 gives 2.0.
		engine.setSpeechRate((volume+1)*2/11f);
		
		int r = engine.speak(textToSpeak, TextToSpeech.QUEUE_ADD, params);
		
		if(r==TextToSpeech.SUCCESS){
			while(engine.isSpeaking()){
				Log.d("TTSServices","isSpeaking 2");
				try {
					Log.d("TTSServices","wait isSpeaking 2");
					synchronized(this){
						wait(1500);
					}
					Log.d("TTSServices","speaking done 2");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
		}else
			Log.d("TTSServices","speaking ERROR " + r);	

	}
	
	public void shutdown(){
		engine.stop();
		engine.shutdown();
		instance = null;
	}
	
	@Override
	public void onInit(int status) {
		
		if(status!=TextToSpeech.ERROR){
			try{
				setLanguage(language);
				Log.d("TTSServices","TTS Initialized ok");
				if(listener!=null)
					listener.onReady();
			}catch(Exception e){
				e.printStackTrace();
				if(listener!=null)
					listener.onError();
			}
		}
		else{
			if(listener!=null)
				listener.onError();
			Log.e("TTSServices", "Error creating the TTS");
		}
	
	}
	
	public interface SpeechCallback {
				
		void onReady();

		void onError();
	}
	
	
}
