/*
 * Searches for other users by name and lists the matches, two per row. A search click reads the
 * trimmed name, shows a progress dialog and posts the name with the current user's ID to the
 * search URL. The callback closes the dialog, parses a JSON array of FriendBean, folds pairs into
 * single entries and refreshes the adapter. The adapter holds the same friendBeans list, so that
 * list is changed in place and then notifyDataSetChanged is called.
 */
package com.app.elralio.copter.activitys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.adapter.SearchFriendAdapter;
import com.app.elralio.copter.bean.FriendBean;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.GsonUtil;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.app.elralio.copter.utils.WidgetUtil;
import com.app.elralio.copter.utils.http.EhHttpUtils;
import com.app.elralio.copter.utils.http.HttpCallback;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendActivity extends BaseActivity {

    @ViewInject(R.id.btn_close)
    Button btn_close;

    @ViewInject(R.id.et_search_name)
    EditText et_search_name;

    @ViewInject(R.id.btn_search)
    Button btn_search;

    @ViewInject(R.id.friend_list)
    ListView friend_list;

    SearchFriendAdapter searchFriendAdapter;

    ProgressDialog searchingDialog;
    /**
     * The adapter is built on this list, so it is cleared and refilled in place and never
     * replaced.
     */
    List<FriendBean> friendBeans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friend);
        ViewUtils.inject(this);
        initListView();
    }

    private void initListView() {
        searchFriendAdapter = new SearchFriendAdapter(friendBeans,this);
        friend_list.setAdapter(searchFriendAdapter);
        initSearchingDialog();

    }


    @OnClick({R.id.btn_close, R.id.btn_search})
    public void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_search:
                String name = et_search_name.getText().toString().trim();
                // An empty name goes through the dismiss helper with the empty-name message, and
                // no request is sent.
                if (StringUtil.isTrimEmpty(name)) {
                    CopterUtil.newInstance().dimiss(getString(R.string.search_friend_content_empty),searchingDialog,getApplicationContext());
                    return;
                }

                // The dialog also acts as a busy flag: a tap while it is showing does nothing, so
                // only one search runs at a time. initSearchingDialog sets it during onCreate.
                if (searchingDialog != null && !searchingDialog.isShowing()) {
                    searchingDialog.show();
                    WidgetUtil.hideSoftInput(et_search_name);
                    searchFriend(name);
                }
                break;
        }
    }

    private void initSearchingDialog() {
        if (searchingDialog == null) {
            searchingDialog = new ProgressDialog(this);
            searchingDialog.setMessage(getString(R.string.search_friend_ing_btn));
        }
    }

    private void searchFriend(String name) {
        // Old rows are cleared and the adapter is told before the request, so stale results are
        // gone while the new search runs.
        friendBeans.clear();
        searchFriendAdapter.notifyDataSetChanged();
        EhHttpUtils.post(PropertiesUtils.SEARCH_USER_URL.value(), new HttpCallback() {
            @Override
            public void onCancelled() {
                super.onCancelled();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(String result) {
                // The dialog is dismissed before parsing, so it closes even on malformed JSON; in
                // that case the stack trace is printed and the list stays empty.
                CopterUtil.newInstance().dimiss("",searchingDialog,getApplicationContext());
                try {
                    friendBeans.clear();
                    List<FriendBean> beans = GsonUtil.getGson().fromJson(result,new TypeToken<List<FriendBean>>(){}.getType());
                    // A null parse result is handled like an empty array, so it also shows the
                    // not-found toast.
                    if (beans == null)
                        beans = new ArrayList<>();
                    if (beans.size() == 0)
                        ToastUtil.showLongToast(getApplicationContext(),getString(R.string.not_found_friend_text));
                    int i = 0;
                    // Only even indexes make rows, and each one takes the next result as its
                    // partner. With five results, 0 pairs with 1, 2 with 3, and 4 has no partner,
                    // giving three rows.
                    for (; i < beans.size(); i ++) {
                        if (i % 2 == 0) {
                            FriendBean bean = beans.get(i);
                            if (beans.size() - 1 > i)
                                bean.setFriendBean(beans.get(i + 1));
                            friendBeans.add(bean);
                        }
                    }

                    // pad the list with empty rows up to four entries
                    if (friendBeans.size() < 4) {
                        // The three rows from that example gain one empty FriendBean; with no
                        // results, the list becomes four empty entries.
                        int padding = 4 - friendBeans.size();
                        for (i = 0; i < padding; i ++ )
                            friendBeans.add(new FriendBean());
                    }

                    searchFriendAdapter.notifyDataSetChanged();
                    friend_list.setSelection(0);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException exception, String message) {
                // The HTTP layer's failure message goes to the dismiss helper.
                CopterUtil.newInstance().dimiss(message,searchingDialog,getApplicationContext());
            }
        },name, CopterUtil.newInstance().getElralioNet().getMyID());
    }
}
