/*
 * Shows device identification details fetched from a remote lookup service. onCreate loads ads and
 * calls askForPermissions. Once the phone-state and storage permissions are both held,
 * IsOnlineTask checks connectivity. GetInfoTask then downloads the response for the device ID,
 * saves it as deviceInfo.xml on external storage and parses it with InfoParser into deviceInfo,
 * and printInfo fills the views on the UI thread. A refused permission leads to dialogReautorize,
 * which either finishes the activity or requests again.
 */
package com.dralavik;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.List;

public class InfoActivity extends Activity {
	/**
	 * Collects the downloaded response, one non-blank line per line, and is written to
	 * deviceInfo.xml by GetInfoTask.
	 */
	private String changestext="";
	private InterstitialAd mInterstitialAd;
    /**
     * Assigned in GetInfoTask's background step and read only in printInfo afterwards; only the
     * first entry is ever displayed.
     */
    private List<Info> deviceInfo;
    /**
     * Source the parser reads: first the lookup URL with the device ID appended, then a file URL
     * once the saved copy exists.
     */
    private String checkUrl;
    private ProgressDialog progressDialog;
    /**
     * Index 0 is empty so month numbers 1 to 12 index the names directly, e.g. 11 gives November.
     */
    private String[] months = { "", "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
    public static final int MY_PERMISSIONS_REQUEST_STORAGE = 200;
    public static final int MY_PERMISSIONS_REQUEST_PHONE = 201;
    /**
     * The single request code used for the combined request; onRequestPermissionsResult reacts to
     * no other code.
     */
    public static final int MY_PERMISSIONS_REQUEST = 202;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Lifts every StrictMode thread check on the main thread, so disk and network calls there
        // are neither flagged nor penalised.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        setContentView(R.layout.activity_info);
        
        
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // This builder, with the emulator registered as a test device, serves only the
        // interstitial; the banner below builds its own request without it.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Add a test device to show Test Ads
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);


        mInterstitialAd.setAdListener(new AdListener() {
            // Showing the interstitial here puts it on screen as soon as loading finishes, on top
            // of whatever the activity shows then.
            public void onAdLoaded() {
                //Interstitial is loaded. Show it now.
                mInterstitialAd.show();
            }

            public void onAdClosed() {
                //Interstitial was closed, free to do whatever we want
            }
        });

        // Begin loading your interstitial.
        mInterstitialAd.loadAd(adRequestBuilder.build());
        
        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        askForPermissions();
    }

    private void askForPermissions(){
        // Both permissions must already be granted to skip the request. The rationale check looks
        // only at READ_PHONE_STATE, so a missing storage permission alone goes straight to the
        // system request.
        if (ContextCompat.checkSelfPermission(InfoActivity.this,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED && 
            ContextCompat.checkSelfPermission(InfoActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) { //Permission is granted
            new IsOnlineTask().execute();
        }else{
            if(ActivityCompat.shouldShowRequestPermissionRationale(InfoActivity.this,Manifest.permission.READ_PHONE_STATE)){               
                dialogRequest(InfoActivity.this);
            }else{
                //Request permission
                requestPermissions(InfoActivity.this);
            }
        }
    }

    private void requestPermissions(final Activity activity){
        // Always asks for both permissions together, even if one is already held, so the result
        // array has an entry for each.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);
    }

    /**
     * Explains why the permissions are needed. Yes repeats the system request, and No opens
     * dialogReautorize.
     */
    private void dialogRequest(final Activity activity){
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("Requesting permissions");
        dialog.setMessage("To access the data, we need your permission");
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                //Request permission
                requestPermissions(activity);
            }
        });
        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialogReautorize(activity);
                dialog.dismiss();
            }
        });        

        dialog.show();
    }
    /**
     * Fallback after a refusal. The positive button finishes the activity. Reautorize repeats the
     * system request, whose answer comes back through onRequestPermissionsResult, so the user can
     * cycle here until both permissions are granted.
     */
    private void dialogReautorize(final Activity activity){
        AlertDialog.Builder newdialog = new AlertDialog.Builder(activity);
        newdialog.setTitle("Access denied");
        newdialog.setMessage("This application doesn't work without this permissions. If you press OK the application will be closed. If you want to grant permissions, please press reautorize button.");
        newdialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                InfoActivity.this.finish();  
            }
        });
        newdialog.setNegativeButton("Reautorize", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                requestPermissions(activity);
            }
        });

        newdialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // An empty result means the request was cancelled
                boolean granted = grantResults.length > 0;
                // granted stays true only if every entry is PERMISSION_GRANTED; e.g. {GRANTED,
                // DENIED} sets it false and leads to dialogReautorize.
                for (int i = 0; i < grantResults.length; i++){
                    if (!(grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED)){
                        granted = false;
                    }
                }
                if (granted) {
                    new IsOnlineTask().execute();                  
                }else {
                    dialogReautorize(this);
                }
            }            
        }
    }

	/**
	 * Fills the layout from the first parsed record, or falls back to values read from the device
	 * itself when the list is empty. Must run on the UI thread after deviceInfo has been assigned.
	 */
	private void printInfo(){
		if(deviceInfo.size() != 0){
    		TextView esn = (TextView)findViewById(R.id.esn);
            esn.setText("ESN : " + deviceInfo.get(0).getESN());
            // Tapping copies the raw ESN value, without its label, to the clipboard and confirms
            // with a toast; the MSN line below does the same for the MSN.
            esn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(deviceInfo.get(0).getESN());
					Toast.makeText(getApplicationContext(), "The text has been copied to the clipboard.", Toast.LENGTH_LONG).show();
				}
    			
    		});
            TextView esn_date = (TextView)findViewById(R.id.esn_date);
            String EsnDate=deviceInfo.get(0).getESN_DATE();
            
            String newEsnDate;
            // With no date in the response, the date is estimated from the MSN: the first
            // character becomes the last digit of a year in the 2010s and characters 1–2 become
            // the month number. For example, an MSN starting "311" gives November 2013.
            if(EsnDate==null || EsnDate.equals("")){
            	try{
            		newEsnDate="Failed to get the date of manufacture of this device. Information not obtained from LG, but the device could be manufactured in "+months[(Integer.valueOf(deviceInfo.get(0).getMSN().substring(1,3)))]+" 201"+deviceInfo.get(0).getMSN().substring(0,1);
            	}catch(IndexOutOfBoundsException | NumberFormatException e){
            		// Reached when the month characters are not numeric, when the month number
            		// falls outside 0–12, or when the MSN has fewer than three characters; the
            		// message then carries no estimate.
            		e.printStackTrace();
            		newEsnDate = "Failed to get the date of manufacture of this device. Information not obtained from LG";
            	}
            	esn_date.setTextColor(Color.RED);
            }else{
            	// ESN date comes as yyyyMMdd; shown as dd/MM/yyyy
            	newEsnDate = EsnDate.substring(6, 8) +
            			"/" + EsnDate.substring(4, 6) +
            			"/" + EsnDate.substring(0, 4);
        	}
            
            // newEsnDate holds either the reordered date (20131105 becomes 05/11/2013) or the red
            // fallback message.
            esn_date.setText("ESN DATE : \t" + newEsnDate);
            TextView msn = (TextView)findViewById(R.id.msn);
            msn.setText("SN : \t" + deviceInfo.get(0).getMSN());
            msn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(deviceInfo.get(0).getMSN());
					Toast.makeText(getApplicationContext(), "The text has been copied to the clipboard.", Toast.LENGTH_LONG).show();
				}
    			
    		});
            TextView model = (TextView)findViewById(R.id.model);
            model.setText("MODEL : \t" + deviceInfo.get(0).getMODEL());
            
            TextView model_year = (TextView)findViewById(R.id.model_year);
            
            // Known model codes map to a display name. Any other code hides the line with GONE, so
            // it takes no space in the layout.
            if(deviceInfo.get(0).getMODEL().equals("LGD821") ||
	    		deviceInfo.get(0).getMODEL().equals("LGD820") || 
	    		deviceInfo.get(0).getMODEL().equals("LGD820BK") ||
	    		deviceInfo.get(0).getMODEL().equals("LGD820Z")
			){
            	model_year.setText("NEXUS 5 (2013)");
            }else if(
        		deviceInfo.get(0).getMODEL().equals("LGH790") ||
            	deviceInfo.get(0).getMODEL().equals("LGH791")
			){
            	model_year.setText("NEXUS 5X (2015)");
            }else{
            	model_year.setVisibility(View.GONE);
            }
            
            TextView madein = (TextView)findViewById(R.id.madein);
            
            // The fourth MSN character selects the origin text. With any other letter the madein
            // view keeps its layout default.
            if(String.valueOf(deviceInfo.get(0).getMSN().charAt(3)).equals("K")){
				madein.setText("MADE IN : KOREA");
			}else if(String.valueOf(deviceInfo.get(0).getMSN().charAt(3)).equals("C")){
				madein.setText("MADE IN : CHINA");
			}else if(String.valueOf(deviceInfo.get(0).getMSN().charAt(3)).equals("I")){
				madein.setText("MADE IN : INDIA");
			}
            
            TextView aviso = (TextView)findViewById(R.id.aviso);
            // The warning is hidden with INVISIBLE, which keeps its space, for the same six model
            // codes; every other model gets the red warning.
            if(deviceInfo.get(0).getMODEL().equals("LGD821") ||
	    		deviceInfo.get(0).getMODEL().equals("LGD820") || 
	    		deviceInfo.get(0).getMODEL().equals("LGD820BK") ||
	    		deviceInfo.get(0).getMODEL().equals("LGD820Z") ||
				deviceInfo.get(0).getMODEL().equals("LGH790") ||
	    		deviceInfo.get(0).getMODEL().equals("LGH791")
			){
	    		aviso.setVisibility(View.INVISIBLE);
	    		aviso.setText("");
	    	}else{
	    		aviso.setVisibility(View.VISIBLE);
	    		aviso.setText("¡¡YOUR DEVICE IS NOT A NEXUS 5!!\nThe information shown is provided by LG");
	    		aviso.setTextColor(Color.RED);
	    	}
    	}else{
    		// Empty-list fallback: only when Build.MODEL matches exactly are the ID and serial
    		// read locally. Unlike the branch above, the date, model-year and warning views are
    		// left unchanged, and the origin check covers only K and C.
    		if(Build.MODEL.equals("Nexus 5")){
    			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    			String device_id = tm.getDeviceId();
    			
    			TextView esn = (TextView)findViewById(R.id.esn);
    			esn.setText("ESN : " + device_id);
    			
    			TextView msn = (TextView)findViewById(R.id.msn);
    			msn.setText("SN : \t" + android.os.Build.SERIAL);
    			
    			TextView model = (TextView)findViewById(R.id.model);
    			model.setText("MODEL : \t" + Build.MODEL);
    			
    			TextView madein = (TextView)findViewById(R.id.madein);
    			if(String.valueOf(android.os.Build.SERIAL.charAt(3)).equals("K")){
    				madein.setText("MADE IN : KOREA");
    			}else if(String.valueOf(android.os.Build.SERIAL.charAt(3)).equals("C")){
    				madein.setText("MADE IN : CHINA");
    			}
    			
    		}else{
    			// Any other model gets a failure message in the ESN view, and its build
    			// identifiers are logged at debug level.
    			TextView esn = (TextView)findViewById(R.id.esn);
    			esn.setText("It has failed to validate your IMEI. This occurs if your phone is not a nexus 5");
    			
    			Log.d("MODELO",Build.MODEL);
    			Log.d("FABRICANTE",Build.MANUFACTURER);
    			Log.d("BRANDNAME",Build.BRAND);
    			Log.d("DEVICE",Build.DEVICE);
    			Log.d("PRODUCT",Build.PRODUCT);
    		}
    	}
    }
    
    /*
     * IS ONLINE TASK CLASE ASINCRONA PARA COMPROBAR SI HAY INTERNET
     */
	class IsOnlineTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after the background step; it stays false without an active, connected network.
		 */
		boolean onLine = false;
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}

    	@Override
    	protected Void doInBackground(Void... params) {
    		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnected()) {
	        	onLine = true;
	        }
    		
    		return null;
    	}
    	
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only a confirmed connection starts the download. Otherwise a toast is shown and
			// nothing retries, so the views stay at their layout defaults.
			if(onLine){
				new GetInfoTask().execute();
			}else{
				Toast.makeText(getApplicationContext(), "Internet connection required", Toast.LENGTH_LONG).show();
			}
		}
    }
	
	/*
     * GET INFO TASK
     */
    class GetInfoTask extends AsyncTask<Void, Void, Void> {
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// Indeterminate dialog kept in the progressDialog field, so that onPostExecute can
    		// dismiss it.
    		progressDialog = ProgressDialog.show(InfoActivity.this, "", "Loading...", true);
    	
    	}
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		// The device ID is appended to the lookup URL as the esn query parameter.
    		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    		String device_id = tm.getDeviceId();
    		
    		Log.d("IMEI", String.valueOf(device_id));
    		checkUrl="http://csmg.lgmobile.com:9002/svc/popup/model_check.jsp?esn="+device_id;
    		
    		//Empiezo lo que es guardarme el XML en tarjeta
    		try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(checkUrl).openStream()))) {
		         // Reset so that a rerun does not append to an earlier response. Blank lines are
		         // dropped, and each kept line ends with a newline.
		         changestext="";
		         String linea;
		         while ((linea = in.readLine()) != null) {
		        	if(!linea.equals("")){
		        		changestext += linea;
		        		changestext += "\n";
		        	}
		         }
			}catch (FileNotFoundException e) {
		        e.printStackTrace();
			}catch (IOException e) {
		        e.printStackTrace();
		    }
		  
		   // Aquí escribimos el fichero a la SD
		   try{
	    	   // Saves the response to deviceInfo.xml at the root of external storage; any
	    	   // exception here is only logged and the flow continues.
	    	   File ruta_sd = Environment.getExternalStorageDirectory();
	    	   File f = new File(ruta_sd.getAbsolutePath(), "deviceInfo.xml");
		   
		       OutputStreamWriter fout =new OutputStreamWriter(new FileOutputStream(f));          
		       fout.write(changestext);
		       fout.close();
	    	}catch (Exception ex){
           
	    		Log.e("Ficheros", "Error al escribir fichero a tarjeta SD");
	    	}
		        
			
		    File file = new File(Environment.getExternalStorageDirectory().getPath());
		    // If the file exists, whether just written or left by an earlier run, the parser reads
		    // it through a file URL; otherwise it opens the network URL a second time.
		    if (new File(file.getAbsolutePath(), "deviceInfo.xml").exists()){
		    	checkUrl="file://" + Environment.getExternalStorageDirectory() + "/deviceInfo.xml";
		   	}
    		//FIN LO DE GUARDAR XML    		
    		
    		InfoParser saxparser = new InfoParser(checkUrl);
    		// Parse failures surface as a RuntimeException from InfoParser rather than as an empty
    		// list; an empty list means the XML held no auth element.
    		deviceInfo = saxparser.parse();
    		return null;
    	}
    	
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
    		// printInfo runs before the dismissal, so the views are filled while the progress
    		// dialog still covers them.
    		printInfo();
    		progressDialog.dismiss();        //Se ejecuta el método dismiss para ocultar el progressDialog.
		}
    }
    
	/**
	 * Each time the activity comes to the foreground, a new tracker is requested. If creation
	 * succeeded, it sends a screen-view hit named after this class, with advertising ID collection
	 * enabled.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Obtiene el objeto tracker para usarlo en la aplicación.
	    Tracker tracker = ((AnalyticsApplication) getApplication()).getTracker();

	    // Configura un nombre personalizado para esta vista.
	    if (tracker != null) {
	    	// [START screen_view_hit]
	    	// Habilita la recogida de la información del ID del Anunciante
			tracker.enableAdvertisingIdCollection(true);
			
			// Establece el nombre de pantalla para esta vista.
			tracker.setScreenName(this.getClass().getSimpleName());

	    	// Envía la información de pantalla.
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
			// [END screen_view_hit]
	    }
	}
}
