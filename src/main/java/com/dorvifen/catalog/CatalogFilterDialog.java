/*
 * Dialog for choosing a catalog filter. It loads every comic from the application's ComicsStorage
 * and builds distinct lists of publishers, authors, series, titles and languages. Buttons pick
 * which list fills the ListView. A seek bar sets a maximum price, counted in hundredths of a
 * dollar. Tapping a list entry reports the list kind, the entry and the price limit to the
 * FilterReceiver. The titles button reports only the price limit. Either report dismisses the
 * dialog, and the close area dismisses it without reporting.
 */
package com.dorvifen.catalog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.data.Comics;
import com.dorvifen.storage.ComicsStorage;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class CatalogFilterDialog extends Dialog 
{


    /**
     * Names the list on display and is passed back to the receiver with the chosen key.
     */
    public static enum ComicsFilter 
    {
        PUBLISHERS,
        AUTHORS,
        SERIES,
        TITLES,
        LANGUAGES
    }

    /**
     * Seek bar units per dollar: progress 1234 means 12.34.
     */
    private static final double MULTIPLIER = 100;
    private static final String TAG = CatalogFilterDialog.class.getSimpleName();

    private ComicsStorage comixStorage;
    private FilterReceiver filterReceiver;
    private ArrayList<Comics> allComixInfos;
    private ArrayList<String> publishers;
    private ArrayList<String> authors;
    private ArrayList<String> series;
    private ArrayList<String> titles;
    private ArrayList<String> languages;

    /**
     * Starts as PUBLISHERS to match the list initUI shows first. Item clicks read it to know which
     * list a position refers to.
     */
    private ComicsFilter currentFilter = ComicsFilter.PUBLISHERS;

    private Button buttonAllPublishers;
    private Button buttonAllAuthors;
    private Button buttonAllSeries;
    private Button buttonAllTitles;
    private Button buttonLanguages;

    private ListView mainListView;
    private ArrayAdapter<String> adapter;

    private TextView priceTextView;
    private SeekBar maxPriceSeekBar;

    public CatalogFilterDialog(Context context, FilterReceiver _filterReceiver) {

        super(context);

        if(_filterReceiver == null) {
            throw new IllegalArgumentException("filterReceiver can't be null!");
        }

        ComicsApplication application = (ComicsApplication) context.getApplicationContext();
        comixStorage = application.getComicsStorage();
        filterReceiver = _filterReceiver;

        allComixInfos = new ArrayList<Comics>();
        try 
        {
            // On failure the return skips building the lists and the UI, and the dialog is
            // dismissed after a toast.
            allComixInfos.addAll(Arrays.asList(comixStorage.selectAllComices()));
        } 
        catch (IOException e) 
        {
            Log.e(TAG, e.getMessage());
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            dismiss();
            return;
        }

        initListOfPublishers();
        initListOfAuthors();
        initListOfSeries();
        initListOfTitles();
        initListOfLanguages();

        initUI();
    }

    /**
     * Keeps each distinct language once, in first-seen order, and keeps a null language as a
     * single entry. contains is a linear scan, so the build is quadratic in the number of comics.
     * The titles, series, authors and publishers lists are built the same way.
     */
    private void initListOfLanguages() {
        languages = new ArrayList<String>();
        for(Comics comixInfo : allComixInfos) {
            String language = comixInfo.language;
            if(!languages.contains(language)) {
                languages.add(language);
            }
        }
    }

    private void initListOfTitles() {
        titles = new ArrayList<String>();
        for(Comics comixInfo : allComixInfos) {
            String title = comixInfo.title;
            if(!titles.contains(title)) {
                titles.add(title);
            }
        }
    }

    private void initListOfSeries() {
        series = new ArrayList<String>();
        for(Comics comixInfo : allComixInfos) {
            String seriesTitle = comixInfo.seriesTitle;
            if(!series.contains(seriesTitle)) {
                series.add(seriesTitle);
            }
        }
    }

    private void initListOfAuthors() {
        authors = new ArrayList<String>();
        for(Comics comixInfo : allComixInfos) {
            String author = comixInfo.author;
            if(!authors.contains(author)) {
                authors.add(author);
            }
        }
    }

    private void initListOfPublishers() {
        publishers = new ArrayList<String>();
        for(Comics comixInfo : allComixInfos) {
            String publisher = comixInfo.publisher;
            if(!publishers.contains(publisher)) {
                publishers.add(publisher);
            }
        }
    }

    private void initUI() 
    {
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.catalog_filter);

        buttonAllPublishers = (Button) findViewById(R.id.buttonAllPublishers);
        buttonAllPublishers.setOnClickListener(publishersListener);

        buttonAllAuthors = (Button) findViewById(R.id.buttonAllAuthors);
        buttonAllAuthors.setOnClickListener(authorsListener);

        buttonAllSeries = (Button) findViewById(R.id.buttonAllSeries);
        buttonAllSeries.setOnClickListener(seriesListener);

        buttonAllTitles = (Button) findViewById(R.id.buttonAllTitles);
        buttonAllTitles.setOnClickListener(titlesListener);

        buttonLanguages = (Button) findViewById(R.id.buttonLanguages);
        buttonLanguages.setOnClickListener(languagesListener);

        priceTextView = (TextView) findViewById(R.id.priceTextView);
        maxPriceSeekBar = (SeekBar) findViewById(R.id.maxPriceSeekBar);
        maxPriceSeekBar.setOnSeekBarChangeListener(maxPriceChangeListener);

        // With no comics, or no price above 0, this stays 0, so the seek bar's maximum and
        // progress are both 0.
        double maxPrice = 0;

        for(Comics info: allComixInfos) 
        {
                // A price string that parseDouble can't read throws out of the constructor.
                Double currentPrice = Double.parseDouble(info.price);
                if(currentPrice > maxPrice) 
                {
                        maxPrice = currentPrice;
                        Log.v(TAG, "New max price is " + maxPrice + " comics: " + info.title);
                }
        }
        // Rounded to the cent, as 1.15 * 100 comes out just under 115. Progress starts at the
        // maximum, so the initial limit is the highest price.
        maxPriceSeekBar.setMax((int) Math.round(maxPrice * MULTIPLIER));

        maxPriceSeekBar.setProgress(maxPriceSeekBar.getMax());

        mainListView = (ListView) findViewById(R.id.mainListView);
        mainListView.setOnItemClickListener(mainListViewOnItemClickListener);
        // Fills the list with publishers by running the button's listener directly, matching
        // currentFilter's starting value.
        publishersListener.onClick(buttonAllPublishers);

        FrameLayout closeButtonLayout = (FrameLayout) findViewById(R.id.closeButtonLayout);
        closeButtonLayout.setOnClickListener(closeButtonListener);
    }

    /**
     * Sorts the chosen field's list in place and gives the adapter that same list. This keeps the
     * field's order equal to the on-screen order, which the item click listener relies on when it
     * indexes the field by position.
     */
    private class ComicsFilterListener implements View.OnClickListener 
    {
        private final ComicsFilter filter;
        private final Collator abcComparator = Collator.getInstance(Locale.US);

        public ComicsFilterListener(ComicsFilter aFilter) 
        {
            super();
            filter = aFilter;
            // PRIMARY strength ignores case and accents, so "apple" and "Apple" compare equal.
            // Collections.sort is stable, so such ties keep their first-seen order.
            abcComparator.setStrength(Collator.PRIMARY);
        }

        @Override
        public void onClick(View view) 
        {
            ArrayList<String> items = null;

            switch (filter) 
            {
            case AUTHORS:
                items = authors;
                break;
            case PUBLISHERS:
                items = publishers;
                break;
            case SERIES:
                items = series;
                break;
            case TITLES:
                items = titles;
                break;
            case LANGUAGES:
                items = languages;
                break;
            }

            Collections.sort(items, abcComparator);

            adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, items);
            mainListView.setAdapter(adapter);

            currentFilter = filter;
        }
    }

    /**
     * Field initializers run before the constructor body, so these listeners already exist when
     * initUI attaches them.
     */
    private ComicsFilterListener publishersListener = new ComicsFilterListener(ComicsFilter.PUBLISHERS);
    private ComicsFilterListener authorsListener = new ComicsFilterListener(ComicsFilter.AUTHORS);
    private ComicsFilterListener seriesListener = new ComicsFilterListener(ComicsFilter.SERIES);

    /**
     * Reports only the price limit, for example progress 1499 gives 14.99, then closes without
     * choosing a key.
     */
    private View.OnClickListener titlesListener = new View.OnClickListener() 
    {        
        @Override
        public void onClick(View v) 
        {
            double maxPrice = maxPriceSeekBar.getProgress() / MULTIPLIER;

            filterReceiver.onFilter(maxPrice);

            dismiss();
        }
    };

    private ComicsFilterListener languagesListener = new ComicsFilterListener(ComicsFilter.LANGUAGES);

    /**
     * The listener is attached before initUI calls setProgress, so the label is also set when that
     * call moves progress off 0.
     */
    private SeekBar.OnSeekBarChangeListener maxPriceChangeListener = new SeekBar.OnSeekBarChangeListener() 
    {         
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) 
        {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) 
        {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
        {
            double actualPrice = progress / MULTIPLIER;
            // Progress 1500 shows "$15.0", since a double is printed with at least one decimal.
            priceTextView.setText("$" + actualPrice);
        }
    };

    /**
     * position is valid for the field list because that list is the adapter's backing list, sorted
     * in place when it was shown.
     */
    private AdapterView.OnItemClickListener mainListViewOnItemClickListener = new AdapterView.OnItemClickListener() 
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
            String key = null;

            switch (currentFilter) 
            {
            case AUTHORS:
                key = authors.get(position);
                break;
            case PUBLISHERS:
                key = publishers.get(position);
                break;
            case SERIES:
                key = series.get(position);
                break;
            case TITLES:
                key = titles.get(position);
                break;
            case LANGUAGES:
                key = languages.get(position);
                break;
            }

            double maxPrice = maxPriceSeekBar.getProgress() / MULTIPLIER;

            filterReceiver.onFilter(currentFilter, key, maxPrice);

            dismiss();
        }

    };

    private View.OnClickListener closeButtonListener = new View.OnClickListener() 
    {        
        @Override
        public void onClick(View v) 
        {
            dismiss();
        }
    };
}
