/*
 * Presents a paged help walkthrough in which the page count equals the number of child views in
 * the indicators container. Each child is wrapped in a CustomIndicator, and tapping one scrolls
 * the pager to its page. Selecting a page enables only the matching indicator. The close button
 * finishes this screen and starts MainActivity.
 */
package com.torlazo.fmworldapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.HelperPagerAdapter;
import com.torlazo.fmworldapp.ui.views.CustomIndicator;
import com.torlazo.fmworldapp.ui.views.HelperPage;

import java.util.ArrayList;

public class HelperActivity extends AppCompatActivity {

    ViewPager pager;
    ViewGroup indicatorsHolder;
    TextView button_close;

    ArrayList<CustomIndicator> indicators;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_helper);

        // The help screen slides in from the bottom while the previous screen fades out.
        overridePendingTransition(R.anim.slide_in_bottom,R.anim.fade_out);

        button_close = (TextView)findViewById(R.id.button_close);
        indicatorsHolder = (ViewGroup)findViewById(R.id.indicators);
        pager = (ViewPager)findViewById(R.id.pager);
        indicators = new ArrayList<>();

        // If the layout has no indicators container, no adapter, page listener or close listener
        // is set up.
        if (indicatorsHolder != null){
            for ( int i = 0; i < indicatorsHolder.getChildCount(); i++){
                CustomIndicator indicator = new CustomIndicator(indicatorsHolder.getChildAt(i));
                // The anonymous listener can only capture an effectively final local, so the
                // changing loop index is copied once for each indicator.
                final int pageIndex = i;
                indicator.setOnClickListener(new CustomIndicator.OnClickListener() {
                    @Override
                    public void OnClick(CustomIndicator indicator) {
                            pager.setCurrentItem(pageIndex,true);
                    }
                });
                indicators.add(indicator);
            }

            ArrayList<HelperPage> pager_array = new ArrayList<>();
            for ( int i = 0; i < indicators.size(); i++){
                // One HelperPage per indicator, each built with its index, keeps pages and
                // indicators aligned by position.
                pager_array.add(new HelperPage().init(i));
            }
            HelperPagerAdapter adapter = new HelperPagerAdapter(getSupportFragmentManager(),pager_array);

            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int page) {
                    // Enables the indicator at the selected index and disables every other one, so
                    // exactly one indicator is enabled after each page change.
                    for ( int index = 0; index < indicators.size() ; index++){
                        if(page == index)
                            indicators.get(index).setEnabled(true);
                        else
                            indicators.get(index).setEnabled(false);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Finishes the help screen with a fade-in and slide-out-bottom transition, then opens
            // MainActivity.
            button_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.fade_in,R.anim.slide_out_bottom);
                    startActivity(new Intent(HelperActivity.this, MainActivity.class));
                }
            });

            // The pager opens on page 0, so the first indicator is enabled here to match it.
            indicators.get(0).setEnabled(true);
            button_close.setText("OK BELLA");
        }
    }
}
