package com.app.elralio.copter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.bean.ChatDetailBean;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The messages of one chat. Rows of received messages (type 1 text, type 2 picture) use
 * adapter_chat_other, rows of sent ones (type 4 text, type 5 picture) adapter_chat_me.
 * For a sent picture whose send has not finished (PreferenceUtil boolean true under its image
 * key) the row shows the error mark; the mark is cached in CopterUtil's cache under the image
 * key and the progress text under the file key, where UserListenerImpl updates them.
 */
public class ChatAdapter extends BaseAdapter {

    /**
     * Error marks of the unfinished picture sends shown, by image key
     * (CopterUtil.getSendImageChatKey); UserListenerImpl removes a key when the peer goes offline.
     */
    public static Map<String, ImageView> errorMap = new HashMap<String, ImageView>();

    private Context context;
    private List<ChatDetailBean> chatDetailBeans;
    /**
     * SimpleDateFormat is not thread-safe. It is shared by all rows and used only from getView,
     * which the list calls on the main thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /**
     * The list stays the caller's: it may change it and then call notifyDataSetChanged.
     */
    public ChatAdapter(Context context, List<ChatDetailBean> chatDetailBeans) {
        this.context = context;
        this.chatDetailBeans = chatDetailBeans;
    }

    /**
     * Appends a message and refreshes the list. It does not store the message.
     */
    public void addItem(ChatDetailBean chatDetailBean) {
        chatDetailBeans.add(chatDetailBean);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return chatDetailBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return chatDetailBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes for every item after an insertion. The adapter
        // does not report stable ids.
        return position;
    }

    /**
     * A new row is inflated on every call, so each cached progress text or error mark belongs to
     * the row last drawn for its picture.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatDetailBean bean = chatDetailBeans.get(position);
        boolean sent = isSent(bean);
        View view = LayoutInflater.from(context).inflate(
                sent ? R.layout.adapter_chat_me : R.layout.adapter_chat_other, parent, false);

        TextView tv_time_tip = (TextView) view.findViewById(R.id.tv_time_tip);
        TextView tv_chatcontent = (TextView) view.findViewById(R.id.tv_chatcontent);
        ImageView iv_image = (ImageView) view.findViewById(sent ? R.id.iv_right_image : R.id.iv_left_image);

        // A message without a date gets an empty time tip instead of a formatted one.
        tv_time_tip.setText(bean.getDate() == null ? "" : dateFormat.format(bean.getDate()));

        // Only 2 and 5 are pictures. Any other type, known or not, is drawn as text.
        boolean picture = bean.getType() == 2 || bean.getType() == 5;
        if (!picture) {
            tv_chatcontent.setText(bean.getContent());
            tv_chatcontent.setVisibility(View.VISIBLE);
            iv_image.setVisibility(View.GONE);
            return view;
        }
        tv_chatcontent.setVisibility(View.GONE);
        iv_image.setVisibility(View.VISIBLE);
        CopterUtil cu = CopterUtil.newInstance();
        // A sent picture's content is its local path, a received one's its file name in the
        // receive folder.
        String path = sent ? bean.getContent() : cu.getRevFileDir() + bean.getContent();
        ImageLoader.getInstance().displayImage("file://" + path, iv_image);

        if (sent) {
            TextView image_progress = (TextView) view.findViewById(R.id.image_progress);
            ImageView iv_send_message_error = (ImageView) view.findViewById(R.id.iv_send_message_error);
            String fileName = new File(bean.getContent()).getName();
            // The parts are joined with no separator: friend u1, me m2 and picture a.jpg give
            // u1m2a.jpg. The send state must be stored under a key built the same way, or the row
            // never shows the mark.
            String chatKey = bean.getUserId() + bean.getMyId() + fileName;
            String imageKey = cu.getSendImageChatKey(chatKey);
            // A flag that was never stored reads as false, so the mark stays hidden.
            if (PreferenceUtil.getBoolean(imageKey, false)) {
                iv_send_message_error.setVisibility(View.VISIBLE);
                // errorMap is static, so this entry keeps the row's view reachable until its key
                // is removed.
                errorMap.put(imageKey, iv_send_message_error);
                cu.getCache().put(imageKey, iv_send_message_error);
                cu.getCache().put(cu.getSendFileChatKey(chatKey), image_progress);
            } else {
                iv_send_message_error.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private static boolean isSent(ChatDetailBean bean) {
        // Types 4 and 5 are outgoing. Every other value, including unknown ones, gets the received
        // layout.
        return bean.getType() == 4 || bean.getType() == 5;
    }
}
