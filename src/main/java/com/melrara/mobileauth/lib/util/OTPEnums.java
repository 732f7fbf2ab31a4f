package com.melrara.mobileauth.lib.util;

public class OTPEnums {

	 /**
	  * The database stores the names, "TOTP" and "HOTP", as the token type.
	  */
	 public enum OtpType {
		 TOTP(0), HOTP(1);

	        public final Integer value;
	  
	        private OtpType(Integer value){
	            this.value = value;
	        }
	        
	       
	        /**
	         * Returns null for a null or unknown value.
	         */
	        public static OtpType getEnum(Integer value) {
	            for (OtpType t : values())
	                if (t.value.equals(value))
	                    return t;
	            return null;
	        }
	    }
	
	
}
