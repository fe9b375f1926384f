/*
 * Builds an OAuth 1.0 HMAC-SHA1 signed HTTP request, sends it and returns the response body as one
 * string. A constructor fixes the URL, consumer key, secret and optional token, plus either a form
 * map or a raw body text; setRequestMethod may change the default GET before sending. sendRequest
 * gathers the URL query, form and oauth_ parameters into a sorted base string, signs it with
 * generateSignature, and puts the result in the Authorization header. It then writes any body and
 * reads the reply line by line. Missing fields or any failure yield an empty or partial string
 * rather than an exception.
 */
package com.lorrolor;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuthRequest
{
	private String mURL = null;
	private String mKey = null;
	private String mSecret = null;
	private String mToken = null;
	/**
	 * Used verbatim in the signature base string, so its case matters there, while the POST checks
	 * below ignore case.
	 */
	private String strMethod = "GET";
	/**
	 * Signed and sent only when the method is POST; otherwise it is ignored.
	 */
	private Map<String, String> postData = null;
	/**
	 * Written as the body whenever form data is not sent; it is not part of the signature.
	 */
	private String bodyText = null;
	
	private final String oauth_version = "1.0";
    /**
     * Supplies the nonce, so each request gets an unpredictable 64-bit value.
     */
    private final Random random = new SecureRandom();


	public OAuthRequest(String url, String key, String secret, String token)
	{
		mURL = url;
		mKey = key;
		mSecret = secret;
		mToken = token;
		
	}
	
	public OAuthRequest(String url, String key, String secret, String token, String body)
	{
		mURL = url;
		mKey = key;
		mSecret = secret;
		mToken = token;
		bodyText = body;
		
	}
	
	public OAuthRequest(String url, String key, String secret, String token, Map<String,String> postData)
	{
		mURL = url;
		mKey = key;
		mSecret = secret;
		mToken = token;
		this.postData = postData;
		
	}


	public String sendRequest()
	{
		// No connection is made when these are missing; a null token is allowed and signs with an
		// empty token part.
		if(mURL == null || mKey == null || mSecret == null)
		{
			return "";
		}

		InputStream  is = null;
		String result = "";

		try
		{
			String nonce = generateNonce();
			String timestamp = generateTimestamp();
			
			// The base string signs the URL without its query, then every query, form and oauth_
			// parameter, sorted by name
			Map<String, String> params = new TreeMap<String, String>();
			Uri uri = Uri.parse(mURL);
			// The TreeMap holds one value per name, so a form field overrides a same-named query
			// parameter, and the oauth_ entries put afterwards override both.
			for(String name : uri.getQueryParameterNames())
			{
				params.put(name, uri.getQueryParameter(name));
			}
			if(postData != null && strMethod.equalsIgnoreCase("POST"))
			{
				params.putAll(postData);
			}
			params.put("oauth_consumer_key", mKey);
			params.put("oauth_nonce", nonce);
			params.put("oauth_signature_method", "HMAC-SHA1");
			params.put("oauth_timestamp", timestamp);
			params.put("oauth_version", oauth_version);
			String strParams = "";
			// TreeMap iterates names in ascending order, which gives the sorted order the base
			// string needs, e.g. query "b=2&a=1" becomes "a=1&b=2".
			for(String name : params.keySet())
			{
				strParams += (strParams.length() > 0 ? "&" : "") + percentEncode(name) + "=" + percentEncode(params.get(name));
			}
			String sig = strMethod + "&" + percentEncode(mURL.split("\\?")[0]) + "&" + percentEncode(strParams);
						
			// A null token gives a key of the form "secret&", with nothing after the ampersand.
			String sigKey = mSecret + "&" + (mToken == null ? "" : mToken);
			String signature = generateSignature(sig, sigKey);
			// URL-encoding makes the Base64 characters +, / and = literal inside the quoted header
			// value.
			signature = URLEncoder.encode(signature.replace("\n", ""), "utf-8");
			
			URL url = new URL(mURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			conn.setRequestMethod(strMethod);
			String strHeaderData = "";
			strHeaderData += "oauth_consumer_key=\"" + mKey + "\", ";
			strHeaderData += "oauth_nonce=\"" + nonce + "\", ";
			strHeaderData += "oauth_signature=\"" + signature + "\", ";
			strHeaderData += "oauth_signature_method=\"HMAC-SHA1\", ";
			strHeaderData += "oauth_timestamp=\"" + timestamp + "\", ";
			strHeaderData += "oauth_version=\"" + oauth_version + "\"";
			conn.setRequestProperty("Authorization", "OAuth " + strHeaderData);
			// Logs every request header set so far; a null header name is skipped.
			Map<String,List<String>> hdrCheck = conn.getRequestProperties();
			for(String s: hdrCheck.keySet())
			{
				if(s == null)
				{
					continue;
				}
				for(String s1 : hdrCheck.get(s))
				{
					Log.i(getClass().getSimpleName(), s + ":" + s1);
				}
			}
			if(postData != null && postData.size()> 0 && strMethod.equalsIgnoreCase("POST"))
			{
                // Uri.Builder percent-encodes each pair and joins them as name=value&name=value,
                // the same pairs that were signed.
                Uri.Builder builder = new Uri.Builder();
                for(String key : postData.keySet())
                {
                	builder.appendQueryParameter(key, postData.get(key));
                }

                String query = builder.build().getEncodedQuery();
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
			}
			else if(bodyText != null)
			{
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(bodyText);
                writer.flush();
                writer.close();
                os.close();
				
			}

			  conn.connect();
			  int responseCode= conn.getResponseCode();
			  String message = conn.getResponseMessage();
			  Log.i(getClass().getSimpleName(), responseCode + " " + message);
			
			is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			

			String line = "";
			// Lines are joined without separators, so newlines in the response are lost.
			while((line = reader.readLine()) != null)
			{
				result += line;
			}
			reader.close();
		}
		catch (Exception e)
		{
			// Any failure, including the IOException getInputStream throws for an error status,
			// ends here; whatever was read before it is returned.
			e.printStackTrace();
		}
		finally
		{
			if(is != null)
			{
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	
	/**
	 * Adjusts URLEncoder's form encoding to the OAuth rules, e.g. "a b*~" becomes "a%20b%2A~"
	 * instead of "a+b*%7E".
	 */
	private static String percentEncode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/**
	 * Seconds since the epoch, as OAuth timestamps require.
	 */
	protected String generateTimestamp() { 
       return Long.toString(System.currentTimeMillis() / 1000L);
    }
	
    protected String generateNonce() {
            // A signed random long in decimal, so it can start with a minus sign.
            return Long.toString(random.nextLong());
    }

    /**
     * Computes the HMAC-SHA1 of the UTF-8 data under the UTF-8 key and returns it Base64-encoded
     * with default flags and trimmed; an encoding failure is rethrown as GeneralSecurityException.
     */
    private static String generateSignature(final String data, final String key) throws GeneralSecurityException {

            byte[] rawHmac;
            try {
                    final SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
                    final Mac mac = Mac.getInstance("HmacSHA1");
                    mac.init(signingKey);

                    rawHmac = mac.doFinal(data.getBytes("UTF-8"));

            } catch (final UnsupportedEncodingException e) {
                    throw new GeneralSecurityException(e);
            }

            final String signature = Base64.encodeToString(rawHmac, 0).trim();

            return signature;
    }
    
    public String getRequestMethod()
    {
    	return strMethod;
    }
    
    /**
     * Must be called before sendRequest to take effect; only a POST method sends and signs the
     * form data.
     */
    public void setRequestMethod(String strMethod)
    {
    	this.strMethod = strMethod;
    }
}
