/*
 * Builds and sends one multipart/form-data request over a single HttpURLConnection. The
 * constructor sets the headers and opens the request body. addFormField and addFilePart then write
 * parts to it in any order, and finish closes the body and returns the response text. Text goes
 * through a PrintWriter while file bytes go straight to its underlying stream, so each method
 * flushes the writer before raw bytes follow. finish must come last and only once, because it
 * closes the body.
 */
package com.cytabex.webservices;

import android.content.Context;

import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIConstantes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

// Envoi multipart/form-data (champs texte + fichiers) avec le jeton et la langue de l'utilisateur
public class SIWebServicesMultipartUtility {

	/**
	 * Multipart framing requires CRLF line ends, not a bare newline.
	 */
	private static final String LINE_FEED = "\r\n";

	private final String boundary;
	private final String charset;
	private final HttpURLConnection connection;
	private final OutputStream outputStream;
	private final PrintWriter writer;

	public SIWebServicesMultipartUtility(String requestURL,String charset,String method,Context context) throws IOException {
		this.charset=charset;
		// The boundary must not occur inside any part; the current time in milliseconds makes each
		// request's boundary differ.
		this.boundary="===="+System.currentTimeMillis()+"====";

		URL urlObj = new URL(requestURL);
		connection = (HttpURLConnection) urlObj.openConnection();
		connection.setReadTimeout(240000 /* milliseconds */);
		connection.setConnectTimeout(240000 /* milliseconds */);
		connection.setRequestMethod(method);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		// This boundary must match the delimiter lines written in each part and in finish, or the
		// server cannot split the body.
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
		connection.setRequestProperty ("Accept", "application/json");
		connection.setRequestProperty ("Authorization", "Bearer "  +SIAppPreferences.getVariable(context, SIConstantes.kKeyToken));
		// Language is sent only when one is stored, while Authorization is always set.
		if(SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage)!=null){
			connection.setRequestProperty("Language",SIAppPreferences.getVariable(context, SIConstantes.kKeyLanguage));
		}

		// Opening the output stream starts the request, so every header must already be set above.
		outputStream = connection.getOutputStream();
		// Auto-flush acts only on println, and the methods use append, which is why each method
		// calls flush itself.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	public void addFormField(String name,String value) {
		writer.append("--"+boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\""+name+"\"").append(LINE_FEED);
		writer.append("Content-Type: text/plain; charset="+charset).append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}

	public void addFilePart(String fieldName,File uploadFile) throws IOException {
		String fileName=uploadFile.getName();
		writer.append("--"+boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\""+fieldName+"\"; filename=\""+fileName+"\"").append(LINE_FEED);
		// The type is guessed from the extension, so currentImage.jpg is sent as image/jpeg.
		writer.append("Content-Type: "+URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
		writer.append(LINE_FEED);
		// Flushed before the file bytes so the part header reaches the stream first.
		writer.flush();

		FileInputStream inputStream = new FileInputStream(uploadFile);
		byte[] buffer = new byte[4096];
		int bytesRead;
		while((bytesRead=inputStream.read(buffer))!=-1){
			outputStream.write(buffer, 0, bytesRead);
		}
		outputStream.flush();
		inputStream.close();

		// The CRLF ends the file part before the next boundary line.
		writer.append(LINE_FEED);
		writer.flush();
	}

	// termine la requete et rend la reponse du serveur (exception si le statut n'est pas 200)
	public String finish() throws IOException {
		StringBuilder response = new StringBuilder();

		// The two trailing dashes mark the last boundary, and no part may be added after it.
		writer.append("--"+boundary+"--").append(LINE_FEED);
		// Closing the writer closes the output stream and completes the body.
		writer.close();

		// Reading the status sends the request and waits for the reply. Any status but 200, 201
		// included, becomes an IOException, which the callers in SIRecadrageWebServices catch as a
		// failure.
		int status=connection.getResponseCode();
		if(status!=HttpURLConnection.HTTP_OK){
			throw new IOException("Server returned non-OK status: "+status);
		}

		// The response is decoded with the same charset as the request, and line breaks are
		// dropped when lines are joined.
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
		String line;
		while((line=reader.readLine())!=null){
			response.append(line);
		}
		reader.close();
		connection.disconnect();

		return response.toString();
	}
}
