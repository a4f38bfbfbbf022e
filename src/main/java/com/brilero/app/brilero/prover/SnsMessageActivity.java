package com.brilero.app.brilero.prover;

import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.util.helper.log.Logger;
import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.base.ProverBase;
import com.brilero.app.brilero.common.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SnsMessageActivity extends ProverBase implements View.OnClickListener {

    /**
     * Input method service kept from onCreate, used there to hide the soft keyboard for this
     * window.
     */
    InputMethodManager imm;

    private Button btnSnsMessageSend; // SNS 메세지 보내기
    private Button btnSNSRefLinkCopy;
    private EditText editSnsMessageTitle;
    private EditText editSnsMessageContent;
    private ImageView image_sns_icon;
    private TextView textSNSRefLink;
    /**
     * Default title and body, used only when nothing is saved under "sns_msgTitle" and
     * "sns_msgContent"; onCreate replaces them with the saved values.
     */
    private String msgTitle = "스타크로 가즈아!";
    private String msgContent = "나눔과 공유로 만들어가는 스타크로 세상 함께해요!";
    /**
     * Route key from the intent. Only "kakao", "line" and "telegram" pick an icon in onCreate and
     * a sender in sendMessage; any other value keeps the layout's icon and sends nothing.
     */
    private String snsType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sns_message);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 가로불가, 세로가능
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 뒤로가기 버튼 보여주기
        setTitle("SNS Message");

        // Runs before getProverInfo below, which reads the inherited domain, app_path, uuid and
        // encKey fields.
        super.initd(this);

        Intent intent = getIntent();
        // Passed through Util.nvl before it becomes a switch key, because a Java switch on a null
        // String throws a NullPointerException.
        snsType = Util.nvl(intent.getStringExtra("snsType"));

        image_sns_icon = (ImageView) findViewById(R.id.image_sns_icon);
        textSNSRefLink = (TextView) findViewById(R.id.textSNSRefLink);
        editSnsMessageTitle = (EditText) findViewById(R.id.editSnsMessageTitle);
        editSnsMessageContent = (EditText) findViewById(R.id.editSnsMessageContent);
        btnSnsMessageSend = (Button) findViewById(R.id.btnSnsMessageSend);
        btnSnsMessageSend.setOnClickListener(this);

        // 마지막으로 저장된 메세지 가져오기
        SharedPreferences shared_login = getSharedPreferences("pref_login", MODE_PRIVATE);
        // Saved values win; on first run getString returns the defaults held in the fields.
        msgTitle = shared_login.getString("sns_msgTitle", msgTitle);
        msgContent = shared_login.getString("sns_msgContent", msgContent);
        editSnsMessageTitle.setText(msgTitle);
        editSnsMessageContent.setText(msgContent);

        switch (snsType) {
            case "kakao":
                image_sns_icon.setImageResource(R.drawable.fab_icon_kakao_48dp);
                break;
            case "line":
                image_sns_icon.setImageResource(R.drawable.fab_icon_line);
                break;
            case "telegram":
                image_sns_icon.setImageResource(R.drawable.fab_icon_telegram);
                break;

        }

        // getProverInfo waits on execute().get(), so onCreate does not return until the lookup has
        // finished.
        getProverInfo();

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for this window once the screen is built; getProverInfo does the
        // same again after a successful lookup.
        imm.hideSoftInputFromWindow(textSNSRefLink.getWindowToken(), 0);

    }

    @Override
    public void onClick(View view) {

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // Only the send button is registered with this listener in onCreate.
        switch (view.getId()) {
            case R.id.btnSnsMessageSend: // SNS 메세지 보내기
                sendMessage();
                break;

        }
    }

    /**
     * Reads the edited text into locals that shadow the msgTitle and msgContent fields, so the
     * fields keep the values loaded in onCreate.
     */
    private void sendMessage() {

        String msgTitle = Util.nvl(editSnsMessageTitle.getText().toString(), "");
        String msgContent = Util.nvl(editSnsMessageContent.getText().toString(), "");

        // A length check only, so a title of spaces passes; an empty title shows a toast, focuses
        // the field and returns before anything is saved or sent.
        if (msgTitle.length() == 0) {
            Util.showToast(SnsMessageActivity.this, getString(R.string.send_message_alert_title));
            editSnsMessageTitle.requestFocus();
            return;
        }

        if (msgContent.length() == 0) {
            Util.showToast(SnsMessageActivity.this, getString(R.string.send_message_alert_content));
            editSnsMessageContent.requestFocus();
            return;
        }

        // 메세지 저장
        SharedPreferences shared_login = getSharedPreferences("pref_login", MODE_PRIVATE);
        // commit writes synchronously, so the values are stored before the share starts and the
        // next onCreate prefills them.
        SharedPreferences.Editor editor = shared_login.edit();
        editor.putString("sns_msgTitle", msgTitle);
        editor.putString("sns_msgContent", msgContent);
        editor.commit();

        // The message is saved even when snsType matches none of these cases and nothing is sent.
        switch (snsType) {
            case "kakao":
                sendKakaoLinkFeed(msgTitle, msgContent);
                break;
            case "line":
                sendLine(msgTitle, msgContent);
                break;
            case "telegram":
                sendTelegram(msgTitle, msgContent);
                break;
        }


    }

    private void sendTelegram(String msgTitle, String msgContent) {

        // Link and text are encoded separately so spaces or an ampersand inside them stay within
        // their own query value; for example "A B" becomes "A%20B".
        String urlEncoded = Uri.encode(Util.nvl(textSNSRefLink.getText()));

        String textEncoded = Uri.encode(String.format("%s %s", msgTitle, msgContent));

        try {

            // An ACTION_VIEW intent on the share URL; ActivityNotFoundException is caught when no
            // installed app can open it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/share/url?url=" + urlEncoded + "&text=" + textEncoded));
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Util.showToast(SnsMessageActivity.this, "The Telegram App is not installed");
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }

    }

    private void sendLine(String msgTitle, String msgContent) {


        String text = String.format("%s %s %s", msgTitle, msgContent, Util.nvl(textSNSRefLink.getText()).replaceAll("www.", ""));

        try {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/?" + Uri.encode(text)));
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Util.showToast(SnsMessageActivity.this, "The Line App is not installed");
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }

    }

    /**
     * Builds a feed message with the title as heading, the body as description, an image from the
     * share host and the referral link as both the card link and the one button's target, then
     * sends it through KakaoLinkService.
     */
    private void sendKakaoLinkFeed(String msgTitle, String msgContent) {
        String snsURL = Util.nvl(textSNSRefLink.getText());

        // 앱 환경설정에서 언어 설정값 가져오기
        SharedPreferences shared_config = getSharedPreferences("pref_config", MODE_PRIVATE);
        // Empty when no language is stored; each case below and the default pick the same image
        // file, so the picture does not change with the language.
        String applang = shared_config.getString("app_lang", "");

        String imagePath = "sns_link_img.png";
        switch (applang) {
            case "eng": // 영어
                imagePath = "sns_link_img.png";
                break;
            case "chn": // 중국어
                imagePath = "sns_link_img.png";
                break;
        }

        FeedTemplate params = FeedTemplate
                .newBuilder(ContentObject.newBuilder(msgTitle,
                        "http://share-host.example/app/img/" + imagePath,
                        LinkObject.newBuilder().setWebUrl(snsURL)
                                .setMobileWebUrl(snsURL).build())
                        .setDescrption(msgContent)
                        .build())
                .addButton(new ButtonObject("추천링크 가기", LinkObject.newBuilder().setWebUrl(snsURL)
                        .setMobileWebUrl(snsURL).build()))
                .build();

        // Extra key/value pairs handed to sendDefault along with the template, passed exactly as
        // these literals.
        Map<String, String> serverCallbackArgs = new HashMap<String, String>();
        serverCallbackArgs.put("user_id", "${current_user_id}");
        serverCallbackArgs.put("product_id", "${shared_product_id}");

        KakaoLinkService.getInstance().sendDefault(this, params, serverCallbackArgs, new ResponseCallback<KakaoLinkResponse>() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                // Failures are only logged, with no message to the user; success does nothing
                // further.
                Logger.e(errorResult.toString());
            }

            @Override
            public void onSuccess(KakaoLinkResponse result) {
            }

        });

    }

    /**
     * Looks up the member's referral link by the stored mem_id and device uuid. A result of 1 puts
     * refer_link into textSNSRefLink; any other result builds a parameter map and calls
     * getReAuthLogin on a new ProverBase, then calls itself again when that returns true, or logs
     * the user out through logoutNoUUID when it returns false.
     */
    private void getProverInfo() {

        // 회원 아이디로 프로버 정보 조회
        SharedPreferences shared_login = getSharedPreferences("pref_login", MODE_PRIVATE);
        // Empty string when no member id is stored; the request is still sent with it.
        String memId = shared_login.getString("mem_id", ""); // 회원 아이디

        String url = domain + "/" + app_path + "/app/prover/proverInfo.do";
        ContentValues params = new ContentValues();
        params.put("mem_id", memId);
        params.put("mem_uuid", uuid);

        NetworkTask networkTask = new NetworkTask(url, params);

        try {

            // get() waits for the request to finish, so the reply is handled right here, in order.
            String result = networkTask.execute().get();

            JSONObject json = new JSONObject(result);

            int resultYn = json.getInt("result");

            switch (resultYn) {

                case 1: // 로그인 정상적인 경우

                    String refer_link = json.getString("refer_link");
                    textSNSRefLink.setText(refer_link);

                    // 키보드 숨기기
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textSNSRefLink.getWindowToken(), 0);

                    break;

                default: // 재인증로그인 시도

                    ProverBase base = new ProverBase();
                    Map<String, Object> params2 = new HashMap<String, Object>();
                    params2.put("activity", SnsMessageActivity.this);
                    params2.put("domain", domain);
                    params2.put("app_path", app_path);
                    params2.put("uuid", uuid);
                    params2.put("encKey", encKey);

                    boolean reLoginYn = base.getReAuthLogin(params2);
                    if (!reLoginYn) {
                        super.logoutNoUUID(SnsMessageActivity.this);

                    } else {
                        getProverInfo(); // 재실행
                    }
                    break;

            }

        } catch (Exception e) {
            // A network failure, a reply that is not JSON or a missing key all end here with the
            // link text left unchanged; a failure before the switch skips the re-login.
            Log.d("error", e.getMessage());
        }

    }
}
