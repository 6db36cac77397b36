/*
 * Shows tutorial videos in a paged grid with a fixed last cell that restarts the novice guide.
 * mockData builds the full list once for the current language, and createPageData copies the
 * current page of it into dataList. VideoAdapter and the item click listener both read dataList,
 * so the list is rebuilt before each notifyDataSetChanged. Tapping a video opens VideoPlayActivity
 * with its URL, while the trailing cell, whose URL is null, stores guide step 2 and finishes the
 * activity.
 */
package com.app.elralio.copter.activitys.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.VideoPlayActivity;
import com.app.elralio.copter.activitys.fragments.base.BaseFragment;
import com.app.elralio.copter.bean.VideoInfo;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NoviceAreaFragment extends BaseFragment {

    @ViewInject(R.id.gvVideo)
    private GridView gvVideo;
    /**
     * Kept so the page buttons can call notifyDataSetChanged after dataList is rebuilt.
     */
    private BaseAdapter adapter;
    /**
     * Zero-based page index; page n starts at index n * MAX_NUMBER_PER_PAGE of allDatas.
     */
    private int testPage = 0;
    /**
     * Holds only the current page plus the reset cell; createPageData clears and refills it in
     * place and never replaces it.
     */
    private List<VideoInfo> dataList = new ArrayList<>();
    private int MAX_NUMBER_PER_PAGE = 6;
    /**
     * Fixed-size list from Arrays.asList, set once in initGridView and only read afterwards.
     */
    private List<VideoInfo> allDatas;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_novice_area, container, false);
        ViewUtils.inject(this, view);
        initGridView();
        return view;
    }

    private void initGridView() {//初始化视频列表
        // allDatas has to be filled before createPageData, which reads its size.
        allDatas = mockData();
        createPageData();
        adapter = new VideoAdapter(getActivity());
        gvVideo.setAdapter(adapter);
        gvVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String videoUrl = dataList.get(position).videoUrl;
                // A null URL marks the reset cell added by createPageData; every entry from
                // mockData has a URL.
                if (videoUrl == null) {
                    PreferenceUtil.putInt("prefrenceGuideStep", 2);//设置新手指南显示为第二页
                    getActivity().finish();
                } else {
                    Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
                    intent.putExtra("url", dataList.get(position).videoUrl);
                    startActivity(intent);
                }
            }
        });
    }

    private void createPageData() {
        dataList.clear();
        // The loop stops before start + MAX_NUMBER_PER_PAGE - 1 or at the list end, so a page
        // holds at most five videos. Example: page 0 of the four Chinese entries copies indices 0
        // to 3, and the reset cell makes five cells.
        for (int i = testPage * MAX_NUMBER_PER_PAGE; i < MAX_NUMBER_PER_PAGE + testPage * MAX_NUMBER_PER_PAGE - 1 && i < allDatas.size(); i++) {
            dataList.add(allDatas.get(i));
        }
        // Appended on every page, so the last position is always the reset cell and the grid
        // always has at least one cell.
        dataList.add(new VideoInfo(null, null));//添加最后一个重置新手指南的项
    }

    @Override
    @OnClick({R.id.ibLeft, R.id.ibRight})
    public void OnClickEvent(View v) {
        super.OnClickEvent(v);
        switch (v.getId()) {
            case R.id.ibLeft:
                // Page 0 is the lower bound; the page is rebuilt before notifying so the grid
                // redraws from the new dataList.
                if (testPage > 0) {
                    testPage--;
                    createPageData();
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.ibRight:
                // Moves right only if the next page's first index exists: with 3 or 4 entries, (0
                // + 1) * 6 = 6 is not below the size, so the grid stays on page 0.
                if ((testPage + 1) * MAX_NUMBER_PER_PAGE < allDatas.size()) {
                    testPage++;
                    createPageData();
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private List<VideoInfo> mockData() {//初始化视频列表
        String title1 = "GHOST2.0发布片";
        String title2 = "GHOST2.0功能详解";
        String title3 = "GHOST2.0大电影";
        String title4 = "指点版教学";
        // Other languages replace only the first three titles; title4 keeps its Chinese text but
        // goes only into the Chinese list.
        if (!StringUtil.isChinese()) {//英文版标题
            title1 = "2.0 Intro";
            title2 = "Features";
            title3 = "The Lost Drone";
        }

        VideoInfo infos[] = {
                new VideoInfo("http://v.youku.com/v_show/id_XMTM3NjkyMjU0MA==.html?from=y1.9-3.1", title1),
                new VideoInfo("http://v.youku.com/v_show/id_XMTM3Njk0NDg3Ng==.html?from=y1.9-3.1", title2),
                new VideoInfo("http://v.youku.com/v_show/id_XMTM3Njk0OTkyNA==.html", title3),
                new VideoInfo("http://m.iqiyi.com/w_19rt8j7i3p.html?msrc=10_107_192&list=19rrod2jhy&u1=qyid0000000000&from=timeline&isappinstalled=0&wx_uid1=wxidExampleUser1&wx_uid2=wxidExampleUser2&wx_ticket=WX_TICKET_PLACEHOLDER&wx_appid=WX_APPID_PLACEHOLDER", title4)
        };
        List<VideoInfo> list;
        // The same language check picks the array: three entries for other languages, four in
        // Chinese, where the fourth carries title4.
        if (!StringUtil.isChinese()) {//存放英文视频信息
            VideoInfo[] infos_en = {
                    new VideoInfo("https://www.youtube.com/watch?v=vfg__C4B948", title1),
                    new VideoInfo("https://www.youtube.com/watch?v=1hkQos9kayw", title2),
                    new VideoInfo("https://www.youtube.com/watch?v=jJCWuEaXqFU", title3),
            };
            list = Arrays.asList(infos_en);
        } else {
            list = Arrays.asList(infos);
        }
        return list;
    }


    class VideoAdapter extends BaseAdapter {
        private Context context;

        public VideoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Counts dataList directly, so the grid size follows whatever createPageData last
            // built.
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A cell view is inflated only when none is passed in for reuse; the holder stored in
            // its tag spares repeated findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.ibVideo = (ImageView) convertView.findViewById(R.id.ibVideo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            VideoInfo info = dataList.get(position);
            // The reset cell is recognised by its null name and gets the reset icon as background;
            // video cells only get their title text.
            if (info.videoName == null) {
                holder.ibVideo.setBackgroundResource(R.mipmap.icon_reset_guide);
            } else {
                holder.tvName.setText(info.videoName);
            }
            return convertView;
        }
    }

    /**
     * Caches the two child views of one grid cell and is stored as that cell's tag.
     */
    class ViewHolder {
        ImageView ibVideo;
        TextView tvName;
    }
}
