/*
 * Shows the pro-version offer and purchase state, and checks a payment when the activity is opened
 * by a VIEW intent that carries a trans_id query parameter. onCreate picks one of two flows: init
 * fetches the product text and the purchase status, and verify asks the server whether a
 * transaction succeeded. Both flows do their network work in the doRun step of an AsyncTaskDialog,
 * which returns a Bundle holding either "err" or "text", and postRun fills the screen from that
 * Bundle. The phone and email fields are mirrored into PreferenceManager under "TellNumber" and
 * "Email", and onClick reads those keys when it starts a gateway request. A confirmed purchase
 * writes "isPro" from Project.getEncPro and hides both gateway buttons.
 */
package ir.dralevel.ultrapowersave.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ir.dralevel.common.AsyncTaskDialog;
import ir.dralevel.common.RunnableValue;
import ir.dralevel.data.PreferenceManager;
import ir.dralevel.dialog.ToastEx;
import ir.dralevel.io.IOUtils;
import ir.dralevel.system.Device;
import ir.dralevel.system.Net;
import ir.dralevel.ultrapowersave.logic.C;
import ir.dralevel.ultrapowersave.logic.Project;
import ir.dralevel.ultrapowersave.logic.Web;

import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);

		Intent intent = getIntent();
		String action = intent.getAction();
		// A VIEW intent carries the transaction to check; its trans_id must be present and
		// numeric, because Long.parseLong throws on null or on non-digit text and onCreate would
		// fail.
		if (Intent.ACTION_VIEW.equals(action)) {
			long trans_id = Long.parseLong(intent.getData().getQueryParameter(
					"trans_id"));
			verify(trans_id);
		} else {
			init();
		}
		// The fields are filled after the background task has been started, so they show the saved
		// values while the request runs.
		TextView txtPhone = (TextView) findViewById(R.id.txtPhone);
		TextView txtemail = (TextView) findViewById(R.id.txtemail);
		PreferenceManager pm = new PreferenceManager(this);
		txtPhone.setText(pm.get("TellNumber", ""));
		txtemail.setText(pm.get("Email", ""));
		txtPhone.setHintTextColor(getResources().getColor(
				R.color.WhiteSmoke));
		txtemail.setHintTextColor(getResources().getColor(
				R.color.WhiteSmoke));

		// The watchers are attached after setText so that loading the stored values does not write
		// them back; after that, every edit saves the whole field text at once.
		txtemail.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				PreferenceManager pm = new PreferenceManager(PayActivity.this);
				pm.set("Email", s.toString());
			}
		});

		txtPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				PreferenceManager pm = new PreferenceManager(PayActivity.this);
				pm.set("TellNumber", s.toString());
			}
		});

	}

	private void init() {
		// The background step catches every Exception and returns a Bundle: "err" marks a failure,
		// "text" holds the raw product JSON and "IsPurchase" holds the server's answer.
		RunnableValue doRun = new RunnableValue() {

			@Override
			public Bundle run(Object obj) {
				Bundle b = new Bundle();
				try {
					List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
					// Func carries the ordinal of C.Functions.GetProduct, so reordering that enum
					// changes which server function is called.
					nameValuePairs.add(new BasicNameValuePair("Func", ""
							+ C.Functions.GetProduct.ordinal()));
					nameValuePairs.add(new BasicNameValuePair("ProductKey",
							Project.getProductKey(PayActivity.this)));
					nameValuePairs.add(new BasicNameValuePair("PackageName", ""
							+ getPackageName()));
					nameValuePairs.add(new BasicNameValuePair("UserId", ""
							+ Device.getIMEI(PayActivity.this)));

					HttpPost post = new HttpPost("http://payline.example/ver1/function.aspx");
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));

					HttpParams params = new BasicHttpParams();
					// The connect timeout is 3000 ms and the read timeout is 5000 ms, so a stalled
					// server ends the task within seconds, with the exception message in "err".
					int timeoutConnection = 3000;
					HttpConnectionParams.setConnectionTimeout(params,
							timeoutConnection);
					int timeoutSocket = 5000;
					HttpConnectionParams
							.setSoTimeout(params, timeoutSocket);

					HttpClient client = new DefaultHttpClient(params);

					// The connectivity check runs before execute, so an offline device gets the
					// localized no-internet text rather than a client exception.
					if (!Net.isInternetConnected(PayActivity.this,
							"http://payline.example/ver1/function.aspx")) {
						throw new Exception(getString(R.string.error_nointernet));
					}

					HttpResponse response = (BasicHttpResponse) client
							.execute(post);
					String jsonStr = IOUtils.toString(response.getEntity()
							.getContent());

					List<NameValuePair> valuePurchase = new LinkedList<NameValuePair>();
					valuePurchase.add(new BasicNameValuePair("ProductKey",
							Project.getProductKey(PayActivity.this)));
					valuePurchase.add(new BasicNameValuePair("PackageName", ""
							+ getPackageName()));
					valuePurchase.add(new BasicNameValuePair("UserId", ""
							+ Device.getIMEI(PayActivity.this)));

					JSONObject jo = new JSONObject(jsonStr);
					// The purchase status comes from a second request through Web.postSync with
					// C.Functions.IsPurchase; it is stored before the product error is checked,
					// but the "err" key still decides what postRun shows.
					String isPurchase = Web.postSync(PayActivity.this,
							valuePurchase, C.Functions.IsPurchase);
					b.putString("IsPurchase", isPurchase);
					String err = jo
							.getString("err");
					// Only this exact string counts as success; any other err value is rethrown as
					// the exception message and ends up under "err".
					if (err.equals("ir.dralevel.NO_ERRORS_MESSAGE")) {
						b.putString("text",
								jo.getString("text"));
					} else
						throw new Exception(err);

				} catch (UnknownHostException e) {
					// UnknownHostException is caught before the general case, so name-lookup
					// failures show the same no-internet text as the connectivity check.
					b.putString("err", getString(R.string.error_nointernet));
				} catch (Exception e) {
					b.putString("err", e.getMessage());
				}
				return b;
			}
		};

		RunnableValue postRun = new RunnableValue() {

			@Override
			public Bundle run(Object obj) {
				ToastEx tx = new ToastEx(PayActivity.this,
						R.layout.toast_layout);
				Bundle bundle = (Bundle) obj;
				// "err" takes priority, so a Bundle that holds both keys shows only the error.
				if (bundle.containsKey("err")) {
					tx.toast(bundle.getString("err"), ToastEx.ToastMode.Error);
				} else
					try {
						String text = bundle.getString("text");
						// "text" is a JSON array and only its first object is read; it must hold
						// ProductTitle, ProductPrice and ProductDescription or the JSONException
						// is toasted. For example, title "X" and price "1000" give "X : 1000  "
						// followed by the unit string.
						JSONObject jo = new JSONArray(text).getJSONObject(0);
						TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
						TextView txtDescription = (TextView) findViewById(R.id.txtDescription);
						txtTitle.setText(jo.getString("ProductTitle") + " : "
								+ jo.getString("ProductPrice") + "  "
								+ getString(R.string.unit));

						txtDescription.setText(jo
								.getString("ProductDescription"));

						// Only the exact string "True" switches the title to the pro-version text,
						// hides both gateway buttons and stores the encoded isPro value.
						if (bundle.getString("IsPurchase").equals("True")) {
							txtTitle.setText(getString(R.string.pro_version));
							Button btnZarinGate = (Button) findViewById(R.id.btnZarinGate);
							Button btnUSSD = (Button) findViewById(R.id.btnMobileGate);
							btnZarinGate.setVisibility(View.INVISIBLE);
							btnUSSD.setVisibility(View.INVISIBLE);
							PreferenceManager pm = new PreferenceManager(
									PayActivity.this);
							pm.set("isPro", Project.getEncPro(PayActivity.this));
						}
					} catch (JSONException e) {
						tx.toast(e.getMessage(), ToastEx.ToastMode.Error);
					}
				return null;
			}
		};

		// postRun casts its argument to the Bundle that doRun returned, so both steps must keep
		// the same keys.
		AsyncTaskDialog task = new AsyncTaskDialog(this,
				R.layout.dialog_progress, getString(R.string.string_wait),
				getString(R.string.prompt_connecting),
				AsyncTaskDialog.ProgressType.Circular, R.layout.toast_layout, false, null,
				doRun, postRun, null);
		task.execute();
	}

	/**
	 * trans_id is final so the anonymous steps can capture it; doRun posts it with
	 * C.Functions.CheckTransaction and stores the raw answer under "text".
	 */
	private void verify(final long trans_id) {
		RunnableValue doRun = new RunnableValue() {

			@Override
			public Bundle run(Object obj) {
				Bundle b = new Bundle();
				try {
					List<NameValuePair> valuePurchase = new LinkedList<NameValuePair>();
					valuePurchase.add(new BasicNameValuePair("trans_id", ""
							+ trans_id));
					String checkTransaction = Web.postSync(PayActivity.this,
							valuePurchase, C.Functions.CheckTransaction);
					b.putString("text", checkTransaction);
				} catch (UnknownHostException e) {
					b.putString("err", getString(R.string.error_nointernet));
				} catch (Exception e) {
					b.putString("err", e.getMessage());
				}
				return b;
			}
		};

		RunnableValue postRun = new RunnableValue() {

			@Override
			public Bundle run(Object obj) {
				ToastEx tx = new ToastEx(PayActivity.this,
						R.layout.toast_layout);
				Bundle bundle = (Bundle) obj;
				if (bundle.containsKey("err")) {
					tx.toast(bundle.getString("err"), ToastEx.ToastMode.Error);
				} else
					try {
						String checkTransaction = bundle.getString("text");

						TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
						TextView txtDescription = (TextView) findViewById(R.id.txtDescription);

						// Only the exact string "True" counts as a successful purchase; any other
						// answer shows the failure texts. Both branches append trans_id to the
						// description, for example the success text followed by 12345.
						if (checkTransaction.equals("True")) {
							txtTitle.setText(getString(R.string.success_purchase));
							txtDescription
									.setText(getString(R.string.success_description)
											+ trans_id);
							Button btnZarinGate = (Button) findViewById(R.id.btnZarinGate);
							Button btnUSSD = (Button) findViewById(R.id.btnMobileGate);
							btnZarinGate.setVisibility(View.INVISIBLE);
							btnUSSD.setVisibility(View.INVISIBLE);
							PreferenceManager pm = new PreferenceManager(
									PayActivity.this);
							pm.set("isPro", Project.getEncPro(PayActivity.this));
						} else {
							txtTitle.setText(getString(R.string.unsuccess_purchase));
							txtDescription
									.setText(getString(R.string.unsuccess_description)
											+ trans_id);
						}
					} catch (Exception e) {
						// Catching Exception rather than JSONException also covers a missing
						// "text" value, which would make the equals call throw.
						tx.toast(e.getMessage(), ToastEx.ToastMode.Error);
					}
				return null;
			}
		};

		AsyncTaskDialog task = new AsyncTaskDialog(this,
				R.layout.dialog_progress, getString(R.string.string_wait),
				getString(R.string.prompt_connecting),
				AsyncTaskDialog.ProgressType.Circular, R.layout.toast_layout, false, null,
				doRun, postRun, null);
		task.execute();
	}

	/**
	 * Only btnZarinGate starts a request, passing the email and phone most recently saved by the
	 * field watchers; other view ids do nothing here.
	 */
	public void onClick(View v) {
		PreferenceManager pm = new PreferenceManager(this);
		switch (v.getId()) {
		case R.id.btnZarinGate:
			Web.requestZaripal(this, C.GateWay.WebGate,
					pm.get("Email", ""),
					pm.get("TellNumber", ""));
			break;
		}
	}

	/**
	 * Any activity result, whatever its request or result code, closes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		finish();
	}
}
