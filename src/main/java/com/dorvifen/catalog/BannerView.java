/*
 * Compound layout that inflates banner_view, shows a filter name in a text view and drives up to
 * four banner flippers: one at the top, two on the right and one on the left. The top flipper is
 * always looked up and used, while the right pair and the left one are configured only when the
 * inflated layout contains them. The three setters pass the activity, the banner storage and the
 * comics storage on to the flippers. Because each flipper's setBannerStorage runs its initBanners,
 * setBannerStorage is the call that starts banner loading.
 */
package com.dorvifen.catalog;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvifen.R;
import com.dorvifen.network.banner.BannersStorage;
import com.dorvifen.storage.ComicsStorage;

public class BannerView extends LinearLayout {

    /**
     * Periods are in milliseconds and are cast to int for setFlipInterval: 9 s for the top flipper
     * and 10 s for each side.
     */
    private static final long REFRESHING_TOP_BANNER_PERIOD = 9 * 1000;
    private static final long REFRESHING_LEFT_BANNER_PERIOD = 10 * 1000;
    private static final long REFRESHING_RIGHT_BANNER_PERIOD = 10 * 1000;

    private Activity activity;
    private BannersStorage bannersStorage;

    private TextView filterName;

    private TopBannerViewFlipper topFlip;
    private RightBannerViewFlipper rightFlip1;
    private RightBannerViewFlipper rightFlip2;
    private LeftBannerViewFlipper leftFlip1;

    protected boolean topBannerFirstTime = true;
    protected boolean leftBannerFirstTime = true;
    protected boolean rightBannerFirstTime = true;

    public BannerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.banner_view, this);
        filterName = (TextView)findViewById(R.id.filterTextView);

        initFlippers();
    }

    public String getFilterName() {
        return filterName.getText().toString();
    }

    public void setFilterName(String value) {
        filterName.setText(value);
    }

    public void setActivity(final Activity _activity) {
        activity = _activity;

        topFlip.setActivity(activity);
        if (leftFlip1 != null) leftFlip1.setActivity(activity);
        // The right flippers are configured only as a pair, so a layout with just one of them
        // leaves that one without an activity, banner storage or comics storage.
        if (rightFlip1 != null && rightFlip2 != null) {
            rightFlip1.setActivity(activity);
            rightFlip2.setActivity(activity);
        }
    }
    
    public void setBannerStorage(final BannersStorage _bannersStorage) {
        bannersStorage = _bannersStorage;

        topFlip.setBannerStorage(bannersStorage);
        if (leftFlip1 != null) leftFlip1.setBannerStorage(bannersStorage);
        if (rightFlip1 != null && rightFlip2 != null) 
        {
            rightFlip1.setBannerStorage(bannersStorage);
            rightFlip2.setBannerStorage(bannersStorage);
        }
    }

    public void setComicsStorage(final ComicsStorage comicsStorage) {
        topFlip.setComicsStorage(comicsStorage);
        if (leftFlip1 != null) leftFlip1.setComicsStorage(comicsStorage);
        if (rightFlip1 != null && rightFlip2 != null) 
        {
            rightFlip1.setComicsStorage(comicsStorage);
            rightFlip2.setComicsStorage(comicsStorage);
        }
    }
    
    /**
     * topFlip is used without a null check, so banner_view must contain it. The side flippers are
     * optional, and findViewById gives null when they are absent.
     */
    private void initFlippers() {

        topFlip = (TopBannerViewFlipper) findViewById(R.id.topFlip);
        topFlip.setFlipInterval((int)REFRESHING_TOP_BANNER_PERIOD);

        rightFlip1 = (RightBannerViewFlipper) findViewById(R.id.rightFlip1);
        rightFlip2 = (RightBannerViewFlipper) findViewById(R.id.rightFlip2);
        if (rightFlip1 != null) rightFlip1.setFlipInterval((int)REFRESHING_RIGHT_BANNER_PERIOD);
        if (rightFlip2 != null) rightFlip2.setFlipInterval((int)REFRESHING_RIGHT_BANNER_PERIOD);

        leftFlip1 = (LeftBannerViewFlipper) findViewById(R.id.leftFlip1);
        if (leftFlip1 != null) leftFlip1.setFlipInterval((int)REFRESHING_LEFT_BANNER_PERIOD);

    }

}
