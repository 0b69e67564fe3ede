/*
 * Wraps each call the app makes to its HTTP back end in a blocking static method. Each public
 * method builds a URL from the host constant, an endpoint constant and saved preferences such as
 * country, client id, token and language. It then builds a form-encoded or JSON body and passes
 * both to one of the transport helpers at the end of the class. The returned text becomes an
 * SIResultFlux that holds an error flag and the parsed JSONObject. Methods differ in what counts
 * as success: any parseable JSON, no positive error number, a true success flag, or a required key
 * being present. Every call can wait up to 240000 ms per timeout, so callers must run them off the
 * Android main thread.
 */
package com.cytabex.webservices;

import android.content.Context;
import android.content.ContextWrapper;

import com.cytabex.activities.SIMainActivity;
import com.cytabex.models.SICommande;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIWebServices {

	/**
	 * Absolute directory that uploadFile and uploadFileVerification put in front of fixed file
	 * names such as currentImage.jpg. The trailing slash is needed because the names are joined by
	 * plain concatenation. The field is public, static and not final, so code that reassigns it
	 * changes which files those uploads read.
	 */
	public static String IMAGE_PATH="/data/data/com.cytabex/images/";


	/**
	 * Fetches the country list with an unauthenticated GET through callHttp. Any body that parses
	 * as a JSONObject counts as success. A null body from callHttp, or text that does not parse,
	 * sets the error flag instead.
	 */
	public static SIResultFlux getCountries(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		// The query string is built by hand below, and its values go in as they are, without
		// encodeFormValue; country_code is the saved country preference.
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxCountries;
		
		// ajout des paramètres
		fullPath+="?device_id="+SIUtils.deviceuid(context);
		fullPath+="&device_brand="+SIUtils.getDeviceName();
		fullPath+="&country_code="+SIAppPreferences.getVariable(context, SIConstantes.kKeyPays);
		// app_version is fixed at 2 in this query, while the V2 board requests further down send
		// the string 3 in their JSON body.
		fullPath+="&app_version=2";

		String msg="";
		msg="";
		// callHttp returns null when the request fails before any text is read, and the else
		// branch below turns that into an error result.
		msg=callHttp(fullPath, context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [countries] "+fullPath+" "+msg);
		
		if(msg!=null){
			JSONObject responseJSON;
			try {
				// Only parsing is checked here, so an error object returned by the server still
				// ends up as data with the error flag cleared; the caller has to inspect its
				// content.
				responseJSON = new JSONObject(msg);
				result.setError(false);
				result.setData(responseJSON);
			} catch (JSONException e1) {
				result.setError(true);
				e1.printStackTrace();
			}
		}
		else{
			result.setError(true);
		}		
		
		return result;
	}
	
	
	/**
	 * Fetches the countries offered for postal addresses with an authenticated GET that carries
	 * the saved bearer token and the Language header. Unlike getCountries, it adds no query
	 * parameters. Success only requires that the reply parses.
	 */
	public static SIResultFlux getCountriesForAdresse(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxCountryPost;

		String msg="";
		msg="";
		// callHttpWithGetToken returns null only when it failed before the response stream opened,
		// so that case and unparseable text both set the error flag.
		msg=callHttpWithGetToken(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [countries] "+fullPath+" "+msg);
		
		if(msg!=null){
			JSONObject responseJSON;
			try {
				responseJSON = new JSONObject(msg);
				result.setError(false);
				result.setData(responseJSON);
			} catch (JSONException e1) {
				result.setError(true);
				e1.printStackTrace();
			}
		}
		else{
			result.setError(true);
		}		
		
		return result;
	}
	

	/**
	 * Loads prices for sending from the saved country to country_code, with no token or query
	 * parameters. Success only requires that the reply parses.
	 */
	public static SIResultFlux getTypes(Context context,String country_code) {
		SIResultFlux result=new SIResultFlux();
		
		// The path is the prices constant, then the saved country, then /to/, then the argument;
		// for a saved FR and an argument DE, the URL ends in FR/to/DE.
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxCountriesPrices+SIAppPreferences.getVariable(context, SIConstantes.kKeyPays)+"/to/";
		
		// ajout des paramètres
		fullPath+=country_code;

		String msg="";
		msg="";
		msg=callHttp(fullPath, context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getTypes] "+fullPath+" "+msg);
		
		if(msg!=null){
			JSONObject responseJSON;
			try {
				responseJSON = new JSONObject(msg);
				result.setError(false);
				result.setData(responseJSON);
			} catch (JSONException e1) {
				result.setError(true);
				e1.printStackTrace();
			}
		}
		else{
			result.setError(true);
		}		
		
		return result;
	}

	/**
	 * Fetches the reasons a support ticket can be opened for, with an unauthenticated GET. The
	 * Language header set inside callHttp is the only per-user input.
	 */
	public static SIResultFlux getTicketReason(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxTicketReason;

		String msg="";
		msg="";
		msg=callHttp(fullPath, context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getTicketReason] "+fullPath+" "+msg);
		
		if(msg!=null){
			JSONObject responseJSON;
			try {
				responseJSON = new JSONObject(msg);
				result.setError(false);
				result.setData(responseJSON);
			} catch (JSONException e1) {
				result.setError(true);
				e1.printStackTrace();
			}
		}
		else{
			result.setError(true);
		}		
		
		return result;
	}
	
	public static SIResultFlux userLogin(Context context,String email,String username2,String password) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxLogin;

		// ajout des paramètres
		String values="";

		// The email travels in the username field, and encodeFormValue turns its @ into %40.
		values=values+"username="+encodeFormValue(email);
		
		// username2 is sent only when it is non-empty and a password is also given, so a login
		// without a password never carries it.
		if(username2!=null && username2.length()>0){
			if(password!=null){
				values=values+"&username2="+encodeFormValue(username2);
			}
		}

		// With a null password the body holds only username and language.
		if(password!=null){
			values=values+"&password="+encodeFormValue(password);
		}
		
		values=values+"&language="+SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage);
		
		String msg="";
		msg="";
		// callHttpWithPostBody never returns null: it returns whatever it read, which is an empty
		// string when the request threw at once. That empty text then fails to parse and lands in
		// the outer JSONException branch.
		msg=callHttpWithPostBody(fullPath, values);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [userLogin] "+fullPath);
				
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	


						// errorNumber stays 0 when the reply has no error field, and that case is
						// treated as a successful login with the whole reply as data.
						int errorNumber=0;
						try {
							errorNumber = responseJSON.getInt("error");

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						// A positive number is copied into the result code and no data is set; for
						// {"error":3}, the result has error true and code 3.
						if(errorNumber > 0){
							result.setError(true);
							result.setCode(errorNumber);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}
						

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	
	/**
	 * Trades the saved refresh token for a new access token by POSTing {"refresh_token": value} as
	 * JSON. The reply counts as success only if it has a token field. The new token is not written
	 * to preferences here, so the caller must read it from the data and save it.
	 */
	public static SIResultFlux tokenRefresh(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxRefreshToken;

		// ajout des paramètres
		JSONObject values = new JSONObject();
		

		String refreshToken=SIAppPreferences.getVariable(context, SIConstantes.kKeyRefreshToken);
		try {
			// The JSONException that put declares is swallowed throughout this class. For a string
			// value and a fixed key, it is not raised by the org.json implementation used here.
			values.put("refresh_token", refreshToken);
		} catch (JSONException e1) {}
		
		
		String msg="";
		msg="";


		// callHttpWithPostBody2 sends JSON and no Authorization header, so this request rests only
		// on the refresh token in its body.
		msg=callHttpWithPostBody2(fullPath, values.toString());
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [tokenRefresh] "+fullPath);
		
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	


						String token=null;
						try {
							// getString throws when the key is absent, which leaves token null and
							// turns the result into an error.
							token = responseJSON.getString("token");

						} catch (JSONException e1) {
						}
						
						if(token == null){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}
						

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Starts a password reset by POSTing the form field email, encoded, with no token. Any
	 * parseable reply counts as success, so a refusal from the server has to be read from the data
	 * by the caller.
	 */
	public static SIResultFlux resetPassword(Context context,String email) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxResetPassword;

		// ajout des paramètres
		String values="";

		values=values+"email="+encodeFormValue(email);

		
		String msg="";
		msg="";


		msg=callHttpWithPostBody(fullPath, values);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [resetPassword] "+fullPath+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						result.setError(false);
						result.setData(responseJSON);

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}
				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Completes a reset with the email, the temporary code and the new password, all encoded,
	 * giving for example email=a%40b.c&tempCode=123&newPassword=x. As in userLogin, a positive
	 * error field marks failure and is copied into the result code, and a missing field counts as
	 * success.
	 */
	public static SIResultFlux resetPasswordCommit(Context context,String email,String tempCode,String newPassword) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxResetPasswordCommit;

		// ajout des paramètres
		String values="";

		values=values+"email="+encodeFormValue(email);
		values=values+"&tempCode="+encodeFormValue(tempCode);
		values=values+"&newPassword="+encodeFormValue(newPassword);

		
		String msg="";
		msg="";


		msg=callHttpWithPostBody(fullPath, values);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [resetPasswordCommit] "+fullPath+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	


						int errorNumber=0;
						try {
							errorNumber = responseJSON.getInt("error");

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						if(errorNumber > 0){
							result.setError(true);
							result.setCode(errorNumber);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}
						

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	
	/**
	 * Creates an order by POSTing a JSON body with the bearer token through
	 * callHttpWithPostBodyToken. orderItems starts with the main product at quantity 1, its
	 * priceId and a document object holding photo uids and, when an address is needed, the printed
	 * board and postal fields. Each additional offer adds one item that has only quantity 1 and
	 * its priceId. Top-level keys carry the saved origin country, an optional purpose country, the
	 * device id and the promotion. Success requires success to be true in the reply.
	 */
	public static SIResultFlux sendOrder(Context context,SICommande commande) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxOrder;

		// ajout des paramètres
		JSONObject values = new JSONObject();
		
		// The array is attached to values before it is filled. This works because values is turned
		// into text only at the HTTP call below, after every item has been added.
		JSONArray orderItems=new JSONArray();
		
		try {
			values.put("orderItems", orderItems);
		} catch (JSONException e1) {
		}

		
		// recup AB/ FB
		if(commande.getCodeAB()!=null){
			try {
				// Whether userDevice is sent depends on the AB code being non-null, but the value
				// sent comes from a different getter, the device id.
				values.put("userDevice", commande.getDeviceIDAB());
			} catch (JSONException e1) {}
		}
		
		// pays pour la prod

		try {
			// origin_country_code is the saved country preference. Of the four order-creating
			// methods, only this one sends it.
			values.put("origin_country_code", SIAppPreferences.getVariable(context, SIConstantes.kKeyPays));

		} catch (JSONException e1) {}
		// The purpose country is added only when non-empty, so both null and an empty string leave
		// the key out.
		if (commande.getCountryCodeForPurpose()!=null && commande.getCountryCodeForPurpose().length() > 0) {
			try {
				values.put("origin_country_code_for_purpose", commande.getCountryCodeForPurpose());
			} catch (JSONException e1) {}
		}
		
		// recup promo
		if(commande.getCodePromo()!=null){
			try {
				values.put("promotion", commande.getCodePromo());
			} catch (JSONException e1) {}
		}
		
		// priceIdMain prefers an explicit positive id on the order and otherwise falls back to the
		// id in the chosen type's content dictionary. For example, getPriceIdMain() 0 with a
		// dictionary {"id":42} gives 42. A dictionary without an id makes getInt throw, and the
		// item is then sent with priceId 0.
		int priceIdMain=0;
		if(commande.getPriceIdMain()>0){
			priceIdMain=commande.getPriceIdMain();
		}
		else{
			try {
				// getType and getContentDict must return non-null objects here, since only
				// JSONException is caught.
				priceIdMain =commande.getType().getContentDict().getInt("id");
			} catch (JSONException e) {
			}
		}


		JSONObject jsonDataFinal = new JSONObject();
		// jsonDataFinal is always the first element of orderItems, and the offer items added in
		// the loop below follow it in order.
		orderItems.put(jsonDataFinal);
			
			try {
				// Every item in this method has quantity 1; buying two of something means two
				// items.
				jsonDataFinal.put("quantity", 1);
			} catch (JSONException e1) {
			}
			
			// printedBoard and the address block further down share the isAdressNeeded condition,
			// so an order without an address carries neither.
			if(commande.isAdressNeeded()){
				try {
					jsonDataFinal.put("printedBoard", commande.getParamPlancheFlux());
				} catch (JSONException e1) {
				}
			}
			
			// document2 is also attached before its fields are set, which relies on serialization
			// happening after every put, as with orderItems.
			JSONObject document2 = new JSONObject();
			
			try {
				jsonDataFinal.put("document", document2);
			} catch (JSONException e1) {
			}

			
			try {
				jsonDataFinal.put("priceId", priceIdMain);
			} catch (JSONException e1) {
			}

			try {
				// photo is always put, whatever value getUidPhoto returns, while photo2 just below
				// needs a non-empty value.
				document2.put("photo", commande.getUidPhoto());
			} catch (JSONException e1) {
			}

			if(commande.getUidPhoto2()!=null && commande.getUidPhoto2().length()>0){
				try {
					document2.put("photo2", commande.getUidPhoto2());
				} catch (JSONException e1) {
				}
			}

			// Only null is checked here, so an empty signature string is still sent.
			if(commande.getUidSignature()!=null){
				try {
					document2.put("signature", commande.getUidSignature());
				} catch (JSONException e1) {
				}
			}
			
			// previousUserPhotoUid

			SIAppPreferences spref=new SIAppPreferences(context);
			// previousUserPhotoUid is read through a preferences instance built from context
			// rather than the static getVariable used elsewhere. When present, it travels inside
			// the document as iaPhotoUidFromPhone.
			if(spref.getVariable("previousUserPhotoUid")!=null){
				try {
					document2.put("iaPhotoUidFromPhone", spref.getVariable("previousUserPhotoUid"));
				} catch (JSONException e1) {
				}
			}
						

			// Postal fields are copied from the order as they are. region, address2 and attention
			// follow only when non-null, and no other order variant in this class sends those
			// three.
			if(commande.isAdressNeeded()){

				try {
					document2.put("lastName", commande.getNom());
				} catch (JSONException e1) {}
				try {
					document2.put("address", commande.getAdresse());
				} catch (JSONException e1) {}
				try {
					document2.put("postalCode", commande.getCodePostal());
				} catch (JSONException e1) {}
				try {
					document2.put("city", commande.getVille());
				} catch (JSONException e1) {}
				try {
					document2.put("country", commande.getPays());
				} catch (JSONException e1) {}
				
				try {
					document2.put("firstName", commande.getPrenom());
				} catch (JSONException e1) {
				}

				try {
					document2.put("phone", commande.getTelephone());
				} catch (JSONException e1) {}

				if(commande.getRegion()!=null){
					try {
						document2.put("region", commande.getRegion());
					} catch (JSONException e1) {}
				}


				if(commande.getAdresseComp()!=null){
					try {
						document2.put("address2", commande.getAdresseComp());
					} catch (JSONException e1) {}
				}
				
				if(commande.getChez()!=null){
					try {
						document2.put("attention", commande.getChez());
					} catch (JSONException e1) {}
				}
				
			}
			
			// Each additional offer becomes its own item. An offer without an id is still added,
			// with priceId 0, because the getInt failure is swallowed; two offers with ids 7 and 9
			// give three items: the main one, then 7, then 9.
			if(commande.getAdditionalOffers()!=null){
				for (JSONObject offer : commande.getAdditionalOffers()) {
					int priceId=0;
					try {
						priceId = offer.getInt("id");
					} catch (JSONException e) {
					}
					
					JSONObject jsonDataFinal2 = new JSONObject();
					orderItems.put(jsonDataFinal2);
						
						try {
							jsonDataFinal2.put("quantity", 1);
						} catch (JSONException e1) {
						}
						
						try {
							jsonDataFinal2.put("priceId", priceId);
						} catch (JSONException e1) {
						}
				}
			}

		String msg="";
		msg="";
		// The token is read from preferences at call time, so a token saved just before this call,
		// for example by tokenRefresh's caller, is the one sent.
		msg=callHttpWithPostBodyToken(fullPath, values.toString(),SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [sendOrder] "+fullPath+" "+values.toString()+" "+msg);
				
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						
						// error starts true, so a reply without a success field is treated as a
						// failure, and only success true clears it.
						boolean error=true;
						
						try {
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}

	/**
	 * Builds the same kind of order body as sendOrder and POSTs it to the order path plus the
	 * suffix shown on the URL line. It omits origin_country_code, iaPhotoUidFromPhone, and the
	 * region, address2 and attention document fields. Its response handling is the same
	 * success-flag check.
	 */
	public static SIResultFlux sendOrderGiropay(Context context,SICommande commande) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxOrder+"giropay";

		// ajout des paramètres
		JSONObject values = new JSONObject();
		
		JSONArray orderItems=new JSONArray();
		
		try {
			values.put("orderItems", orderItems);
		} catch (JSONException e1) {
		}

		
		// recup AB/ FB
		if(commande.getCodeAB()!=null){
			try {
				values.put("userDevice", commande.getDeviceIDAB());
			} catch (JSONException e1) {}
		}
		
		
		// recup promo
		if(commande.getCodePromo()!=null){
			try {
				values.put("promotion", commande.getCodePromo());
			} catch (JSONException e1) {}
		}
		
		int priceIdMain=0;
		if(commande.getPriceIdMain()>0){
			priceIdMain=commande.getPriceIdMain();
		}
		else{
			try {
				// Same price fallback as in sendOrder: an explicit positive id wins; otherwise the
				// type dictionary id is used, or 0 when that lookup throws.
				priceIdMain =commande.getType().getContentDict().getInt("id");
			} catch (JSONException e) {
			}
		}


		JSONObject jsonDataFinal = new JSONObject();
		// The main item is again the first array element, so the server sees it ahead of the
		// offers.
		orderItems.put(jsonDataFinal);
			
			try {
				jsonDataFinal.put("quantity", 1);
			} catch (JSONException e1) {
			}
			
			if(commande.isAdressNeeded()){
				try {
					jsonDataFinal.put("printedBoard", commande.getParamPlancheFlux());
				} catch (JSONException e1) {
				}
			}

			JSONObject document2 = new JSONObject();
			
			try {
				jsonDataFinal.put("document", document2);
			} catch (JSONException e1) {
			}

			
			try {
				jsonDataFinal.put("priceId", priceIdMain);
			} catch (JSONException e1) {
			}

			try {
				document2.put("photo", commande.getUidPhoto());
			} catch (JSONException e1) {
			}
			
			// Although this sits among the document fields, it writes to values, the top-level
			// object, so the serialized body places the purpose country exactly where sendOrder
			// does.
			if (commande.getCountryCodeForPurpose()!=null && commande.getCountryCodeForPurpose().length() > 0) {
				try {
					values.put("origin_country_code_for_purpose", commande.getCountryCodeForPurpose());
				} catch (JSONException e1) {}
			}

			if(commande.getUidPhoto2()!=null && commande.getUidPhoto2().length()>0){
				try {
					document2.put("photo2", commande.getUidPhoto2());
				} catch (JSONException e1) {
				}
			}

			if(commande.getUidSignature()!=null){
				try {
					document2.put("signature", commande.getUidSignature());
				} catch (JSONException e1) {
				}
			}
			
			if(commande.isAdressNeeded()){
			
				try {
					document2.put("lastName", commande.getNom());
				} catch (JSONException e1) {}
				try {
					document2.put("address", commande.getAdresse());
				} catch (JSONException e1) {}
				try {
					document2.put("postalCode", commande.getCodePostal());
				} catch (JSONException e1) {}
				try {
					document2.put("city", commande.getVille());
				} catch (JSONException e1) {}
				try {
					document2.put("country", commande.getPays());
				} catch (JSONException e1) {}
				
				try {
					document2.put("firstName", commande.getPrenom());
				} catch (JSONException e1) {
				}
	
				try {
					document2.put("phone", commande.getTelephone());
				} catch (JSONException e1) {}
				
			}
			
			// Offers are turned into price-only items exactly as in sendOrder; each offer adds one
			// element after the main item.
			if(commande.getAdditionalOffers()!=null){
				for (JSONObject offer : commande.getAdditionalOffers()) {
					int priceId=0;
					try {
						priceId = offer.getInt("id");
					} catch (JSONException e) {
					}
					
					JSONObject jsonDataFinal2 = new JSONObject();
					orderItems.put(jsonDataFinal2);
						
						try {
							jsonDataFinal2.put("quantity", 1);
						} catch (JSONException e1) {
						}
						
						try {
							jsonDataFinal2.put("priceId", priceId);
						} catch (JSONException e1) {
						}
				}
			}

		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken(fullPath, values.toString(),SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [sendOrder] "+fullPath+" "+values.toString()+" "+msg);
				
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						boolean error=true;
						
						try {
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}

	/**
	 * Same body and response handling as sendOrderGiropay; only the suffix added to the order path
	 * differs. Each of these methods builds its own copy of the body, so a field added to one is
	 * not picked up by the others.
	 */
	public static SIResultFlux sendOrderIdeal(Context context,SICommande commande) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxOrder+"ideal";

		// ajout des paramètres
		JSONObject values = new JSONObject();
		
		JSONArray orderItems=new JSONArray();
		
		try {
			values.put("orderItems", orderItems);
		} catch (JSONException e1) {
		}

		
		// recup AB/ FB
		if(commande.getCodeAB()!=null){
			try {
				values.put("userDevice", commande.getDeviceIDAB());
			} catch (JSONException e1) {}
		}
		
		
		// recup promo
		if(commande.getCodePromo()!=null){
			try {
				values.put("promotion", commande.getCodePromo());
			} catch (JSONException e1) {}
		}
		
		int priceIdMain=0;
		if(commande.getPriceIdMain()>0){
			priceIdMain=commande.getPriceIdMain();
		}
		else{
			try {
				priceIdMain =commande.getType().getContentDict().getInt("id");
			} catch (JSONException e) {
			}
		}


		JSONObject jsonDataFinal = new JSONObject();
		// orderItems holds the same array object that was put into values, so appending here fills
		// the serialized list.
		orderItems.put(jsonDataFinal);
			
			try {
				jsonDataFinal.put("quantity", 1);
			} catch (JSONException e1) {
			}
			
			if(commande.isAdressNeeded()){
				try {
					jsonDataFinal.put("printedBoard", commande.getParamPlancheFlux());
				} catch (JSONException e1) {
				}
			}

			JSONObject document2 = new JSONObject();
			
			try {
				jsonDataFinal.put("document", document2);
			} catch (JSONException e1) {
			}

			
			try {
				jsonDataFinal.put("priceId", priceIdMain);
			} catch (JSONException e1) {
			}

			try {
				document2.put("photo", commande.getUidPhoto());
			} catch (JSONException e1) {
			}
			
			// Written to the top-level object, as in the other variants, and only when the purpose
			// country is non-empty.
			if (commande.getCountryCodeForPurpose()!=null && commande.getCountryCodeForPurpose().length() > 0) {
				try {
					values.put("origin_country_code_for_purpose", commande.getCountryCodeForPurpose());
				} catch (JSONException e1) {}
			}

			if(commande.getUidPhoto2()!=null && commande.getUidPhoto2().length()>0){
				try {
					document2.put("photo2", commande.getUidPhoto2());
				} catch (JSONException e1) {
				}
			}

			if(commande.getUidSignature()!=null){
				try {
					document2.put("signature", commande.getUidSignature());
				} catch (JSONException e1) {
				}
			}
			
			if(commande.isAdressNeeded()){
			
				try {
					document2.put("lastName", commande.getNom());
				} catch (JSONException e1) {}
				try {
					document2.put("address", commande.getAdresse());
				} catch (JSONException e1) {}
				try {
					document2.put("postalCode", commande.getCodePostal());
				} catch (JSONException e1) {}
				try {
					document2.put("city", commande.getVille());
				} catch (JSONException e1) {}
				try {
					document2.put("country", commande.getPays());
				} catch (JSONException e1) {}
				
				try {
					document2.put("firstName", commande.getPrenom());
				} catch (JSONException e1) {
				}
	
				try {
					document2.put("phone", commande.getTelephone());
				} catch (JSONException e1) {}
				
			}
			
			// No offers list, meaning null, leaves the main item as the only element.
			if(commande.getAdditionalOffers()!=null){
				for (JSONObject offer : commande.getAdditionalOffers()) {
					int priceId=0;
					try {
						priceId = offer.getInt("id");
					} catch (JSONException e) {
					}
					
					JSONObject jsonDataFinal2 = new JSONObject();
					orderItems.put(jsonDataFinal2);
						
						try {
							jsonDataFinal2.put("quantity", 1);
						} catch (JSONException e1) {
						}
						
						try {
							jsonDataFinal2.put("priceId", priceId);
						} catch (JSONException e1) {
						}
				}
			}

		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken(fullPath, values.toString(),SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [sendOrder] "+fullPath+" "+values.toString()+" "+msg);
				
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						boolean error=true;
						
						try {
							// getBoolean throws when success is missing, and error then keeps its
							// starting value true.
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Third payment-suffix variant of sendOrder, identical to sendOrderGiropay apart from the
	 * suffix appended to the order path. It likewise sends no origin country, no
	 * iaPhotoUidFromPhone and no region, address2 or attention.
	 */
	public static SIResultFlux sendOrderPrzelewy(Context context,SICommande commande) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxOrder+"p24";

		// ajout des paramètres
		JSONObject values = new JSONObject();
		
		JSONArray orderItems=new JSONArray();
		
		try {
			values.put("orderItems", orderItems);
		} catch (JSONException e1) {
		}

		
		// recup AB/ FB
		if(commande.getCodeAB()!=null){
			try {
				values.put("userDevice", commande.getDeviceIDAB());
			} catch (JSONException e1) {}
		}
		
		
		// recup promo
		if(commande.getCodePromo()!=null){
			try {
				values.put("promotion", commande.getCodePromo());
			} catch (JSONException e1) {}
		}
		
		int priceIdMain=0;
		if(commande.getPriceIdMain()>0){
			priceIdMain=commande.getPriceIdMain();
		}
		else{
			try {
				// A zero or negative getPriceIdMain falls through to the type dictionary; a
				// dictionary without an id leaves priceIdMain at 0.
				priceIdMain =commande.getType().getContentDict().getInt("id");
			} catch (JSONException e) {
			}
		}


		JSONObject jsonDataFinal = new JSONObject();
		orderItems.put(jsonDataFinal);
			
			try {
				jsonDataFinal.put("quantity", 1);
			} catch (JSONException e1) {
			}
			
			if(commande.isAdressNeeded()){
				try {
					jsonDataFinal.put("printedBoard", commande.getParamPlancheFlux());
				} catch (JSONException e1) {
				}
			}

			JSONObject document2 = new JSONObject();
			
			try {
				jsonDataFinal.put("document", document2);
			} catch (JSONException e1) {
			}

			
			try {
				jsonDataFinal.put("priceId", priceIdMain);
			} catch (JSONException e1) {
			}

			try {
				document2.put("photo", commande.getUidPhoto());
			} catch (JSONException e1) {
			}
			
			// Purpose country on the top-level object, only when non-empty.
			if (commande.getCountryCodeForPurpose()!=null && commande.getCountryCodeForPurpose().length() > 0) {
				try {
					values.put("origin_country_code_for_purpose", commande.getCountryCodeForPurpose());
				} catch (JSONException e1) {}
			}

			if(commande.getUidPhoto2()!=null && commande.getUidPhoto2().length()>0){
				try {
					document2.put("photo2", commande.getUidPhoto2());
				} catch (JSONException e1) {
				}
			}

			if(commande.getUidSignature()!=null){
				try {
					document2.put("signature", commande.getUidSignature());
				} catch (JSONException e1) {
				}
			}
			
			if(commande.isAdressNeeded()){
			
				try {
					document2.put("lastName", commande.getNom());
				} catch (JSONException e1) {}
				try {
					document2.put("address", commande.getAdresse());
				} catch (JSONException e1) {}
				try {
					document2.put("postalCode", commande.getCodePostal());
				} catch (JSONException e1) {}
				try {
					document2.put("city", commande.getVille());
				} catch (JSONException e1) {}
				try {
					document2.put("country", commande.getPays());
				} catch (JSONException e1) {}
				
				try {
					document2.put("firstName", commande.getPrenom());
				} catch (JSONException e1) {
				}
	
				try {
					document2.put("phone", commande.getTelephone());
				} catch (JSONException e1) {}
				
			}
			
			// Each offer appends a quantity-1 item carrying only its priceId.
			if(commande.getAdditionalOffers()!=null){
				for (JSONObject offer : commande.getAdditionalOffers()) {
					int priceId=0;
					try {
						priceId = offer.getInt("id");
					} catch (JSONException e) {
					}
					
					JSONObject jsonDataFinal2 = new JSONObject();
					orderItems.put(jsonDataFinal2);
						
						try {
							jsonDataFinal2.put("quantity", 1);
						} catch (JSONException e1) {
						}
						
						try {
							jsonDataFinal2.put("priceId", priceId);
						} catch (JSONException e1) {
						}
				}
			}

		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken(fullPath, values.toString(),SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [sendOrder] "+fullPath+" "+values.toString()+" "+msg);
				
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						boolean error=true;
						
						try {
							// Failure unless the reply says success true.
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Pays an existing order from a wallet. The wallet id is appended to the wallet-payment path,
	 * and the body is {"order": orderId}; wallet 4 and order 99 give a POST to that path followed
	 * by 4, with the body {"order":99}. Success requires success true in the reply.
	 */
	public static SIResultFlux achatPorteMonnaie(Context context,int porteMonnaieId,int orderId) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxWalletPayment+porteMonnaieId;

		// ajout des paramètres
		JSONObject values = new JSONObject();

		try {
			// The order id is sent as a JSON number, not a string.
			values.put("order", orderId);
		} catch (JSONException e1) {
		}

		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken(fullPath, values.toString(),SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [achatPorteMonnaie] "+fullPath+" "+values.toString()+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						boolean error=true;
						
						try {
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}


	
	

	/**
	 * Tops up a wallet by creating an order through the order endpoint. The first item carries
	 * priceId, currency and an amount. When priceIdC is positive, the amount is forced to 0 and a
	 * second item with priceIdC is added; otherwise montantCharge is sent. For priceId 5, priceIdC
	 * 0 and 20.0, the single item has amount 20.0; with priceIdC 7, the items are priceId 5 with
	 * amount 0, then priceId 7.
	 */
	public static SIResultFlux chargeWallet(Context context,double montantCharge,int priceId,int priceIdC,String currency) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxOrder;

		// ajout des paramètres
		JSONObject values = new JSONObject();
		
		JSONArray orderItems=new JSONArray();
		
		try {
			values.put("orderItems", orderItems);
		} catch (JSONException e1) {
		}
		
		// pays pour la prod

		try {
			// Of the four top-up methods, only this one sends origin_country_code.
			values.put("origin_country_code", SIAppPreferences.getVariable(context, SIConstantes.kKeyPays));
		} catch (JSONException e1) {}
		
		JSONObject jsonDataFinal = new JSONObject();
		orderItems.put(jsonDataFinal);
			
			try {
				jsonDataFinal.put("quantity", 1);
			} catch (JSONException e1) {
			}
						
			try {
				jsonDataFinal.put("priceId", priceId);
			} catch (JSONException e1) {
			}

			try {
				// A positive priceIdC zeroes the amount on this first item, while zero or a
				// negative value sends montantCharge unchanged.
				if(priceIdC > 0){
					jsonDataFinal.put("amount", 0);
				}
				else{
					jsonDataFinal.put("amount", montantCharge);
				}
			} catch (JSONException e1) {
			}
						
			try {
				jsonDataFinal.put("currency", currency);
			} catch (JSONException e1) {
			}
			
			// The second item exists only together with the zeroed amount above, and carries
			// quantity 1 and priceIdC with no amount or currency.
			if(priceIdC >0){
				JSONObject jsonDataFinal2 = new JSONObject();
				orderItems.put(jsonDataFinal2);
					
					try {
						jsonDataFinal2.put("quantity", 1);
					} catch (JSONException e1) {
					}
									
					try {
						jsonDataFinal2.put("priceId", priceIdC);
					} catch (JSONException e1) {
					}
	
					
			}
			


		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken(fullPath, values.toString(),SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [chargeWallet] "+fullPath+" "+values.toString()+" "+msg);	

		
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						boolean error=true;
						
						try {
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Same top-up body as chargeWallet without origin_country_code, POSTed to the order path plus
	 * the suffix on the URL line. The amount rule and the optional second item work as in
	 * chargeWallet.
	 */
	public static SIResultFlux chargeWalletPrzelewy(Context context,double montantCharge,int priceId,int priceIdC,String currency) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxOrder+"p24";

		// ajout des paramètres
		JSONObject values = new JSONObject();
		
		JSONArray orderItems=new JSONArray();
		
		try {
			values.put("orderItems", orderItems);
		} catch (JSONException e1) {
		}
		
		JSONObject jsonDataFinal = new JSONObject();
		orderItems.put(jsonDataFinal);
			
			try {
				jsonDataFinal.put("quantity", 1);
			} catch (JSONException e1) {
			}
						
			try {
				jsonDataFinal.put("priceId", priceId);
			} catch (JSONException e1) {
			}

			try {
				// Same rule as chargeWallet: a positive priceIdC gives amount 0 here, and
				// montantCharge is used otherwise.
				if(priceIdC > 0){
					jsonDataFinal.put("amount", 0);
				}
				else{
					jsonDataFinal.put("amount", montantCharge);
				}
			} catch (JSONException e1) {
			}
						
			try {
				jsonDataFinal.put("currency", currency);
			} catch (JSONException e1) {
			}
			
			if(priceIdC >0){
				JSONObject jsonDataFinal2 = new JSONObject();
				orderItems.put(jsonDataFinal2);
					
					try {
						jsonDataFinal2.put("quantity", 1);
					} catch (JSONException e1) {
					}
									
					try {
						jsonDataFinal2.put("priceId", priceIdC);
					} catch (JSONException e1) {
					}
	
					
			}
			


		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken(fullPath, values.toString(),SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [chargeWallet] "+fullPath+" "+values.toString()+" "+msg);	

		
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						boolean error=true;
						
						try {
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Top-up identical to chargeWalletPrzelewy except for the suffix appended to the order path.
	 */
	public static SIResultFlux chargeWalletGiropay(Context context,double montantCharge,int priceId,int priceIdC,String currency) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxOrder+"giropay";

		// ajout des paramètres
		JSONObject values = new JSONObject();
		
		JSONArray orderItems=new JSONArray();
		
		try {
			values.put("orderItems", orderItems);
		} catch (JSONException e1) {
		}
		
		JSONObject jsonDataFinal = new JSONObject();
		orderItems.put(jsonDataFinal);
			
			try {
				jsonDataFinal.put("quantity", 1);
			} catch (JSONException e1) {
			}
						
			try {
				jsonDataFinal.put("priceId", priceId);
			} catch (JSONException e1) {
			}

			try {
				if(priceIdC > 0){
					jsonDataFinal.put("amount", 0);
				}
				else{
					jsonDataFinal.put("amount", montantCharge);
				}
			} catch (JSONException e1) {
			}
						
			try {
				jsonDataFinal.put("currency", currency);
			} catch (JSONException e1) {
			}
			
			// The second item is added only when priceIdC is positive, so a zero value leaves a
			// single-item order.
			if(priceIdC >0){
				JSONObject jsonDataFinal2 = new JSONObject();
				orderItems.put(jsonDataFinal2);
					
					try {
						jsonDataFinal2.put("quantity", 1);
					} catch (JSONException e1) {
					}
									
					try {
						jsonDataFinal2.put("priceId", priceIdC);
					} catch (JSONException e1) {
					}
	
					
			}
			


		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken(fullPath, values.toString(),SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [chargeWallet] "+fullPath+" "+values.toString()+" "+msg);	

		
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						boolean error=true;
						
						try {
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Top-up identical to chargeWalletGiropay except for the suffix appended to the order path.
	 */
	public static SIResultFlux chargeWalletIdeal(Context context,double montantCharge,int priceId,int priceIdC,String currency) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxOrder+"ideal";

		// ajout des paramètres
		JSONObject values = new JSONObject();
		
		JSONArray orderItems=new JSONArray();
		
		try {
			values.put("orderItems", orderItems);
		} catch (JSONException e1) {
		}
		
		JSONObject jsonDataFinal = new JSONObject();
		orderItems.put(jsonDataFinal);
			
			try {
				jsonDataFinal.put("quantity", 1);
			} catch (JSONException e1) {
			}
						
			try {
				jsonDataFinal.put("priceId", priceId);
			} catch (JSONException e1) {
			}

			try {
				// For priceIdC 3 and montantCharge 15.5, the first item is sent with amount 0; for
				// priceIdC 0, it carries 15.5.
				if(priceIdC > 0){
					jsonDataFinal.put("amount", 0);
				}
				else{
					jsonDataFinal.put("amount", montantCharge);
				}
			} catch (JSONException e1) {
			}
						
			try {
				jsonDataFinal.put("currency", currency);
			} catch (JSONException e1) {
			}
			
			if(priceIdC >0){
				JSONObject jsonDataFinal2 = new JSONObject();
				orderItems.put(jsonDataFinal2);
					
					try {
						jsonDataFinal2.put("quantity", 1);
					} catch (JSONException e1) {
					}
									
					try {
						jsonDataFinal2.put("priceId", priceIdC);
					} catch (JSONException e1) {
					}
	
					
			}
			


		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken(fullPath, values.toString(),SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [chargeWallet] "+fullPath+" "+values.toString()+" "+msg);	

		
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						boolean error=true;
						
						try {
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Replaces the photo of an existing document and puts both the document and its photo back to
	 * pending_verification. The body is
	 * {"status":"pending_verification","photo":{"status":"pending_verification","newPhotoUid":...}}.
	 * It also carries iaPhotoUidFromPhone when that preference exists, and newPhotoUid2 when
	 * photoUid2 is non-empty. Success needs success true.
	 */
	public static SIResultFlux updateDocument(Context context,String photoUid,String photoUid2,int documentId) {
		SIResultFlux result=new SIResultFlux();
		
		// The document id, converted to text, is the format argument of the update path pattern
		// shared with updateSignature and updateAdresse.
		String fullPath=SIWebServicesConstantes.kURLHost+String.format(SIWebServicesConstantes.kFluxDocumentUpdate, String.valueOf(documentId));

		// ajout des paramètres
		JSONObject values = new JSONObject();
		

		try {
			values.put("status", "pending_verification");
		} catch (JSONException e1) {}
		
		
		JSONObject photo2 = new JSONObject();
		
		try {
			values.put("photo", photo2);
		} catch (JSONException e1) {
		}
		
		try {
			photo2.put("status", "pending_verification");
		} catch (JSONException e1) {}

		
		try {
			photo2.put("newPhotoUid", photoUid);
		} catch (JSONException e1) {}
		
		// previousUserPhotoUid
		SIAppPreferences spref=new SIAppPreferences(context);
		// The same previousUserPhotoUid preference used by sendOrder is attached here, but inside
		// the photo object instead of the document object.
		if(spref.getVariable("previousUserPhotoUid")!=null){
			try {
				photo2.put("iaPhotoUidFromPhone", spref.getVariable("previousUserPhotoUid"));
			} catch (JSONException e1) {
			}
		}
		
		
		
		// A null or empty second uid leaves newPhotoUid2 out of the request.
		if(photoUid2!=null && photoUid2.length()>0){
			try {
				photo2.put("newPhotoUid2", photoUid2);
			} catch (JSONException e1) {}
		}
		
		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken(fullPath, values.toString(),SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [updateDocument] "+fullPath+" "+values.toString()+" "+msg);
				
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						
						boolean error=true;
						
						try {
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Replaces the signature of an existing document. It uses the same path and status handling as
	 * updateDocument, but nests a signature object holding newSignatureUid in place of the photo
	 * object.
	 */
	public static SIResultFlux updateSignature(Context context,String signatureUid,int documentId) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+String.format(SIWebServicesConstantes.kFluxDocumentUpdate, String.valueOf(documentId));

		// ajout des paramètres
		JSONObject values = new JSONObject();
		

		try {
			values.put("status", "pending_verification");
		} catch (JSONException e1) {}
		
		
		JSONObject signature = new JSONObject();
		
		try {
			values.put("signature", signature);
		} catch (JSONException e1) {
		}
		
		try {
			// The nested status is set to pending_verification as well, alongside the top-level
			// document status.
			signature.put("status", "pending_verification");
		} catch (JSONException e1) {}

		
		try {
			signature.put("newSignatureUid", signatureUid);
		} catch (JSONException e1) {}
		
		
		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken(fullPath, values.toString(),SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [updateDocument] "+fullPath+" "+values.toString()+" "+msg);
				
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						
						boolean error=true;
						
						try {
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Changes the password through the customer resource for the saved client id, POSTing a form
	 * body with the bearer token. A positive error field marks failure; unlike userLogin, the
	 * number is not kept as a result code.
	 */
	public static SIResultFlux updatePassword(Context context,String newPassword) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxFinalCustomer+SIAppPreferences.getVariable(context, SIConstantes.kKeyClientId);

		// ajout des paramètres
		String values="";
		if(newPassword!=null && newPassword.length()>0){
			// The body starts with &, giving for example &newPassword=abc. A null or empty
			// password leaves the body empty, and the helper then writes nothing.
			values+="&newPassword="+encodeFormValue(newPassword);
		}

		
		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken2(fullPath, values,SIAppPreferences.getVariable(context, SIConstantes.kKeyToken));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [updatePassword] "+fullPath+" "+msg);
				
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						
						int error=0;
						
						try {
							// A reply without an error field leaves error at 0, which counts as
							// success.
							error = responseJSON.getInt("error");
						} catch (JSONException e) {
						}
						
						if(error > 0){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Reads the customer profile by POSTing an empty body to the customer path that updatePassword
	 * and updateInfoUserAdresse also use. With an empty body, callHttpWithPostBodyToken2 writes
	 * nothing, so the request carries only the token. The error-field rule of updatePassword
	 * decides success.
	 */
	public static SIResultFlux getUserInfo(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxFinalCustomer+SIAppPreferences.getVariable(context, SIConstantes.kKeyClientId);

		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken2(fullPath, "",SIAppPreferences.getVariable(context, SIConstantes.kKeyToken));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getUserInfo] "+fullPath+"  "+msg);
				
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						
						int error=0;
						
						try {
							error = responseJSON.getInt("error");
						} catch (JSONException e) {
						}
						
						if(error > 0){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Updates profile fields on the customer path with a form body that holds only the non-empty
	 * arguments, each encoded and prefixed with &. For nom Doe and ville Paris alone, the body is
	 * &lastName=Doe&city=Paris. The reply counts as success only when it contains an email field.
	 */
	public static SIResultFlux updateInfoUserAdresse(Context context,String adresse,String nom,String codePostal,String ville,String pays,String telephone,String email,String prenom) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxFinalCustomer+SIAppPreferences.getVariable(context, SIConstantes.kKeyClientId);

		// ajout des paramètres
		String values="";
		if(nom!=null && nom.length()>0){
			values+="&lastName="+encodeFormValue(nom);
		}
		if(adresse!=null && adresse.length()>0){
			values+="&address="+encodeFormValue(adresse);
		}
		if(codePostal!=null && codePostal.length()>0){
			values+="&postalCode="+encodeFormValue(codePostal);
		}
		if(ville!=null && ville.length()>0){
			values+="&city="+encodeFormValue(ville);
		}
		
		if(telephone!=null && telephone.length()>0){
			values+="&phone="+encodeFormValue(telephone);
		}
		if(pays!=null && pays.length()>0){
			values+="&country="+encodeFormValue(pays);
		}
		if(email!=null && email.length()>0){
			// The email can be changed through this same form, as one more optional field.
			values+="&email="+encodeFormValue(email);
		}
		if(prenom!=null && prenom.length()>0){
			values+="&firstName="+encodeFormValue(prenom);
		}		
		
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM "+fullPath+" "+values);
		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken2(fullPath, values,SIAppPreferences.getVariable(context, SIConstantes.kKeyToken));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [updateInfoUserAdresse] "+fullPath+" "+values+" "+msg);
				
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						String emailReturned=null;
						
						try {
							// getString throws when email is absent, so emailReturned stays null
							// and the result becomes an error.
							emailReturned = responseJSON.getString("email");
						} catch (JSONException e) {
						}
						
						if(emailReturned==null){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	
	/**
	 * Corrects the postal address of a document by POSTing JSON to the same document update path
	 * as updateDocument. lastName, address, postalCode, firstName, city and country are always
	 * put, and status goes back to pending_verification. region, address2 and attention are added
	 * only when non-empty.
	 */
	public static SIResultFlux updateAdresse(Context context,String adresse,String nom,String codePostal,String ville,String pays,String prenom,String region,String adresseComp,String chez,int documentId) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+String.format(SIWebServicesConstantes.kFluxDocumentUpdate, String.valueOf(documentId));

		// ajout des paramètres
		JSONObject values = new JSONObject();
		
		try {
			values.put("lastName", nom);
		} catch (JSONException e1) {}
		try {
			values.put("address", adresse);
		} catch (JSONException e1) {}
		try {
			values.put("postalCode", codePostal);
		} catch (JSONException e1) {}
		try {
			values.put("firstName", prenom);
		} catch (JSONException e1) {}
		try {
			values.put("city", ville);
		} catch (JSONException e1) {}
		try {
			values.put("country", pays);
		} catch (JSONException e1) {}
		try {
			values.put("status", "pending_verification");
		} catch (JSONException e1) {}
		
		if(region!=null && region.length()>0){
			try {
				values.put("region", region);
			} catch (JSONException e1) {}
		}
		if(adresseComp!=null && adresseComp.length()>0){
			try {
				values.put("address2", adresseComp);
			} catch (JSONException e1) {}
		}
		if(chez!=null && chez.length()>0){
			try {
				values.put("attention", chez);
			} catch (JSONException e1) {}
		}
		
		String msg="";
		msg="";
		// Unlike the form-based profile update, this goes through the JSON helper with the
		// Language header.
		msg=callHttpWithPostBodyToken(fullPath, values.toString(), SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [updateAdresse] "+fullPath+" "+values.toString()+" "+msg);
				
		if(msg!=null){
			JSONObject responseJSON;
			try {
				responseJSON = new JSONObject(msg);
				boolean error=true;
				
				try {
					// A missing success field is not printed here, but it still leaves error true
					// and the result marked as failed.
					error = !responseJSON.getBoolean("success");
				} catch (JSONException e) {
				}
				
				if(error){
					result.setError(true);
				}
				else{
					result.setError(false);
					result.setData(responseJSON);
				}

			} catch (JSONException e1) {
				result.setError(true);
				e1.printStackTrace();
			}

		}
		else{
			result.setError(true);
		}

		return result;
	}	
	
		
	/**
	 * Deletes the account of the saved client id with a DELETE through callHttpWithDelete. Any
	 * parseable JSON reply counts as success.
	 */
	public static SIResultFlux suppressionCompte(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxFinalCustomer+SIAppPreferences.getVariable(context, SIConstantes.kKeyClientId);
		
		String msg="";
		msg="";

		// callHttpWithDelete returns an empty or partial string rather than null on failure, so a
		// failed call shows up below as a JSON parse error.
		msg=callHttpWithDelete(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [updateInfoUserAdresse] "+fullPath+" "+msg);

		
		if(msg!=null){
			JSONObject responseJSON;
			try {
				responseJSON = new JSONObject(msg);
				result.setError(false);
				result.setData(responseJSON);
			} catch (JSONException e1) {
				result.setError(true);
				e1.printStackTrace();
			}

		}
		else{
			result.setError(true);
		}

		return result;
	}
	
	/**
	 * Deletes one order by appending its id to the order path; order 99 gives that path followed
	 * by 99. Success only requires a parseable reply, as in suppressionCompte.
	 */
	public static SIResultFlux suppressionCommande(Context context,int  orderId) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxOrder+orderId;

		String msg="";
		msg="";
		msg=callHttpWithDelete(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [suppressionCommande] "+fullPath+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					try {
						responseJSON = new JSONObject(msg);
						result.setError(false);
						result.setData(responseJSON);
					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Lists orders with an authenticated GET, and any parseable reply counts as success.
	 */
	public static SIResultFlux getCommandes(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		// The path is the order constant, then from/, then the saved country; with FR saved, it
		// ends in from/FR.
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxOrder+"from/"+SIAppPreferences.getVariable(context, SIConstantes.kKeyPays);

		String msg="";
		msg="";
		msg=callHttpWithGetToken(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getCommandes] "+fullPath+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					try {
						responseJSON = new JSONObject(msg);
						result.setError(false);
						result.setData(responseJSON);
					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Lists orders from the listing endpoint, appending the saved country directly to that path,
	 * with no paging parameters.
	 */
	public static SIResultFlux getCommandesV2(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxListingCommande+SIAppPreferences.getVariable(context, SIConstantes.kKeyPays);

		String msg="";
		msg="";
		msg=callHttpWithGetToken(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getCommandesV2] "+fullPath+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					try {
						responseJSON = new JSONObject(msg);
						result.setError(false);
						result.setData(responseJSON);
					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}

	/**
	 * Paged variant of getCommandesV2 that asks for 50 orders per page.
	 */
	public static SIResultFlux getCommandesV2WithPagination(Context context, int nbPage) {
		SIResultFlux result=new SIResultFlux();

		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxListingCommande+SIAppPreferences.getVariable(context, SIConstantes.kKeyPays);
		// nbPage is passed as given; page 2 adds ?limit=50&page=2, and which block that returns
		// depends on how the server numbers pages.
		fullPath+="?limit=50&page=" + nbPage;

		String msg="";
		msg="";
		msg=callHttpWithGetToken(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getCommandesV2] "+fullPath+" "+msg);

		if(msg!=null){
			JSONObject responseJSON;
			try {
				responseJSON = new JSONObject(msg);
				result.setError(false);
				result.setData(responseJSON);
			} catch (JSONException e1) {
				result.setError(true);
				e1.printStackTrace();
			}

		}
		else{
			result.setError(true);
		}

		return result;
	}
	
	/**
	 * Fetches the detail of one order for the saved country.
	 */
	public static SIResultFlux getOrder(Context context,int commandId) {
		SIResultFlux result=new SIResultFlux();
		// The path is the detail constant, the id, /for-user/from/, then the country; id 99 with
		// FR gives that constant followed by 99/for-user/from/FR.
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxDetailCommande+commandId+"/for-user/from/"+SIAppPreferences.getVariable(context, SIConstantes.kKeyPays);

		String msg="";
		msg="";
		msg=callHttpWithGetToken(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getOrder] "+fullPath+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					try {
						responseJSON = new JSONObject(msg);
						result.setError(false);
						result.setData(responseJSON);
					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	    
	
	/**
	 * Fetches wallet data for the saved country with an authenticated GET. It differs from
	 * getWallets only in the endpoint constant.
	 */
	public static SIResultFlux getWallet(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxWallet+SIAppPreferences.getVariable(context, SIConstantes.kKeyPays);

		String msg="";
		msg="";
		msg=callHttpWithGetToken(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getWallet] "+fullPath+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					try {
						responseJSON = new JSONObject(msg);
						result.setError(false);
						result.setData(responseJSON);
					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}

	
	/**
	 * Same request shape as getWallet against the other wallet endpoint, with the saved country
	 * appended.
	 */
	public static SIResultFlux getWallets(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxWallets+SIAppPreferences.getVariable(context, SIConstantes.kKeyPays);

		String msg="";
		msg="";
		msg=callHttpWithGetToken(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getWallets] "+fullPath+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					try {
						responseJSON = new JSONObject(msg);
						result.setError(false);
						result.setData(responseJSON);
					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	
	

	/**
	 * Removes a wallet from the user with a GET, not a DELETE, to the delete path plus the wallet
	 * id. Any parseable reply counts as success.
	 */
	public static SIResultFlux deleteUserPorteMonnaie(Context context,String porteMonnaieID) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxDeleteUserWallet+porteMonnaieID;

		String msg="";
		msg="";
		msg=callHttpWithGetToken(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [deleteUserPorteMonnaie] "+fullPath+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					try {
						responseJSON = new JSONObject(msg);
						result.setError(false);
						result.setData(responseJSON);
					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}

	/**
	 * Attaches a wallet to the user with a GET to the add path plus the wallet id. Its handling
	 * mirrors deleteUserPorteMonnaie.
	 */
	public static SIResultFlux addUserPorteMonnaie(Context context,String porteMonnaieID) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxAddUserWallet+porteMonnaieID;

		String msg="";
		msg="";
		msg=callHttpWithGetToken(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [addUserPorteMonnaie] "+fullPath+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					try {
						responseJSON = new JSONObject(msg);
						result.setError(false);
						result.setData(responseJSON);
					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}

	
	/**
	 * Opens the invoice of an order and returns the live response stream instead of text, so the
	 * caller must read and close it. Token and language come from preferences. Any exception
	 * yields null, including the IOException that HttpURLConnection.getInputStream throws for
	 * status codes of 400 and above.
	 */
	public static InputStream getFacture(Context context,int orderId) {
		SIResultFlux result=new SIResultFlux();
		
		// The order id, as text, is the format argument of the invoice path pattern.
		String fullPath=SIWebServicesConstantes.kURLHost+String.format(SIWebServicesConstantes.kFluxFactures, String.valueOf(orderId));

		InputStream msgStream=null;
		
		try {
			URL urlObj = new URL(fullPath);

			HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
			connection.setReadTimeout(240000 /* milliseconds */);
			connection.setConnectTimeout(240000 /* milliseconds */);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty ("Accept", "application/json");
			connection.setRequestProperty ("Authorization", "Bearer "  +SIAppPreferences.getVariable(context, SIConstantes.kKeyToken));
			connection.setRequestProperty("Language",SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
			connection.setDoInput(true);
			// The connection is left open on return, because the caller still reads from its
			// stream.
			connection.connect();
			msgStream = connection.getInputStream();
			
			
			
		} catch (Exception e) {
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM exception "+e);
			e.printStackTrace();
		}

		return msgStream;
	}

	
	/**
	 * Same stream download as getFacture, for a fragment appended to the file endpoint. urlFile is
	 * concatenated as given, so it must already be valid in a URL path.
	 */
	public static InputStream getFile(Context context,String urlFile) {
		SIResultFlux result=new SIResultFlux();
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxFile+urlFile;

		InputStream msgStream=null;
		
		try {
			URL urlObj = new URL(fullPath);

			HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
			connection.setReadTimeout(240000 /* milliseconds */);
			connection.setConnectTimeout(240000 /* milliseconds */);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty ("Accept", "application/json");
			connection.setRequestProperty ("Authorization", "Bearer "  +SIAppPreferences.getVariable(context, SIConstantes.kKeyToken));
			connection.setRequestProperty("Language",SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
			connection.setDoInput(true);
			connection.connect();
			msgStream = connection.getInputStream();
			
			
			
		} catch (Exception e) {
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM exception "+e);
			e.printStackTrace();
		}

		return msgStream;
	}
	
	/**
	 * Same stream download as getFile but without the Authorization header, so it sends no token.
	 * In debug builds it also logs the full URL.
	 */
	public static InputStream getFileAnonymously(Context context,String urlFile) {
		SIResultFlux result=new SIResultFlux();
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxFileAnonymously+urlFile;

		InputStream msgStream=null;

		if (SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getFileAnonymously]] " + fullPath);

		try {
			URL urlObj = new URL(fullPath);

			HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
			connection.setReadTimeout(240000 /* milliseconds */);
			connection.setConnectTimeout(240000 /* milliseconds */);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty ("Accept", "application/json");
			// Language is still sent, read from preferences, even though no token is.
			connection.setRequestProperty("Language",SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
			connection.setDoInput(true);
			connection.connect();
			msgStream = connection.getInputStream();



		} catch (Exception e) {
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM exception "+e);
			e.printStackTrace();
		}

		return msgStream;
	}
	
	
	/**
	 * Checks a promotion code for the saved country with an unauthenticated GET. Only a reply with
	 * a numeric amount_in_local_currency is a success.
	 */
	public static SIResultFlux promotionCheck(Context context,String codePromotion) {
		SIResultFlux result=new SIResultFlux();
		
		// The code goes into the path unencoded, between the check constant and /for/ plus the
		// country; code SPRING with FR gives SPRING/for/FR at the end.
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxPromotionCheck+codePromotion+"/for/"+SIAppPreferences.getVariable(context, SIConstantes.kKeyPays);
		
		String msg="";
		msg=callHttp(fullPath, context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [promotionCheck] "+fullPath+" "+msg);
				
		if(msg!=null){
			JSONObject responseJSON;
			try {
				responseJSON=new JSONObject(msg);
				
				// a valid promotion carries a local-currency amount
				try {
					// The value is read only as a check and then discarded. getDouble throws when
					// the field is missing or not numeric, for example
					// {"amount_in_local_currency":"abc"}.
					responseJSON.getDouble("amount_in_local_currency");
					
			    } catch (JSONException e) {
			    	result.setError(true);
			    	// The early return skips setData, so a rejected code carries no reply data for
			    	// the caller.
			    	return result;
			    }
				
				result.setError(false);
				result.setData(responseJSON);
			} catch (JSONException e1) {
				result.setError(true);
			}

		}
		else{
			result.setError(true);
		}		
		
		return result;
	}

	
	
	/**
	 * Uploads a locally saved image as a multipart POST with a type field and one file part. type
	 * signature sends currentSignature.jpg, and any other type sends currentImage.jpg, both under
	 * IMAGE_PATH, so the caller must have written that file first. The parsed reply becomes the
	 * data. An IOException leaves the result as constructed, with neither the flag nor the data
	 * set.
	 */
	public static SIResultFlux uploadFile(Context context,String type){
		SIResultFlux result=new SIResultFlux();
		String fullPath= SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxUploadPhoto;
		try {
			// The multipart helper receives the URL, charset, method and context; the request is
			// built field by field and sent by finish.
			SIWebServicesMultipartUtility multipart = new SIWebServicesMultipartUtility(fullPath, "utf-8","POST",context);
			
			multipart.addFormField("type", type);

			
			ContextWrapper cw = new ContextWrapper(context);

			// type must be non-null, since equals is called on it and a NullPointerException would
			// not be caught by the IOException handler.
			if(type.equals("signature")){
				File fileProfil=new File(IMAGE_PATH+"currentSignature.jpg");
				multipart.addFilePart("file", fileProfil);
			}
			else{
				File fileSignature=new File(IMAGE_PATH+"currentImage.jpg");
				multipart.addFilePart("file", fileSignature);

			}

			String msg= multipart.finish(); // response from server.
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM [uploadFile] "+fullPath+" "+msg);
			
			if(msg!=null){
				JSONObject responseJSON;
				try {
					responseJSON = new JSONObject(msg);
					result.setError(false);
					result.setData(responseJSON);
				} catch (JSONException e1) {
					result.setError(true);
				}

			}
			else{
				result.setError(true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Same upload as uploadFile, sent to the verification endpoint. Types other than signature
	 * send currentImage2.jpg instead of currentImage.jpg.
	 */
	public static SIResultFlux uploadFileVerification(Context context,String type){
		SIResultFlux result=new SIResultFlux();
		String fullPath= SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxUploadPhotoVerification;
		try {
			SIWebServicesMultipartUtility multipart = new SIWebServicesMultipartUtility(fullPath, "utf-8","POST",context);
			
			multipart.addFormField("type", type);

			
			ContextWrapper cw = new ContextWrapper(context);

			if(type.equals("signature")){
				File fileProfil=new File(IMAGE_PATH+"currentSignature.jpg");
				multipart.addFilePart("file", fileProfil);
			}
			else{
				// The second image file, kept apart from the one uploadFile sends, so both can
				// exist side by side.
				File fileSignature=new File(IMAGE_PATH+"currentImage2.jpg");
				multipart.addFilePart("file", fileSignature);

			}

			String msg= multipart.finish(); // response from server.
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM [uploadFile] "+fullPath+" "+msg);
			
			if(msg!=null){
				JSONObject responseJSON;
				try {
					responseJSON = new JSONObject(msg);
					result.setError(false);
					result.setData(responseJSON);
				} catch (JSONException e1) {
					result.setError(true);
				}

			}
			else{
				result.setError(true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Returns the terms text itself rather than an SIResultFlux. callHttpCGV keeps line breaks,
	 * and a failed request gives null or the text read so far.
	 */
	public static String getCGV(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxCGV;

		String msg="";
		msg="";
		// The CGV variant of callHttp is used so that line breaks stay in the text shown to the
		// user.
		msg=callHttpCGV(fullPath,context);
				
		return msg;
	}
	
	/**
	 * Same as getCGV for the policy endpoint: raw text with line breaks, or null.
	 */
	public static String getPolitique(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxPolitique;

		String msg="";
		msg="";
		msg=callHttpCGV(fullPath,context);
				
		return msg;
	}
	
	/**
	 * Lists the user's support tickets with an authenticated GET, and any parseable reply counts
	 * as success.
	 */
	public static SIResultFlux getTickets(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxGetTickets;

		String msg="";
		msg="";
		msg=callHttpWithGetToken(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getTickets] "+fullPath+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					try {
						responseJSON = new JSONObject(msg);
						result.setError(false);
						result.setData(responseJSON);
					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}

	
	/**
	 * Returns the unparsed reply of the processing-time endpoint, or null when the GET failed
	 * before the stream opened.
	 */
	public static String getTimeTreatment(Context context) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxTimeTreatmant;

		String msg="";
		msg="";
		msg=callHttpWithGetToken(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getTimeTreatment] "+fullPath+" "+msg);
		
		return msg;
	}
	
	/**
	 * Closes a ticket, and any parseable reply counts as success.
	 */
	public static SIResultFlux closeTicket(Context context,int  ticketId) {
		SIResultFlux result=new SIResultFlux();
		
		// The path is the ticket constant, then /, the id and /close; id 12 gives that constant
		// followed by /12/close.
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxCreateTicket+"/"+ticketId+"/close";

		String msg="";
		msg="";
		msg=callHttpWithGetToken(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [closeTicket] "+fullPath+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					try {
						responseJSON = new JSONObject(msg);
						result.setError(false);
						result.setData(responseJSON);
					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	
	/**
	 * Opens a ticket tied to an order with one first message. The body is
	 * {"ticketMessages":[{"message":text}],"order":id}, POSTed as JSON with the token and
	 * language. Success needs success true.
	 */
	public static SIResultFlux createTicket(Context context,int  order,String message) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxCreateTicket;

		// ajout des paramètres
		JSONArray ticketMessages=new JSONArray();
		
		JSONObject ticketMessagesD = new JSONObject();
		try {
			ticketMessagesD.put("message", message);
		} catch (JSONException e1) {}
		
		// The array holds exactly one message object, so a new ticket always starts with a single
		// message.
		ticketMessages.put(ticketMessagesD);
		
		JSONObject createTicket = new JSONObject();
		
		try {
			createTicket.put("ticketMessages", ticketMessages);
		} catch (JSONException e1) {}
		
		try {
			createTicket.put("order", order);
		} catch (JSONException e1) {}

		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken(fullPath, createTicket.toString(),SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [createTicket] "+fullPath+" "+createTicket.toString()+" "+msg);
				
				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						boolean error=true;
						
						try {
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Adds a message to an existing ticket by POSTing {"message":text} to the ticket constant
	 * followed by /id/message. Success is checked with the success flag, as in createTicket.
	 */
	public static SIResultFlux ajouterMessage(Context context,int  ticketId,String message) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxCreateTicket+"/"+ticketId+"/message";

		// ajout des paramètres
		JSONObject values = new JSONObject();
		
		
		try {
			values.put("message", message);
		} catch (JSONException e1) {}

		String msg="";
		msg="";
		msg=callHttpWithPostBodyToken(fullPath, values.toString(),SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),context);

		
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [ajouterMessage] "+fullPath+" "+values.toString()+" "+msg);

				if(msg!=null){
					JSONObject responseJSON;
					
					try {
						responseJSON = new JSONObject(msg);	
						boolean error=true;
						
						try {
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}

					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}

				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	/**
	 * Asks the server to process an order with a GET to the treatment path plus the order id.
	 * Unlike the other GET wrappers, it also requires success true in the reply.
	 */
	public static SIResultFlux sendForTraitement(Context context,int  orderId) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxSendForTreatment+orderId;

		String msg="";
		msg="";
		msg=callHttpWithGetToken(fullPath, SIAppPreferences.getVariable(context, SIConstantes.kKeyToken),SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [sendForTraitement] "+fullPath+" "+msg);
		
				if(msg!=null){
					JSONObject responseJSON;
					try {
						responseJSON = new JSONObject(msg);
						
						boolean error=true;
						
						try {
							error = !responseJSON.getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(error){
							result.setError(true);
						}
						else{
							result.setError(false);
							result.setData(responseJSON);
						}
					} catch (JSONException e1) {
						result.setError(true);
						e1.printStackTrace();
					}
				}
				else{
					result.setError(true);
				}

		return result;
	}
	
	
	// DELETE http call
		public static String callHttpWithDelete(String fullPath,String token_access){
			// Sends an authenticated DELETE and returns the reply text. msg starts empty and lines
			// are appended without separators, so the method never returns null: a failure gives
			// an empty string or whatever was read before it.
			String msg="";
			String line="";
			
			try {
				URL urlObj = new URL(fullPath);

				HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
				connection.setReadTimeout(240000 /* milliseconds */);
				connection.setConnectTimeout(240000 /* milliseconds */);
				connection.setRequestMethod("DELETE");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				
				connection.setRequestProperty ("Accept", "application/json");
				connection.setRequestProperty ("Authorization", "Bearer "  +token_access);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				// getResponseCode sends the request, so no explicit connect call is needed; the
				// code itself is only logged.
				int responseCode=connection.getResponseCode();
				if(SIMainActivity.ISDEBUG)
					System.out.println("LOGCLEM responseCode "+responseCode);


				// Both branches read the same stream in the same way. For status codes of 400 and
				// above, getInputStream throws, so the catch runs and msg keeps what it had.
				if (responseCode != HttpURLConnection.HTTP_OK) {

					// read the output from the server
			        BufferedReader reader = new BufferedReader(new InputStreamReader(
			                connection.getInputStream()));
					while((line=reader.readLine())!=null){	msg+=line;	}

				}else{

					BufferedReader reader = new BufferedReader(new InputStreamReader(
			                connection.getInputStream()));
					while((line=reader.readLine())!=null){	msg+=line;	}
					
				}
				
			} catch (Exception e) {
				if(SIMainActivity.ISDEBUG)
					System.out.println("LOGCLEM exception "+e);
				e.printStackTrace();
			}
			return msg;
		}

	
	/**
	 * GET with bearer token and Language header. msg is set only when the StringBuilder exists,
	 * which happens once the response stream opened. A connection failure, or an error status that
	 * makes getInputStream throw, therefore returns null, and callers read that as an error.
	 */
	public static String callHttpWithGetToken(String fullPath,String token_access,String language){
		String msg=null;
		StringBuilder sb = null;
		
		try {
			URL urlObj = new URL(fullPath);

			HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
			connection.setReadTimeout(240000 /* milliseconds */);
			connection.setConnectTimeout(240000 /* milliseconds */);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty ("Accept", "application/json");
			connection.setRequestProperty ("Authorization", "Bearer "  +token_access);
			connection.setRequestProperty("Language",language);
			connection.setDoInput(true);
			connection.connect();
			InputStream msgStream = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(msgStream));
			sb = new StringBuilder();
			String inputLine;
			// Lines are joined without separators, which is enough for JSON but drops the line
			// breaks of any text reply.
			while ((inputLine = reader.readLine()) != null) {
			        sb.append(inputLine);
			}
			
		} catch (Exception e) {
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM exception "+e);
			e.printStackTrace();
		}

		// whatever was read before a failure is still returned
		if(sb!=null){
			msg=sb.toString();
		}

		return msg;
	}

	/**
	 * Form-encoded POST with bearer token and no Language header, used for the customer resource.
	 * It returns an empty or partial string on failure, never null.
	 */
	public static String callHttpWithPostBodyToken2(String fullPath,String values,String token_access){
		String msg="";
		String line="";
		
		try {
			URL urlObj = new URL(fullPath);

			HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
			connection.setReadTimeout(240000 /* milliseconds */);
			connection.setConnectTimeout(240000 /* milliseconds */);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty ("Accept", "application/json");
			connection.setRequestProperty ("Authorization", "Bearer "  +token_access);   
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// A null or empty body skips opening the output stream entirely, which getUserInfo
			// relies on; the request stays a POST because the method was already set.
			if(values!=null && values.length()>0){
				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				writer.write(values);
				writer.flush();
				// The body must be fully written and the stream closed before getResponseCode
				// below, which sends the request and waits for the reply.
				writer.close();
				os.close();
			}


			int responseCode=connection.getResponseCode();
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM responseCode "+responseCode);


			if (responseCode != HttpURLConnection.HTTP_OK) {

				// read the output from the server
		        BufferedReader reader = new BufferedReader(new InputStreamReader(
		                connection.getInputStream()));
				while((line=reader.readLine())!=null){	msg+=line;	}

			}else{

				BufferedReader reader = new BufferedReader(new InputStreamReader(
		                connection.getInputStream()));
				while((line=reader.readLine())!=null){	msg+=line;	}

			}
		} catch (Exception e) {
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM exception "+e);
			e.printStackTrace();
		}

		return msg;
	}
	
	
	/**
	 * Asks for the printable boards for a photo by POSTing JSON without a token. Any parseable
	 * reply counts as success.
	 */
	public static SIResultFlux getPlanches(Context context,String photoUid,String photoUid2,int priceIdMain) {
		SIResultFlux result=new SIResultFlux();
		
		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxPlanches;

		// ajout des paramètres
		JSONObject values = new JSONObject();
		
		try {
			// photoUid is always put, while the second uid is sent under the key signatureUid only
			// when it is non-null.
			values.put("photoUid", photoUid);
		} catch (JSONException e1) {
		}
		
		if(photoUid2!=null){
			try {
				values.put("signatureUid", photoUid2);
			} catch (JSONException e1) {
			}
		}

		try {
			// priceId is sent as a number, the same main price id the order methods use.
			values.put("priceId", priceIdMain);
		} catch (JSONException e1) {
		}
		

		String msg="";
		msg="";
		msg=callHttpWithPostBody2(fullPath, values.toString());
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getPlanches] "+fullPath+" "+values.toString()+" "+msg);
				
		if(msg!=null){
			JSONObject responseJSON;					
			try {
				responseJSON = new JSONObject(msg);	

				result.setError(false);
				result.setData(responseJSON);

			} catch (JSONException e1) {
				result.setError(true);
			}
		}
		else{
			result.setError(true);
		}	
		
		return result;
	}
	
	/**
	 * Version of getPlanches for the resized endpoint. It adds app_version as the string 3, and
	 * country_code_for_purpose when non-empty; the rest of the body and the result handling match
	 * getPlanches.
	 */
	public static SIResultFlux getPlanchesV2Resized(Context context, String photoUid, String photoUid2, int priceIdMain, String countryCodeForPurpose) {
		SIResultFlux result=new SIResultFlux();

		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxPlanchesResizedV2;

		// ajout des paramètres
		JSONObject values = new JSONObject();

		try {
			values.put("photoUid", photoUid);
		} catch (JSONException e1) {}
		
		try {
			// Sent as the string 3, not a number, unlike the query parameter app_version=2 in
			// getCountries.
			values.put("app_version", "3");
		} catch (JSONException e1) {}

		if (countryCodeForPurpose != null && countryCodeForPurpose.length() > 0) {
			try {
				values.put("country_code_for_purpose", countryCodeForPurpose);
			} catch (JSONException e1) {
			}
		}

		if(photoUid2!=null){
			try {
				values.put("signatureUid", photoUid2);
			} catch (JSONException e1) {
			}
		}

		try {
			values.put("priceId", priceIdMain);
		} catch (JSONException e1) {
		}


		String msg="";
		msg="";
		msg=callHttpWithPostBody2(fullPath, values.toString());
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getPlanches] "+fullPath+" "+values.toString()+" "+msg);

		if(msg!=null){
			JSONObject responseJSON;					
			try {
				responseJSON = new JSONObject(msg);	

				result.setError(false);
				result.setData(responseJSON);

			} catch (JSONException e1) {
				result.setError(true);
			}
		}
		else{
			result.setError(true);
		}	

		return result;
	}

	/**
	 * Same body as getPlanchesV2Resized, sent to the detoured endpoint; only the endpoint constant
	 * differs.
	 */
	public static SIResultFlux getPlanchesV2Detoured(Context context,String photoUid,String photoUid2,int priceIdMain, String countryCodeForPurpose) {
		SIResultFlux result=new SIResultFlux();

		String fullPath=SIWebServicesConstantes.kURLHost+SIWebServicesConstantes.kFluxPlanchesDetouredV2;

		// ajout des paramètres
		JSONObject values = new JSONObject();

		try {
			values.put("photoUid", photoUid);
		} catch (JSONException e1) {}

		try {
			values.put("app_version", "3");
		} catch (JSONException e1) {}

		// Skipped for null or empty, so both cases produce the same body.
		if (countryCodeForPurpose != null && countryCodeForPurpose.length() > 0) {
			try {
				values.put("country_code_for_purpose", countryCodeForPurpose);
			} catch (JSONException e1) {
			}
		}

		if(photoUid2!=null){
			try {
				values.put("signatureUid", photoUid2);
			} catch (JSONException e1) {
			}
		}

		try {
			values.put("priceId", priceIdMain);
		} catch (JSONException e1) {
		}


		String msg="";
		msg="";
		msg=callHttpWithPostBody2(fullPath, values.toString());
		if(SIMainActivity.ISDEBUG)
			System.out.println("LOGCLEM [getPlanches] "+fullPath+" "+values.toString()+" "+msg);

		if(msg!=null){
			JSONObject responseJSON;					
			try {
				responseJSON = new JSONObject(msg);	

				result.setError(false);
				result.setData(responseJSON);

			} catch (JSONException e1) {
				result.setError(true);
			}
		}
		else{
			result.setError(true);
		}

		return result;
	}
	
	/**
	 * JSON POST with bearer token, used by the order, document, ticket and wallet calls. It
	 * returns an empty or partial string on failure, never null, so callers see failures as parse
	 * errors or a missing success flag.
	 */
	public static String callHttpWithPostBodyToken(String fullPath,String values,String token_access,Context context){
		String msg="";
		String line="";
		
		try {
			URL urlObj = new URL(fullPath);

			HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
			connection.setReadTimeout(240000 /* milliseconds */);
			connection.setConnectTimeout(240000 /* milliseconds */);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty ("Accept", "application/json");
			connection.setRequestProperty ("Authorization", "Bearer "  +token_access); 
			
			// The Language header is added only when the saved language is non-null, whereas
			// callHttpWithGetToken sets it in every case.
			if(SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage)!=null){
				connection.setRequestProperty("Language",SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
			}

			connection.setDoInput(true);
			connection.setDoOutput(true);

			if(values!=null && values.length()>0){
				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				writer.write(values);
				writer.flush();
				writer.close();
				os.close();
			}


			// This call sends the request and blocks up to the read timeout of 240000 ms, that is
			// four minutes.
			int responseCode=connection.getResponseCode();
			
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM responseCode "+responseCode);


			if (responseCode != HttpURLConnection.HTTP_OK) {

				// read the output from the server
		        BufferedReader reader = new BufferedReader(new InputStreamReader(
		                connection.getInputStream()));
				while((line=reader.readLine())!=null){	msg+=line;	}

			}else{

				BufferedReader reader = new BufferedReader(new InputStreamReader(
		                connection.getInputStream()));
				while((line=reader.readLine())!=null){	msg+=line;	}

			}
		} catch (Exception e) {
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM exception "+e);
			e.printStackTrace();
		}

		return msg;
	}
	
	/**
	 * Form-encoded POST without token or Language header, used by login and the password reset
	 * calls. values are written as they are, so callers must encode each field before passing them
	 * in.
	 */
	public static String callHttpWithPostBody(String fullPath,String values){
		String msg="";
		String line="";
		
		try {
			URL urlObj = new URL(fullPath);

			HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
			connection.setReadTimeout(240000 /* milliseconds */);
			connection.setConnectTimeout(240000 /* milliseconds */);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty ("Accept", "application/json"); 
			connection.setDoInput(true);
			connection.setDoOutput(true);

			if(values!=null && values.length()>0){
				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				writer.write(values);
				writer.flush();
				writer.close();
				os.close();
			}


			int responseCode=connection.getResponseCode();
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM responseCode "+responseCode);


			if (responseCode != HttpURLConnection.HTTP_OK) {

				// read the output from the server
		        BufferedReader reader = new BufferedReader(new InputStreamReader(
		                connection.getInputStream()));
				while((line=reader.readLine())!=null){	msg+=line;	}

			}else{

				BufferedReader reader = new BufferedReader(new InputStreamReader(
		                connection.getInputStream()));
				while((line=reader.readLine())!=null){	msg+=line;	}

			}
		} catch (Exception e) {
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM exception "+e);
			e.printStackTrace();
		}

		return msg;
	}

	/**
	 * JSON POST without token or Language header, used by tokenRefresh and the board requests. Its
	 * reading and failure behaviour are the same as callHttpWithPostBody.
	 */
	public static String callHttpWithPostBody2(String fullPath,String values){
		String msg="";
		String line="";
		
		try {
			URL urlObj = new URL(fullPath);

			HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
			connection.setReadTimeout(240000 /* milliseconds */);
			connection.setConnectTimeout(240000 /* milliseconds */);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty ("Accept", "application/json");   
			connection.setDoInput(true);
			connection.setDoOutput(true);

			if(values!=null && values.length()>0){
				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				writer.write(values);
				writer.flush();
				writer.close();
				os.close();
			}


			int responseCode=connection.getResponseCode();
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM responseCode "+responseCode);


			if (responseCode != HttpURLConnection.HTTP_OK) {

				// read the output from the server
		        BufferedReader reader = new BufferedReader(new InputStreamReader(
		                connection.getInputStream()));
				while((line=reader.readLine())!=null){	msg+=line;	}

			}else{

				BufferedReader reader = new BufferedReader(new InputStreamReader(
		                connection.getInputStream()));
				while((line=reader.readLine())!=null){	msg+=line;	}

			}
		} catch (Exception e) {
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM exception "+e);
			e.printStackTrace();
		}

		return msg;
	}
	
	
    
	/**
	 * URL-encodes a form value as UTF-8, turning spaces into + and reserved characters into
	 * percent escapes, so "a b&c" becomes a+b%26c. A null value comes back null.
	 */
	private static String encodeFormValue(String value){
		if(value==null){
			return null;
		}
		try {
			// UTF-8 is always supported on Java, so the fallback that returns the raw value is not
			// reached in practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Unauthenticated GET with the Language header that returns the body lines joined without
	 * separators. Only IOException is caught, which also covers a malformed URL. It returns null
	 * when the failure came before the stream opened, and partial text when it came during
	 * reading.
	 */
	private static String callHttp(String strUrl,Context context){
		// variables
		String result=null;
		StringBuilder builder = null;

		try{
			URL url = new URL(strUrl); 
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Language",SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
			conn.setDoInput(true);
			conn.connect();
			
			InputStream inStream = conn.getInputStream();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
			builder = new StringBuilder();
			String line=null;
			// readLine strips line terminators, so a two-line reply comes back as one string.
			while ((line = reader.readLine()) != null) {
			   builder.append(line);
			}
		}catch(IOException e){
			System.out.println("LOGCLEM "+e.getMessage());
		}

		if(builder!=null) {
			result= builder.toString();
		}
		
		return result;
	}
	
	/**
	 * Same as callHttp but appends a newline after every line, so the line breaks of the terms and
	 * policy texts survive; lines a and b come back as a, newline, b, newline.
	 */
	private static String callHttpCGV(String strUrl,Context context){
		// variables
		String result=null;
		StringBuilder builder = null;

		try{
			URL url = new URL(strUrl); 
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Language",SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
			conn.setDoInput(true);
			conn.connect();
			
			InputStream inStream = conn.getInputStream();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
			builder = new StringBuilder();
			String line=null;
			while ((line = reader.readLine()) != null) {
			   builder.append(line);
			   builder.append("\n");
			}
		}catch(IOException e){
			System.out.println("LOGCLEM "+e.getMessage());
		}

		if(builder!=null) {
			result= builder.toString();
		}
		
		return result;
	}
		
		/**
		 * Requests strUrl and discards the body. The result returned is always the freshly
		 * constructed SIResultFlux, untouched, so it carries nothing about the request; the only
		 * visible output is the debug log.
		 */
		public static SIResultFlux testImage(Context context,String strUrl) {
			SIResultFlux result=new SIResultFlux();

			// The string returned by callHttpTest is ignored.
			callHttpTest(strUrl,context);
			if(SIMainActivity.ISDEBUG)
				System.out.println("LOGCLEM [testImage] "+strUrl);
			
			return result;
		}
		
		/**
		 * Like callHttp, but it also logs the HTTP status in debug builds.
		 */
		private static String callHttpTest(String strUrl,Context context){
			// variables
			String result=null;
			StringBuilder builder = null;

			try{
				URL url = new URL(strUrl); 
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Accept", "application/json");
				conn.setRequestProperty("Language",SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
				conn.setDoInput(true);
				conn.connect();
				
				InputStream inStream = conn.getInputStream();
				
				// getResponseCode runs after getInputStream, so for error statuses getInputStream
				// throws first and the code is not logged; only successful responses reach this
				// line.
				int responseCode=conn.getResponseCode();
				if(SIMainActivity.ISDEBUG)
					System.out.println("LOGCLEM testImage "+responseCode);
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
				builder = new StringBuilder();
				String line=null;
				while ((line = reader.readLine()) != null) {
				   builder.append(line);
				}
			}catch(IOException e){
				System.out.println("LOGCLEM [testImage] "+e.getMessage());
			}

			if(builder!=null) {
				result= builder.toString();
			}
			
			return result;
		}

}
