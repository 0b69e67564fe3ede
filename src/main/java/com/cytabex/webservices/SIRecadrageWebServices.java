package com.cytabex.webservices;

import android.content.Context;
import android.util.Base64;

import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIConstantes;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Service de recadrage et de verification des photos (IA) : envoi de la photo, resultat, anomalies
public class SIRecadrageWebServices {

	public static String IMAGE_PATH="/data/data/com.cytabex/images/";


	// traductions des anomalies : [{code: message dans la langue du telephone}, ...]
	public static SIResultFlux getAnomaliesTranslated(Context context) {
		return callHttp(SIWebServicesConstantes.kFluxRecadrageAnomalies, context);
	}

	// envoi de la photo : le serveur rend son uid et le temps d'attente avant le resultat (getReturnUid)
	public static SIResultFlux uploadFileOptimized(Context context,int paid,int priceId,String countryCodePurpose) {
		SIResultFlux result=new SIResultFlux();

		try {
			String msg=uploadCurrentImage(context, SIWebServicesConstantes.kFluxRecadrageUploadOptimized,
					"paid", String.valueOf(paid), "priceId", String.valueOf(priceId), "country_code_for_purpose", countryCodePurpose);

			JSONObject responseJSON=new JSONObject(msg);
			result.setData(responseJSON);
			result.setPhotouid(responseJSON.getString("uid"));
			result.setWaitingTimeInSecond(responseJSON.optInt("waiting_time_in_second"));
			result.setInputStream(new ByteArrayInputStream(msg.getBytes("UTF-8")));
			result.setCode(HttpURLConnection.HTTP_OK);
			result.setError(false);
		} catch (IOException | JSONException e) {
			result.setError(true);
		}

		return result;
	}

	// resultat du traitement : {data: {resized_image_uid, detoured_image_uid, anomalies: [{ai_reference}]}}
	public static SIResultFlux getReturnUid(Context context,String uid) {
		return callHttp(SIWebServicesConstantes.kFluxRecadrageReturnUid+uid, context);
	}

	// envoi de la photo et retour immediat de la photo traitee, de ses anomalies et de leur traduction
	public static SIResultFlux uploadFile(Context context,int paid,int purposeId) {
		SIResultFlux result=new SIResultFlux();

		try {
			String msg=uploadCurrentImage(context, SIWebServicesConstantes.kFluxRecadrageUpload,
					"paid", String.valueOf(paid), "purposeId", String.valueOf(purposeId));

			JSONObject responseJSON=new JSONObject(msg);
			result.setData(responseJSON);
			result.setPhotouid(responseJSON.getString("uid"));
			result.setInputStream(new ByteArrayInputStream(Base64.decode(responseJSON.getString("image"), Base64.DEFAULT)));
			result.setAnomalies(responseJSON.optString("anomalies"));
			result.setAnomaliesTranslated(responseJSON.optString("anomalies_translated"));
			result.setResizing(responseJSON.optBoolean("resizing"));
			result.setCode(HttpURLConnection.HTTP_OK);
			result.setError(false);
		} catch (IOException | JSONException e) {
			result.setError(true);
		}

		return result;
	}


	// envoi multipart de currentImage.jpg avec les champs donnes par paires (nom, valeur ; valeur nulle ou vide omise)
	private static String uploadCurrentImage(Context context,String flux,String... fields) throws IOException {
		SIWebServicesMultipartUtility multipart=new SIWebServicesMultipartUtility(SIWebServicesConstantes.kURLHost+flux, "utf-8", "POST", context);

		for(int i=0;i+1<fields.length;i+=2){
			if(fields[i+1]!=null && fields[i+1].length()>0){
				multipart.addFormField(fields[i], fields[i+1]);
			}
		}
		multipart.addFilePart("file", new File(IMAGE_PATH+"currentImage.jpg"));

		return multipart.finish();
	}

	// GET avec le jeton et la langue : un tableau JSON va dans dataArray, un objet dans data
	private static SIResultFlux callHttp(String flux,Context context){
		SIResultFlux result=new SIResultFlux();

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(SIWebServicesConstantes.kURLHost+flux).openConnection();
			connection.setReadTimeout(240000 /* milliseconds */);
			connection.setConnectTimeout(240000 /* milliseconds */);
			connection.setRequestMethod("GET");
			connection.setRequestProperty ("Accept", "application/json");
			connection.setRequestProperty ("Authorization", "Bearer "  +SIAppPreferences.getVariable(context, SIConstantes.kKeyToken));
			connection.setRequestProperty("Language",SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
			connection.setDoInput(true);

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line;
			while((line=reader.readLine())!=null){
				builder.append(line);
			}
			reader.close();

			Object json=new JSONTokener(builder.toString()).nextValue();
			if(json instanceof JSONArray){
				result.setDataArray((JSONArray) json);
			}
			else{
				result.setData((JSONObject) json);
			}
			result.setError(false);
		} catch (IOException | JSONException | ClassCastException e) {
			result.setError(true);
		}

		return result;
	}
}
