/*
 * Base activity holding app-wide setup and the server lookups shared by the screens that extend
 * it. initd has to run first: it sets the dialog builder, domain, encKey from the native library,
 * the encrypted uuid, the language code with its URL path segment, and mem_id. Later calls build
 * URLs from domain and app_path and encrypt with encKey. Each lookup runs a NetworkTask, waits on
 * get() for the reply and treats a nonzero "result" as success. Nation codes are cached in
 * pref_config under app_nationJson, and Parcelable support copies the string and flag fields.
 */
package com.brilero.app.brilero.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.common.LanguageUtil;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.common.vo.KeyValueVo;
import com.brilero.app.brilero.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppBase extends OverrideBase implements Parcelable {

    protected String getNetworkTaskJson() {
        return networkTaskJson;
    }

    static {
        // Runs once when the class is first initialized, before any call to getNativeKey can
        // resolve.
        System.loadLibrary("keys");
    }
    /**
     * Supplies the key that initd stores in encKey for Util.encrypt and Util.base64dec.
     */
    public native String getNativeKey();

    public ArrayList<KeyValueVo> NationList;//국가코드리스트
    /**
     * getInitPoiData fills these lists: RootList pairs root_code with itself, AllPoiList pairs
     * poi_cd with root_code, and PoiList keeps only the entries whose root_code equals
     * defaultRoot.
     */
    public ArrayList<KeyValueVo> RootList;//POI코드리스트
    public ArrayList<KeyValueVo> AllPoiList;//POI전체리스트
    public ArrayList<KeyValueVo> PoiList;//POI코드리스트
    public ProgressDialog dialog = null;
    public AlertDialog alertDialog;
    public AlertDialog.Builder builder;

    /**
     * Kept as is when app_lang matches none of the five codes that initd knows.
     */
    public String app_path = "kr";
    public String app_lang;
    public String app_nationJson;
    public String TAG = "tag";
    public SharedPreferences config;
    public boolean connFlag = true;
    public boolean initDataFlag = false;

    public String host;
    public String domain;
    public String encKey;
    public String uuid;
    /**
     * initd sets this to app_lang, and getInitPoiData matches it against root_code, so the POI
     * list follows the chosen language.
     */
    public String defaultRoot;
    public String defaultPOI;
    public String nationCode;
    public LanguageUtil languageUtil;
    public String mem_id;
    public String networkTaskJson;

    private Activity thisActivity;

    /**
     * Order matters here: the builder is needed by the network dialog, and encKey has to be
     * fetched before uuid is encrypted with it. Callers that want a given language must commit
     * app_lang before calling, as MainActivity does.
     */
    public void initd(Activity activity){
        builder = new AlertDialog.Builder(activity);
        thisActivity = activity;
        host = getString(R.string.host);
        domain = getString(R.string.domain);
        encKey = getNativeKey();
        uuid = Util.encrypt(Util.getStrUUID(this), encKey);

        // With no network, the OK button finishes this activity and those below it with the same
        // affinity. Setup still continues below while the dialog is showing.
        if(!isNetWork()){
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(getString(R.string.string_error_network));
            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finishAffinity();
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        }

        // Runs whatever the network check found, against port 80 of host.
        Util.checkServer(activity, getString(R.string.host), 80);

        config = getSharedPreferences("pref_config", MODE_PRIVATE);
        app_lang = config.getString("app_lang", "");
        // When empty, "kor" is saved for later launches and used for this run too.
        if(app_lang.length() == 0) {
            app_lang = "kor";
            SharedPreferences.Editor conf = config.edit();
            conf.putString("app_lang", "kor");
            conf.commit();
        }

        // Example: "eng" gives "en". An unknown code such as "fra" leaves app_path unchanged,
        // which is "kr" on a new instance.
        switch (app_lang){
            case "kor":
                app_path = "kr";
                break;
            case "eng":
                app_path = "en";
                break;
            case "chn":
                app_path = "cn";
                break;
            case "jpn":
                app_path = "jp";
                break;
            case "esp":
                app_path = "es";
                break;
        }

        defaultRoot = app_lang;

        // Empty when pref_login holds no mem_id.
        mem_id = getSharedPreferences("pref_login", MODE_PRIVATE).getString("mem_id", "");
    }

    public AppBase() {
    }

    /**
     * 네트워크체크
     *
     * @return
     */
    public Boolean isNetWork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A device without mobile (or Wi-Fi) has no info for that type: it counts as not connected.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isMobileAvailable = mobile != null && mobile.isAvailable();
        boolean isMobileConnect = mobile != null && mobile.isConnectedOrConnecting();
        boolean isWifiAvailable = wifi != null && wifi.isAvailable();
        boolean isWifiConnect = wifi != null && wifi.isConnectedOrConnecting();
        // Each transport counts only when it is both available and connected or connecting. Wi-Fi
        // that is available but disconnected, with mobile connected, still returns true.
        if (isWifiAvailable && isWifiConnect || isMobileAvailable && isMobileConnect) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the login screen without finishing the current one.
     */
    public void login() {
        startActivity(new Intent(this, LoginActivity.class));
    }


    /** 국가코드 리스트 가져오기 */
    public String setAppInitNation(){
        // The reply is parsed as plain JSON, while validateCaptcha and getCaptcha decode it with
        // encKey first. A nonzero result returns Country and caches it when it is non-empty. A
        // zero result or an exception returns null.
        String apiDomain = domain + "/" +app_path+"/app/init/getInitNation.do";
        NetworkTask networkTask = new NetworkTask(apiDomain, null, null);

        try {
            // execute().get() holds the calling thread until the background request returns.
            String aesJson = networkTask.execute().get();
            JSONObject jsonObject = new JSONObject(aesJson);
            int result = jsonObject.getInt("result");
            jsonObject.getString("message");
            if(result != 0) {
                String nation = jsonObject.getString("Country");
                // Get Updated preference
                config = getSharedPreferences("pref_config", MODE_PRIVATE);
                app_nationJson = config.getString("app_nationJson", "");

                // 받은 국가코드 json이 있으면 저장
                if(nation.length() > 0) {
                    SharedPreferences.Editor editor = config.edit();
                    editor.putString("app_nationJson", nation);
                    editor.commit(); // 동기저장
                }
                return nation;
            }
        }catch (Exception e) {
            Log.d("error", e.getMessage());
        }
        return null;
    }
    /** 국가코드 리스트 가져오기 */
    public ArrayList<KeyValueVo> getAppInitNation(){
        // Get preference
        config = getSharedPreferences("pref_config", MODE_PRIVATE);
        app_nationJson = config.getString("app_nationJson", "");

        // Only an empty cache triggers a server call, so a stored list is reused on later
        // launches.
        if(app_nationJson.length() == 0) {
            app_nationJson = setAppInitNation();
        }
        try {
            JSONArray nationArray = new JSONArray(app_nationJson);
            // Rebuilt on each call, so repeated calls don't pile up entries.
            NationList = new ArrayList(); //초기화
            for(int i=0;i<nationArray.length(); i++){
                JSONObject jObject = nationArray.getJSONObject(i);
                String key = jObject.getString("cd_number");
                String value = jObject.getString("cd_nmKr");
                // 언어별 국가코드 설정
                switch (app_lang){
                    case "kor" :
                        break;
                    case "eng" :
                        value = jObject.getString("cd_nmEn");
                        break;
                    case "chn" :
                        value = jObject.getString("cd_nmCn");
                        break;
                    case "jpn" :
                        value = jObject.getString("cd_nmEn");
                        break;
                    case "esp" :
                        value = jObject.getString("cd_nmEn");
                        break;
                }

                NationList.add(new KeyValueVo(key, value));
            }
            return NationList;
        }catch (Exception e) {
            Log.d("error", e.getMessage());
            // No list (server unreachable or a bad reply): the screens get an empty one.
            return new ArrayList<>();
        }
    }

    /**
     * 서비스 필수데이터 가져오기
     */
    public void getInitPoiData(){
        // Fills defaultPOI, nationCode and the three lists on a nonzero result. A zero result
        // keeps the earlier values. An exception partway through keeps whatever was assigned
        // before it.
        String url = domain + "/" +app_path+"/app/init/getInitPoiData.do";
        NetworkTask networkTask = new NetworkTask(url, null, null);
        try {
            String aesJson = networkTask.execute().get();

            JSONObject jsonObject = new JSONObject(aesJson);
            int result = jsonObject.getInt("result");
            jsonObject.getString("message");
            if(result != 0) {
                defaultPOI = jsonObject.getString("defaultPOI");
                nationCode = jsonObject.getString("nationCode");

                JSONArray rootArray = jsonObject.getJSONArray("RootList");
                RootList = new ArrayList();
                for(int i=0;i<rootArray.length(); i++){
                    JSONObject object = rootArray.getJSONObject(i);
                    String idx = object.getString("root_code");
                    String poi = object.getString("root_code");
                    RootList.add(new KeyValueVo(idx, poi));
                }


                JSONArray poiArray = jsonObject.getJSONArray("poiList");
                AllPoiList = new ArrayList();
                for(int i=0;i<poiArray.length(); i++){
                    JSONObject object = poiArray.getJSONObject(i);
                    String id = object.getString("poi_cd");
                    String name = object.getString("root_code");
                    AllPoiList.add(new KeyValueVo(id, name));
                }

                // Needs initd first, because defaultRoot is compared here. Example: with
                // defaultRoot "kor", entries (P1, kor) and (P2, eng) give a PoiList of (P1, P1).
                PoiList = new ArrayList();
                for(KeyValueVo vo :  AllPoiList){
                    if(defaultRoot.equals(vo.getName())) {
                        PoiList.add(new KeyValueVo(vo.getId(), vo.getId()));
                    }
                }
            }
        }catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    /**
     * ReCaptcha 검증
     *
     * @param token
     * @return
     */
    public Boolean validateCaptcha(String token) {
        // The secret and the token are both encrypted with encKey before posting, and this URL has
        // no language path. The decoded reply's success flag is returned, and any exception gives
        // false.
        String url = domain + "/app/init/recaptcha.do";
        ContentValues values = new ContentValues();
        String secret = getString(R.string.reCaptchaSecretKey);
        values.put("secret", Util.encrypt(secret, encKey));
        values.put("token", Util.encrypt(token, encKey));
        NetworkTask networkTask = new NetworkTask(url, values, null);
        try {
            String json = networkTask.execute().get();
            String aesJson = Util.base64dec(json, encKey);
            JSONObject jsonObject = new JSONObject(aesJson);
            return jsonObject.getBoolean("success");
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
        return false;
    }

    /**
     * Linear scan that returns the first position whose id matches, or -1. An empty list gives -1.
     */
    public int findIndexOf(List<KeyValueVo> list, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reverse lookup: it matches on name and returns that entry's id, or an empty string when no
     * entry matches.
     */
    public String findValueOf(List<KeyValueVo> list, String name) {
        for (KeyValueVo vo : list) {
            if (vo.getName().equals(name)) {
                return vo.getId();
            }
        }
        return "";
    }

    /**
     * 캡챠 리턴
     * @return
     */
    public String getCaptcha(Context context) {
        // Passing a context makes NetworkTask show a loading dialog during the request. A nonzero
        // result returns the captcha value, and anything else gives null.
        String url = domain + "/app/prover/joinCaptcha.do";
        NetworkTask networkTask = new NetworkTask(url, null, context);
        try {
            String json = networkTask.execute().get();
            String aesJson = Util.base64dec(json, encKey);
            JSONObject jsonObject = new JSONObject(aesJson);
            int result = jsonObject.getInt("result");
            if(result != 0) {
                return jsonObject.getString("captcha");
            }
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
        return null;
    }

    /**
     * Reads in exactly the order writeToParcel writes: eleven strings, then two flag bytes.
     * Changing one side without the other shifts every later field.
     */
    public AppBase(Parcel in) {
        uuid = in.readString();
        app_lang = in.readString();
        app_path = in.readString();
        app_nationJson = in.readString();
        TAG = in.readString();
        domain = in.readString();
        encKey = in.readString();
        defaultRoot = in.readString();
        defaultPOI = in.readString();
        nationCode = in.readString();
        mem_id = in.readString();
        connFlag = in.readByte() != 0;
        initDataFlag = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(app_lang);
        dest.writeString(app_path);
        dest.writeString(app_nationJson);
        dest.writeString(TAG);
        dest.writeString(domain);
        dest.writeString(encKey);
        dest.writeString(defaultRoot);
        dest.writeString(defaultPOI);
        dest.writeString(nationCode);
        dest.writeString(mem_id);
        // Each boolean goes as one byte, 1 for true, and is read back as nonzero.
        dest.writeByte((byte) (connFlag ? 1 : 0));
        dest.writeByte((byte) (initDataFlag ? 1 : 0));
    }

    /**
     * Part of the Parcelable contract; it builds instances through the Parcel constructor.
     */
    public static final Creator<AppBase> CREATOR = new Creator<AppBase>() {
        @Override
        public AppBase createFromParcel(Parcel in) {
            return new AppBase(in);
        }

        @Override
        public AppBase[] newArray(int size) {
            return new AppBase[size];
        }
    };
}
