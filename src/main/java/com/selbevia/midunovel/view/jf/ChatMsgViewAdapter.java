/*
 * Binds a list of ChatMsgEntity messages to an adapter-backed list, choosing one of two row
 * layouts per message from getMsgType(). getView inflates a row only when no recycled view is
 * given, caches its child views in a holder stored as the view's tag, and rebinds date, name and
 * text on every call. Rows for messages whose type is true also carry up to three link TextViews
 * and an image; taps on the links go to the MessageLinkClickListener registered through
 * setOnMessageLinkClickListener.
 */
package com.selbevia.midunovel.view.jf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.view.R;
import com.selbevia.midunovel.view.bean.ChatMsgEntity;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;

import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {
    private static final String             TAG = ChatMsgViewAdapter.class.getSimpleName();

    private LayoutInflater                  mInflater;
    private Context                         context;
    private List<ChatMsgEntity>             data;
    /**
     * Read when a link is clicked, not when the row is bound, so a listener set after rows exist
     * still receives their clicks.
     */
    private MessageLinkClickListener        mListener;
    
    /**
     * Keeps the caller's list by reference rather than copying it, so every count and position
     * lookup below reads that same list.
     */
    public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> data) {
        super();
        this.context = context;
        this.data = data;
        this.mInflater = LayoutInflater.from(context);
    }

    
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Maps a true message type to 0 (left layout with links) and false to 1 (right layout); the
     * framework only hands back a recycled view of the same type, which is what keeps the holder
     * cast in getView matching the layout.
     */
    @Override
    public int getItemViewType(int position) {
        return data.get(position).getMsgType() ? IMsgViewType.IMVT_COM_MSG : IMsgViewType.IMVT_TO_MSG;
    }

    /**
     * Must equal the number of distinct values getItemViewType can return, here 0 and 1.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * A single listener is kept; calling this again replaces the previous one.
     */
    public void setOnMessageLinkClickListener(MessageLinkClickListener listener) {
        this.mListener = listener;
    }

    /**
     * The row's kind is fixed when it is inflated: a recycled view arrives with the holder built
     * for its layout, so only fresh views take the inflation branch.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ChatMsgEntity entity = data.get(position);
        boolean isComMsg = entity.getMsgType();
        
        try {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                // incoming messages use the left layout, which also carries links and an image
                if (isComMsg) {
                    convertView = mInflater.inflate(R.layout.item_jf_left, null);
                    viewHolder = new LinkViewHolder();
                    ((LinkViewHolder)viewHolder).link1 = convertView.findViewById(R.id.tv_chatcontent_link01);
                    ((LinkViewHolder)viewHolder).link2 = convertView.findViewById(R.id.tv_chatcontent_link02);
                    ((LinkViewHolder)viewHolder).link3 = convertView.findViewById(R.id.tv_chatcontent_link03);
                    ((LinkViewHolder)viewHolder).image = convertView.findViewById(R.id.iv_chatcontent);
                }
                else {
                    convertView = mInflater.inflate(R.layout.item_jf_right, null);
                    viewHolder = new ViewHolder();
                }
                // These three views exist in both layouts, so they are looked up once after either
                // branch.
                viewHolder.date = convertView.findViewById(R.id.tv_sendtime);
                viewHolder.name = convertView.findViewById(R.id.tv_username);
                viewHolder.text = convertView.findViewById(R.id.tv_chatcontent);
                viewHolder.msgType = isComMsg;
                convertView.setTag(viewHolder);
            }
            else {
                // Reuses the cached lookups instead of calling findViewById again on every bind.
                viewHolder = (ViewHolder) convertView.getTag();
            }
    
            viewHolder.date.setText(entity.getDate());
            viewHolder.name.setText(entity.getName());
            
            // Text is hidden for empty content and shown again otherwise; both branches are needed
            // because a recycled row may carry the other state from its last message.
            if (!FoxBaseCommonUtils.isEmpty(entity.getText())) {
                viewHolder.text.setVisibility(View.VISIBLE);
                viewHolder.text.setText(entity.getText());
            } else {
                viewHolder.text.setVisibility(View.GONE);
            }
            
            // Only left-layout rows hold a LinkViewHolder, so right-layout rows skip all link and
            // image binding.
            if (viewHolder instanceof LinkViewHolder) {
                final TextView link01 = ((LinkViewHolder)viewHolder).link1;
                final TextView link02 = ((LinkViewHolder)viewHolder).link2;
                final TextView link03 = ((LinkViewHolder)viewHolder).link3;
                final FoxWebImageView image = ((LinkViewHolder)viewHolder).image;
                
                // Everything starts hidden on each bind so that a recycled row cannot show links
                // or an image left from its previous message; each item is shown again below only
                // if this entity has a value for it.
                link01.setVisibility(View.GONE);
                link02.setVisibility(View.GONE);
                link03.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
                // Each link reports a fixed slot to the listener: link01 to onClick01, link02 to
                // onClick02, link03 to onClick03, whatever text it shows.
                link01.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onClick01(v);
                    }
                });
                link02.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onClick02(v);
                    }
                });
                link03.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onClick03(v);
                    }
                });
                
                if (!FoxBaseCommonUtils.isEmpty(entity.getLink1())) {
                    link01.setVisibility(View.VISIBLE);
                    link01.setText(entity.getLink1());
                }
                if (!FoxBaseCommonUtils.isEmpty(entity.getLink2())) {
                    link02.setVisibility(View.VISIBLE);
                    link02.setText(entity.getLink2());
                }
                if (!FoxBaseCommonUtils.isEmpty(entity.getLink3())) {
                    link03.setVisibility(View.VISIBLE);
                    link03.setText(entity.getLink3());
                }
                if (!FoxBaseCommonUtils.isEmpty(entity.getImageUrl())) {
                    image.setVisibility(View.VISIBLE);
                    // Clears any background before loading; the URL is first passed through
                    // FoxStringUtil.appandUrl and loaded together with default_image_background.
                    image.setBackgroundDrawable(null);
                    image.setImageUrl(FoxStringUtil.appandUrl(entity.getImageUrl()), R.drawable.default_image_background);
                }
            }
            
        }
        catch (Exception e) {
            // An exception while inflating or binding is printed and the method still returns
            // whatever convertView holds at that point.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Cached child views for one row, built once per inflated view and kept in its tag.
     */
    class ViewHolder {
        public TextView date;
        public TextView name;
        public TextView text;
        public boolean msgType = true;
    }

    /**
     * Adds the three link views and the image that only the left layout contains.
     */
    class LinkViewHolder extends ViewHolder {
        public TextView link1;
        public TextView link2;
        public TextView link3;
        public FoxWebImageView image;
    }
    
    /**
     * Receives taps on the three link slots of incoming rows; the argument is the tapped TextView.
     */
    public interface MessageLinkClickListener {
        void onClick01(View v);
        void onClick02(View v);
        void onClick03(View v);
    }

    /**
     * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount() - 1.
     */
    public interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

}
