/*
 * Holds the server URLs, string keys and enums shared by the preference, billing and web code.
 * Names in Fields are used both as preference keys, such as isPro and IndexGateWay, and as request
 * or reply field names in Web. The enums reach the server as their ordinals, so their declared
 * order is part of the data exchanged.
 */
package ir.dralevel.ultrapowersave.logic;

public class C {
	public static final class Constants {
		public static final String ZARINPAL_REQUEST = "http://payline.example/ver1/request.aspx";
		public static final String URL_ZARIN_FUNC = "http://payline.example/ver1/function.aspx";
		public static final String TRUE_ = "True";
		public static final int MIN_API = 11;
		public static final float ALFA = 0.35f;
		/**
		 * Web.postSync treats any err value other than this exact string as a failure and throws
		 * it as the exception message.
		 */
		public static final String NO_ERRORS_MESSAGE = "ir.dralevel.NO_ERRORS_MESSAGE";
		/**
		 * Project.getProductKey appends this to the package name to form the product key.
		 */
		public static final String ProductKey = "googleplay";
	}

	public static final class Fields {
		public static final String IsPurchase = "IsPurchase";
		public static final String GateWay = "GateWay";
		public static final String IndexGateWay = "IndexGateWay";
		public static final String ProductDescription = "ProductDescription";
		public static final String ProductTitle = "ProductTitle";
		public static final String ProductKey = "ProductKey";
		public static final String ProductPrice = "ProductPrice";
		public static final String PackageName = "PackageName";
		public static final String UserId = "UserId";
		public static final String Email = "Email";
		public static final String TellNumber = "TellNumber";
		/**
		 * Every postSync request carries the ordinal of a Functions value under this name.
		 */
		public static final String Func = "Func";
		public static final String trans_id = "trans_id";
		public static final String err = "err";
		public static final String text = "text";
		public static final String app= "app";
        public static final String app1= "app1";
        public static final String app2= "app2";
        public static final String app3= "app3";
		public static final String package_= "package";
        public static final String package1= "package1";
        public static final String package2= "package2";
        public static final String package3= "package3";
		public static final String isRate = "isRate";
		public static final String isPro = "isPro";
		public static final String screenBrightness = "screenBrightness";
		public static final String isLock = "isLock";
		public static final String isLocked = "isLocked";
        public static final String pos= "pos";
        public static final String extra= "extra";
        public final static String isActiveShowcase= "isActiveShowcase";
		public final static String IsEnableGPS= "IsEnableGPS";
	}

	/**
	 * Decides how SimpleAdapter reads SimpleItem.getIcon: as a numeric drawable resource id for
	 * Internal, or as a package name for External.
	 */
	public static enum AppType {
		Internal, External
	}

	/**
	 * Sent as its ordinal in the GateWay query parameter, so WebGate is 0 and MobileGate is 1.
	 */
	public static enum GateWay {
		WebGate, MobileGate
	}

	/**
	 * postSync sends the ordinal, so None is 0, GetProduct 1, IsPurchase 2 and CheckTransaction 3,
	 * and inserting a value shifts every code after it.
	 */
	public static enum Functions {
		None, GetProduct, IsPurchase, CheckTransaction
	}
}
