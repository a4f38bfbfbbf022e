/*
 * Shows a paged list of posts for two board menus, notice (mnu_uid 186) and Q&A (192), plus a
 * panel that opens one post and its attached files. onStart builds a fresh list and adapter, then
 * opens the post named in the arguments or loads the notice tab. Each page load goes through
 * getItem, which sets mLockListView and has getBoardList send an asynchronous request whose reply
 * reaches processHandler through handler; that appends rows, advances pageNo and clears the lock.
 * The list, adapter, detail views and appBase are static, so the static getBoardView, reached from
 * ListViewAdapter through a new instance, fills the views of the shown fragment.
 */
package com.brilero.app.brilero.prover.board;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.base.AppBase;
import com.brilero.app.brilero.base.NetworkTask;
import com.brilero.app.brilero.base.ProverFragment;
import com.brilero.app.brilero.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentBoard extends ProverFragment implements AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * Static, so every FragmentBoard object, including the ones ListViewAdapter creates, sees the
     * list, adapter and list view set by the last onStart.
     */
    private static ArrayList<Map<String, Object>> boardList;
    private static ListViewAdapter listViewAdapter;
    private static ListView boardListView;

    /**
     * Detail panel, hidden in onCreateView and by closeBoardView, shown by getBoardView when the
     * server reports a non-zero result.
     */
    private static LinearLayout layout_view;

    private static TextView textBoardViewTitle;
    private static TextView textBoardViewContent;
    private static TextView textBoardViewFiles;
    private Button btnCloseBoardView; // 게시글보기 닫기버튼

    /**
     * Recomputed on every onScroll call and cleared by processHandler when a page comes back
     * empty.
     */
    private boolean lastItemVisibleFlag = false; // 리스트 스크롤이 마지막 셀로 이동되었는지 체크할 변수
    /**
     * Set in getItem before the request and cleared at the top of processHandler for every reply.
     */
    private boolean mLockListView = false; // 현재 데이터를 불러오는 중인지 확인할 변수(중복 요청 방지)

    private View view;
    /**
     * Read from the "appBase" argument; getBoardList and getBoardView build their URLs from
     * appBase.domain.
     */
    private static AppBase appBase;

    private LinearLayout layout_list;

    private Button btn_board_notice;
    private Button btn_board_qna;

    /**
     * 하나의 인스턴스를 공유하여 반환한다.
     *
     * @return FragmentBoard 인스턴스
     */
    private static FragmentBoard thisObject = null;

    public static FragmentBoard newInstance() {
        if (thisObject == null) {
            thisObject = new FragmentBoard();
        }
        return thisObject;
    }

    /**
     * Optional arguments naming a board ("notice" or "faq") and a post uid to open when the
     * fragment starts.
     */
    String board;
    int uid;

    /**
     * Board menu sent with each list request: 186 for the notice tab, 192 for the Q&A tab, set by
     * onClick.
     */
    int mnu_uid = 186;
    /**
     * Next page to request, reset to 1 by getBoard and by getBoardList when the list is empty, and
     * incremented after each non-empty reply.
     */
    int pageNo = 1;
    int pageSize = 10;

    public FragmentBoard() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getActivity().setTitle(getString(R.string.string_menu_board));

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 가로불가, 세로가능

        if (getArguments() != null) {
            appBase = getArguments().getParcelable("appBase");
            board = getArguments().getString("board", "");
            uid = getArguments().getInt("uid", 0);
        }

        view = inflater.inflate(R.layout.fragment_board, container, false);

        layout_list = (LinearLayout) view.findViewById(R.id.layout_list);
        layout_view = (LinearLayout) view.findViewById(R.id.layout_view);

        // Starts hidden; only a successful getBoardView shows it.
        layout_view.setVisibility(View.GONE);

        textBoardViewTitle = (TextView) view.findViewById(R.id.textBoardViewTitle);
        textBoardViewContent = (TextView) view.findViewById(R.id.textBoardViewContent);
        // Lets long post content scroll inside the TextView; closeBoardView scrolls it back to the
        // top.
        textBoardViewContent.setMovementMethod(new ScrollingMovementMethod());
        textBoardViewFiles = (TextView) view.findViewById(R.id.textBoardViewFiles);

        btn_board_notice = (Button) view.findViewById(R.id.btn_board_notice);
        btn_board_qna = (Button) view.findViewById(R.id.btn_board_qna);
        btnCloseBoardView = (Button) view.findViewById(R.id.btnCloseBoardView);

        btn_board_notice.setOnClickListener(this);
        btn_board_qna.setOnClickListener(this);
        btnCloseBoardView.setOnClickListener(this);

        return view;

    }

    @Override
    public void onStart() {

        super.onStart();

        // A new list and adapter on every start, so returning to the fragment reloads from page 1
        // instead of keeping earlier rows.
        boardList = new ArrayList<Map<String, Object>>(); // 리스트항목 생성

        boardListView = (ListView) view.findViewById(R.id.list_board);

        listViewAdapter = new ListViewAdapter(getActivity(), boardList);
        boardListView.setAdapter(listViewAdapter);

        boardListView.setOnScrollListener(this); // OnScrollListener를 리스트뷰의 스크롤 이벤트로 설정

        // 리스트뷰를 터치하는 동안 부모 뷰가 터치 이벤트를 가로채지 못하게 한다.
        boardListView.setOnTouchListener(new View.OnTouchListener() {
            // Keeps a parent view from taking over the gesture while a finger is down on the list
            // and hands it back on release; the list handles the event itself and the listener
            // reports it consumed.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        });

        String serverAddr = getString(R.string.host);
        Util.checkServer(getActivity(), serverAddr, 80); // 서버점검

        // With a board and a positive uid from the arguments, the matching tab is clicked first,
        // which reloads that list, then the post is opened; "faq" maps to the Q&A button, and any
        // other board name opens the post without changing tab.
        if (board.length() > 0 && uid > 0) {
            switch (board) {
                case "notice":
                    btn_board_notice.callOnClick();
                    break;
                case "faq":
                    btn_board_qna.callOnClick();
                    break;
            }

            boardViewData(uid);

        } else {

            // The list was just recreated, so this holds on each start and the notice tab loads.
            if (boardList.size() == 0) {
                btn_board_notice.callOnClick();
            }
        }

    }

    /*게시판 조회*/
    private void getBoard() {
        // The open post is closed and the list emptied and redrawn before getItem asks for page 1,
        // so rows of the previous board are gone before the new board's rows arrive.
        closeBoardView();
        pageNo = 1;
        boardList.clear();
        listViewAdapter.notifyDataSetChanged();
        getItem();
    }

    /*게시글보기 닫기*/
    private void closeBoardView() {
        // Clearing the text as well as hiding the panel means the next post opens in an empty
        // panel scrolled to the top.
        textBoardViewTitle.setText(null);
        textBoardViewContent.setText(null);
        textBoardViewContent.scrollTo(0, 0);

        layout_view.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {

        // Text colors for the two tab buttons; the selected tab gets colorActive and the other
        // colorDefault.
        int colorActive = Color.parseColor("#FF303F9F");
        int colorDefault = Color.parseColor("#FF545454");

        switch (view.getId()) {
            case R.id.btn_board_notice:
                mnu_uid = 186;
                btn_board_notice.setTextColor(colorActive);
                btn_board_qna.setTextColor(colorDefault);
                getBoard();
                break;
            case R.id.btn_board_qna:
                mnu_uid = 192;
                btn_board_notice.setTextColor(colorDefault);
                btn_board_qna.setTextColor(colorActive);
                getBoard();
                break;
            case R.id.btnCloseBoardView: // 게시물 닫기 버튼
                closeBoardView();
                break;
        }
    }

    /*리스트 스크롤 이동 시*/
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // 스크롤이 멈추고 마지막 항목이 보이면 다음 페이지 요청
        if (scrollState == SCROLL_STATE_IDLE && lastItemVisibleFlag && mLockListView == false) {
            // All three must hold: the list is at rest, the last row is on screen and no load is
            // in progress.
            getItem();
        }
    }

    /*리스트 스크롤 조사*/
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // For example, rows 5 to 9 visible out of 10 gives 5 + 5 >= 10, so the flag is set; with a
        // total of 0 it stays false, so an empty list never pages.
        lastItemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
    }

    /*스크롤하여 데이터 쌓기*/
    private void getItem() {

        // 갱신시작
        mLockListView = true;

        // 데이터 얻기
        getBoardList();

        // 리스트뷰 갱신
        new Handler().postDelayed(new Runnable() {

            // Redraws the list one second after the request starts; processHandler also notifies
            // when rows arrive.
            @Override
            public void run() {

                listViewAdapter.notifyDataSetChanged();

            }
        }, 1000);
    }

    /*게시판 목록 읽기*/
    private void getBoardList() {

        // An empty list asks for page 1 whatever pageNo holds.
        pageNo = (boardList.size() == 0) ? 1 : pageNo;

        String url = appBase.domain + "/brilero/boardList.do";
        ContentValues params = new ContentValues();
        params.put("mnu_uid", mnu_uid);
        params.put("pageNo", Util.nvl(pageNo, 1)); // 페이지번호
        params.put("pageSize", pageSize); // 페이지당 읽기 숫자

        // The handler passed here is the one whose handleMessage feeds processHandler, which reads
        // msg.obj as the response text.
        NetworkTask networkTask = new NetworkTask(url, params, getActivity(), handler);

        try {
            networkTask.execute();
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }

    }


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            String result = (String) msg.obj;

            // 처리부분
            processHandler(result);
        }
    };

    /*네트워크 결과 처리*/
    private void processHandler(String strResult) {
        // 갱신종료: every reply, rows or not, ends the load
        mLockListView = false;
        // The reply is expected to be a JSON array of posts; anything else throws and is logged
        // below.
        try {

            JSONArray resArr = new JSONArray(strResult);

            // An empty page means no more posts: the flag is cleared so the idle check stops
            // requesting until the user scrolls again, a toast says the list has ended, and the
            // handler waits one second before returning.
            if (resArr.length() == 0) {
                lastItemVisibleFlag = false;
                Util.showToast(getActivity(), getString(R.string.alert_list_last));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }

            // Advanced once per non-empty reply; page 1 returning 10 rows makes pageNo 2, which
            // the next scroll requests.
            pageNo++; // number of page

            for (int i = 0; i < resArr.length(); i++) {

                JSONObject jsonObject = resArr.getJSONObject(i);

                Map<String, Object> map = new HashMap<String, Object>();

                // Each row map uses the keys "uid", "title" and "date" that ListViewAdapter reads.
                map.put("uid", jsonObject.getInt("bod_uid"));
                // The title goes through Util.substring with a length of 18 before it is stored
                // for display.
                map.put("title", Util.substring(jsonObject.getString("bod_title"), 18));
                map.put("date", jsonObject.getString("con_rgstDateTime"));

                boardList.add(map);
            }
            listViewAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
    }

    /**
     * Public static entry point used by ListViewAdapter's title buttons and by onStart.
     */
    public static void boardViewData(int uid) {
        getBoardView(uid);
    }

    /*게시글 내용보기*/
    private static void getBoardView(int uid) {

        // Waits for the reply with get(); a missing "result" counts as 0 and leaves the panel as
        // it was.
        String url = appBase.domain + "/brilero/boardView.do";

        ContentValues params = new ContentValues();
        params.put("bod_uid", uid); // 게시판번호

        NetworkTask networkTask = new NetworkTask(url, params);

        try {

            String result = networkTask.execute().get();

            JSONObject json = new JSONObject(result);

            int nresult = json.optInt("result", 0);

            if (nresult != 0) {
                layout_view.setVisibility(View.VISIBLE);
                String title = json.optString("bod_title", "");
                textBoardViewTitle.setText(title);
                String content = json.optString("con_content", "");
                // A trailing newline follows the content.
                textBoardViewContent.setText(content + "\n");

                // Hidden first, so a post without files does not show the previous post's file
                // list.
                textBoardViewFiles.setVisibility(View.GONE);

                JSONArray fileJson = json.optJSONArray("boardFile");

                if (fileJson != null && fileJson.length() > 0) {
                    textBoardViewFiles.setVisibility(View.VISIBLE);

                    textBoardViewFiles.setText(null);

                    final StringBuilder links = new StringBuilder();
                    JSONObject fileObject = null;
                    for (int i = 0; i < fileJson.length(); i++) {
                        // Each element is read with getString and parsed again, which accepts
                        // entries given either as objects or as JSON text.
                        fileObject = new JSONObject(fileJson.getString(i));
                        int file_uid = fileObject.optInt("file_uid", 0);
                        String file_srcFileName = fileObject.getString("file_srcFileName");
                        links.append("<span>");
                        links.append("ㆍ").append(" ");
                        // Each file becomes an anchor to board_fileView.do on appBase.domain with
                        // its file_uid; an entry without file_uid links with 0, and one without
                        // file_srcFileName throws and is logged.
                        links.append(String.format("<a href=\"%s/board_fileView.do?file_uid=%d\" target=\"_blank\">",
                                appBase.domain, file_uid));
                        links.append(file_srcFileName);
                        links.append("</a>");
                        links.append("&nbsp;");
                        links.append("</span>");
                    }


                    // fromHtml turns the anchors into link spans, and LinkMovementMethod makes
                    // them open when tapped.
                    textBoardViewFiles.setText(Html.fromHtml(links.toString()));
                    textBoardViewFiles.setMovementMethod(LinkMovementMethod.getInstance());

                }

            }

        } catch (Exception e) {
            // Any failure is logged; views already changed by this call keep their new values.
            Log.d("error", e.getMessage());
        }

    }


}
