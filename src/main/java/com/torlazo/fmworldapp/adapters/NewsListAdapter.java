/*
 * Shows news items in a list in which position 0 uses a large cell and the rest use a minor cell,
 * picked by the dark-theme setting when the holder is created. Binding shows the title as parsed
 * HTML, the date and a Glide-loaded image, and wires a row click to the optional listener and a
 * share button to a system share chooser. addItems merges a new page of news, skipping items whose
 * id is already shown.
 */
package com.torlazo.fmworldapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.News;

import java.util.List;

public class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.NewsViewHolder> {
    private static final String TAG = NewsListAdapter.class.getSimpleName();
    private List<News> newsList;
    OnItemClickListener listener;

    /**
     * View type values returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int BIG_CELL = 1;
    private static final int NORMAL_CELL = 2;

    @Override
    public NewsListAdapter.NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = null;

        // Only position 0 arrives as BIG_CELL; all other positions arrive as NORMAL_CELL.
        switch (viewType) {
            case BIG_CELL:
                itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_important, parent, false);
                break;

            case NORMAL_CELL:
                // The theme is read when the holder is created, so holders made earlier keep their
                // layout after a theme change until new ones are inflated.
                if (DataManager.getInstance().isDarkThemeActive())
                    itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_minor_dark, parent, false);
                else
                    itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_minor, parent, false);
                break;
        }

        // Both layouts are expected to contain views with the ids image, data, title and
        // share_button; the holder stores whatever findViewById returns.
        NewsViewHolder viewHolder = new NewsViewHolder(itemLayoutView, viewType,
                itemLayoutView.findViewById(R.id.image),
                itemLayoutView.findViewById(R.id.data),
                itemLayoutView.findViewById(R.id.title),
                itemLayoutView.findViewById(R.id.share_button));


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder holder, int position) {
        final News news = newsList.get(position);

        // The listener may be null, in which case a row click does nothing.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(news);
            }
        });

        // From API 24 the flag-taking fromHtml is used; older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.title.setText(Html.fromHtml(news.getTitle(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.title.setText(Html.fromHtml(news.getTitle()));
        }
        holder.data.setText(news.getDate());

        // Glide loads the image asynchronously into the holder's ImageView, keyed to the row
        // view's context.
        Glide.with(holder.view.getContext()).load(news.getImage()).into(holder.image);

        holder.shareButton.setContentDescription("condividi");
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title is shared as plain text: HTML is parsed the same way as for display
                // and then turned into a String.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    share(view.getContext(), String.valueOf(Html.fromHtml(news.getTitle(), Html.FROM_HTML_MODE_LEGACY)), news.getSource());
                } else {
                    share(view.getContext(), String.valueOf(Html.fromHtml(news.getTitle())), news.getSource());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    // Drops incoming items whose id is already present before appending
    public void addItems(List<News> news) {
        // Removes matches from the passed list itself before appending. Example: shown ids [a, b],
        // incoming [b, c]; b matches at j = 0 and is removed, so only c is appended. Each shown
        // item removes at most one incoming item, then breaks.
        for (int i = 0; i < newsList.size(); i++) {
            for (int j = 0; j < news.size(); j++) {
                if (newsList.get(i).getId().equals(news.get(j).getId())) {
                    news.remove(j);
                    break;
                }
            }
        }
        newsList.addAll(news);
    }

    /**
     * Keeps the caller's list itself, so addItems also grows that list.
     */
    public NewsListAdapter(List<News> newsList, OnItemClickListener listener) {
        this.newsList = newsList;
        this.listener = listener;
    }

    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        View view;
        int viewType;
        TextView data;
        ImageView image;
        TextView title;
        ImageView shareButton;

        public NewsViewHolder(View v, int viewType, ImageView image, TextView data, TextView title, ImageView shareButton) {
            super(v);
            this.view = v;
            this.viewType = viewType;
            this.data = data;
            this.image = image;
            this.title = title;
            this.shareButton = shareButton;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(News news);
    }

    /**
     * Builds the message from three string resources around the title, then the source, and opens
     * a chooser titled by a fourth resource.
     */
    void share(Context context, String title, String source) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String text = context.getString(R.string.share_message_1) + title + context.getString(R.string.share_message_2) + context.getString(R.string.share_message_3) + source;
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_intent_title)));
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first item is shown as the large cell.
        if (position == 0)
            return BIG_CELL;
        return NORMAL_CELL;
    }
}
