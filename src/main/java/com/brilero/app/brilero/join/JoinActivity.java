/*
 * Drives the sign-up screen: it fills the nation spinner from the app language, optionally
 * resolves a referral code from the launching intent, checks ID availability, validates and
 * submits the join form, and on success logs in and opens ProverMainActivity. The referral lookup
 * and the ID check block on NetworkTask.get(). Join and login instead pass a Handler whose message
 * is routed to processHandler or processLoginHandler. The OK button of the join dialog chains into
 * execLogin, which rereads the ID and password fields.
 */
package com.brilero.app.brilero.join;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.login.LoginActivity;
import com.brilero.app.brilero.prover.ProverMainActivity;
import com.brilero.app.brilero.service.RunTimeDay;

import org.json.JSONObject;

public class JoinActivity extends AppBase {
	Button btnJoinClause;
	Button btnJoinPolicy;
	Button btnJoinCheckID;
	Button btnJoin;

	EditText editJoinID, editJoinPW, editJoinPW2, editJoinEmail, editJoinPhone, editJoinReferCode;
	CheckBox chkJoinAgree, chkJoinOpenInfo;
	Spinner spinnerJoinNation;
	Spinner spinnerJoinRoot, spinnerJoinPoi;

	/**
	 * Nothing here changes memAuthType or memAuthYn, so every join request sends "mail" and "0"
	 * for these two fields.
	 */
	String memAuthType = "mail";
	String memAuthYn = "0";

	/**
	 * Filled only when referralInfo gets a non-zero result; the same values are also copied to
	 * defaultRoot and defaultPOI.
	 */
	String ref_rootCode ,ref_poiCode;

	String refcode;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join);

		//화면의 방향을 세로방향으로 고정시킨다.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.initd(this);

		editJoinID = (EditText) findViewById(R.id.editJoinID);
		editJoinPW = (EditText) findViewById(R.id.editJoinPW);
		editJoinPW2 = (EditText) findViewById(R.id.editJoinPW2);
		editJoinEmail = (EditText) findViewById(R.id.editJoinEmail);
		editJoinPhone = (EditText) findViewById(R.id.editJoinPhone);
		// editJoinReferCode must be bound before referralInfo runs below, since both of its result
		// branches write to this field.
		editJoinReferCode = (EditText) findViewById(R.id.editJoinReferCode);

		chkJoinAgree = (CheckBox) findViewById(R.id.chkJoinAgree);

		spinnerJoinNation = (Spinner)findViewById(R.id.spinnerJoinNation);

		btnJoinCheckID = (Button) findViewById(R.id.btnJoinCheckID);
		btnJoinClause = (Button) findViewById(R.id.btnJoinClause);
		btnJoinPolicy = (Button) findViewById(R.id.btnJoinPolicy);
		btnJoin = (Button) findViewById(R.id.btnJoin);

		Intent intent = getIntent();
		// nvl turns a missing extra into an empty string, so an intent without "refcode" skips the
		// referral lookup.
		refcode = Util.nvl(intent.getStringExtra("refcode"));
		Log.d("aaacccc",refcode);

		//기본선택값 지정
		if (refcode.length()>0) {
			// referralInfo blocks on its request, so onCreate reaches the spinner setup only after
			// that reply, or its exception, has been handled.
			referralInfo(refcode);
		}


		NationList = super.getAppInitNation();
		// "82" is the fallback: app_lang "jpn" picks "81", and a language not in the switch keeps
		// "82".
		nationCode = "82";
		switch(app_lang) {
			case "eng" : nationCode = "1"; break;
			case "chn" : nationCode = "86"; break;
			case "jpn" : nationCode = "81"; break;
			case "esp" : nationCode = "34"; break;
		}


		//스피너후 설정 세팅
		ArrayAdapter nationAdapter = new ArrayAdapter(this, R.layout.view_spinner_item_white, NationList);
		nationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerJoinNation.setAdapter(nationAdapter);

		spinnerJoinNation.setSelection(findIndexOf(NationList,nationCode));
	}

	//이용약관
	public void btnJoinClause_click(View v) {
		// Opens the page in whatever app handles ACTION_VIEW. The two handlers below differ only
		// in the page name, and all three build the path from app_path.
		Uri uri = Uri.parse("https://service.example/brilero/"+ app_path +"/clause.do");
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(intent);
	}
	//개인정보취급방침
	public void btnJoinPolicy_click(View v) {
		Uri uri = Uri.parse("https://service.example/brilero/"+ app_path +"/policy.do");
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(intent);
	}
	//위치기반이용약관
	public void btnJoinLocation_click(View v) {
		Uri uri = Uri.parse("https://service.example/brilero/"+ app_path +"/location.do");
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(intent);
	}



	//중복체크
	public void btnJoinCheckID_click(View v) throws Exception {
		// nvl with "" guards the text, so an empty field takes the toast branch and no request is
		// sent.
		String mem_id = Util.nvl(editJoinID.getText().toString(),"");
		if(mem_id.length() == 0) {
			Util.showToast(this, getString(R.string.join_alert_mem_id));
			editJoinID.requestFocus();
		}
		else {
			// Unlike the other requests, this one omits app_path, sends mem_id unencrypted and
			// parses the reply without base64dec.
			String callback = super.domain + "/brilero/prover_checkID.do";
			ContentValues values = new ContentValues();

			values.put("mem_id", mem_id);
			values.put("mem_uuid", super.uuid);

			NetworkTask networkTask = new NetworkTask(callback, values, this);
			String result_str = getString(R.string.string_error_server);
			try {
				// get() waits for the reply before the dialog is built. If any step throws,
				// result_str keeps the server error.
				String result = networkTask.execute().get();
				JSONObject jarray = new JSONObject(result);
				int resultCode = jarray.getInt("result");
				// A result of 0 shows the ID as available, -1 shows one message, and any other
				// non-zero value shows the other.
				result_str = "사용 가능한 ID 입니다.";
				if(resultCode != 0) {
					if(resultCode == -1) result_str = getString(R.string.join_alert_mem_id_include);
					else result_str = getString(R.string.join_alert_mem_id_no);
				}
			} catch (Exception e) {
				Log.d("error", e.getMessage());
			}
			// The dialog is shown on every path past the empty check, including failures, where it
			// carries the server error text.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(R.string.alert_title_notice));
			builder.setMessage(result_str);

			builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			});

			alertDialog = builder.create();
			alertDialog.show();
		}
	}


	//추천인체크(추천인 정보 결과)
	protected void referralInfo(String refCode) {
		// The code is encrypted with encKey, and the reply is base64dec'd before its result,
		// message, root_code and poi_cd are read.
		String callback = super.domain + "/"+ app_path +"/app/prover/referralInfo.do";
		ContentValues values = new ContentValues();
		values.put("refcode", Util.encrypt(refCode,encKey));
		values.put("mem_uuid", uuid);

		NetworkTask networkTask = new NetworkTask(callback, values, this);

		String result_str = "";
		try {
			// get() makes this synchronous, and any failure in the request, decoding or JSON is
			// only logged, leaving the referral field untouched.
			String result = networkTask.execute().get();
			result = Util.base64dec(result,encKey);
			JSONObject jarray = new JSONObject(result);

			int resultCode = jarray.getInt("result");
			result_str = jarray.getString("message");

			// On 0 no codes are stored; the server message is shown, and OK clears and focuses the
			// referral field.
			if (resultCode == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getString(R.string.alert_title_notice));
				builder.setMessage(result_str);

				builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						editJoinReferCode.setText("");
						editJoinReferCode.requestFocus();
					}
				});

				alertDialog = builder.create();
				alertDialog.show();
			}
			else{
				// Any non-zero result is taken as a match; a missing root_code or poi_cd throws
				// into the catch and skips the setText below.
				ref_rootCode = jarray.getString("root_code");
				ref_poiCode = jarray.getString("poi_cd");
				defaultRoot = ref_rootCode;
				defaultPOI = ref_poiCode;

				//추천인 이펙트표시
				editJoinReferCode.setText(refCode);
			}
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}
	}


	//회원가입
	public void btnJoin_click(View v) throws Exception {
		String mem_id = Util.nvl(editJoinID.getText().toString(),"");
		String mem_password = Util.nvl(editJoinPW.getText().toString(),"");
		String mem_password2 = Util.nvl(editJoinPW2.getText().toString());
		String mem_email = Util.nvl(editJoinEmail.getText().toString());
		String mem_nation = Util.nvl(spinnerJoinNation.getSelectedItem());
		String mem_phone = Util.nvl(editJoinPhone.getText().toString());
		String mem_parentID = Util.nvl(editJoinReferCode.getText().toString());
		String mem_authType = memAuthType;
		String mem_authYn = memAuthYn;
		// mem_nation becomes the value findValueOf returns for the selected item, and that value
		// is what the empty check and the request use.
		mem_nation = super.findValueOf(NationList,mem_nation);

		// The captcha is fetched before validation, so each click calls getCaptcha even when a
		// check below stops the submit.
		String captcha = super.getCaptcha(this);


		// Checks run in this order and only the first failure is reported, with focus moved to its
		// field; a blank ID plus a blank email shows only the ID toast.
		if(mem_id.length() == 0) {
			Util.showToast(this, getString(R.string.join_alert_mem_id));
			editJoinID.requestFocus();
		}
		else if(mem_password.length() == 0) {
			Util.showToast(this, getString(R.string.join_alert_mem_password));
			editJoinPW.requestFocus();
		}
		else if(mem_password2.length() == 0) {
			Util.showToast(this, getString(R.string.join_alert_mem_password2));
			editJoinPW2.requestFocus();
		}
		else if(!mem_password.equals(mem_password2)) {
			Util.showToast(this, getString(R.string.join_alert_mem_password_equal));
			editJoinPW2.requestFocus();
		}
		else if(mem_email.length() == 0) {
			Util.showToast(this, getString(R.string.join_alert_mem_email));
			editJoinEmail.requestFocus();
		}
		else if(mem_nation.length() == 0) {
			Util.showToast(this, getString(R.string.join_alert_mem_nation));
			spinnerJoinNation.requestFocus();
		}
		else if(mem_phone.length() == 0) {
			Util.showToast(this, getString(R.string.join_alert_mem_phone));
			editJoinPhone.requestFocus();
		}
		else if(mem_parentID.length() == 0) {
			Util.showToast(this, getString(R.string.join_alert_mem_refcode));
			editJoinReferCode.requestFocus();
		}
		else if(!(chkJoinAgree.isChecked())) {
			Util.showToast(this, getString(R.string.join_alert_privateYn));
			chkJoinAgree.requestFocus();
		}
		else {
			String callback = super.domain + "/"+ app_path +"/app/prover/proverJoinProcess.do";
			ContentValues values = new ContentValues();



			// Every member field plus the captcha goes out encrypted with encKey; only mem_uuid is
			// sent as is.
			values.put("mem_id", Util.encrypt(mem_id,encKey));
			values.put("mem_password", Util.encrypt(mem_password,encKey));
			values.put("mem_email", Util.encrypt(mem_email,encKey));
			values.put("mem_nation", Util.encrypt(mem_nation,encKey));
			values.put("mem_phone",Util.encrypt(mem_phone,encKey));
			values.put("mem_parentID", Util.encrypt(mem_parentID,encKey));
			values.put("mem_authType", Util.encrypt(mem_authType,encKey));
			values.put("mem_authYn", Util.encrypt(mem_authYn,encKey));
			values.put("mem_uuid",super.uuid);

			values.put("captcha",Util.encrypt(captcha,encKey));

			// Unlike the ID check, no get() follows execute(), so this method returns without
			// waiting and the result is handled through handler.
			NetworkTask networkTask = new NetworkTask(callback, values,this, handler);
			try {
				networkTask.execute();
			} catch (Exception e) {
				Log.d("error", e.getMessage());
			}
		}
	}

	/**
	 * Created during field initialisation, so the Handler binds to the Looper of the thread
	 * constructing the activity; nvl turns a null msg.obj into "", which processHandler reports as
	 * a server error.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			processHandler(Util.nvl(msg.obj));
		}
	};

	private void processHandler(String result) {
		String result_str = "";
		try {
			if (result.equals("")) {
				Util.showToast(this, getString(R.string.string_error_server));
				return;
			} else {
				result = Util.base64dec(result, encKey);
				JSONObject jarray = new JSONObject(result);
				int resultCode = jarray.getInt("result");
				result_str = jarray.getString("message");

				// builder is not declared in this class, so the inherited instance is reused and
				// reconfigured here.
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getString(R.string.alert_title_notice));
				builder.setMessage(result_str);

				//가입 성공 시 확인을 누르면 자동 로그인한다.
				builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only a result of exactly 1 logs in; any other code just closes the
						// dialog. The listener captures resultCode, which is why it must stay
						// effectively final.
						if(resultCode == 1) {
							execLogin();
						}
					}
				});

				alertDialog = builder.create();
				alertDialog.show();
			}
		}catch(Exception e) {
			Log.d("error", e.getMessage());
		}
	}

	/**
	 * Starts LoginActivity without finishing this one, so Back returns to the join form.
	 */
	public void btnJoinCancel_click(View v) throws Exception {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}


	/**
	 * Reads the ID and password back from the form rather than from the join request, so an edit
	 * made before OK changes the credentials sent.
	 */
	private void execLogin() {
		String mem_id = Util.nvl(editJoinID.getText().toString(),"");
		String mem_password = Util.nvl(editJoinPW.getText().toString(),"");

		String callback = super.domain + "/" + app_path +"/app/brilero/prover_LoginProcess.do";
		ContentValues values = new ContentValues();

		values.put("mem_id", Util.encrypt(mem_id,encKey));
		values.put("mem_password", Util.encrypt(mem_password,encKey));
		values.put("mem_uuid", uuid);
		values.put("mem_os", Util.getOSVersion());

		NetworkTask networkTask = new NetworkTask(callback, values,this, loginHandler);
		try {
			networkTask.execute();
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}
	}

	/**
	 * Same pattern as handler, but msg.obj is cast straight to String without nvl.
	 */
	@SuppressLint("HandlerLeak")
	private Handler loginHandler = new Handler(){
		public void handleMessage(Message msg){
			String result = (String) msg.obj;
			processLoginHandler(result);
		}
	};

	/**
	 * The login reply is parsed as plain JSON with no base64dec, and any non-zero result counts as
	 * success, unlike the join dialog's test for exactly 1.
	 */
	private void processLoginHandler(String result) {
		SharedPreferences pref = getSharedPreferences("pref_login", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		try {
			JSONObject jarray = new JSONObject(result);
			int resultCode = jarray.getInt("result");
			if(resultCode != 0) {
				// mem_id here is not a local, and the server's ID is encrypted with encKey before
				// being stored.
				mem_id = jarray.getString("mem_id");
				mem_id = Util.encrypt(mem_id,encKey);
				String mem_encid = jarray.getString("mem_encid");
				String poi_cd = Util.nvl(jarray.getString("poi_cd"));
				boolean runTimeFlag = jarray.optBoolean("runTimeFlag",false);

				//로그인 정보를 SharedPreferences 에 저장
				editor.putString("mem_id", mem_id);          // KEY, VALUE형식으로 SharedPreferences 에 저장
				editor.putString("mem_encid", mem_encid);    // KEY, VALUE형식으로 SharedPreferences 에 저장
				editor.putString("mem_encid", mem_encid);    // KEY, VALUE형식으로 SharedPreferences 에 저장
				editor.putBoolean("mem_login", true);
				editor.putString("poi_cd", poi_cd);

				//runtime 만들기
				RunTimeDay runTimeDay = new RunTimeDay();
				// A runtime record is saved with 0, the encrypted mem_id and the device UUID
				// before the dashboard starts.
				runTimeDay.saveRunTime(this, 0, mem_id, Util.getStrUUID(this));

				//다음으론 메인대쉬보드호출
				Intent intent = new Intent(this, ProverMainActivity.class);
				startActivity(intent);
			}
		} catch(Exception e) {
			Log.d("error", e.getMessage());
			Util.showToast(this, getString(R.string.string_error_server));
		}
		// commit runs after the try, so it also runs on a zero result with nothing staged, and
		// after an exception it writes whatever puts were made before it.
		editor.commit();
	}
}
