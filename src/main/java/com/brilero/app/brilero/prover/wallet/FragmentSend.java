/*
 * Lets a signed-in user pick one of their addresses, see its balance, and send coins to another
 * address after checking that address with a node. onCreateView inflates the form and calls
 * getProverAddress, whose reply arrives in handler and fills the spinner; each spinner selection
 * saves the index and calls getAccounts for the balance. The send path runs from onClick to
 * checkAddress, then to the file picker and onActivityResult, then to btnSendComfirm, which
 * validates and confirms, and xscSendProcess, which decrypts the chosen JSON file and posts the
 * transfer, whose reply reaches sendProcessHandler. The fields checkAddress, checkedAddress,
 * selectAddress and jsonFile carry state between these steps and are reset after a successful
 * send.
 */
package com.brilero.app.brilero.prover.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.base.NetworkTaskGet;
import com.brilero.app.brilero.base.ProverBase;
import com.brilero.app.brilero.base.ProverFragment;
import com.brilero.app.brilero.common.FileManager;
import com.brilero.app.brilero.common.FilePath;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.common.seed.AES128;
import com.brilero.app.brilero.prover.setting.ProverSettingAddressActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSend extends ProverFragment implements View.OnClickListener {
	private AppBase appBase;
	View view; // LayoutInflater 를 이용해서 생성한 View를 메소드간 참조
	Spinner spinnerSendProverAddress;
	/**
	 * Filled by processHandler in the same order as addrList, so one spinner position indexes
	 * both; it is null until the first address reply arrives, and getAccounts needs it set.
	 */
	ArrayList<Map<String, Object>> addressList = null;

	Button btnSendCreateAddress;
	Button btnSendCheckAddress;
	Button btnSendCheckFile;
	Button btnSendComfirm;

	TextView textSendCheckAddress;

	EditText editSendAddress;
	EditText editSendXsc;
	EditText editSendPassword;

	/**
	 * Path of the key file chosen in onActivityResult; null means no file is chosen yet, and
	 * btnSendComfirm then offers the picker instead of sending.
	 */
	String jsonFile;

	String xsc_address;

	/**
	 * Set to true only by a code-200 answer from the address check and cleared after a successful
	 * send; btnSendComfirm also requires checkedAddress to match the typed recipient.
	 */
	boolean checkAddress = false;
	String checkedAddress; // the recipient that checkAddress set the flag for

	/**
	 * Display labels for the spinner, one per entry in addressList, some carrying the default tag.
	 */
	List<String> addrList;

	LinearLayout sendNotAddress;
	LinearLayout sendOkAddress;

	TextView tvSendProverXsc; // xsc

	/**
	 * Raw address of the selected spinner entry, set by getAccounts only when the core server
	 * answers; it is used as the sender and as the name the key file must have.
	 */
	String selectAddress;

	/**
	 * Base folder for the picker's starting location; onClick appends "brilero/" and a name cut
	 * from the spinner label.
	 */
	private String RootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

	public static FragmentSend newInstance() {
		return new FragmentSend();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getActivity().setTitle(getString(R.string.string_menu_send));
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		String host = getString(R.string.host);
		Util.checkServer(getActivity(), host, 80);

		// getProverAddress reads domain, app_path and uuid from appBase, so the fragment needs an
		// "appBase" parcelable argument before its view is created.
		if(getArguments() != null) {
			appBase = getArguments().getParcelable("appBase");
		}

		view = inflater.inflate(R.layout.fragment_send, container, false);

		sendNotAddress = view.findViewById(R.id.sendNotAddress);
		sendOkAddress = view.findViewById(R.id.sendOkAddress);

		tvSendProverXsc = view.findViewById(R.id.tvSendProverXsc);

		spinnerSendProverAddress = view.findViewById(R.id.spinnerSendProverAddress);
		spinnerSendProverAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The chosen index is kept under "ProverMainAddress" in the "pref_login"
				// preferences so processHandler can restore it; it is written only when it
				// changed, but the balance is reloaded on every selection.
				SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
				int ProverMainAddress = pref.getInt("ProverMainAddress", -1);
				if(ProverMainAddress != position) { // 메인주소가 바뀐 경우만 저장
					spinnerSendProverAddress.setSelection(position);
					SharedPreferences.Editor editor = pref.edit();
					editor.putInt("ProverMainAddress", position);
					editor.commit();
				}
				getAccounts();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btnSendCreateAddress = view.findViewById(R.id.btnSendCreateAddress);
		btnSendCheckAddress = view.findViewById(R.id.btnSendCheckAddress);
		btnSendCheckFile = view.findViewById(R.id.btnSendCheckFile);
		btnSendComfirm = view.findViewById(R.id.btnSendComfirm);

		textSendCheckAddress = view.findViewById(R.id.textSendCheckAddress);

		editSendAddress = view.findViewById(R.id.editSendAddress);
		editSendXsc = view.findViewById(R.id.editSendXsc);
		editSendPassword = view.findViewById(R.id.editSendPassword);

		btnSendCreateAddress.setOnClickListener(this);
		btnSendCheckAddress.setOnClickListener(this);
		btnSendCheckFile.setOnClickListener(this);
		btnSendComfirm.setOnClickListener(this);

		textSendCheckAddress.setVisibility(View.GONE);

		// The address list loads asynchronously, so the spinner and balance are filled only once
		// handler receives the reply.
		getProverAddress();

		return view;
	}

	/**
	 * 선택된 주소의 잔액 조회
	 */
	private void getAccounts() {
		SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
		String xsc_core_host = pref.getString("core_server", "");

		// When the core host is unreachable the method stops after a toast, leaving selectAddress
		// and the balance text as they were.
		if(!Util.checkServer(xsc_core_host, Util.nvl(getString(R.string.xsc_core_port), 0))) {
			Util.showToast(getActivity(), getString(R.string.string_error_server));
		} else {
			int position = spinnerSendProverAddress.getSelectedItemPosition();
			// The position indexes addressList, which holds the raw address without the default
			// tag that the spinner label may carry.
			selectAddress = Util.nvl(addressList.get(position).get("xsc_address"));

			String xsc_accounts = String.format(
					"%s://%s:%s/api/accounts?address=%s",
					getString(R.string.xsc_protocol),
					xsc_core_host,
					getString(R.string.xsc_core_port),
					selectAddress
			);

			NetworkTaskGet networkTaskGet = new NetworkTaskGet(xsc_accounts);;

			try {
				// get() waits for the request to finish, so the balance is set before the method
				// returns.
				String rstValue = networkTaskGet.execute().get();

				JSONObject jsonObject = new JSONObject(rstValue);
				JSONArray accountsArray = (JSONArray) jsonObject.get("data");

				// Only the first account's balance is shown; an empty data array leaves the text
				// unchanged, and a parse failure is only logged.
				if(accountsArray != null && accountsArray.length() > 0) {
					String xsc_coin = accountsArray.getJSONObject(0).getString("balance");
					// The raw balance is divided by 10^8, so "150000000" becomes 1.5, which %,f
					// prints as 1.500000 with grouping separators for large values.
					BigDecimal divResult = new BigDecimal(xsc_coin).divide(new BigDecimal(100000000));

					tvSendProverXsc.setText(String.format("%s : %,f XSC", getString(R.string.string_send_prover_addressXsc), divResult));
				}
			} catch (Exception e) {
				Log.d("error", e.getMessage());
			}
		}
	}

	/**
	 * Prover Address 조회
	 */
	private void getProverAddress() {
		SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
		String mem_id = pref.getString("mem_id", "");

		// The request sends the member id from preferences and the device uuid; the JSON reply
		// comes back through handler as a String in msg.obj.
		String api_url = appBase.domain + "/" + appBase.app_path + "/app/prover/proverAddress2.do";

		ContentValues values = new ContentValues();
		values.put("mem_id", mem_id);
		values.put("mem_uuid", appBase.uuid);

		NetworkTask networkTask = new NetworkTask(api_url, values, getActivity(), handler);
		try {
			networkTask.execute();
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}
	}

	/**
	 * Passes the reply NetworkTask posts for getProverAddress on to processHandler; msg.obj is
	 * cast to String.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String rstValue = (String) msg.obj;
			processHandler(rstValue);
		}
	};

	private void processHandler(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);

			// Any result other than 1 triggers a re-login with the stored values: if that fails
			// the user is logged out, otherwise the address request is sent again and its reply
			// passes through this same check.
			if(jsonObject.getInt("result") != 1) {
				ProverBase base = new ProverBase();

				Map<String, Object> auto_login_param = new HashMap<String, Object>();
				auto_login_param.put("activity", getActivity());
				auto_login_param.put("domain", appBase.domain);
				auto_login_param.put("app_path", appBase.app_path);
				auto_login_param.put("uuid", appBase.uuid);
				auto_login_param.put("encKey", appBase.encKey);

				if(!base.getReAuthLogin(auto_login_param)) {
					super.logoutNoUUID(getActivity());
				} else {
					getProverAddress();
				}

			} else {
				// Both lists are rebuilt from scratch for each reply, so entries from an earlier
				// reply never remain.
				addrList = new ArrayList<String>();
				addressList = new ArrayList<Map<String, Object>>();

				JSONArray mem_address_json = jsonObject.getJSONArray("mem_address");

				if(mem_address_json.length() == 0) {
					sendNotAddress.setVisibility(View.VISIBLE);
					sendOkAddress.setVisibility(View.GONE);
				} else {
					sendNotAddress.setVisibility(View.GONE);
					sendOkAddress.setVisibility(View.VISIBLE);

					for (int i = 0; i < mem_address_json.length(); i++) {
						// Each entry keeps the raw address under xsc_address and a label under
						// addressNM; an entry whose xsc_isDefault is 1 gets the default tag
						// appended to its label only.
						JSONObject tmpInfois = new JSONObject(mem_address_json.getString(i));

						String addressNM = tmpInfois.getString("xsc_address");

						if (tmpInfois.optInt("xsc_isDefault", 0) == 1) {
							addressNM = addressNM + " (" + getString(R.string.string_reward_account_default) + ")";
						}

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("xsc_address", tmpInfois.getString("xsc_address"));
						map.put("addressNM", addressNM);

						addressList.add(map);
						addrList.add(addressNM);
					}

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.view_spinner_item, addrList);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					spinnerSendProverAddress.setAdapter(adapter);

					SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Activity.MODE_PRIVATE);

					// A saved index past the end of the new list, for example 3 when only two
					// addresses come back, falls back to the first entry.
					int position = pref.getInt("ProverMainAddress", 0);
					spinnerSendProverAddress.setSelection(position < addressList.size() ? position : 0);
				}
			}
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSendCreateAddress: // 주소 생성
				Intent intent = new Intent(getActivity(), ProverSettingAddressActivity.class);
				intent.putExtra("AddrReturn", "send");
				startActivity(intent);
				break;
			case R.id.btnSendCheckAddress: // 주소 체크
				checkAddress();
				break;

			case R.id.btnSendCheckFile: // JSON 파일 찾기
				// Everything after the last "L" of the label is dropped; a label without "L" gives
				// an empty name, since lastIndexOf returns -1 and the end index becomes 0.
				String fileAddress = spinnerSendProverAddress.getSelectedItem().toString();
				fileAddress = fileAddress.substring(0,fileAddress.lastIndexOf("L")+1);
				Uri uri = Uri.parse(RootDir+"brilero/"+fileAddress);

				Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				openIntent.addCategory(Intent.CATEGORY_OPENABLE);
				openIntent.setDataAndType(uri, "application/*");

				startActivityForResult(Intent.createChooser(openIntent, "Select json"), 1);

				break;

			case R.id.btnSendComfirm: // 송금 확인
				btnSendComfirm();
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful pick from the chooser with request code 1 is taken; cancelling keeps
		// any earlier jsonFile.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();

			// The content Uri is turned into a file path because xscSendProcess reads the file by
			// path through FileManager.
			String strPath = FilePath.getPath(getActivity(), uri);

			jsonFile = strPath;

			Util.showToast(getActivity(), Util.getFileName(strPath));
		}
	}

	/**
	 * address 체크
	 */
	private void checkAddress() {
		String address = editSendAddress.getText().toString();

		address = Util.nvl(address);

		// Empty input stops here with a toast and focus on the field, before any request is made.
		if(address.length() == 0) {
			Util.showToast(getActivity(), getString(R.string.send_alert_address));
			editSendAddress.requestFocus();
			return;
		}
		String addressSpinner = spinnerSendProverAddress.getSelectedItem().toString();
		// Text equal to the selected spinner label is refused with the same-address message.
		if(address.equals(addressSpinner)) {
			Util.showToast(getActivity(), getString(R.string.send_alert_address_equal));
			editSendAddress.requestFocus();
			return;
		}

		SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
		String forger_node_host = pref.getString("api_server", "");

		String send_address = String.format(
				"%s://%s:%s/api/validAddress/%s",
				getString(R.string.xsc_protocol),
				forger_node_host,
				getString(R.string.xsc_api_port),
				address
		);

		// The node's validAddress endpoint is called with the typed text, and get() blocks until
		// the answer arrives.
		NetworkTaskGet networkTaskGet = new NetworkTaskGet(send_address, getActivity());

		try {
			String rstValue = networkTaskGet.execute().get();

			JSONObject jsonObject = new JSONObject(rstValue);
			int code = jsonObject.getInt("code");
			String context = jsonObject.getString("context");

			// Green is set first and replaced by red only for a failed check, so the colour
			// follows the returned code.
			textSendCheckAddress.setTextColor(Color.parseColor("#FF46af06"));

			// A code-200 answer records both the flag and the exact text checked, so
			// btnSendComfirm can tell whether the field changed afterwards; a network or parse
			// error is only logged and keeps the earlier result.
			if(code == 200) {
				checkAddress = true;
				checkedAddress = address;
				textSendCheckAddress.setText(context);

			} else {
				checkAddress = false;
				textSendCheckAddress.setTextColor(Color.parseColor("#FFf43223"));
				textSendCheckAddress.setText(context);
			}

			textSendCheckAddress.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}
	}

	public void btnSendComfirm() {
		// Checks run in a fixed order, each stopping at the first problem with a toast: recipient
		// present, recipient not the sender, amount present, decimals, secret key, key file, file
		// name, then the address check.
		String addressTo = Util.nvl(editSendAddress.getText().toString());
		String xsc = Util.nvl(editSendXsc.getText().toString());
		String aesPassword = Util.nvl(editSendPassword.getText().toString());

		if(addressTo.length() == 0) {
			Util.showToast(getActivity(), getString(R.string.send_alert_address));
			editSendAddress.requestFocus();
			return;
		}

		if(addressTo.equals(selectAddress)) {
			Util.showToast(getActivity(), getString(R.string.send_alert_address_equal));
			editSendAddress.requestFocus();
			return;
		}

		if(xsc.length() == 0) {
			Util.showToast(getActivity(), getString(R.string.send_alert_xsc));
			editSendXsc.requestFocus();
			return;
		}

		// Decimals are counted after the first dot: "1.123456789" has nine and is refused, while
		// "1.5" or "2" pass.
		String xscArray[] = xsc.split("\\.");

		if(xscArray != null && xscArray.length > 1) {
			if(xscArray[1] != null) {
				if(xscArray[1].length() > 8) { // 소수점 이하 8자리까지
					Util.showToast(getActivity(), getString(R.string.send_alert_xsc_point));
					editSendXsc.requestFocus();
					return;
				}
			}
		}

		if(aesPassword.length() == 0) {
			Util.showToast(getActivity(), getString(R.string.send_alert_secretkey));
			editSendPassword.requestFocus();
			return;
		} else if(aesPassword.length() < 16) {
			Util.showToast(getActivity(), getString(R.string.send_alert_secretkey_limit));
			editSendPassword.requestFocus();
			return;
		}

		// With no key file chosen, the dialog's OK button clicks btnSendCheckFile to open the
		// picker, and the send must then be started again.
		if(jsonFile == null) { // 파일 선택 안한 경우
			AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setMessage(getString(R.string.send_alert_json));
			dialog.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					btnSendCheckFile.callOnClick();
				}
			});
			dialog.create().show();
			return;
		}

		// The chosen file's name must equal the raw sender address exactly, tying the key file to
		// the selected sender.
		String jsonFileNM = Util.getFileName(jsonFile);
		if(!jsonFileNM.equals(selectAddress)) { // addr 문제 (selectAddress is unset while the node is unreachable)
			Util.showToast(getActivity(), getString(R.string.send_alert_json_not_address));
			return;
		}

		if(checkAddress == false || !addressTo.equals(checkedAddress)) { // also when the field was edited after the check
			Util.showToast(getActivity(), getString(R.string.send_alert_address_check));
			return;
		}

		if(checkAddress) {
			try {
				// The confirmation text fills the resource format with amount then recipient; only
				// the dialog's OK button starts xscSendProcess, with the current selectAddress as
				// sender.
				String message = String.format(getString(R.string.send_alert_message), xsc, addressTo);

				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setTitle(getString(R.string.alert_title_notice));
				alert.setMessage(message);
				alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						xscSendProcess(selectAddress, addressTo, xsc, aesPassword);
					}
				});
				alertDialog = alert.create();
				alertDialog.show();
			} catch (Exception e) {
				Log.d("error", e.getMessage());
			}
		}
	}

	/**
	 * Used for both decryption failures in xscSendProcess: an exception while decrypting and an
	 * empty passphrase.
	 */
	private  void showSecretAlert(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setMessage(getString(R.string.send_alert_secretkey_wrong));
		dialog.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog = dialog.create();
		alertDialog.show();
	}

	/**
	 * 전송
	 * @param senderId
	 * @param recipientId
	 * @param strAmount
	 * @param aesPassword
	 */
	private void xscSendProcess(String senderId, String recipientId, String strAmount, String aesPassword) {
		// JSON 파일 읽기
		String readFile = FileManager.readFile(jsonFile);
		// The file is read from the path in jsonFile; a read or JSON parse failure falls to the
		// outer catch and is only logged.
		try {
			JSONObject jsonObject = new JSONObject(readFile);

			String privateKey = "";
			String firstPassphrase = "";
			String secondPassphrase = "";

			// Any failure here, including a missing privateKey entry or a wrong secret key, shows
			// the secret-key alert and ends the send.
			try {
				AES128 aesCipher = new AES128(aesPassword);
				privateKey = jsonObject.getString("privateKey");
				// Missing passphrases default to empty strings before decryption, and empty
				// results are refused just below.
				firstPassphrase = jsonObject.optString("firstPassphrase", "");
				secondPassphrase = jsonObject.optString("secondPassphrase", "");


				privateKey = aesCipher.decrypt(privateKey);
				firstPassphrase = aesCipher.decrypt(firstPassphrase);
				secondPassphrase = aesCipher.decrypt(secondPassphrase);
			} catch (Exception e) {
				showSecretAlert();

				Log.d("Error decrypt", "////// secretKey //////");
				return;
			}

			if(Util.nvl(firstPassphrase).equals("") || Util.nvl(secondPassphrase).equals("")) {
				showSecretAlert();
				return;
			}

			SharedPreferences pref = getActivity().getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
			String forger_node_host = pref.getString("api_server", "");

			// The api node must answer on its port before the transfer is posted; otherwise a
			// network error dialog is shown and no request is sent.
			if(!Util.checkServer(forger_node_host, Util.nvl(getString(R.string.xsc_api_port), 0))) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setMessage(getString(R.string.string_error_network));
				dialog.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog = dialog.create();
				alertDialog.show();
			} else {
				String xsc_send_url = String.format(
						"%s://%s:%s/api/transfer",
						getString(R.string.xsc_protocol),
						forger_node_host,
						getString(R.string.xsc_api_port)
				);

				// The amount goes as the typed decimal text, the two decrypted passphrases travel
				// with the request, and the reply is delivered to sendHandler.
				ContentValues values = new ContentValues();
				values.put("senderId", senderId);
				values.put("recipientId", recipientId);
				values.put("amount", strAmount);
				values.put("firstPassphrase", Util.nvl(firstPassphrase));
				values.put("secondPassphrase", Util.nvl(secondPassphrase));

				NetworkTask networkTask = new NetworkTask(xsc_send_url, values, getActivity(), sendHandler);
				try {
					networkTask.execute();
				} catch (Exception e) {
					Log.d("error", e.getMessage());
				}
			}
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}
	}

	private Handler sendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reply is passed through Util.nvl, and sendProcessHandler treats an empty result
			// as a server error.
			String rstValue = Util.nvl(msg.obj);

			sendProcessHandler(rstValue);
		}
	};

	private void sendProcessHandler(String jsonString) {
		try {
			if(jsonString.equals("")) {
				Util.showToast(getActivity(), getString(R.string.string_error_server));
			} else {
				// The reply must hold code, context, amount and recipientId; if any is missing the
				// exception is only logged and no dialog appears.
				JSONObject jsonObject = new JSONObject(jsonString);
				int code = jsonObject.getInt("code");
				String context = jsonObject.getString("context"); // 메시지
				String amount = jsonObject.getString("amount"); // amount
				String recipientId = jsonObject.getString("recipientId"); // recipientId

				// Success clears the recipient, amount, secret key, check result and chosen file,
				// so the next send needs a new check and file, then reloads the balance.
				if(code == 200) {
					editSendAddress.setText("");
					checkAddress = false;
					textSendCheckAddress.setText("");
					textSendCheckAddress.setVisibility(View.GONE);
					editSendXsc.setText("");
					editSendPassword.setText("");
					jsonFile = null;

					getAccounts(); // 잔액 재조회

					String message = String.format(getString(R.string.send_alert_ok_message), amount, recipientId, context);

					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setTitle(getString(R.string.alert_title_notice));
					alert.setMessage(message);
					alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					alertDialog = alert.create();
					alertDialog.show();
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setTitle(getString(R.string.alert_title_notice));
					alert.setMessage(context);
					alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					alertDialog = alert.create();
					alertDialog.show();
				}
			}
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}
	}
}
