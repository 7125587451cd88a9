/*
 * Reaches the payment server in two ways. postSync posts form fields synchronously and unwraps a
 * JSON reply. requestZaripal builds a request URL and opens it in whatever app handles
 * ACTION_VIEW. The request URL identifies the app by package name and product key and sends the
 * device IMEI as the user id.
 */
package ir.dralevel.ultrapowersave.logic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.io.IOUtils;
import ir.dralevel.logic.R;
import ir.dralevel.system.Device;
import ir.dralevel.system.Net;
import ir.dralevel.ultrapowersave.logic.C.Constants;
import ir.dralevel.ultrapowersave.logic.C.Fields;
import ir.dralevel.ultrapowersave.logic.C.Functions;
import ir.dralevel.ultrapowersave.logic.C.GateWay;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class Web {

	public static String postSync(Context context,List<NameValuePair> nameValuePairs,Functions func) throws Exception {
		// Appends to the caller's list in place; the value is the function's ordinal, for example
		// "3" for CheckTransaction.
		nameValuePairs.add(new BasicNameValuePair(Fields.Func, ""+func.ordinal()));
		HttpPost post = new HttpPost(Constants.URL_ZARIN_FUNC);
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

		final HttpParams httpParameters = new BasicHttpParams();
		// The connection may take up to 3 seconds to open, and each socket read may wait up to 5
		// seconds.
		final int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		final int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		final HttpClient client = new DefaultHttpClient(httpParameters);
		// Connectivity is checked before any request is sent; when there is none, the exception
		// carries the localized error_nointernet string.
		if (!Net.isInternetConnected(context, Constants.URL_ZARIN_FUNC))
			throw new Exception(context.getString(R.string.error_nointernet));

		// Blocks the calling thread until the reply arrives or a timeout fires.
		BasicHttpResponse response = (BasicHttpResponse) client.execute(post);
		HttpEntity httpEntity = response.getEntity();
		String st = IOUtils.toString(httpEntity.getContent());
		// The reply must be a JSON object with both err and text; getString throws JSONException
		// if either is missing.
		JSONObject jo = new JSONObject(st);
		String err=jo.getString(Fields.err);
		if(!err.equals(Constants.NO_ERRORS_MESSAGE))
			throw new Exception(err);
		return jo.getString(Fields.text);
	}

	public static void requestZaripal(Context context, GateWay g,String email,String tell){
		PreferenceManager pm= new PreferenceManager(context);
		// If the key was never stored, the inner read returns 1, so the outer default is 2;
		// otherwise the stored value is used. Nothing is written back here.
		int index= pm.get(Fields.IndexGateWay, pm.get(Fields.IndexGateWay, 1)+1);
		// Only email and tell go through Uri.encode; spaces anywhere else in the URL become %20
		// through the replace at the end.
		final String url = (Constants.ZARINPAL_REQUEST + "?"
				+ Fields.PackageName + "=" + context.getPackageName()+"&"
				+Fields.ProductKey +"="+Project.getProductKey(context)+"&"
				+Fields.UserId+"="+Device.getIMEI(context)+"&"
				+"index="+index+"&"
				+Fields.Email+"="+Uri.encode(email)+"&"
				+Fields.TellNumber+"="+Uri.encode(tell)+"&"
				+Fields.GateWay+"="+g.ordinal())
				.replace(" ", "%20");
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		// Starts an activity from the given context to open the URL, typically in a browser.
		context.startActivity(i);
	}

}
