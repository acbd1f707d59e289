/*
 * Shows one news item inside a pager page. init stores the News as JSON in the fragment arguments
 * and passes its numeric id and title to PageFragment. onActivityCreated reads the News back from
 * those arguments and fills the NewsItem view.
 */
package com.torlazo.fmworldapp.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.objects.api.News;
import com.torlazo.fmworldapp.pages.PageFragment;
import com.torlazo.fmworldapp.views.NewsItem;

public class NewsPagerFragment extends PageFragment {
    private static final String TAG = NewsPagerFragment.class.getSimpleName();

    private View view;
    private NewsItem newsItem;
    private Context context;
    private News news;

    public NewsPagerFragment init(News news) {
        this.news = news;
        Bundle args = new Bundle();
        args.putString("news", new Gson().toJson(news));
        setArguments(args);
        // The id must be a decimal string: "15" gives page id 15, while a non-numeric id throws
        // NumberFormatException.
        super.init(Integer.parseInt(news.getId()), news.getTitle());
        return this;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reading from the arguments rather than the field keeps the news available when the
        // system recreates the fragment and only the arguments survive.
        news = new Gson().fromJson(getArguments().getString("news"), News.class);
        context = getContext();
        initViews();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused on later calls.
        if (view == null)
            view = inflater.inflate(R.layout.object_news_pager_item, container, false);
        return view;
    }

    private void initViews() {
        newsItem = view.findViewById(R.id.news_item);
        newsItem.setLayoutPadding(0, 0, 0, 0);
        newsItem.setImageUrl(news.getImage(), true);
        newsItem.setShareUrl(news.getSource());
        newsItem.setTitle(news.getTitle());
        newsItem.setDate(news.getDate());
    }
}
