package com.melrara.mobileauth.lib.util;

import com.melrara.mobileauth.lib.OTPToken;

import java.util.HashMap;

public class OTPTokenUtils {

private static final String mOTPAuthScheme = "otpauth";
	
	private static final String mQuerySecretKey = "secret";
	private static final String mQueryLoginKey = "loginid";
	private static final String mQueryIssuerKey = "issuer";
	private static final String mQueryAlgorithmKey = "algorithm";
	private static final String mQuerySerialKey = "serial";
	private static final String mQueryDigitsKey = "digits";
	private static final String mQueryCounterKey = "counter";
	private static final String mQueryNameKey = "name";
	private static final String mQueryPeriodKey = "period";
	private static final String mQueryAssociationIDKey = "associd";
	private static final String mQuerySystemName = "systemname";
	
	public static OTPToken getTokenFromURL(String tokenURL){
		tokenURL = tokenURL.replace(mOTPAuthScheme +"://","");
		boolean isTOTP = false;
		// The type path "totp" marks the token as TOTP; everything else is HOTP.
		if(tokenURL.startsWith("totp")){
			 isTOTP = true;
		}
		String queryPath = tokenURL.substring(tokenURL.indexOf("?")+1);//Get the query string....
		// The label is the text after the last colon before '?', or after the type path when it
		// has none, e.g. "totp/Acme:alice?..." and "totp/alice?..." give "alice"; with no '?' the
		// end index is -1 and substring throws.
		String tokenLabel = tokenURL.substring(Math.max(tokenURL.lastIndexOf(":", tokenURL.indexOf("?")), tokenURL.indexOf("/"))+1,tokenURL.indexOf("?")).replace("%20", " ");
	
		String[] queryParams = queryPath.split("&");
		HashMap<String,String> paramMap = new HashMap<String, String>();
		for(String queryParam: queryParams){
			// A parameter without '=' throws ArrayIndexOutOfBoundsException; an empty value is kept
			// as an empty string; a repeated key keeps its last value.
			String[] valArray = queryParam.split("=", -1);
			paramMap.put(valArray[0],valArray[1]);
		}
		
		OTPToken otpToken = new OTPToken();
		// Missing parameters become empty strings, so save never sees null from this parser.
		String algo = paramMap.get(mQueryAlgorithmKey) != null ? paramMap.get(mQueryAlgorithmKey) : "";
		otpToken.setTokenAlgorithm(algo);
		String assocId = paramMap.get(mQueryAssociationIDKey) != null ? paramMap.get(mQueryAssociationIDKey) : "";
		otpToken.setTokenAssociation(assocId);
		String counter = paramMap.get(mQueryCounterKey) != null ? paramMap.get(mQueryCounterKey) : "";
		otpToken.setTokenCounter(counter);
		String digits = paramMap.get(mQueryDigitsKey) != null ? paramMap.get(mQueryDigitsKey) : "";
		otpToken.setTokenDigits(digits);
		String secret = paramMap.get(mQuerySecretKey) != null ? paramMap.get(mQuerySecretKey) : "";
		otpToken.setTokenSecret(secret);
		String period = paramMap.get(mQueryPeriodKey) != null ? paramMap.get(mQueryPeriodKey) : "";
		otpToken.setTokenPeriod(period);
		String issuer = paramMap.get(mQueryIssuerKey) != null ? paramMap.get(mQueryIssuerKey) : "";
		otpToken.setTokenIssuer(issuer);
		String serial = paramMap.get(mQuerySerialKey) != null ? paramMap.get(mQuerySerialKey) : "";
		otpToken.setTokenSerial(serial);
		String loginId = paramMap.get(mQueryLoginKey) != null ? paramMap.get(mQueryLoginKey) : "";
		otpToken.setTokenLogin(loginId);

		String systemname = paramMap.get(mQuerySystemName) != null ? paramMap.get(mQuerySystemName) : "";
		otpToken.setTokenSystemName(systemname);
		
		otpToken.setTokenName(tokenLabel);
		otpToken.setIsTOTP(isTOTP);
		otpToken.setTokenType(isTOTP ? "TOTP": "HOTP");
	
		return otpToken;
	}
	
}
